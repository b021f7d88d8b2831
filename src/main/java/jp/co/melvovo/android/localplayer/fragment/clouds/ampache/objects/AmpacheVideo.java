package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * A video on the server, played by another app from its URL.
 */
public class AmpacheVideo extends AmpacheObject {
    public String title;
    public String url;
    public String mimeType;
    public long size;

    /**
     * The mime type and the size, e.g. "video/mp4 1.2MB".
     */
    public String getDetails() {
        return (mimeType == null ? "" : mimeType + " ") + MiscUtils.formatSize(size);
    }

    @Override
    public RecyclerItem.RecyclerItemType getType() {
        return RecyclerItem.RecyclerItemType.FileItem;
    }

    @Override
    public String getLabel() {
        return title;
    }
}
