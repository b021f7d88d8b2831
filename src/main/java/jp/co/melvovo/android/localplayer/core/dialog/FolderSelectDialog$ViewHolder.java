package jp.co.melvovo.android.localplayer.core.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Row holder of the folder picker; its views are bound by its $$ViewInjector.
 */
class FolderSelectDialog$ViewHolder {
    ImageView imageIcon;
    TextView textName;
    CheckBox checkBox;

    FolderSelectDialog$ViewHolder(FolderSelectDialog dialog, View view) {
        ButterKnife.inject(this, view);
    }
}
