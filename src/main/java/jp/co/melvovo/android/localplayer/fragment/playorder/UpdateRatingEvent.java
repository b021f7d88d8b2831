package jp.co.melvovo.android.localplayer.fragment.playorder;

import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * Posted on the default EventBus after a rating was stored: the items whose rating changed and
 * the new rating. Lists that show these items update them from it.
 */
public class UpdateRatingEvent {
    private final List<RecyclerItem> items;
    private final float rating;
    private List<String> uris;

    public UpdateRatingEvent(List<RecyclerItem> items, float rating) {
        this.items = items;
        this.rating = rating;
    }

    public List<RecyclerItem> getItems() {
        return items;
    }

    /**
     * The URIs of the rated tracks when the event names tracks rather than items; null otherwise.
     */
    public List<String> getUris() {
        return uris;
    }

    public float getRating() {
        return rating;
    }
}
