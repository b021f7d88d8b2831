package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * An album on the server; rated by album and artist name.
 */
public class AmpacheAlbum extends AmpacheObject {
    public String name;
    public String artist;
    public String year;
    public String art;
    public float rating;

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.MediaItem;
    }

    @Override
    public String getLabel() {
        return name;
    }
}
