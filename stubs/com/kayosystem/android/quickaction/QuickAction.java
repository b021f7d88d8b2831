// A stand-in for kayosystem's QuickAction popup, written from the app's calls: a PopupWindow that lists the action items by an anchor and hands the chosen one to the listener.
package com.kayosystem.android.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout itemsView;
    private final PopupWindow popup;
    private OnActionItemClickListener listener;
    private int position;

    /** orientation: LinearLayout.HORIZONTAL (0) or VERTICAL (1), the way the items line up. */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        itemsView = new LinearLayout(context);
        itemsView.setOrientation(orientation);
        popup = new PopupWindow(itemsView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        popup.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item) {
        final int pos = itemsView.getChildCount();
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        view.setText(item.title);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, item.actionId);
                }
            }
        });
        itemsView.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }

    /** The list row the popup was opened for, kept for the listener. */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
