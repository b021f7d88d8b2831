package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;

import org.lucasr.twowayview.ItemClickSupport;

class LocalFileFragment$4 implements ItemClickSupport.OnItemClickListener {
    final LocalFileFragment fragment;

    LocalFileFragment$4(LocalFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(RecyclerView parent, View child, int position, long id) {
        Log.d(LocalFileFragment.TAG6, "onItemClick:"+position);

        // While an action mode is open, a tap toggles the check instead of opening the item.
        if (fragment.getActionMode() != null) {
            fragment.toggleItemChecked(position);
        } else {
            RecyclerItem item = (RecyclerItem) fragment.adapter.getItem(position);
            if(item != null) {
                // Folders and playlist files are pushed onto the history, and then the list
                // reloads for the new top.
                if (item.getData() instanceof FileViewItem) {
                    fragment.pushItem(item);

                    fragment.reloadIfStale();

                } else  if (item.getData() instanceof FolderItem) {
                    fragment.pushItem(item);

                    fragment.reloadIfStale();
                } else if(item.getData() instanceof MediaMetaInfo) {
                    // A track tap hands the track and the fragment's item selector to
                    // RegisterPlayOrderTask.
                    RegisterPlayOrderTask task = new RegisterPlayOrderTask(
                            fragment.getActivity(), fragment.itemSelector);
                    task.execute(item);

                } else if (item.getData() instanceof HeaderInfo) {
                    // The header row steps back one history level.
                    fragment.popLastItem();
                    fragment.reloadIfStale();
                }
            }
        }
    }
}
