package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * A tag (genre) on the server with its song count.
 */
public class AmpacheTag extends AmpacheObject {
    public String name;
    public String count;

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.FileItem;
    }

    @Override
    public String getLabel() {
        return name;
    }
}
