package jp.co.melvovo.android.localplayer.media;

import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * Expands a list row that is not itself a track (a folder, an album...) into its rows.
 */
public interface ItemSelector {
    List<RecyclerItem> selectItems(RecyclerItem item);
}
