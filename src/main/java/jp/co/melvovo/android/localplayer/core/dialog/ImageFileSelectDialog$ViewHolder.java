package jp.co.melvovo.android.localplayer.core.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Image picker row holder; its views are bound by ImageFileSelectDialog$ViewHolder$$ViewInjector.
 */
class ImageFileSelectDialog$ViewHolder {
  ImageView imageIcon;
  TextView textName;

  ImageFileSelectDialog$ViewHolder(ImageFileSelectDialog dialog, View view) {
    ButterKnife.inject(this, view);
  }
}
