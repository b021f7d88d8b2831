/*
 * Binds EqualizerActivity's views for ButterKnife. inject looks up the preset spinner and the
 * visualizer view and stores them in the activity's package-visible fields. It then wires the
 * equalizer, virtualizer and bass boost checkboxes to the activity's single onClickCheckbox
 * handler. reset clears the two view fields. The quoted descriptions passed to findRequiredView
 * only name the target in ButterKnife's error when a required id is missing from the layout.
 */
package jp.co.melvovo.android.localplayer.activity.equalizer;

import android.widget.Spinner;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.fragment.view.EqualizerMeterVisualizerView;
import jp.co.melvovo.android.localplayer.free.R;

public class EqualizerActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final jp.co.melvovo.android.localplayer.activity.equalizer.EqualizerActivity target, Object source) {
    target.equalizerSpinner = (Spinner) finder.findRequiredView(source, R.id.equalizerSpinner, "field \'mEqualizerSpinner\'");
    target.visualizerView = (EqualizerMeterVisualizerView) finder.findRequiredView(source, R.id.visualizerView, "field \'mAudioVisualizerView\'");
    // All three checkboxes share one handler, which tells them apart by view id. The cast to
    // CheckBox needs these ids to be CheckBox views in the layout.
    finder.findRequiredView(source, R.id.checkEqualizer, "method \'onClickCheckbox\'")
      .setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View view
          ) {
            target.onClickCheckbox((android.widget.CheckBox)view);
          }
        });
    finder.findRequiredView(source, R.id.checkVirtualizer, "method \'onClickCheckbox\'")
      .setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View view
          ) {
            target.onClickCheckbox((android.widget.CheckBox)view);
          }
        });
    finder.findRequiredView(source, R.id.checkBassBoost, "method \'onClickCheckbox\'")
      .setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View view
          ) {
            target.onClickCheckbox((android.widget.CheckBox)view);
          }
        });
  }

  /**
   * Only the two view fields are cleared; the click listeners stay attached to the views.
   */
  public static void reset(jp.co.melvovo.android.localplayer.activity.equalizer.EqualizerActivity target) {
    target.equalizerSpinner = null;
    target.visualizerView = null;
  }
}
