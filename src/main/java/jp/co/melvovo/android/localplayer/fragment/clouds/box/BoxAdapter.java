/*
 * Turns a list of RecyclerItems from a Box listing into rows: a padding row, a back header, index
 * rows, folder and playlist-file rows, and track rows. getItemViewType maps each item's type to a
 * number, onCreateViewHolder inflates the matching layout, and onBindViewHolder dispatches to a
 * bind method by holder class and data class. Track rows ask the owning BoxFragment for the
 * current track, and the matching row hands its visualizer view to the fragment. Artwork is loaded
 * through the shared ImageLoader, and the requested uri is kept as the ImageView's tag so repeated
 * loads are skipped.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.DateFormat;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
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

public class BoxAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = BoxAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private BoxFragment fragment;
    /**
     * Shared by every artwork load: caching in memory and on disk, a placeholder while loading,
     * EXIF orientation honoured, and RGB_565 bitmaps, which take half the memory of ARGB_8888.
     */
    private DisplayImageOptions imageOptions;
    private DateFormat dateFormat;

    public BoxAdapter(BoxFragment fragment, View headerView) {
        super(fragment.getActivity(), headerView);
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.albumart_mp_unknown)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Uses the long date format of the activity's locale, for the modified date shown in
        // folder and file rows.
        this.dateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // The numbers match getItemViewType: 0 is padding or space, 1 the back header, 2 an index,
        // 3 a folder or file. Any other value, including -1 for a missing item, gets a track row.
        return (type == 0) ? createSpaceHolder(viewGroup) :
                (type == 1) ? new HeaderViewHolder(inflater.inflate(R.layout.select_file_list_item_row, viewGroup, false)) :
                        (type == 2) ? new IndexViewHolder(inflater.inflate(R.layout.select_list_index_row, viewGroup, false)) :
                                (type == 3) ? new FileItemViewHolder(inflater.inflate(R.layout.select_file_list_item, viewGroup, false)) :
                                        new MediaItemViewHolder(inflater.inflate(R.layout.select_mediafile_item, viewGroup, false));
    }

    @Override
    public int getItemViewType(int position) {
        int type = -1;
        // When a header view is set, position 0 is always the padding row, whatever item sits
        // there.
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
                    // Space items share type 0 with the padding row, so they get the same space
                    // holder.
                    case Space:
                        type = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds first; the branches below only fill the views specific to each row
        // kind.
        super.onBindViewHolder(holder, position);

        RecyclerItem item = getItem(position);

        // A FileItemViewHolder holds either a folder or a playlist file; data of any other class
        // leaves the row as it was.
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
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.imageIcon.setImageResource(R.drawable.ic_action_back);
            headerHolder.textName.setText(item.getTitle());
        }
    }

    /**
     * Returns true only when a track is playing and the row's data is an ITrack with an equal uri;
     * a null track or non-ITrack data gives false.
     */
    private boolean matchesTrack(Track track, Object val) {
        return (track != null && val instanceof ITrack) ?
                ((ITrack) val).getUri().equals(track.getUri()) : false;
    }

    private void bindMediaItem(MediaItemViewHolder holder, RecyclerItem item) {
        MediaMetaInfo trackItem = (MediaMetaInfo) item.getData();
        StringBuilder str = new StringBuilder();
        // Joins title and artist with " - " and skips empty parts. Title "Song" with artist "Band"
        // gives "Song - Band"; a missing title gives just "Band".
        if (trackItem.getTitle() != null && trackItem.getTitle().length() > 0) {
            if (str.length() > 0) {
                str.append(" - ");
            }
            str.append(trackItem.getTitle());
        }
        if (trackItem.getArtist() != null && trackItem.getArtist().length() > 0) {
            if (str.length() > 0) {
                str.append(" - ");
            }
            str.append(trackItem.getArtist());
        }
        holder.titleView.setText(str.toString());
        holder.contentsView.setText(trackItem.getContents());
        holder.durationView.setText(MiscUtils.formatTime(trackItem.getDuration()));

        File cacheFile = Environments.getCacheFile(getContext(), trackItem.getUri());
        // The cache marker shows only while no local cached copy exists, including when no cache
        // file is returned at all.
        if (cacheFile != null && cacheFile.exists()) {
            holder.cacheStateView.setVisibility(View.GONE);
        } else {
            holder.cacheStateView.setVisibility(View.VISIBLE);
        }
        // Holders are recycled, so the bold text, visible visualizer and color filter left by a
        // former current-track row are reset before the check below.
        holder.titleView.setTypeface(null, Typeface.NORMAL);
        holder.visualizationView.setVisibility(View.GONE);
        holder.imageView.clearColorFilter();
        holder.subLayout.setVisibility(View.VISIBLE);
        if (matchesTrack(fragment.getTrack(), item.getData())) {
            // currentTrack
            holder.titleView.setTypeface(null, Typeface.BOLD);
            // The fragment gets this row's visualizer each time the current track is bound, so it
            // follows the row as views are recycled.
            fragment.setVisualizationView(holder.visualizationView);
            holder.visualizationView.setVisibility(View.VISIBLE);
        }
        String artworkUri = MiscUtils.resolveUri(getContext(), trackItem.getUri(), trackItem.getAlbumArt());
        if (artworkUri != null) {
            String oldUri = (String) holder.imageView.getTag();
            // The tag holds the last uri requested for this view; binding the same uri again
            // starts no new load.
            if (oldUri == null || !oldUri.equals(artworkUri)) {
                LogUtil.debug(TAG, oldUri + "->" + artworkUri);
                holder.imageView.setTag(artworkUri);
                // Any load still pending for a previous uri is cancelled so it cannot overwrite
                // the new image.
                ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                ImageLoader.getInstance().displayImage(artworkUri, holder.imageView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageView image = (ImageView) view;
                        // On failure the placeholder is shown and the tag cleared, so the next
                        // bind of this row tries the load again.
                        if (image != null) {
                            image.setImageResource(R.drawable.albumart_mp_unknown);
                            image.setTag(null);
                        }
                    }
                });
            }
        } else {
            // With no artwork the tag is cleared, so a later uri is never taken as already shown.
            holder.imageView.setTag(null);
            holder.imageView.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    /**
     * Box sizes arrive as Double; null counts as 0 bytes and any fraction is cut off.
     */
    private long unboxLong(Double val){
        return (val != null)? val.longValue() : 0;
    }

    private void bindFolderItem(FileItemViewHolder holder, RecyclerItem item) {
        FolderItem folderItem = (FolderItem) item.getData();
        BoxAndroidFolder folder = (BoxAndroidFolder) folderItem.getData();
        holder.iconView.setImageResource(folderItem.getIconResId());
        holder.nameView.setText(folderItem.getLabel());
        String date = null;
        // Without a modified date, the epoch (millisecond 0) is formatted instead, so the row
        // still shows a date.
        if(folder.dateModifiedAt() != null){
            date = dateFormat.format(folder.dateModifiedAt());
        } else {
            date = dateFormat.format(0);
        }
        // The details text reads the date, then " - ", then the formatted size.
        holder.contentsView.setText(date + " - " + MiscUtils.formatSize(unboxLong(folder.getSize())));
    }

    private void bindFileItem(FileItemViewHolder holder, RecyclerItem item) {
        FileViewItem fileItem = (FileViewItem) item.getData();
        BoxAndroidFile file = (BoxAndroidFile) fileItem.getData();
        // Rows of this kind always get the playlist icon, while folders take their icon from the
        // FolderItem.
        holder.iconView.setImageResource(R.drawable.ic_action_playlist);
        holder.nameView.setText(fileItem.getLabel());
        String date = null;
        if(file.dateModifiedAt() != null){
            date = dateFormat.format(file.dateModifiedAt());
        } else {
            date = dateFormat.format(0);
        }
        holder.contentsView.setText(date + " - " + MiscUtils.formatSize(unboxLong(file.getSize())));
    }

    /** A folder or playlist file row; bound by its $$ViewInjector. */
    static class FileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView contentsView;

        FileItemViewHolder(View itemView) {
            super(itemView);
            // Fills the three view fields through the matching ViewInjector.
            ButterKnife.inject(this, itemView);
        }
    }

    /** A track row; bound by its $$ViewInjector. */
    static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView contentsView;
        TextView durationView;
        ImageView cacheStateView;
        BarVisualizationView visualizationView;
        ImageView imageView;
        View subLayout;

        MediaItemViewHolder(View itemView) {
            super(itemView);
            // Fills the seven view fields through the matching ViewInjector.
            ButterKnife.inject(this, itemView);
        }
    }
}
