/*
 * Supplies the rows of an editable, reorderable track list. Each row shows one RecyclerItem whose
 * data is an ITrack, plus its checked state. Callers fill the list with clearItems and setItems,
 * and toggle selection through setItemChecked, uncheckItem and uncheckAll, each of which refreshes
 * the views. getView binds the text fields and loads album art through the shared ImageLoader. It
 * uses the image view's tag to avoid restarting a load for the same image.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.view.CheckableLinearLayout;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class EditListAdapter extends ArrayAdapter {
    private static final String TAG = EditListAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;

    public EditListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.albumart_mp_unknown)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Returns the RecyclerItem, or null for an out-of-range index, instead of the base adapter's
     * value.
     */
    public Object getItem(int i) {
        return getRecyclerItem(i);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Out-of-range indexes are ignored, so no refresh occurs for them.
     */
    public void setItemChecked(int i, boolean checked) {
        if(i >= 0 && i < getCount()) {
            RecyclerItem item = getRecyclerItem(i);
            LogUtil.debug(TAG, "item:" + item.getTitle());
            item.setChecked(checked);
            notifyDataSetChanged();
        }
    }

    public void uncheckItem(int i) {
        if(i >= 0 && i < getCount()) {
            RecyclerItem item = getRecyclerItem(i);
            item.setChecked(false);
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        clear();
    }

    /**
     * Appends to the current contents, so clearItems must run first to replace the list.
     */
    public void setItems(List<RecyclerItem> items) {
        addAll(items);
    }

    public void removeItem(RecyclerItem item) {
        remove(item);
    }

    public void uncheckAll() {
        for(int i = 0; i < getCount(); i++) {
            getRecyclerItem(i).setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Range-checked accessor that the other methods rely on. It returns null instead of throwing.
     */
    public RecyclerItem getRecyclerItem(int i) {
        if(i >= 0 && i < getCount()) {
            return (RecyclerItem) super.getItem(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the item's hashCode. hasStableIds reports true, so the list view matches rows
        // across data changes by this value.
        return getRecyclerItem(i).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        EditListAdapter.ViewHolder viewHolder;

        // Recycled rows reuse the holder stored in their tag, which avoids repeated findViewById
        // lookups.
        if (convertView == null) {
            view = inflater.inflate(R.layout.drag_list_item, parent, false);

            viewHolder = new EditListAdapter.ViewHolder(this, view);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (EditListAdapter.ViewHolder) view.getTag();
        }

        RecyclerItem item = getRecyclerItem(position);
        // Every item given to this adapter must carry ITrack data. Otherwise this cast fails.
        ITrack info = (ITrack) item.getData();
        CheckableLinearLayout checkable = ((CheckableLinearLayout) view);
        checkable.setChecked(item.isChecked());

        LogUtil.debug(TAG, info.getTitle() + ":" + getItemId(position));

        final ViewHolder holder = viewHolder;

        // Joins the non-empty artist and album with " - ". For example, artist "A" with album "B"
        // gives "A - B", and only album "B" gives "B".
        StringBuilder sb = new StringBuilder();
        if(info.getArtist() != null && info.getArtist().length() > 0) {
            if(sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(info.getArtist());
        }
        if(info.getAlbum() != null && info.getAlbum().length() > 0) {
            if(sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(info.getAlbum());
        }

        Uri uri = Uri.parse(info.getUri());
        String scheme = uri.getScheme();

        holder.titleView.setText(info.getTitle());
        holder.contentsView.setText(sb.toString());
        // Shows the scheme of the track's URI, e.g. "file" or "content", as the info text.
        holder.infoView.setText(scheme);
        holder.durationView.setText(MiscUtils.formatTime(info.getDuration()));

        String resolved = MiscUtils.resolveUri(context, info.getUri(), info.getAlbumArt());
        if(resolved != null) {
            // The tag records the art source last requested for this view. A matching tag means
            // the image is already shown or loading, so no new request is made.
            String tag = (String)holder.albumArtView.getTag();
            if(tag == null || !tag.equals(resolved)) {
                holder.albumArtView.setTag(resolved);
                // Cancelling first stops an earlier request for this recycled view from later
                // drawing the previous row's art.
                ImageLoader.getInstance().cancelDisplayTask(holder.albumArtView);
                ImageLoader.getInstance().displayImage(resolved, holder.albumArtView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure the placeholder is shown and the tag is cleared, so the next
                        // bind of this row requests the image again.
                        ImageView imageView = (ImageView) view;
                        if(imageView != null) {
                            imageView.setImageResource(R.drawable.albumart_mp_unknown);
                            imageView.setTag(null);
                        }

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }
                });
            }
        } else {
            // With no art source, the tag is reset, so a later row that does have art always
            // starts a load.
            holder.albumArtView.setTag(null);
            holder.albumArtView.setImageResource(R.drawable.albumart_mp_unknown);
        }

        return view;
    }

    /**
     * Caches the row's child views, looked up once when the row layout is inflated.
     */
    public static class ViewHolder {
        final EditListAdapter adapter;
        TextView titleView;
        TextView contentsView;
        TextView infoView;
        TextView durationView;
        ImageView albumArtView;

        public ViewHolder(EditListAdapter adapter, View view) {
            this.adapter = adapter;
            this.titleView = (TextView) view.findViewById(R.id.textTitle);
            this.contentsView = (TextView) view.findViewById(R.id.textContents);
            this.infoView = (TextView) view.findViewById(R.id.textInfomation);
            this.durationView = (TextView) view.findViewById(R.id.textDuration);
            this.albumArtView = (ImageView) view.findViewById(R.id.imageAlbumArt);
        }
    }

}
