package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;

/**
 * Loads the tag editor's targets: for each URI its cache index row (a Cache), else its play order
 * entry (a Track). A URI found in neither is left out.
 */
public class TrackListLoader extends AsyncTaskLoader<List<MediaItem>> {
  private final String[] targetUris;

  public TrackListLoader(Context context, String[] targetUris) {
    super(context);
    this.targetUris = targetUris;
  }

  @Override
  public List<MediaItem> loadInBackground() {
    List<MediaItem> list = new ArrayList<MediaItem>();
    for (String uri : targetUris) {
      Cache cache = CacheIndexHelper.getCache(getContext(), uri);
      if (cache != null) {
        list.add(new MediaItem(cache.getTitle(), 5, cache));
        continue;
      }
      Track track = PlayOrderHelper.getTrack(getContext(), uri);
      if (track != null) {
        list.add(new MediaItem(track.getTitle(), 5, track));
      }
    }
    return list;
  }
}
