/*
 * Feeds a RecyclerView with five kinds of row: a leading space behind the sticky header, a back
 * header, index rows, file or playlist rows, and media rows. getItemViewType maps each
 * RecyclerItem's type to a number, and onCreateViewHolder inflates the layout for that number.
 * onBindViewHolder then picks a bind method first by holder class and then by the item's data
 * class. Media rows ask the owning fragment for its current track, bold that row and hand its
 * visualizer view to the fragment. They also load album art through the shared Universal Image
 * Loader instance, using each view's tag to remember the URI it shows.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.DateFormat;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class PlaylistAdapter extends
        BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = PlaylistAdapter.class
            .getSimpleName();
    /**
     * Owning fragment: supplies the context and the current track, and receives the visualizer
     * view of the playing row.
     */
    private PlaylistFragment fragment;
    private LayoutInflater inflater;
    private DateFormat dateFormat;
    /**
     * Shared by every thumbnail request. It caches in memory and on disk, shows the unknown-album
     * drawable while loading, honours EXIF orientation and decodes to RGB_565, which uses two
     * bytes per pixel instead of four.
     */
    private DisplayImageOptions displayOptions;

    public PlaylistAdapter(PlaylistFragment fragment, View stickyHeaderView) {
        super(fragment.getActivity(), stickyHeaderView);
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());

        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageOnLoading(R.drawable.albumart_mp_unknown)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Long date format taken from the device's locale settings, used for the modification date
        // on file rows.
        this.dateFormat = android.text.format.DateFormat.getLongDateFormat(fragment
                .getActivity());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        // These numbers must agree with getItemViewType. Any value above 3, including the -1
        // returned for a null item, gets a media-row holder.
        if (viewType == 0) { //Space
            // The space holder wraps the sticky header view itself rather than an inflated layout.
            vh = new BaseRecyclerViewAdapter.SpaceHolder(getHeaderView());
        } else if (viewType == 1) { //Header
            vh = new BaseRecyclerViewAdapter.HeaderViewHolder(inflater.inflate(
                    R.layout.select_file_list_item_row, parent, false));
        } else if (viewType == 2) { //Index
            vh = new BaseRecyclerViewAdapter.IndexViewHolder(inflater.inflate(
                    R.layout.select_list_index_row, parent, false));
        } else if (viewType == 3) { //FileItem
            vh = new FileItemViewHolder(inflater.inflate(
                    R.layout.select_file_list_item_more, parent, false));
        } else { //MediaItem
            vh = new MediaItemViewHolder(inflater.inflate(
                    R.layout.select_mediafile_item, parent, false));
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // With a sticky header, position 0 is the space row whatever item sits there; without one,
        // position 0 is mapped by its item like any other position.
        if (getHeaderView() != null) {
            if (position == 0) {
                return 0;
            }
        }
        RecyclerItem item = getItem(position);
        if (item != null) {
            switch (item.getType()) {
                case Header:
                    return 1;
                case Index:
                    return 2;
                case FileItem:
                    return 3;
                case MediaItem:
                    return 4;
                // A Space item at any other position also maps to 0 and reuses the header-backed
                // space holder.
                case Space:
                    return 0;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        RecyclerItem item = getItem(position);

        // A file holder whose data is neither a PlaylistViewItem nor a FileViewItem, or a media
        // holder without MediaMetaInfo, is not bound here.
        if (holder instanceof FileItemViewHolder) {
            if (item.getData() instanceof PlaylistViewItem) {
                bindPlaylistItem((FileItemViewHolder) holder, item);
            } else if (item.getData() instanceof FileViewItem) {
                bindFileItem((FileItemViewHolder) holder, item);
            }
        } else if (holder instanceof MediaItemViewHolder) {
            if (item.getData() instanceof MediaMetaInfo) {
                bindMediaItem((MediaItemViewHolder) holder, item);
            }
        } else if (holder instanceof  BaseRecyclerViewAdapter.IndexViewHolder) {
            bindIndexItem((BaseRecyclerViewAdapter.IndexViewHolder) holder, item);
        } else if (holder instanceof BaseRecyclerViewAdapter.HeaderViewHolder) {
            BaseRecyclerViewAdapter.HeaderViewHolder headerHolder = (BaseRecyclerViewAdapter.HeaderViewHolder) holder;
            headerHolder.imageIcon.setImageResource(R.drawable.ic_action_back);
            headerHolder.textName.setText(item.getTitle());
        }
    }

    private boolean isCurrentTrack(Track track, Object current) {
        // && binds tighter than ?:, so the URIs are compared only when a track exists and current
        // is an ITrack; every other case yields false.
        return track != null && current instanceof ITrack ? ((ITrack) current).getUri()
                .equals(track.getUri()) : false;
    }

    private void bindPlaylistItem(FileItemViewHolder holder, RecyclerItem item) {
        PlaylistViewItem viewItem = (PlaylistViewItem) item.getData();
        StringBuilder sb = new StringBuilder();
        sb.append(viewItem.getName());
        // The subtitle is appended only when it is not empty: name Rock with subtitle Live shows
        // "Rock - Live", and with no subtitle just "Rock".
        if(!MiscUtils.isEmpty(viewItem.getSubtitle())) {
            sb.append(" - ").append(viewItem.getSubtitle());
        }
        holder.icon.setImageResource(R.drawable.ic_action_playlist);
        holder.name.setText(sb.toString());
        holder.contents.setText(viewItem.getContents());
    }

    private void bindMediaItem(MediaItemViewHolder holder, RecyclerItem item) {
        MediaMetaInfo media = (MediaMetaInfo) item.getData();
        StringBuilder sb = new StringBuilder();
        // Artist, album and file extension are joined with " - ", and empty parts are skipped. For
        // example, artist A with no album and extension mp3 gives "A - mp3".
        if (media.getArtist() != null && media.getArtist().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(media.getArtist());
        }
        if (media.getAlbum() != null && media.getAlbum().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(media.getAlbum());
        }

        String extension = FileUtil.getExtension(media.getUri());
        if (extension != null && extension.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(extension);
        }
        holder.title.setText(media.getTitle());
        holder.contents.setText(sb.toString());

        holder.duration.setText(MiscUtils.formatTime(media.getDuration()));

        // Shown while the track has no local cache file
        File f = Environments.getCacheFile(getContext(), media.getUri());
        // A null cache file is treated the same as a missing one, so the icon is shown.
        if (f == null || !f.exists()) {
            holder.cacheState.setVisibility(View.VISIBLE);
        } else {
            holder.cacheState.setVisibility(View.GONE);
        }

        // Holders are reused, so the bold title, visible visualizer and any color filter left from
        // an earlier current-track row are reset before the check below.
        holder.title.setTypeface(null, Typeface.NORMAL);
        holder.barVisualization.setVisibility(View.GONE);
        holder.imageView.clearColorFilter();
        holder.subLayout.setVisibility(View.VISIBLE);

        if (isCurrentTrack(fragment.getTrack(), item.getData())) {
            holder.title.setTypeface(null, Typeface.BOLD);
            // Only the current row's visualizer is handed to the fragment and made visible.
            fragment.setVisualizationView(holder.barVisualization);
            holder.barVisualization.setVisibility(View.VISIBLE);
        }
        loadThumbnail(holder.imageView, media.getUri(), media.getAlbumArt());
    }

    private void loadThumbnail(ImageView imageView, String trackUrl,
                               String albumUrl) {
        // A null result from resolveUri means there is no image, and the else branch shows the
        // placeholder.
        String uri = MiscUtils.resolveUri(getContext(), trackUrl, albumUrl);
        if (uri != null) {
            String currentUri = (String) imageView.getTag();
            // The tag holds the URI last requested for this view. When it matches, no new load
            // starts on rebind.
            if (currentUri == null || !currentUri.equals(uri)) {
                imageView.setTag(uri);
                // Cancelling first keeps an earlier load for this recycled view from completing
                // into the new row.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, displayOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {

                                ImageView imageView = (ImageView) view;
                                if (imageView != null) {
                                    imageView.setImageResource(R.drawable.albumart_mp_unknown);
                                    // Clearing the tag after a failure lets the next bind of the
                                    // same URI try again instead of being skipped by the tag
                                    // check.
                                    imageView.setTag(null);
                                }
                            }
                        });
            }
        } else {
            // The tag is cleared so a later bind with a real URI is not mistaken for a match.
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    private void bindFileItem(FileItemViewHolder holder, RecyclerItem item) {
        FileViewItem fileItem = (FileViewItem) item.getData();
        // The FileViewItem's data is cast to File without a check, so it must hold a File.
        File file = (File) fileItem.getData();
        holder.icon.setImageResource(R.drawable.ic_action_playlist);
        holder.name.setText(fileItem.getName());
        // Shows the long-format modification date, then " - ", then the size text from
        // MiscUtils.formatSize.
        holder.contents.setText(dateFormat.format(file.lastModified()) + " - "
                + MiscUtils.formatSize(file.length()));
    }

    /**
     * Fields are package-private so the injector class in this package can assign them when
     * ButterKnife.inject runs in the constructor.
     */
    static class FileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView contents;

        FileItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * Its seven view fields are assigned by the matching injector during construction and nulled
     * by its reset.
     */
    static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView contents;
        TextView duration;
        ImageView cacheState;
        BarVisualizationView barVisualization;
        ImageView imageView;
        View subLayout;

        MediaItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }
}
