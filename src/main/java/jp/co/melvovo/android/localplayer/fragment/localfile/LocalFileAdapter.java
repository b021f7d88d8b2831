/*
 * Turns a list of RecyclerItem entries into RecyclerView rows for a local file browser: an
 * optional header view, a header row with a back icon, index rows, folder and playlist-file rows,
 * and track rows. getItemViewType maps each item's type to an int code, onCreateViewHolder
 * inflates a layout for that code, and onBindViewHolder fills the holder according to its class.
 * Track rows ask the owning LocalFileFragment for the current track; they bold the matching row
 * and hand that row's visualizer view to the fragment. Album art loads asynchronously through
 * Universal Image Loader, and the ImageView's tag remembers which path it shows.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.DateFormat;

import butterknife.ButterKnife;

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
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class LocalFileAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String TAG = LocalFileAdapter.class.getSimpleName();
    private LocalFileFragment fragment;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private DateFormat dateFormat;

    /**
     * The fragment must be attached, because the context, inflater and date format all come from
     * its activity. Images are cached in memory and on disk and show the unknown-album art while
     * loading. They decode as RGB_565, which uses two bytes per pixel instead of four and drops
     * alpha.
     */
    public LocalFileAdapter(LocalFileFragment fragment, View headerView) {
        super(fragment.getActivity(), headerView);

        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());

        // Options初期化
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.albumart_mp_unknown)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // 日付フォーマット
        this.dateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
    }

    /**
     * The codes come from getItemViewType: 0 is the header or a space, 1 the back row, 2 an index,
     * and 3 a folder or file. Any other code, 4 included, falls through to a track row.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Space items also return 0, so they too are wrapped around the header view. A view
            // shows in one row only: without a free header view the row gets its own padding.
            return createSpaceHolder(parent);
        } if (viewType == 3) {
            // Folder rows and playlist-file rows share one holder; onBindViewHolder tells them
            // apart by the item's data.
            View view = inflater.inflate(R.layout.select_file_list_item, parent, false);
            return new FileItemViewHolder(view);
        } if (viewType == 2) {
            View view = inflater.inflate(R.layout.select_list_index_row, parent, false);
            return new IndexViewHolder(view);
        } if (viewType == 1) {
            View view = inflater.inflate(R.layout.select_file_list_item_row, parent, false);
            return new HeaderViewHolder(view);
        }

        View view = inflater.inflate(R.layout.select_mediafile_item, parent, false);
        return new MediaItemViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Whenever a header view is set, it takes position 0, ahead of whatever item getItem
        // returns there.
        if (getHeaderView() != null && position == 0) {
            return 0;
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
                case Space:
                    return 0;
            }
        }
        // A null item, or a type outside the switch, yields -1.
        return -1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        RecyclerItem item = getItem(position);
        // Binding is chosen by holder class, not by view type.
        if (holder instanceof FileItemViewHolder) {
            // FolderItem is tested first, so an object that is both a FolderItem and a
            // FileViewItem is bound as a folder.
            if (item.getData() instanceof FolderItem) {
                bindFolderItem((FileItemViewHolder) holder, item);
            } else if (item.getData() instanceof FileViewItem) {
                bindFileItem((FileItemViewHolder) holder, item);
            }
        } else if (holder instanceof MediaItemViewHolder) {
            bindMediaItem((MediaItemViewHolder) holder, item);
        } else if (holder instanceof IndexViewHolder) {
            bindIndexItem((IndexViewHolder)holder, item);
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder)holder;
            // The header row is always drawn as a back entry labelled with the item's title.
            header.imageIcon.setImageResource(R.drawable.ic_action_back);
            header.textName.setText(item.getTitle());
        }
    }

    /**
     * True only when a current track exists, the row data is an ITrack, and their URIs are equal.
     */
    private boolean isSameTrack(Track track, Object o) {
        if (track != null) {
            if (o instanceof ITrack) {
                return ((ITrack) o).getUri().equals(track.getUri());
            }
        }
        return false;
    }

    private void bindMediaItem(MediaItemViewHolder holder, RecyclerItem item) {
        // The item's data must be a MediaMetaInfo, or the cast fails.
        MediaMetaInfo info = (MediaMetaInfo)item.getData();

        // Joins the non-empty title and subtitle with " - ". Title "A" and subtitle "B" give "A -
        // B", subtitle "B" alone gives "B", and neither gives an empty title.
        StringBuilder sb = new StringBuilder();
        if (info.getTitle() != null && info.getTitle().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(info.getTitle());
        }
        if (info.getSubtitle() != null && info.getSubtitle().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(info.getSubtitle());
        }

        holder.title.setText(sb.toString());
        holder.contents.setText(info.getContents());

        holder.duration.setText(MiscUtils.formatTime(info.getDuration()));
        holder.cacheState.setVisibility(View.GONE); // fileには使わない

        // Holders are recycled, so the current-track styling is undone first. Without this, a row
        // reused from the playing track would stay bold and keep a visible visualizer.
        holder.title.setTypeface(null, Typeface.NORMAL);
        holder.visualization.setVisibility(View.GONE);
        holder.imageView.clearColorFilter();
        holder.subLayout.setVisibility(View.VISIBLE);

        // The matching row also hands its visualizer to the fragment, so the fragment ends up
        // holding the view from whichever holder last bound the current track.
        if (isSameTrack(fragment.getTrack(), item.getData())) {
            holder.title.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(holder.visualization);
            holder.visualization.setVisibility(View.VISIBLE);
        }

        // A null path means no art could be resolved from the URI and album art, and the
        // placeholder is shown directly.
        String path = MiscUtils.resolveUri(getContext(), info.getUri(), info.getAlbumArt());
        if (path != null) {
            // The tag holds the path last requested for this ImageView. An equal tag means that
            // load is done or under way, so rebinding the same row does not restart it.
            String tag = (String) holder.imageView.getTag();
            if (tag == null || !tag.equals(path)) {
                LogUtil.d(TAG, tag + "->" + path);
                // The tag is set before loading so later binds see the new path. Any earlier load
                // is then cancelled, so a late bitmap for an old path cannot land in this recycled
                // view.
                holder.imageView.setTag(path);
                // 以前の読み込みを破棄
                ImageLoader.getInstance().cancelDisplayTask(holder.imageView);

                ImageLoader.getInstance().displayImage(path, holder.imageView, imageOptions, new
                        SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason
                            failReason) {
                        // On failure the placeholder is shown and the tag cleared, so the next
                        // bind with this path tries again.
                        ImageView imageView = (ImageView) view;
                        if (imageView != null) {
                            imageView.setImageResource(R.drawable.albumart_mp_unknown);
                            imageView.setTag(null);
                        }
                    }
                });
            }
        } else {
            // Clearing the tag lets a later bind with a real path pass the tag check and load it.
            holder.imageView.setTag(null);
            holder.imageView.setImageResource(R.drawable.albumart_mp_unknown);
        }
    }

    private void bindFolderItem(FileItemViewHolder holder, RecyclerItem item) {
        // The contents line reads as the long-format modification date, " - ", then the formatted
        // size. The folder item's data must be a File, or the cast fails.
        FolderItem folderItem = (FolderItem)item.getData();
        holder.icon.setImageResource(folderItem.getIconResId());
        holder.name.setText(folderItem.getName());
        holder.contents.setText(
                dateFormat.format(((File) folderItem.getData()).lastModified()) + " - " +
                        MiscUtils.formatSize(((File) folderItem.getData()).length()));

    }

    private void bindFileItem(FileItemViewHolder holder, RecyclerItem item) {
        FileViewItem fileItem = (FileViewItem)item.getData();
        // Files always get the playlist icon rather than one taken from the item.
        holder.icon.setImageResource(R.drawable.ic_action_playlist);
        holder.name.setText(fileItem.getName());
        holder.contents.setText(
                dateFormat.format(((File) fileItem.getData()).lastModified()) + " - " +
                        MiscUtils.formatSize(((File) fileItem.getData()).length()));
    }

    /** A folder or playlist file row; bound by its $$ViewInjector. */
    static class FileItemViewHolder extends ViewHolder {
        /**
         * The fields are package-private so the generated injector in this package can assign
         * them.
         */
        ImageView icon;
        TextView name;
        TextView contents;

        FileItemViewHolder(View itemView) {
            super(itemView);
            // ButterKnife.inject runs the matching $$ViewInjector, which fills the three fields
            // from itemView. A missing id fails here, when the row is created.
            ButterKnife.inject(this, itemView);
        }
    }

    /** A track row; bound by its $$ViewInjector. */
    static class MediaItemViewHolder extends ViewHolder {
        TextView title;
        TextView contents;
        TextView duration;
        ImageView cacheState;
        BarVisualizationView visualization;
        ImageView imageView;
        View subLayout;

        MediaItemViewHolder(View itemView) {
            super(itemView);
            // Fills all seven fields through the injector as soon as the row is created, so every
            // bind can use them.
            ButterKnife.inject(this, itemView);
        }
    }
}
