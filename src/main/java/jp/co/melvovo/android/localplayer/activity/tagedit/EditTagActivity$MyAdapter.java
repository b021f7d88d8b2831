package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Row adapter for the target items. It reads displayOptions from the activity, and rows reflect
 * changes to item data after notifyDataSetChanged.
 */
class EditTagActivity$MyAdapter extends BaseAdapter {
    final EditTagActivity activity;
    LayoutInflater inflater;

    List<MediaItem> items;

    public EditTagActivity$MyAdapter(EditTagActivity activity, Context context, List<MediaItem> items) {
        this.activity = activity;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * @return items
     */
    List<MediaItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from hashCode, so two items may share an id.
        return items.get(position).hashCode();
    }

    // アイテムごとの描画
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EditTagActivity$ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tag_list_item_row,
                    parent, false);
            holder = new EditTagActivity$ViewHolder(activity, convertView);
            convertView.setTag(holder);
        } else {
            holder = (EditTagActivity$ViewHolder) convertView.getTag();
        }

        MediaItem item = (MediaItem) getItem(position);
        String albumArt = null;
        String uri = "";
        if (item.data instanceof Cache) {
            Cache cache = (Cache) item.data;
            uri = cache.getUri();
            holder.textTitle.setText(cache.getTitle());
            holder.textContents.setText(cache.getArtist());
            holder.textInfomation.setText(cache.getAlbum());
            albumArt = cache.getAlbumArt();
        } else {
            Track cache = (Track) item.data;
            uri = cache.getUri();
            holder.textTitle.setText(cache.getTitle());
            holder.textContents.setText(cache.getArtist());
            holder.textInfomation.setText(cache.getAlbum());
            albumArt = cache.getAlbumArt();
        }

        // The icon's tag records the art currently requested for a recycled row. A reload is
        // skipped when the same art is already tagged.
        if (albumArt != null) {
            String iconImageTag = (String) holder.imageIcon.getTag();
            if(iconImageTag == null || !iconImageTag.equals(albumArt)) {
                holder.imageIcon.setTag(albumArt);
                ImageLoader.getInstance().cancelDisplayTask(holder.imageIcon);
                ImageLoader.getInstance().displayImage(albumArt, holder.imageIcon,
                        activity.displayOptions, new SimpleImageLoadingListener() {
                            public void onLoadingStarted(String textUri, View imageView) {
                            }

                            public void onLoadingFailed(String textUri, View imageView,
                                    FailReason failreason) {
                                if (imageView != null) {
                                    ImageView iconImage = (ImageView) imageView;
                                    iconImage
                                            .setImageResource(R.drawable.albumart_mp_unknown);
                                    // Clearing the tag on failure lets the next bind of this row
                                    // try again.
                                    iconImage.setTag(null);
                                }
                            }

                            public void onLoadingComplete(String textUri,
                                    View imageView, Bitmap bitmap) {
                            }
                        });
            }
        } else {
            // Without art, any earlier tag is dropped and an image is resolved from the item uri.
            holder.imageIcon.setTag(null);
            String lessicon = MiscUtils.resolveUri(activity,
                    uri, null);
            if (lessicon != null) {
                ImageLoader.getInstance().cancelDisplayTask(holder.imageIcon);
                ImageLoader.getInstance().displayImage(lessicon, holder.imageIcon,
                        activity.displayOptions, new SimpleImageLoadingListener() {
                            public void onLoadingFailed(String textUri,
                                    View imageView, FailReason failreason) {
                                if (imageView != null) {
                                    ImageView iconImage = (ImageView) imageView;
                                    iconImage
                                            .setImageResource(R.drawable.albumart_mp_unknown);
                                    iconImage.setTag(null);
                                }
                            }
                        });
            } else {
                // Set directly, because there is nothing to load; a load still pending for the
                // row's earlier item is cancelled first.
                ImageLoader.getInstance().cancelDisplayTask(holder.imageIcon);
                holder.imageIcon.setImageResource(R.drawable.albumart_mp_unknown);
            }
        }
        return convertView;
    }
}
