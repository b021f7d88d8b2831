/*
 * Turns RecyclerItem entries from a Google Drive listing into RecyclerView rows. getItemViewType
 * maps each item's type to a number, onCreateViewHolder inflates the layout for that number, and
 * onBindViewHolder fills the holder after the base class has bound it. Folder and file rows show
 * the Drive file's modified date and size. Media rows show title and artist, duration, a marker
 * while no local cache file exists, and album art through Universal Image Loader. The fragment
 * supplies the current track and receives the bar visualizer of the row showing it.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.DateFormat;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.SpaceHolder;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class GoogleDriveAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = GoogleDriveAdapter.class
            .getSimpleName();

    /**
     * Long date format of the activity's locale, shared by folder and file rows for the modified
     * date.
     */
    private DateFormat dateFormat;
    /**
     * Queried on every media bind for the current track and handed that row's visualizer view.
     */
    private GoogleDriveFragment fragment;
    /**
     * Caches art in memory and on disk, shows the unknown-album drawable while loading, honours
     * EXIF orientation and decodes to RGB_565, two bytes per pixel instead of four.
     */
    private DisplayImageOptions displayOptions;
    private LayoutInflater inflater;

    /**
     * Passes the fragment's activity and the optional header view to the base adapter; the
     * inflater and date format come from the same activity.
     */
    public GoogleDriveAdapter(GoogleDriveFragment f, View headerView) {
        super(f.getActivity(), headerView);
        this.fragment = f;
        this.inflater = LayoutInflater.from(fragment.getActivity());

        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageOnLoading(R.drawable.albumart_mp_unknown).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        dateFormat = android.text.format.DateFormat.getLongDateFormat(f.getActivity());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0: space, 1: header, 2: index, 3: file, anything else: media
        if (viewType == 0) {
            // Type 0 wraps the header view given to the constructor while it is free; a view shows
            // in one row only, so a trailing space row gets its own padding.
            return createSpaceHolder(parent);
        } else if (viewType == 1) {
            return new HeaderViewHolder(inflater.inflate(
                    R.layout.select_file_list_item_row, parent, false));
        } else if (viewType == 2) {
            return new IndexViewHolder(inflater.inflate(
                    R.layout.select_list_index_row, parent, false));
        } else if (viewType == 3) {
            return new FileItemViewHolder(inflater.inflate(
                    R.layout.select_file_list_item, parent, false));
        } else {
            return new MediaItemViewHolder(inflater.inflate(
                    R.layout.select_mediafile_item, parent, false));
        }
    }

    /**
     * With a header view, position 0 is type 0 before any item is read. Otherwise viewType stays
     * -1 if getItem returns null or no case matches; onCreateViewHolder sends -1, like 4, to its
     * last branch, so such a row gets a MediaItemViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        if (getHeaderView() != null && position == 0) {
            return 0;
        }
        RecyclerItem item = getItem(position);
        if (item != null) {
            switch (item.getType()) {
            case Header:
                viewType = 1;
                break;
            case MediaItem:
                viewType = 4;
                break;
            case FileItem:
                viewType = 3;
                break;
            case Index:
                viewType = 2;
                break;
            case Space:
                viewType = 0;
                break;
            }
        }
        return viewType;
    }

    /**
     * Dispatches on the holder's class rather than the view type; a space holder matches no branch
     * here, and a file holder whose data is neither FolderItem nor FileViewItem keeps what it
     * showed before.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        RecyclerItem item = getItem(position);
        if (holder instanceof FileItemViewHolder) {
            if (item.getData() instanceof FolderItem) {
                bindFolderItem((FileItemViewHolder) holder, item);
            } else if (item.getData() instanceof FileViewItem) {
                bindFileItem((FileItemViewHolder) holder, item);
            }
        } else if (holder instanceof MediaItemViewHolder) {
            bindMediaItem((MediaItemViewHolder) holder, item);
        } else if (holder instanceof IndexViewHolder) {
            bindIndexItem((IndexViewHolder) holder, item);
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            headerViewHolder.imageIcon.setImageResource(R.drawable.ic_action_back);
            headerViewHolder.textName.setText(item.getTitle());
        }
    }

    /**
     * True only when a current track exists, the data is an ITrack and both URIs are equal; a null
     * track or non-track data gives false.
     */
    private boolean isSameTrack(Track track, Object x) {
        boolean ret = false;
        if (track != null && x instanceof ITrack) {
            ITrack item = (ITrack) x;
            if (item.getUri().equals(track.getUri())) {
                ret = true;
            }
        }
        return ret;
    }

    private void bindMediaItem(MediaItemViewHolder holder, RecyclerItem item) {
        MediaMetaInfo metaInfo = (MediaMetaInfo) item.getData();

        // The title line joins the non-empty title and artist with " - ": title "Song" and artist
        // "Band" give "Song - Band", an empty title with artist "Band" gives just "Band".
        StringBuilder sb = new StringBuilder();
        if (metaInfo.getTitle() != null && metaInfo.getTitle().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(metaInfo.getTitle());
        }
        if (metaInfo.getArtist() != null && metaInfo.getArtist().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(metaInfo.getArtist());
        }
        holder.textTitle.setText(sb.toString());
        holder.textContents.setText(metaInfo.getContents());

        holder.textDuration
                .setText(MiscUtils.formatTime(metaInfo.getDuration()));

        // The cache marker is hidden only when the cache file exists; a null result from
        // getCacheFile shows it like a missing file.
        File cache = Environments.getCacheFile(getContext(), metaInfo.getUri());
        if (cache != null && cache.exists()) {
            holder.imageCacheState.setVisibility(View.GONE);
        } else {
            holder.imageCacheState.setVisibility(View.VISIBLE);
        }

        // Bold title, visualizer, color filter and sub-layout are reset on every bind because
        // holders are reused, so a row that once showed the current track does not keep its
        // highlight.
        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.mBarVisualizerView.setVisibility(View.GONE);
        holder.mImageView.clearColorFilter();
        holder.mTextSubLayout.setVisibility(View.VISIBLE);
        if (isSameTrack(fragment.getTrack(), item.getData())) {
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            // Each bind of the current track's row hands its visualizer to the fragment, so the
            // fragment gets the view of whichever holder now shows that track.
            fragment.setVisualizationView(holder.mBarVisualizerView);
            holder.mBarVisualizerView.setVisibility(View.VISIBLE);
        }

        String albumArtUri = MiscUtils.resolveUri(getContext(),
                metaInfo.getUri(), metaInfo.getAlbumArt());
        if (albumArtUri != null) {
            // The tag holds the art URI last requested for this ImageView; an equal URI skips
            // reloading, so rebinding the same row does not restart the load.
            String uri = (String) holder.mImageView.getTag();
            if (uri == null || !uri.equals(albumArtUri)) {
                LogUtil.debug(TAG, uri + "->" + albumArtUri);
                holder.mImageView.setTag(albumArtUri);
                // Cancelling first keeps an older load, started when the holder showed another
                // row, from finishing into this view after the new request.
                ImageLoader.getInstance().cancelDisplayTask(holder.mImageView);
                ImageLoader.getInstance().displayImage(albumArtUri,
                        holder.mImageView, displayOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri,
                                    View view,
                                    FailReason failReason) {
                                // On failure the placeholder is set and the tag cleared, so the
                                // next bind of this row starts a fresh attempt instead of matching
                                // the tag.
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
            // Clearing the tag here makes a later bind with real art on this recycled view load
            // it.
            holder.mImageView.setTag(null);
            holder.mImageView.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    /**
     * Folder rows take icon and name from FolderItem and date and size from the wrapped Drive
     * file; a null file size shows as formatSize(0).
     */
    private void bindFolderItem(FileItemViewHolder holder, RecyclerItem item) {
        FolderItem folderItem = (FolderItem) item.getData();
        com.google.api.services.drive.model.File file = (com.google.api.services.drive.model.File)folderItem.getData();
        
        holder.imageIcon.setImageResource(folderItem.getIconResId());
        holder.textName.setText(folderItem.getName());
        // getValue yields epoch milliseconds, which DateFormat.format accepts as a Number; the
        // line reads "<date> - <size>".
        holder.textContents.setText(dateFormat.format(file.getModifiedDate().getValue())
                + " - " + MiscUtils.formatSize(file.getFileSize() != null ? file.getFileSize() : 0));
    }

    /**
     * File rows differ from folder rows only in the fixed playlist icon and in taking the name
     * from FileViewItem.
     */
    private void bindFileItem(FileItemViewHolder holder, RecyclerItem item) {
        FileViewItem fileItem = (FileViewItem) item.getData();
        com.google.api.services.drive.model.File file = (com.google.api.services.drive.model.File)fileItem.getData();
        holder.imageIcon.setImageResource(R.drawable.ic_action_playlist);
        holder.textName.setText(fileItem.getName());
        holder.textContents.setText(dateFormat.format(file.getModifiedDate().getValue())
                + " - " + MiscUtils.formatSize(file.getFileSize() != null ? file.getFileSize() : 0));
    }

    /**
     * Fields stay package-private so GoogleDriveAdapter$FileItemViewHolder$$ViewInjector can
     * assign them when ButterKnife.inject runs in the constructor.
     */
    public class FileItemViewHolder extends ViewHolder {
        ImageView imageIcon;
        TextView textName;
        TextView textContents;

        public FileItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * Filled the same way through the MediaItemViewHolder injector; mTextSubLayout stays a plain
     * View since only its visibility is changed.
     */
    public class MediaItemViewHolder extends ViewHolder {
        TextView textTitle;
        TextView textContents;
        TextView textDuration;
        ImageView imageCacheState;
        BarVisualizationView mBarVisualizerView;
        ImageView mImageView;
        View mTextSubLayout;

        public MediaItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }
}
