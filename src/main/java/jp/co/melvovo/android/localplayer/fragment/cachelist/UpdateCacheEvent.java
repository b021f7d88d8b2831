package jp.co.melvovo.android.localplayer.fragment.cachelist;

/**
 * Posted on the EventBus when the cache index has changed: rows were updated, or a media scan
 * finished. CachelistFragment reloads when either is set.
 */
public class UpdateCacheEvent {

    private boolean updated;

    private boolean scanned;

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setScanned(boolean scanned) {
        this.scanned = scanned;
    }

    public boolean needsReload() {
        return updated || scanned;
    }
}
