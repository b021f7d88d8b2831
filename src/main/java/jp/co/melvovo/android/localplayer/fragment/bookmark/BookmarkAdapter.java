/*
 * Shows bookmarks in a RecyclerView, where each entry's type picks one of four row layouts. Media
 * rows show the title, the artist, the start and end time, the URI scheme and album art.
 * getItemViewType turns entry types into view type numbers, onCreateViewHolder inflates the holder
 * for a number, and onBindViewHolder fills it from the entry at that position. Album art loads
 * asynchronously through the shared ImageLoader, and the requested URI is kept in the image view's
 * tag so that recycled rows skip or cancel stale loads.
 */
package jp.co.melvovo.android.localplayer.fragment.bookmark;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DateFormat;

import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class BookmarkAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = BookmarkAdapter.class.getSimpleName();

    private BookmarkFragment fragment;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;

    private DateFormat dateFormat;

    public BookmarkAdapter(BookmarkFragment fragment, View headerView) {
        super(fragment.getActivity(), headerView);
        this.fragment = fragment;
        inflater = LayoutInflater.from(fragment.getActivity());
        // Art is cached in memory and on disk, and the unknown-album placeholder shows while
        // loading. EXIF orientation is applied, and RGB_565 halves bitmap memory against ARGB_8888
        // at the cost of alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.albumart_mp_unknown)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        dateFormat = android.text.format.DateFormat
                .getLongDateFormat(fragment.getActivity());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 0 covers both the header view and Space entries; any other number, including -1
        // from getItemViewType, falls to the bookmark row.
        if (viewType == 0) {
            viewHolder = createSpaceHolder(viewGroup);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.select_file_list_item_row,
                    viewGroup, false);

            viewHolder = new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.select_list_index_row,
                    viewGroup, false);

            viewHolder = new IndexViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.select_file_list_item,
                    viewGroup, false);
            viewHolder = new BookmarkItemHolder(view);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        if (getHeaderView() != null && position == 0) {
            return 0;
        } else {
            RecyclerItem item = getItem(position);
            if (item != null) {
                switch (item.getType()) {
                    case Header:
                        return 1;
                    case Index:
                        return 2;
                    // FileItem and MediaItem share the bookmark row, so both must carry a
                    // MediaMetaInfo in getData for bindItemHolder's cast.
                    case FileItem:
                    case MediaItem:
                        return 3;
                    case Space:
                        return 0;
                }
            }
            // A null entry or an unlisted type gives -1, which onCreateViewHolder turns into a
            // bookmark row.
            return -1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base binding runs first; the branches below then fill the holder types this adapter
        // knows, and any other holder is left as the base class bound it.
        super.onBindViewHolder(holder, position);
        RecyclerItem item = getItem(position);
        if (item != null) {
            if (holder instanceof BookmarkItemHolder) {
                bindItemHolder((BookmarkItemHolder)holder, item);
            } else if (holder instanceof IndexViewHolder) {
                bindIndexItem((IndexViewHolder)holder, item);
            } else if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).imageIcon.setImageResource(R.drawable.ic_action_back);
                ((HeaderViewHolder) holder).textName.setText(item.getTitle());
            }
        }
    }

    private void bindItemHolder(final BookmarkItemHolder itemHolder, RecyclerItem item) {
        MediaMetaInfo mediaItem = (MediaMetaInfo) item.getData();
        itemHolder.textName.setText(mediaItem.getTitle());

        String artist = mediaItem.getArtist();
        String scheme = MiscUtils.parseScheme(mediaItem.getUri());
        // Example: artist A with position 60 and duration 30 gives "A [t(60) - t(90)] - scheme",
        // where t is MiscUtils.formatTime; the end time is position plus duration.
        itemHolder.textContents.setText(String.format("%s [%s - %s] - %s",
                artist,
                MiscUtils.formatTime(mediaItem.getPosition()),
                MiscUtils.formatTime(mediaItem.getPosition() + mediaItem.getDuration()),
                scheme));

        String albumArtUri = MiscUtils.resolveUri(getContext(), mediaItem.getUri(), mediaItem.getAlbumArt());
        if (albumArtUri != null) {
            String albumArtCache = (String)itemHolder.imageIcon.getTag();
            // The tag holds the URI last requested for this view. If a recycled view already asked
            // for the same URI, the load is skipped. Otherwise the old pending load is cancelled
            // so its image cannot land on the new row.
            if (albumArtCache == null || !albumArtCache.equals(albumArtUri)) {
                itemHolder.imageIcon.setTag(albumArtUri);

                ImageLoader.getInstance().cancelDisplayTask(itemHolder.imageIcon);
                ImageLoader.getInstance().displayImage(albumArtUri, itemHolder.imageIcon, displayOptions, new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageView imageView = (ImageView) view;
                        if (imageView != null) {
                            imageView.setImageResource(R.drawable.albumart_mp_unknown);
                            // Clearing the tag makes the next bind of this view request the URI
                            // again instead of treating the failure as already loaded.
                            imageView.setTag(null);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                });
            }
        } else {
            // Clearing the tag makes a later bind with art start a fresh load rather than match a
            // stale URI.
            itemHolder.imageIcon.setTag(null);
            itemHolder.imageIcon.setImageResource(R.drawable.albumart_mp_unknown);
        }

    }

    static class BookmarkItemHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.imageIcon)
        public ImageView imageIcon;

        @InjectView(R.id.textName)
        public TextView textName;

        @InjectView(R.id.textContents)
        public TextView textContents;

        public BookmarkItemHolder(View view) {
            super(view);
            // Fills the @InjectView fields through the matching BookmarkItemHolder ViewInjector.
            ButterKnife.inject(this, view);
        }

    }

}
