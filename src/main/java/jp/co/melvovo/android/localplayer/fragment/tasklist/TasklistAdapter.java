/*
 * Adapts the downloader's task list for a RecyclerView. TasklistFragment passes in items built by
 * TasklistLoader, getItemViewType maps each item's type to a view type, onCreateViewHolder
 * inflates the matching row, and onBindViewHolder fills it. A task row shows a download task's
 * label, progress and cover image, and its cancel button asks the shared MediaDownloader to cancel
 * that task by name. Rows are rebound on every progress event, so each bind rereads the progress
 * and skips reloading an image the view already shows.
 */
package jp.co.melvovo.android.localplayer.fragment.tasklist;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DateFormat;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class TasklistAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private final static String TAG = TasklistAdapter.class.getSimpleName();

    class TaskItemViewHolder extends RecyclerView.ViewHolder {
        public TextView textName;
        public ImageView imageAlbumArt;
        public ProgressBar progressBarDownload;
        public Button buttonCancel;

        public TaskItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    private TasklistFragment fragment;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    private DateFormat dateFormat;

    MediaDownloader downloader;

    /**
     * One listener serves every cancel button, and the task to cancel comes from the button's tag.
     * Because bindTaskItem sets that tag on every bind, a recycled button acts on the task it was
     * last bound to. A null tag is ignored.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonCancel: {
                    MediaDownloader.DownloadTask task = (MediaDownloader.DownloadTask) v.getTag();
                    if (task != null) {
                        downloader.cancel(task.getName());
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    public TasklistAdapter(TasklistFragment fragment, View headerView) {
        super(fragment.getActivity(), headerView);
        this.fragment = fragment;
        inflater = LayoutInflater.from(fragment.getActivity());
        // Images are cached in memory and on disk and show the unknown-album placeholder while
        // loading. They decode as RGB_565, which uses two bytes per pixel instead of four.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.albumart_mp_unknown)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        dateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
        downloader = ((MyApplication)fragment.getActivity().getApplicationContext()).getMediaDownloader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 reuses getHeaderView() instead of inflating a view, while that view is free. Any
        // other unmatched value, including -1 from getItemViewType, gets a task row.
        if(viewType == 0){
            return createSpaceHolder(parent);
        }else if(viewType == 1) {
            View v = this.inflater.inflate(R.layout.select_file_list_item_row, parent, false);
            return new HeaderViewHolder(v);
        }else if(viewType == 2){
            View v = this.inflater.inflate(R.layout.select_list_index_row, parent, false);
            return new IndexViewHolder(v);
        }else{
            View v = this.inflater.inflate(R.layout.select_task_list_item, parent, false);
            return new TaskItemViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds first; this method then fills the row according to its holder class
        // rather than its view type.
        super.onBindViewHolder(holder, position);
        final RecyclerItem item = getItem(position);
        if (holder instanceof TaskItemViewHolder) {
            bindTaskItem((TaskItemViewHolder) holder, item);
        } else if (holder instanceof BaseRecyclerViewAdapter.IndexViewHolder) {
            bindIndexItem((IndexViewHolder) holder, item);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).imageIcon.setImageResource(R.drawable.ic_action_back);
            ((HeaderViewHolder) holder).textName.setText(item.getTitle());
        }
    }

    // 0: space/header view, 1: header row, 2: index row, 3: task row
    @Override
    public int getItemViewType(int position) {
        // With a header view, position 0 is type 0 whatever item sits there. Space items, such as
        // the one TasklistLoader appends after the tasks, also map to 0.
        if (getHeaderView() != null && position == 0) {
            return 0;
        } else {
            RecyclerItem item = getItem(position);
            if (item != null) {
                switch (item.getType()) {
                    case Index:
                        return 2;
                    case Header:
                        return 1;
                    case MediaItem:
                    case FileItem:
                        return 3;
                    case Space:
                        return 0;
                }
            }
            return -1;
        }
    }

    private void bindTaskItem(TaskItemViewHolder holder, final RecyclerItem item) {

        // Casts the item's data back to the DownloadTask that TasklistLoader wraps in each task
        // item.
        MediaDownloader.DownloadTask task = (MediaDownloader.DownloadTask) item.getData();

        holder.textName.setText(task.getLabel());

        int prog = task.getProgress();
        // Progress of zero or more is drawn as a fixed value, so 42 fills the bar to 42; any
        // negative value, for example -1, switches the bar to indeterminate.
        if(prog>=0) {
            holder.progressBarDownload.setIndeterminate(false);
            holder.progressBarDownload.setProgress(prog);
        }else{
            holder.progressBarDownload.setIndeterminate(true);
        }

        holder.buttonCancel.setTag(task);
        holder.buttonCancel.setOnClickListener(clickListener);

        String imageUri = task.getPath();
        if (imageUri != null) {
            String resolvedUri = MiscUtils.resolveUri(this.getContext(), imageUri, null);
            if (resolvedUri != null) {
                // The view's tag remembers the URI last requested for it. When a rebind, such as
                // one caused by a progress event, asks for the same URI, the load is skipped and
                // the current image stays.
                String oldUri = (String) holder.imageAlbumArt.getTag();
                if (oldUri == null || !oldUri.equals(resolvedUri)) {
                    holder.imageAlbumArt.setTag(resolvedUri);
                    // Cancelling any pending load first stops a slower load for the view's earlier
                    // task from landing after this one.
                    ImageLoader.getInstance().cancelDisplayTask(holder.imageAlbumArt);
                    ImageLoader.getInstance().displayImage(resolvedUri, holder.imageAlbumArt, this.displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            ImageView imageView = (ImageView) view;
                            if (imageView != null) {
                                // On failure the view shows the placeholder and its tag is
                                // cleared, so the next bind of this view tries the URI again
                                // rather than treating it as loaded.
                                imageView.setImageResource(R.drawable.albumart_mp_unknown);
                                imageView.setTag(null);
                            }
                        }
                    });
                }
            } else {
                // A path that resolves to no URI gets the unknown-album placeholder, while a task
                // with no path at all gets the generic media icon. Both clear the tag, so a later
                // real URI always starts a load.
                holder.imageAlbumArt.setTag(null);
                holder.imageAlbumArt.setImageResource(R.drawable.albumart_mp_unknown);
            }
        } else {
            holder.imageAlbumArt.setTag(null);
            holder.imageAlbumArt.setImageResource(R.drawable.ic_action_media);
        }
    }
}
