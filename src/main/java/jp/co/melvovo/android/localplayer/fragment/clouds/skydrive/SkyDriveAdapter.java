/*
 * Turns the RecyclerItems produced by the loader into list rows for the cloud-drive browser.
 * getItemViewType maps each item kind to a number from 0 to 4, or -1. onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder sends each holder to a bind method chosen by its
 * holder class and the item's data class. Media rows show "artist - title", duration and whether a
 * local cache file exists. A row whose URI matches the fragment's current track is bolded and
 * gives its visualizer view to the fragment. Album art loads through Universal Image Loader, and
 * the view's tag tracks which artwork URI is on screen.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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

public class SkyDriveAdapter extends
        BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = SkyDriveAdapter.class.getSimpleName();
    /**
     * Locale-dependent long date format from Android, used by formatDate to show parsed timestamps
     * to the user.
     */
    private DateFormat longDateFormat;
    private SkyDriveFragment fragment;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    /**
     * Parses the service's timestamp strings, which have a literal 'T' between date and time and a
     * trailing zone offset. formatDate then turns the result into longDateFormat text.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");

    public SkyDriveAdapter(SkyDriveFragment fragment, View panel) {
        super(fragment.getActivity(),  panel);
        this.fragment = fragment;
        inflater = LayoutInflater.from(fragment.getActivity());
        // Artwork is cached in memory and on disk, and the unknown-album placeholder shows while
        // loading. RGB_565 stores two bytes per pixel instead of ARGB_8888's four, which halves
        // bitmap memory.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageOnLoading(R.drawable.albumart_mp_unknown).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        longDateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 wraps the adapter's header view while it is free; a view shows in one row only,
        // so a trailing Space item gets its own padding.
        if(viewType == 0) {
            return createSpaceHolder(parent);
        }
        else if(viewType == 1) {
            return new HeaderViewHolder(inflater.inflate(R.layout.select_file_list_item_row,parent, false));
        }
        else if(viewType == 2) {
            return new IndexViewHolder(inflater.inflate(R.layout.select_list_index_row,parent, false));
        }
        else if(viewType == 3) {
            return new FileItemViewHolder(inflater.inflate(R.layout.select_file_list_item,parent, false));
        }
        else {
            return new MediaItemViewHolder(inflater.inflate(R.layout.select_mediafile_item,parent, false));
        }
    }
    
    @Override
    public int getItemViewType(int position) {
        // Position 0 is taken by the header view whenever one is set, and it shares type 0 with
        // Space items. A null item or an unlisted type returns -1. onCreateViewHolder sends -1 to
        // its else branch, so such a row gets a MediaItemViewHolder.
        if(getHeaderView() != null && position == 0) {
            return 0;
        }
        else {
            RecyclerItem item = getItem(position);
            if(item != null) {
                switch(item.getType()) {
                case Header:
                    return 1;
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
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        RecyclerItem item = getItem(position);
        // One FileItemViewHolder layout serves both folders and playlist files, and the data class
        // picks the binder. If the data is neither, a recycled row keeps whatever it showed
        // before.
        if(holder instanceof FileItemViewHolder) {
            if(item.getData() instanceof FolderItem) {
                bindFolderItem((FileItemViewHolder)holder, item);
            }
            else if(item.getData() instanceof FileViewItem) {
                bindFileItem((FileItemViewHolder)holder, item);
            }
        }
        else if(holder instanceof MediaItemViewHolder) {
            bindMediaItem((MediaItemViewHolder)holder, item);
        }
        else if(holder instanceof IndexViewHolder) {
            bindIndexItem((IndexViewHolder)holder, item);
        }
        else if(holder instanceof HeaderViewHolder) {
            // The back row reuses the file-row layout with a back arrow and the item's title as
            // its text.
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            headerViewHolder.imageIcon.setImageResource(R.drawable.ic_action_back);
            headerViewHolder.textName.setText(item.getTitle());
        }
    }

    /**
     * Matches by URI only. It returns false when no track is playing or the data is not an ITrack.
     */
    private boolean isSameTrack(Track track, Object o) {
        if(track != null && o instanceof ITrack) {
            return ((ITrack)o).getUri().equals(track.getUri());
        }
        return false;
    }

    /**
     * Its fields are package-private so the ViewInjector in this package can assign them when
     * ButterKnife.inject runs in the constructor.
     */
    public class MediaItemViewHolder extends RecyclerView.ViewHolder {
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
    
    public class FileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textName;
        TextView textContents;

        public FileItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    private void bindMediaItem(MediaItemViewHolder holder, RecyclerItem item) {
        // The data must be a MediaMetaInfo; any other data makes this cast throw.
        MediaMetaInfo info = (MediaMetaInfo)item.getData();
        
        // Joins the non-empty parts with " - ". Artist "A" and title "B" give "A - B", a single
        // part appears alone, and neither gives an empty title.
        StringBuilder builder = new StringBuilder();
        if(info.getArtist() != null && info.getArtist().length() > 0) {
            if(builder.length() > 0 ) {
                builder.append(" - ");
            }
            builder.append(info.getArtist());
        }
        if(info.getTitle() != null && info.getTitle().length() > 0) {
            if(builder.length() > 0 ) {
                builder.append(" - ");
            }
            builder.append(info.getTitle());
        }
        holder.textTitle.setText(builder.toString());
        
        holder.textContents.setText(info.getContents());
        holder.textDuration.setText(MiscUtils.formatTime(info.getDuration()));

        // The cache icon is hidden only when a cache file for this URI exists on disk. A null file
        // or a missing file shows it.
        File file = Environments.getCacheFile(getContext(), info.getUri());
        if(file != null && file.exists()) {
            holder.imageCacheState.setVisibility(View.GONE);
        }
        else {
            holder.imageCacheState.setVisibility(View.VISIBLE);
        }

        //再生アルバムアート
        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.mBarVisualizerView.setVisibility(View.GONE);
        holder.mImageView.clearColorFilter();
        holder.mTextSubLayout.setVisibility(View.VISIBLE);

        // For the playing track, the fragment is handed this row's visualizer view to draw into. A
        // later bind of another matching row replaces it.
        if(isSameTrack(fragment.getTrack(), item.getData())) {
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(holder.mBarVisualizerView);
            holder.mBarVisualizerView.setVisibility(View.VISIBLE);

        }

        String artwork = MiscUtils.resolveUri(
                getContext(),
                info.getUri(),
                info.getAlbumArt());
        if(artwork != null) {
            // The tag holds the artwork URI already requested for this view. Rebinding the same
            // artwork skips a reload, which would otherwise restart the image and make it flicker.
            String tag = (String)holder.mImageView.getTag();
            if(tag == null || !tag.equals(artwork)) {
                LogUtil.debug(TAG, tag + "->" + artwork);
                holder.mImageView.setTag(artwork);
                // Cancels any pending load on this recycled view first, so an older row's image
                // cannot arrive after the new one.
                ImageLoader.getInstance().cancelDisplayTask(holder.mImageView);
                ImageLoader.getInstance().displayImage(artwork, holder.mImageView, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageView iv = (ImageView) view;
                        if (iv != null) {
                            // On failure the placeholder is shown and the tag is cleared, so the
                            // next bind of this row tries the load again.
                            iv.setImageResource(R.drawable.albumart_mp_unknown);
                            iv.setTag(null);
                        }
                    }
                });
            }
        }
        else {
            // Clearing the tag means a later bind with real artwork always starts a load.
            holder.mImageView.setTag(null);
            holder.mImageView.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    /**
     * Returns the input unchanged when it does not match dateFormat. Otherwise it returns the same
     * moment in the locale's long date form.
     */
    private String formatDate(String strValue) {
        String result = strValue;
        try {
            Date parsed = dateFormat.parse(strValue);
            result = longDateFormat.format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The item's data must be a FolderItem wrapping a SkyDriveObject. Folders and albums fill the
     * format's count slot with their entry count, and any other object puts "?" there. The updated
     * time always goes through formatDate.
     */
    private void bindFolderItem(FileItemViewHolder holder, RecyclerItem item) {
        FolderItem folder = (FolderItem) item.getData();
        SkyDriveObject object = (SkyDriveObject)folder.getData();
        holder.imageIcon.setImageResource(folder.getIconResId());
        holder.textName.setText(folder.getName());
        if(object instanceof SkyDriveFolder) {
            int count = ((SkyDriveFolder)object).getCount();
            holder.textContents.setText(String.format(getContext().getString(R.string.label_folder_contents_format), count, formatDate(object.getUpdatedTime())));
        }
        else if(object instanceof SkyDriveAlbum) {
            int count = ((SkyDriveAlbum)object).getCount();
            holder.textContents.setText(String.format(getContext().getString(R.string.label_folder_contents_format), count, formatDate(object.getUpdatedTime())));
        }
        else {
            holder.textContents.setText(String.format(getContext().getString(R.string.label_folder_contents_format), "?", formatDate(object.getUpdatedTime())));
        }
    }

    /**
     * Playlist-file rows always show the playlist icon. Their second line joins the raw updated
     * time, not passed through formatDate, to the description with " - ".
     */
    private void bindFileItem(FileItemViewHolder holder, RecyclerItem item) {
        FileViewItem fileItem = (FileViewItem) item.getData();
        SkyDriveObject object = (SkyDriveObject)fileItem.getData();
        holder.imageIcon.setImageResource(R.drawable.ic_action_playlist);
        holder.textName.setText(fileItem.getName());
        holder.textContents.setText(object.getUpdatedTime() + " - " + object.getDescription());
    }
}
