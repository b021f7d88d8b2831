package jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * One element of an Ampache server's answer, keyed by its server id.
 */
public abstract class AmpacheObject implements RecyclerItem.IRecyclerItem {
    public String id;
}
