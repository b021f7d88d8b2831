package jp.co.melvovo.android.localplayer.fragment.playlist;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * Stands for the play order (tb_playorder) as the list that the editor edits.
 */
public class PlayOrderRecyclerItem implements RecyclerItem.IRecyclerItem {

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.FileItem;
    }

    @Override
    public String getLabel() {
        return null;
    }
}
