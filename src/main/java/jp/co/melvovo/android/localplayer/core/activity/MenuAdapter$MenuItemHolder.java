package jp.co.melvovo.android.localplayer.core.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Drawer row holder; its views are bound by MenuAdapter$MenuItemHolder$$ViewInjector.
 */
class MenuAdapter$MenuItemHolder extends RecyclerView.ViewHolder {
    ImageView iconView;
    TextView titleView;

    MenuAdapter$MenuItemHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);
    }
}
