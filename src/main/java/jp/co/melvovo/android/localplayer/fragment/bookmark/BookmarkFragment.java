/*
 * Lists bookmarks from BookmarkLoader and plays one bookmarked part when it is tapped. A tap
 * stores the bookmark in pending and hands the row to RegisterPlayOrderTask. When the player posts
 * START on the EventBus, onEvent takes pending, seeks to its position and schedules endOfPart
 * after its duration. The fragment is registered on the bus only between onResume and onPause, so
 * a START posted while it is paused is not delivered and pending stays set until a later one.
 */
package jp.co.melvovo.android.localplayer.fragment.bookmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import org.lucasr.twowayview.ItemClickSupport;

import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;

/**
 * The bookmark list. Tapping a bookmark plays its part of the track: the track replaces the play
 * order, playback starts at the bookmark's position and pauses after its length.
 */
public class BookmarkFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<SearchResult> {
    private BookmarkAdapter adapter;

    /** The bookmark whose part starts once the player starts its track. */
    private MediaMetaInfo pending;

    /**
     * The isPlaying check keeps the playpause action from being sent when playback has already
     * stopped or been paused by hand.
     */
    private final Runnable endOfPart = new Runnable() {
        @Override
        public void run() {
            ServiceHolder holder = ((BaseActivity) getActivity()).getServiceHolder();
            if (holder != null && holder.isPlaying()) {
                Intent intent = new Intent(getActivity(), MediaPlayerService.class);
                intent.setAction("playpause");
                getActivity().startService(intent);
            }
        }
    };

    /**
     * The page position goes into the argument bundle under ARG_PAGE_POSITION, so it survives the
     * fragment being recreated.
     */
    public static BookmarkFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        BookmarkFragment fragment = new BookmarkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.label_select_bookmark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_medialist, container, false);
        recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        adapter = new BookmarkAdapter(this, createHeaderPadding(inflater));
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                RecyclerItem item = adapter.getItem(position);
                if (item != null && item.getData() instanceof MediaMetaInfo) {
                    pending = (MediaMetaInfo) item.getData();
                    // A timer left from an earlier part is cancelled first, so it cannot pause the
                    // track that this tap starts.
                    handler.removeCallbacks(endOfPart);
                    new RegisterPlayOrderTask(getActivity(), null).execute(item);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        ensureLoaded();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onEvent(MediaControlEvent event) {
        super.onEvent(event);
        // Only the first START after a tap is used, because pending is cleared before the seek is
        // posted; later START events leave playback alone.
        if (event.getType() == MediaControlEvent.MediaControlEventType.START && pending != null) {
            final MediaMetaInfo part = pending;
            pending = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ServiceHolder holder = ((BaseActivity) getActivity()).getServiceHolder();
                    // The position is cast to int for seekTo, and postDelayed reads the duration
                    // as milliseconds. A bookmark with position 60000 and duration 15000 plays
                    // from 60000 and is checked for pausing about 15000 ms later.
                    holder.seekTo((int) part.getPosition());
                    handler.postDelayed(endOfPart, part.getDuration());
                }
            });
        }
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        BookmarkLoader loader = new BookmarkLoader(getActivity());
        // forceLoad starts loading as soon as the loader is made.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult result) {
        // The adapter is filled from result.items and then redrawn in full.
        adapter.setItems(result.items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
    }
}
