package jp.co.melvovo.android.localplayer.fragment.playlist;

import com.kayosystem.android.quickaction.QuickAction;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.FileUtil;

class PlaylistFragment$6 implements QuickAction.OnActionItemClickListener {
    final PlaylistFragment fragment;

    PlaylistFragment$6(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        // The item comes from the position stored before the menu was shown, not from pos.
        final int position = source.getPosition();
        final RecyclerItem item = (RecyclerItem) fragment.adapter.getItem(position);
        // If the list changed and no item exists at that position, the action is ignored.
        if (item != null) {
            if (actionId == R.id.action_replace) {
                fragment.replacePlayOrder(new RecyclerItem[]{item});
            } else if (actionId == R.id.action_add) {
                fragment.showRegisterOptions(new RecyclerItem[]{item});
            } else if (actionId == R.id.action_delete) {
                fragment.showCacheDeleteDialog(new RecyclerItem[]{item});
            } else if (actionId == R.id.action_rename) {
                // The dialog is prefilled with the base name of the title, because the rename in
                // PlaylistFragment$6$1 appends ".index" itself for files.
                String path = FileUtil.removeExtension(item.getTitle());
                fragment.showEditTextDialog(null, path, new PlaylistFragment$6$1(this, item));
            }
        }
    }
}
