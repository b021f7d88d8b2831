package jp.co.melvovo.android.localplayer.core.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Row holder of the .index file picker; its views are bound by its $$ViewInjector.
 */
class IndexFileSelectDialog$ViewHolder {
    ImageView imageIcon;
    TextView textName;

    IndexFileSelectDialog$ViewHolder(IndexFileSelectDialog dialog, View view) {
        ButterKnife.inject(this, view);
    }
}
