package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Target row holder; its views are bound by EditTagActivity$ViewHolder$$ViewInjector.
 */
class EditTagActivity$ViewHolder {
  ImageView imageIcon;
  TextView textTitle;
  TextView textContents;
  TextView textInfomation;

  EditTagActivity$ViewHolder(EditTagActivity activity, View view) {
    ButterKnife.inject(this, view);
  }
}
