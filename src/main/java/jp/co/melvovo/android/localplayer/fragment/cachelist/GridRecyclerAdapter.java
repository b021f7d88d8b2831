/*
 * Adapts RecyclerItems for the cache grid of CachelistFragment: getItemViewType maps each item to
 * a numeric view type, onCreateViewHolder inflates the row for that type, and onBindViewHolder
 * fills it from the item's data. Album, artist and cache entries share one row layout whose title
 * turns bold, and whose bar visualizer is handed to the fragment, when the entry matches the
 * fragment's current track. Cover art goes through the Universal Image Loader singleton, with the
 * image view's tag holding the URI last requested so a rebind with the same URI starts no new
 * load. A rating header row turns a tap into a whole-star rating and passes it to the fragment.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.SpaceHolder;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RatingHeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class GridRecyclerAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = GridRecyclerAdapter.class.getSimpleName();

    /**
     * Supplies the current track and receives both the visualizer view of the playing row and
     * rating changes.
     */
    CachelistFragment fragment;
    private Setting setting;
    private LayoutInflater inflater;
    /**
     * Shared by every image request: memory and disk caching, the unknown-album placeholder while
     * loading, EXIF orientation, and RGB_565 at two bytes per pixel instead of four.
     */
    private DisplayImageOptions displayOptions;

    public GridRecyclerAdapter(CachelistFragment fragment, View headerView) {
        super(fragment.getActivity(), headerView);
        this.fragment = fragment;
        this.setting = new Setting(fragment.getActivity());
        this.inflater = LayoutInflater.from(fragment.getActivity());

        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.albumart_mp_unknown)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        // The codes must match getItemViewType: 0 spacer, 1 back-navigation header, 2 index row, 3
        // and 4 file and media items sharing one layout, 5 rating header.
        if(viewType == 0) {
            viewHolder = createSpaceHolder(parent);
        }else if(viewType == 1) {
            View v = inflater.inflate(R.layout.select_file_list_item_row, parent, false);
            viewHolder = new HeaderViewHolder(v);
        }else if(viewType == 2) {
            View v = inflater.inflate(R.layout.select_list_index_row, parent, false);
            viewHolder = new IndexViewHolder(v);
        }else if(viewType == 3 || viewType == 4) {
            View v = inflater.inflate(R.layout.select_cachegrid_item_row, parent, false);
            viewHolder = new ItemViewHolder(v);
        }else if(viewType == 5) {
            View v = inflater.inflate(R.layout.select_rating_header, parent, false);
            viewHolder = new RatingViewHolder(v);
            RatingViewHolder rvh = (RatingViewHolder)viewHolder;
            // The listener is attached once when the holder is created, so recycled rating rows
            // keep it without rebinding.
            rvh.ratingBar1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    RatingBar rate = (RatingBar) view;
                    // Other actions return false, so the RatingBar's own touch handling still
                    // receives them.
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        float x = motionEvent.getX();
                        // The step width keeps its fraction, so the last step ends at the width.
                        float oneStep = (float) rate.getWidth() / rate.getNumStars();

                        int stepSize = 0;
                        // Counts step boundaries at or below the touch x. Example: width 500 and 5
                        // stars give oneStep 100; x 250 passes 0, 100 and 200, giving 3 stars, and
                        // x 0 still gives 1.
                        for (float f = 0; f <= x; f += oneStep) {
                            stepSize++;
                        }

                        rate.setRating(stepSize);

                        LogUtil.d(TAG, "Onsen-Rater: New Rating = " + stepSize);

                        // The fragment stores the filter of its category and reloads.
                        fragment.applyRating(rate);
                        // Consuming the up event keeps the bar from applying its own rating on top
                        // of the whole-star value set above.
                        return true;
                    }
                    return false;
                }
            });
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        RecyclerItem item = getItem(position);
        // check wheter viewholder contains placeholder or items.
        // when it is placeholder, nothing update.
        if(holder instanceof ItemViewHolder) {
            // Album and artist data are checked first; any other data in an item row is cast to
            // Cache by bindCacheItem.
            if (item.getData() instanceof AlbumInfo) {
                bindAlbumItem((ItemViewHolder) holder, item);
            } else if (item.getData() instanceof ArtistInfo) {
                bindArtistItem((ItemViewHolder) holder, item);
            } else {
                bindCacheItem((ItemViewHolder) holder, item);
            }
        } else if(holder instanceof IndexViewHolder) {
            bindIndexItem((IndexViewHolder)holder, item);
        } else if(holder instanceof RatingViewHolder) {
            RatingViewHolder rvh = (RatingViewHolder)holder;
            // Only Header items whose data is not a HeaderInfo get view type 5, so this cast
            // follows getItemViewType.
            RatingHeaderInfo info = (RatingHeaderInfo)item.getData();
            rvh.ratingBar1.setRating(info.getRating());
        } else if(holder instanceof HeaderViewHolder) {
            HeaderViewHolder hv = (HeaderViewHolder)holder;
            // The plain header row always shows a back icon beside the item's title.
            hv.imageIcon.setImageResource(R.drawable.ic_action_back);
            hv.textName.setText(item.getTitle());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With a header view, position 0 is a spacer whatever item sits there.
        if (getHeaderView() != null && position == 0) {
            return 0;
        }
        RecyclerItem item = getItem(position);
        if(item != null) {
            switch (item.getType()) {
                case Header:
                    // Header items split by data: a HeaderInfo gives the back header row, any
                    // other data the rating header.
                    if (item.getData() instanceof HeaderInfo) {
                        return 1;
                    } else {
                        return 5;
                    }
                case Index:
                    return 2;
                case FileItem:
                    return 3;
                case MediaItem:
                    return 4;
                case Space:
                    return 0;
            }
        }
        // A null item or an unlisted type yields -1.
        return -1;
    }

    private void bindAlbumItem(ItemViewHolder holder, RecyclerItem item) {
        AlbumInfo album = (AlbumInfo) item.getData();
        String artistName = album.artist;
        // A null artist is shown as "#" followed by the label_various string.
        String displayArtist = artistName == null ? "#" + getContext().getString(R.string.label_various) : artistName;
        holder.textTitle.setText(album.getTitle());
        holder.textDescription.setText(String.format(getContext().getString(R.string.label_album_contents_format), displayArtist, album.trackCount));
        String lastartwork = null;
        String artwork = album.artPath;

        // Holders are recycled, so the bold title and visible visualizer of a previously playing
        // entry are reset before the current-track check.
        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.mBarVisualizerView.setVisibility(View.GONE);

        holder.mAlbumArtImage.clearColorFilter();
        if(isCurrentTrack(fragment.getTrack(), item.getData())){
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(holder.mBarVisualizerView);
            holder.mBarVisualizerView.setVisibility(View.VISIBLE);
        }
        holder.ratingBar.setRating(album.getRating());

        // The album's art path is resolved with null as the first argument.
        String uri = MiscUtils.resolveUri(getContext(), lastartwork, artwork);
        if (uri != null) {
            String tag = (String) holder.mAlbumArtImage.getTag();
            // A differing or empty tag means a new URI: the tag is updated and any pending load
            // into this view is cancelled so a late result for the old URI cannot replace the new
            // image.
            if (tag == null || !tag.equals(uri)) {
                holder.mAlbumArtImage.setTag(uri);
                ImageLoader.getInstance().cancelDisplayTask(holder.mAlbumArtImage);
                ImageLoader.getInstance().displayImage(uri, holder.mAlbumArtImage, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageView view2 = (ImageView)view;
                        if(view2 != null) {
                            // On failure the placeholder is shown and the tag cleared, so the next
                            // bind tries the URI again.
                            view2.setImageResource(R.drawable.albumart_mp_unknown);
                            view2.setTag(null);
                        }
                    }
                });
            }
        } else {
            // With no resolvable art the tag is cleared, so a later bind with a real URI loads it.
            holder.mAlbumArtImage.setTag(null);
            holder.mAlbumArtImage.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    private void bindArtistItem(ItemViewHolder holder, RecyclerItem item) {
        StringBuilder msg = new StringBuilder();
        ArtistInfo artist = (ArtistInfo) item.getData();
        msg.append("(").append(artist.trackCount).append("/").append(artist.albumCount).append(")");
        holder.textTitle.setText(artist.getTitle());
        // The artist format takes the album count before the track count.
        holder.textDescription.setText(String.format(getContext().getString(R.string.label_artist_contents_format), artist.albumCount, artist.trackCount));

        String lastartwork = null;
        String artwork = artist.artPath;

        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.mBarVisualizerView.setVisibility(View.GONE);

        holder.mAlbumArtImage.clearColorFilter();

        if(isCurrentTrack(fragment.getTrack(), item.getData())){
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(holder.mBarVisualizerView);
            holder.mBarVisualizerView.setVisibility(View.VISIBLE);
        }
        holder.ratingBar.setRating(artist.getRating());

        String uri = MiscUtils.resolveUri(getContext(), lastartwork, artwork);
        if (uri != null) {
            String tag = (String) holder.mAlbumArtImage.getTag();
            if (tag == null || !tag.equals(uri)) {
                holder.mAlbumArtImage.setTag(uri);
                ImageLoader.getInstance().cancelDisplayTask(holder.mAlbumArtImage);
                ImageLoader.getInstance().displayImage(uri, holder.mAlbumArtImage, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageView view2 = (ImageView)view;
                        if(view2 != null) {
                            view2.setImageResource(R.drawable.albumart_mp_unknown);
                            view2.setTag(null);
                        }
                    }
                });
            }
        } else {
            holder.mAlbumArtImage.setTag(null);
            holder.mAlbumArtImage.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    private void bindCacheItem(ItemViewHolder holder, RecyclerItem item) {
        Cache cache = (Cache)item.getData();

        StringBuilder buf = new StringBuilder();
        // Builds "artist - album" from the non-empty parts; artist "A" with an empty album gives
        // "A", and both present give "A - B".
        if(cache.getArtist() != null && cache.getArtist().length() > 0) {
            if(buf.length() > 0) {
                buf.append(" - ");
            }
            buf.append(cache.getArtist());
        }
        if(cache.getAlbum() != null && cache.getAlbum().length() > 0) {
            if(buf.length() > 0) {
                buf.append(" - ");
            }
            buf.append(cache.getAlbum());
        }
        holder.textTitle.setText(cache.getTitle());
        holder.textDescription.setText(buf.toString());

        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.mBarVisualizerView.setVisibility(View.GONE);
        holder.mAlbumArtImage.clearColorFilter();

        if(isCurrentTrack(fragment.getTrack(), item.getData())){
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(holder.mBarVisualizerView);
            holder.mBarVisualizerView.setVisibility(View.VISIBLE);
        }

        // Resolves art from the cache URI together with its album-art value.
        String uri = MiscUtils.resolveUri(getContext(), cache.getUri(), cache.getAlbumArt());
        if (uri != null) {
            String tag = (String) holder.mAlbumArtImage.getTag();
            if (tag == null || !tag.equals(uri)) {
                holder.mAlbumArtImage.setTag(uri);
                ImageLoader.getInstance().cancelDisplayTask(holder.mAlbumArtImage);
                ImageLoader.getInstance().displayImage(uri, holder.mAlbumArtImage, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageView view2 = (ImageView)view;
                        if(view2 != null) {
                            view2.setImageResource(R.drawable.albumart_mp_unknown);
                            view2.setTag(null);
                        }
                    }
                });
            }
        } else {
            holder.mAlbumArtImage.setTag(null);
            holder.mAlbumArtImage.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    /**
     * Returns false whenever there is no current track. An album with a real artist matches on
     * album and artist; one whose artist is null or starts with "#" matches on album alone, and
     * only when trimKnownOrNull returns null for the track's artist. An artist matches on artist
     * name, and a cache entry on an equal URI.
     */
    private boolean isCurrentTrack(Track track, Object item) {
        boolean result = false;
        if(track != null){
            if(item instanceof AlbumInfo) {
                AlbumInfo u = (AlbumInfo) item;
                String album = u.album;
                String artist = u.artist;
                if (artist != null && !artist.startsWith("#")) {
                    if (album.equals(track.getAlbum()) && artist.equals(track.getArtist())) {
                        result = true;
                    }
                } else {
                    if (MiscUtils.trimKnownOrNull(track.getArtist()) == null) {
                        result = album.equals(track.getAlbum());
                    }
                }
            } else if(item instanceof ArtistInfo) {
                ArtistInfo u = (ArtistInfo) item;
                result = u.artist.equals(track.getArtist());
            } else if(item instanceof Cache) {
                Cache cache = (Cache) item;
                result = track.getUri().equals(cache.getUri());
            }
        }
        return result;
    }

    /**
     * Row holder for album, artist and cache entries; its fields are filled by ButterKnife.inject
     * in the constructor and are non-null afterwards, since every lookup is required.
     */
    class ItemViewHolder extends ViewHolder {
        @InjectView(R.id.imageView)
        ImageView mAlbumArtImage;
        @InjectView(R.id.textTitle)
        TextView textTitle;
        @InjectView(R.id.textDescription)
        TextView textDescription;
        @InjectView(R.id.viewBarVisualization)
        BarVisualizationView mBarVisualizerView;
        @InjectView(R.id.ratingBar)
        RatingBar ratingBar;
        @InjectView(R.id.buttonMore)
        View buttonMore;

        public ItemViewHolder (View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * Holder for the rating header, whose bar gets its touch listener in onCreateViewHolder.
     */
    class RatingViewHolder extends ViewHolder {
        @InjectView(R.id.ratingBar1)
        RatingBar ratingBar1;

        public RatingViewHolder (View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }
}
