package jp.co.melvovo.android.localplayer.core.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Drawer row holder; its views are bound by MenuAdapter$HeaderViewHolder$$ViewInjector.
 */
class MenuAdapter$HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;

    MenuAdapter$HeaderViewHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);
    }
}
