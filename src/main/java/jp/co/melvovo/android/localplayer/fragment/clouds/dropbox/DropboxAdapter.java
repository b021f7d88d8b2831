/*
 * RecyclerView adapter for a Dropbox folder listing, showing header padding, a back row, index
 * rows, folder and playlist rows, and media rows. getItemViewType turns each RecyclerItem's type
 * into a number, onCreateViewHolder inflates the matching layout, and onBindViewHolder picks a
 * bind method by holder class and by the item's data class. Media rows ask the owning
 * DropboxFragment for the current track and hand it the row's bar visualizer when they match.
 * Album art goes through the shared ImageLoader, with the view's tag holding the URL it was last
 * asked to show.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dropbox.client2.DropboxAPI;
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

public class DropboxAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = DropboxAdapter.class.getSimpleName();
    /**
     * The owning fragment supplies the current track and receives the visualizer view of the row
     * playing now.
     */
    private DropboxFragment fragment;
    private LayoutInflater inflater;
    /**
     * Shared by every album-art load: the image is cached in memory and on disk, a placeholder is
     * shown while loading, and RGB_565 uses two bytes per pixel instead of four.
     */
    private DisplayImageOptions imageOptions;
    private DateFormat dateFormat;

    /**
     * Used for media rows; the constructor fills the fields through ButterKnife.
     */
    static class MediaItemViewHolder extends RecyclerView.ViewHolder {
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
        @InjectView(R.id.textSubLayout)
        View mTextSubLayout;

        public MediaItemViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Shared by folder rows and playlist file rows; the item's data class decides which bind
     * method fills it.
     */
    static class FileItemViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.imageIcon)
        ImageView imageIcon;
        @InjectView(R.id.textName)
        TextView textName;
        @InjectView(R.id.textContents)
        TextView textContents;

        public FileItemViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    /**
     * fragment.getActivity() must be non-null here, since the inflater, the base adapter and the
     * date format are all built from it.
     */
    public DropboxAdapter(DropboxFragment fragment, View headerView) {
        super(fragment.getActivity(), headerView);
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.albumart_mp_unknown)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        dateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The numbers match getItemViewType: 0 space, 1 back row, 2 index, 3 folder or file; any
        // other value, 4 included, gets a media row.
        if (viewType == 0) {
            holder = createSpaceHolder(parent);
        } else if (viewType == 1) {
            holder = new HeaderViewHolder(inflater.inflate(R.layout.select_file_list_item_row, parent, false));
        } else if (viewType == 2) {
            holder = new IndexViewHolder(inflater.inflate(R.layout.select_list_index_row, parent, false));
        } else if (viewType == 3) {
            holder = new FileItemViewHolder(inflater.inflate(R.layout.select_file_list_item, parent, false));
        } else {
            holder = new MediaItemViewHolder(inflater.inflate(R.layout.select_mediafile_item, parent, false));
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        int type = -1;
        // With a header view, position 0 is always the space row, whatever getItem returns for it;
        // Space items also map to 0. A null item leaves type -1.
        if (getHeaderView() != null && position == 0) {
            type = 0;
        } else {
            RecyclerItem item = getItem(position);
            if (item != null) {
                switch (item.getType()) {
                    case Header:
                        type = 1;
                        break;
                    case Index:
                        type = 2;
                        break;
                    case FileItem:
                        type = 3;
                        break;
                    case MediaItem:
                        type = 4;
                        break;
                    case Space:
                        type = 0;
                        break;
                    default:
                }
            }
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base adapter binds first and this method then fills the row's own views.
        super.onBindViewHolder(holder, position);

        final RecyclerItem item = getItem(position);
        // A file-row holder whose data is neither a FolderItem nor a FileViewItem is left with its
        // old contents.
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
            // The back row shows a back arrow and the item's title; the fragment pops a level when
            // it is tapped.
            final HeaderViewHolder header = (HeaderViewHolder) holder;
            header.imageIcon.setImageResource(R.drawable.ic_action_back);
            header.textName.setText(item.getTitle());
        }
    }

    /**
     * Two tracks match when their URIs are equal; there is no match when no track is playing or
     * the data is not an ITrack.
     */
    private boolean isCurrentTrack(Track mediaTrack, Object contentObj) {
        if (mediaTrack != null && contentObj instanceof ITrack) {
            return ((ITrack) contentObj).getUri()
                    .equals(mediaTrack.getUri());
        }
        return false;
    }

    private void bindMediaItem(MediaItemViewHolder mediaItemViewHolder, RecyclerItem recyclerItem) {
        MediaMetaInfo metaInfo = (MediaMetaInfo) recyclerItem.getData();

        // Title and artist are joined with " - ", skipping null or empty parts: title "Song" and
        // artist "Band" give "Song - Band", artist alone gives "Band", neither gives an empty
        // line.
        StringBuilder title = new StringBuilder();
        if (metaInfo.getTitle() != null && metaInfo.getTitle().length() > 0) {
            if (title.length() > 0) {
                title.append(" - ");
            }
            title.append(metaInfo.getTitle());
        }
        if (metaInfo.getArtist() != null && metaInfo.getArtist().length() > 0) {
            if (title.length() > 0) {
                title.append(" - ");
            }
            title.append(metaInfo.getArtist());
        }

        mediaItemViewHolder.textTitle.setText(title.toString());
        mediaItemViewHolder.textContents.setText(metaInfo.getContents());
        mediaItemViewHolder.textDuration.setText(MiscUtils.formatTime(metaInfo.getDuration()));

        // The cache-state icon is hidden when a cached copy of the file exists for this URI, and
        // shown otherwise.
        File file = Environments.getCacheFile(getContext(), metaInfo.getUri());
        if(file != null && file.exists()){
            mediaItemViewHolder.imageCacheState.setVisibility(View.GONE);
        }else{
            mediaItemViewHolder.imageCacheState.setVisibility(View.VISIBLE);
        }
        // Holders are recycled, so bold text and a visible visualizer from a row that was playing
        // are reset here before the current-track check.
        mediaItemViewHolder.textTitle.setTypeface(null, Typeface.NORMAL);
        mediaItemViewHolder.mBarVisualizerView.setVisibility(View.GONE);
        mediaItemViewHolder.mImageView.clearColorFilter();
        mediaItemViewHolder.mTextSubLayout.setVisibility(View.VISIBLE);

        // Only the row of the current track gets bold text and a visible visualizer, and that
        // visualizer is given to the fragment to drive.
        if (isCurrentTrack(fragment.getTrack(), recyclerItem.getData())) {
            mediaItemViewHolder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(mediaItemViewHolder.mBarVisualizerView);
            mediaItemViewHolder.mBarVisualizerView.setVisibility(View.VISIBLE);
        }

        String url  = MiscUtils.resolveUri(getContext(), metaInfo.getUri(), metaInfo.getAlbumArt());
        if (url != null) {
            String tag = (String) mediaItemViewHolder.mImageView.getTag();
            // The tag holds the URL this view last asked for, so rebinding the same item does not
            // reload the image. A recycled view's pending load is cancelled first so an older
            // image cannot land on the new row.
            if (tag == null || !tag.equals(url)) {
                LogUtil.debug(TAG, tag + "->" + url);
                mediaItemViewHolder.mImageView.setTag(url);
                ImageLoader.getInstance().cancelDisplayTask(mediaItemViewHolder.mImageView);
                ImageLoader.getInstance().displayImage(url,
                        mediaItemViewHolder.mImageView,
                        imageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                // On failure the placeholder is shown and the tag cleared, so the
                                // next bind of this URL tries again.
                                ImageView v = ((ImageView) view);
                                if (v != null) {
                                    v.setImageResource(R.drawable.albumart_mp_unknown);
                                    v.setTag(null);
                                }
                            }
                        });
            }
        } else {
            // With no art URL the tag is cleared too, so a later row that has a URL loads it
            // rather than matching a stale tag.
            mediaItemViewHolder.mImageView.setTag(null);
            mediaItemViewHolder.mImageView.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    /**
     * The folder's data must be a DropboxAPI.Entry; the second line is its modified value and its
     * size joined by " - ".
     */
    private void bindFolderItem(FileItemViewHolder fileItemViewHolder, RecyclerItem recyclerItem) {
        FolderItem folderItem = (FolderItem) recyclerItem.getData();
        DropboxAPI.Entry entry = (DropboxAPI.Entry) folderItem.getData();
        fileItemViewHolder.imageIcon.setImageResource(folderItem.getIconResId());
        fileItemViewHolder.textName.setText(folderItem.getName());
        fileItemViewHolder.textContents.setText(entry.modified + " - " + entry.size);
    }

    /**
     * Files listed this way are shown with the playlist icon, and their data must be a
     * DropboxAPI.Entry, as for folders.
     */
    private void bindFileItem(FileItemViewHolder fileItemViewHolder, RecyclerItem recyclerItem) {
        FileViewItem fileViewItem = (FileViewItem) recyclerItem.getData();
        fileItemViewHolder.imageIcon.setImageResource(R.drawable.ic_action_playlist);
        fileItemViewHolder.textName.setText(fileViewItem.getName());
        fileItemViewHolder.textContents
                .setText(((DropboxAPI.Entry) fileViewItem.getData()).modified
                        + " - " + ((DropboxAPI.Entry) fileViewItem.getData()).size);
    }
}
