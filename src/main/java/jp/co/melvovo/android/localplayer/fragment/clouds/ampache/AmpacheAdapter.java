/*
 * Turns a list of RecyclerItems for Ampache browsing into RecyclerView rows: getItemViewType maps
 * each item's type to a number, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder picks a bind method by holder class and then by data class. Playlists, tags and
 * videos fill a simple file row; songs, albums and artists fill a media row with art, rating and a
 * visualizer. Art loads go through the shared ImageLoader, and each ImageView's tag holds its last
 * requested URI so recycled rows skip repeat loads. The fragment supplies the current track and
 * receives the playing row's visualizer.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

import butterknife.ButterKnife;
import butterknife.InjectView;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.SpaceHolder;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpachePlaylist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheTag;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheVideo;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class AmpacheAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = AmpacheAdapter.class.getSimpleName();

    /**
     * Row holder for the simple file layout; ButterKnife.inject fills the three annotated fields
     * from the row when the holder is built.
     */
    protected class FileItemViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.imageIcon)
        ImageView imageIcon;

        @InjectView(R.id.textName)
        TextView textName;

        @InjectView(R.id.textContents)
        TextView textContents;

        public FileItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * Row holder for the media layout shared by songs, albums and artists; the bind methods reset
     * the parts they use because a recycled holder keeps the previous item's state.
     */
    protected class MediaItemViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.textTitle)
        TextView textTitle;

        @InjectView(R.id.textContents)
        TextView textContents;

        @InjectView(R.id.textDuration)
        TextView textDuration;

        @InjectView(R.id.imageCacheState)
        ImageView imageCacheState;
        @InjectView(R.id.viewBarVisualization)
        BarVisualizationView mBarVisualizerView;

        @InjectView(R.id.imageView)
        ImageView mImageView;
        @InjectView(R.id.imageLoading)
        View mImageLoading;

        @InjectView(R.id.textSubLayout)
        View mTextSubLayout;
        @InjectView(R.id.ratingBar)
        RatingBar mRatingBar;

        public MediaItemViewHolder(View row) {
            super(row);
            ButterKnife.inject(this, row);
        }
    }

    /**
     * Supplies the current track and receives the visualizer view of the row whose song is
     * playing.
     */
    private AmpacheFragment fragment;
    private Setting setting;
    private LayoutInflater inflater;
    /**
     * Shared options for every art load: cached in memory and on disk, the unknown-album
     * placeholder shown while loading, EXIF orientation respected, and RGB_565 decoding, which
     * uses two bytes per pixel instead of four.
     */
    private DisplayImageOptions displayOptions;

    /**
     * The context for the base adapter, the Setting and the inflater all come from
     * fragment.getActivity().
     */
    public AmpacheAdapter(AmpacheFragment fragment, View headerView) {
        super(fragment.getActivity(), headerView);
        this.fragment = fragment;
        setting = new Setting(fragment.getActivity());
        inflater = LayoutInflater.from(fragment.getActivity());

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true).showImageOnLoading(R.drawable.albumart_mp_unknown).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder rvh;
        // View types: 0 space, 1 header row, 2 index row, 3 file row, and anything else a media
        // row, including the -1 returned for a missing item.
        if (viewType == 0) {
            rvh = createSpaceHolder(parent);
        } else {
            if (viewType == 1) { /*Header*/
                View row = inflater.inflate(R.layout.select_file_list_item_row, parent, false);
                rvh = new HeaderViewHolder(row);
            } else if(viewType == 2) { /*Index*/
                View row = inflater.inflate(R.layout.select_list_index_row, parent, false);
                rvh = new IndexViewHolder(row);
            } else if(viewType == 3) { /*Item*/
                View row = inflater.inflate(R.layout.select_file_list_item, parent, false);
                rvh = new FileItemViewHolder(row);
            } else {
                View row = inflater.inflate(R.layout.select_cachemedia_item, parent, false);
                rvh = new MediaItemViewHolder(row);
            }
        }
        return rvh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The base adapter's binding runs before the row-specific binding below.
        super.onBindViewHolder(holder, position);
        RecyclerItem fileItem = getItem(position);
        // Dispatch goes by holder class first, then by data class; a holder whose data matches
        // none of the listed classes is not rebound.
        if(holder instanceof AmpacheAdapter.FileItemViewHolder) {
            if(fileItem.getData() instanceof AmpachePlaylist) {
                bindPlaylistItem((AmpacheAdapter.FileItemViewHolder) holder, fileItem);
            } else if(fileItem.getData() instanceof AmpacheTag) {
                bindTagItem((AmpacheAdapter.FileItemViewHolder) holder, fileItem);
            } else if(fileItem.getData() instanceof AmpacheVideo) {
                bindVideoItem((AmpacheAdapter.FileItemViewHolder) holder, fileItem);
            }
        } else if(holder instanceof AmpacheAdapter.MediaItemViewHolder) {
            if(fileItem.getData() instanceof AmpacheSong) {
                bindSongItem((AmpacheAdapter.MediaItemViewHolder) holder, fileItem);
            } else if(fileItem.getData() instanceof AmpacheAlbum) {
                bindAlbumItem((AmpacheAdapter.MediaItemViewHolder) holder, fileItem);
            } else if(fileItem.getData() instanceof AmpacheArtist) {
                bindArtistItem((AmpacheAdapter.MediaItemViewHolder) holder, fileItem);
            }
        } else if(holder instanceof IndexViewHolder) {
            IndexViewHolder indexHolder = (IndexViewHolder)holder;
            bindIndexItem(indexHolder, fileItem);
        } else if(holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
            // Header rows always show the back icon beside the item's title.
            headerHolder.imageIcon.setImageResource(R.drawable.ic_action_back);
            headerHolder.textName.setText(fileItem.getTitle());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // -1 is returned when the item is null or its type matches no case.
        int result = -1;
        // With a header view, position 0 is always the space slot regardless of the item there;
        // other positions, and every position without a header, map by item type: FileItem 3,
        // MediaItem 4, Header 1, Index 2, Space 0.
        if(getHeaderView() != null) {
            if(position == 0) {
                result = 0;
            } else {
                RecyclerItem fileItem = getItem(position);
                if(fileItem != null) {
                    switch(fileItem.getType()) {
                        case FileItem:
                            result = 3; break;
                        case MediaItem:
                            result = 4; break;
                        case Header:
                            result = 1; break;
                        case Index:
                            result = 2; break;
                        case Space:
                            result = 0; break;
                    }
                }
            }
        } else {
            RecyclerItem fileItem = getItem(position);
            if(fileItem != null) {
                switch(fileItem.getType()) {
                    case FileItem:
                        result = 3; break;
                    case MediaItem:
                        result = 4; break;
                    case Header:
                        result = 1; break;
                    case Index:
                        result = 2; break;
                    case Space:
                        result = 0; break;
                }
            }
        }
        return result;
    }


    /**
     * アイテム(再生リスト)をバインドする
     * @param itemHolder
     * @param fileItem
     */
    private void bindPlaylistItem(AmpacheAdapter.FileItemViewHolder itemHolder, RecyclerItem fileItem) {
        AmpachePlaylist item = (AmpachePlaylist)fileItem.getData();
        itemHolder.imageIcon.setImageResource(R.drawable.ic_action_playlist);
        itemHolder.textName.setText(item.name);
        // The count converted by MiscUtils.toInt both selects the plural form and fills it in, so
        // in English a count of 1 picks the singular song label and 12 the plural one showing 12.
        itemHolder.textContents.setText(getContext().getResources().getQuantityString(R.plurals.label_songs, MiscUtils.toInt(item.count), MiscUtils.toInt(item.count)));
    }

    /**
     * アイテム(タグ)をバインドする
     * @param itemHolder
     * @param fileItem
     */
    private void bindTagItem(AmpacheAdapter.FileItemViewHolder itemHolder, RecyclerItem fileItem) {
        AmpacheTag item = (AmpacheTag)fileItem.getData();
        itemHolder.imageIcon.setImageResource(R.drawable.ic_action_playlist);
        itemHolder.textName.setText(item.name);
        // Tags reuse the playlist icon and the same plural song label, built from the tag's count.
        itemHolder.textContents.setText(getContext().getResources().getQuantityString(R.plurals.label_songs, MiscUtils.toInt(item.count), MiscUtils.toInt(item.count)));
    }

    /**
     * アイテム(ビデオ)をバインドする
     * @param itemHolder
     * @param fileItem
     */
    private void bindVideoItem(AmpacheAdapter.FileItemViewHolder itemHolder, RecyclerItem fileItem) {
        AmpacheVideo item = (AmpacheVideo)fileItem.getData();
        itemHolder.imageIcon.setImageResource(R.drawable.ic_action_video);
        itemHolder.textName.setText(item.title);
        // Videos show their title and whatever getDetails returns, with no count.
        itemHolder.textContents.setText(item.getDetails());
    }

    /**
     * アイテム(アルバム)をバインドする
     * @param itemHolder
     * @param fileItem
     */
    private void bindAlbumItem(AmpacheAdapter.MediaItemViewHolder itemHolder, RecyclerItem fileItem) {
        AmpacheAlbum item = (AmpacheAlbum)fileItem.getData();
        itemHolder.textTitle.setText(item.name);
        // Contents read as the artist, then the year in parentheses, e.g. artist Foo and year 1999
        // give "Foo (1999)".
        itemHolder.textContents.setText(item.artist + " (" + item.year + ")");

        String arturi = item.art;
        // Recycled holders may carry a bold title, a visible visualizer or a colour filter from
        // another row, so these are reset before the playing check can set them again; duration
        // and cache icon are made INVISIBLE, which keeps their space in the layout.
        itemHolder.textTitle.setTypeface(null, Typeface.NORMAL);
        itemHolder.mImageLoading.setVisibility(View.GONE);
        itemHolder.mBarVisualizerView.setVisibility(View.GONE);
        itemHolder.mImageView.clearColorFilter();
        itemHolder.imageCacheState.setVisibility(View.INVISIBLE);
        itemHolder.textDuration.setVisibility(View.INVISIBLE);

        itemHolder.mRatingBar.setRating(item.rating);

        // Only when this row's data is the playing item does the title turn bold and its
        // visualizer get handed to the fragment.
        if (isPlayingSong(fragment.getTrack(), fileItem.getData())) {
            itemHolder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(itemHolder.mBarVisualizerView);
            itemHolder.mBarVisualizerView.setVisibility(View.VISIBLE);
        }

        // The album's art reference is resolved with no song URI; a null result falls to the
        // placeholder branch below.
        String aa = MiscUtils.resolveUri(getContext(), null, arturi);
        if (aa != null) {
            // The tag holds the URI this ImageView last requested, so rebinding the same album
            // skips a reload; a different URI first cancels any pending load for this view so a
            // stale image cannot land on the recycled row.
            String currentaa = (String) itemHolder.mImageView.getTag();
            if (currentaa == null || !currentaa.equals(aa)) {
                itemHolder.mImageView.setTag(aa);
                ImageLoader.getInstance().cancelDisplayTask(itemHolder.mImageView);
                ImageLoader.getInstance()
                        .displayImage(aa, itemHolder.mImageView, displayOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String path,
                                    View view, FailReason failreason) {
                                // On failure the placeholder is shown and the tag cleared, so the
                                // next bind of this row retries the load instead of matching the
                                // failed URI.
                                ImageView imageView = (ImageView) view;
                                if (imageView != null) {
                                    imageView
                                            .setImageResource(R.drawable.albumart_mp_unknown);
                                    imageView.setTag(null);
                                }
                            }
                        });
            }
        } else {
            // Without a resolvable URI the tag is cleared so a later bind with real art is not
            // mistaken for a match.
            itemHolder.mImageView.setTag(null);
            itemHolder.mImageView.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    /**
     * アイテム(アーティスト)をバインドする
     * @param itemHolder
     * @param fileItem
     */
    private void bindArtistItem(AmpacheAdapter.MediaItemViewHolder itemHolder, RecyclerItem fileItem) {
        AmpacheArtist item = (AmpacheArtist)fileItem.getData();
        // Album and song counts each pick their own plural form and are joined with one space,
        // e.g. 3 albums and 40 songs give the album label for 3, a space, then the song label for
        // 40.
        String albums = getContext().getResources().getQuantityString(R.plurals.label_albums, item.albums, item.albums);
        String songs = getContext().getResources().getQuantityString(R.plurals.label_songs, item.songs, item.songs);
        itemHolder.textTitle.setText(item.name);
        itemHolder.textContents.setText(albums + " " + songs);
        // Same reset of recycled state as the album row, done before the playing check.
        itemHolder.textTitle.setTypeface(null, Typeface.NORMAL);
        itemHolder.mImageLoading.setVisibility(View.GONE);
        itemHolder.mBarVisualizerView.setVisibility(View.GONE);
        itemHolder.mImageView.clearColorFilter();
        itemHolder.imageCacheState.setVisibility(View.INVISIBLE);
        itemHolder.textDuration.setVisibility(View.INVISIBLE);

        itemHolder.mRatingBar.setRating(item.rating);
        if (isPlayingSong(fragment.getTrack(), fileItem.getData())) {
            itemHolder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(itemHolder.mBarVisualizerView);
            itemHolder.mBarVisualizerView.setVisibility(View.VISIBLE);
        }

        // No song URI and no art are passed, so whether art loads or the placeholder shows depends
        // only on what resolveUri returns for two nulls.
        String aa = MiscUtils.resolveUri(getContext(), null, null);
        if (aa != null) {
            // Same tag check as for albums: reload only when the resolved URI differs from the one
            // last requested for this view.
            String currentaa = (String) itemHolder.mImageView.getTag();
            if (currentaa == null || !currentaa.equals(aa)) {
                itemHolder.mImageView.setTag(aa);
                ImageLoader.getInstance().cancelDisplayTask(itemHolder.mImageView);
                ImageLoader.getInstance()
                        .displayImage(aa, itemHolder.mImageView, displayOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String path,
                                                        View view, FailReason failreason) {
                                ImageView imageView = (ImageView) view;
                                if (imageView != null) {
                                    imageView
                                            .setImageResource(R.drawable.albumart_mp_unknown);
                                    imageView.setTag(null);
                                }
                            }
                        });
            }
        } else {
            itemHolder.mImageView.setTag(null);
            itemHolder.mImageView.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    /**
     * アイテム(曲)をバインドする
     * @param itemHolder
     * @param fileItem
     */
    private void bindSongItem(AmpacheAdapter.MediaItemViewHolder itemHolder, RecyclerItem fileItem) {
        AmpacheSong item = (AmpacheSong)fileItem.getData();
        // Artist and album are joined with " - ", skipping null or empty parts: artist A and album
        // B give "A - B", album B alone gives "B", and neither gives an empty line.
        StringBuilder sb = new StringBuilder();
        if (item.artist != null && item.artist.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(item.artist);
        }
        if (item.album != null && item.album.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(item.album);
        }

        itemHolder.textTitle.setText(item.title);
        itemHolder.textContents.setText(sb.toString());

        // Duration is made visible again because album and artist rows hide it on the same holder
        // type.
        itemHolder.textDuration.setVisibility(View.VISIBLE);
        itemHolder.textDuration.setText(MiscUtils.formatTime(item.time));
        // The cache marker is hidden when a cached file for this song's URI exists, and shown when
        // the file is missing or getCacheFile returns null.
        File f = Environments.getCacheFile(getContext(), item.getUri());
        if (f != null && f.exists()) {
            itemHolder.imageCacheState.setVisibility(View.GONE);
        } else {
            itemHolder.imageCacheState.setVisibility(View.VISIBLE);
        }

        itemHolder.mRatingBar.setRating(item.rating);

        // Reset recycled state, including the sub layout, before the playing check may bold the
        // title and show the visualizer.
        itemHolder.textTitle.setTypeface(null, Typeface.NORMAL);
        itemHolder.mImageLoading.setVisibility(View.GONE);
        itemHolder.mBarVisualizerView.setVisibility(View.GONE);
        itemHolder.mImageView.clearColorFilter();
        itemHolder.mTextSubLayout.setVisibility(View.VISIBLE);

        // isPlayingSong compares the current track's URI with this song's URI.
        if (isPlayingSong(fragment.getTrack(), fileItem.getData())) {
            itemHolder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(itemHolder.mBarVisualizerView);
            itemHolder.mBarVisualizerView.setVisibility(View.VISIBLE);
        }

        // Art resolves from the song's URI and its art field; the tag change is logged as old->new
        // whenever the resolved URI differs.
        String aa = MiscUtils.resolveUri(getContext(), item.getUri(), item.art);
        if (aa != null) {
            String currentaa = (String) itemHolder.mImageView.getTag();
            if (currentaa == null || !currentaa.equals(aa)) {
                LogUtil.log(TAG, currentaa + "->" + aa);
                itemHolder.mImageView.setTag(aa);
                ImageLoader.getInstance().cancelDisplayTask(itemHolder.mImageView);
                ImageLoader.getInstance()
                        .displayImage(aa, itemHolder.mImageView, displayOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String path,
                                                        View view, FailReason failreason) {
                                // Failure resets the view to the placeholder and clears the tag so
                                // the row retries on its next bind.
                                ImageView imageView = (ImageView) view;
                                if (imageView != null) {
                                    imageView
                                            .setImageResource(R.drawable.albumart_mp_unknown);
                                    imageView.setTag(null);
                                }
                            }
                        });
            }
        } else {
            itemHolder.mImageView.setTag(null);
            itemHolder.mImageView.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    /**
     * 再生中の場合はtrueを返す(曲のみ)
     * @param track
     * @param file
     * @return
     */
    private boolean isPlayingSong(Track track, Object file) {
        // Returns true only for an AmpacheSong whose URI equals the current track's URI; a null
        // track or any other data type gives false.
        if (track != null) {
            if (file instanceof AmpacheSong) {
                AmpacheSong item = (AmpacheSong) file;
                return track.getUri().equals(item.getUri());
            }
        }
        return false;
    }
}
