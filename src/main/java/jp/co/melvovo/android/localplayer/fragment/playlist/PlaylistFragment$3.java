package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import java.io.File;

import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

import org.lucasr.twowayview.ItemClickSupport;

class PlaylistFragment$3 implements ItemClickSupport.OnItemClickListener {
    final PlaylistFragment fragment;

    @Override
    public void onItemClick(RecyclerView recyclerview, View view, int position, long l) {
        RecyclerItem item;
        Log.d(PlaylistFragment.TAG, (new StringBuilder()).append("onItemClick:").append(position).toString());
        // While an action mode is active, a tap toggles the check state instead of opening the
        // item.
        if (fragment.getActionMode() != null) {
            fragment.toggleItemChecked(position);
        } else {
            item = (RecyclerItem) fragment.adapter.getItem(position);
            // Taps on positions with no item are ignored.
            if (item == null) {
                return;
            }
            if (item.getData() instanceof PlaylistViewItem) {
                PlaylistViewItem playlistviewitem = (PlaylistViewItem) item.getData();
                // SubMainActivity reads these extras. A database playlist is identified by
                // isAudioStore plus id, and a file playlist by the File passed as a Serializable
                // extra.
                Intent intent1 = new Intent(fragment.getActivity(), SubMainActivity.class);
                intent1.putExtra("fragment.name", "fragment.name.edit.playlist");
                intent1.putExtra("type", "PlaylistViewItem");
                intent1.putExtra("isAudioStore", playlistviewitem.isAudioStore());
                intent1.putExtra("id", playlistviewitem.getId());
                fragment.startActivity(intent1);
            } else if (item.getData() instanceof FileViewItem) {
                FileViewItem fileviewitem = (FileViewItem) item.getData();
                Intent intent = new Intent(fragment.getActivity(), SubMainActivity.class);
                intent.putExtra("fragment.name", "fragment.name.edit.playlist");
                intent.putExtra("type", "FileViewItem");
                intent.putExtra("extra", (File) fileviewitem.getData());
                fragment.startActivity(intent);
            } else if (item.getData() instanceof HeaderInfo) {
                // Tapping the header leaves the opened playlist and reloads the top-level list.
                fragment.selectedItem = null;
                fragment.reloadIfStale();
            }
        }
    }

    PlaylistFragment$3(PlaylistFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
