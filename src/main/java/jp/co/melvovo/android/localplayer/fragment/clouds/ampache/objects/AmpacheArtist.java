/*
 * Holds one artist entry of an Ampache answer and shows it in the recycler list as a media row
 * labelled by its name.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * An artist on the server; rated by name.
 */
public class AmpacheArtist extends AmpacheObject {
    public String name;
    public int albums;
    public int songs;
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
