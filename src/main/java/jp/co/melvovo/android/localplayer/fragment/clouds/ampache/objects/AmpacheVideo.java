package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * A video on the server, played by another app from its URL.
 */
public class AmpacheVideo extends AmpacheObject {
    public String title;
    public String url;
    public String mimeType;
    public String resolution;
    public long size;

    public String getDetails() {
        StringBuilder sb = new StringBuilder();
        if (resolution != null && resolution.length() > 0) {
            sb.append(resolution);
        }
        if (mimeType != null && mimeType.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(mimeType);
        }
        return sb.toString();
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
