package jp.co.melvovo.android.localplayer.core.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.free.R;

public class ImageFileSelectDialog$FileItemAdapter extends ArrayAdapter<MediaItem> {
  final ImageFileSelectDialog dialog;

  private LayoutInflater inflater;
  private DisplayImageOptions displayOptions;

  public ImageFileSelectDialog$FileItemAdapter(ImageFileSelectDialog dialog, Context context, List<MediaItem> lst) {
    // Rows are inflated in getView, so no layout resource is given.
    super(context, -1, lst);
    this.dialog = dialog;
    inflater = LayoutInflater.from(context);
    // RGB_565 uses 2 bytes per pixel instead of 4, halving thumbnail memory.
    displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
        .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
  }

  @Override
  public View getView(int position, View view, ViewGroup arg2) {
    ImageFileSelectDialog$ViewHolder holder;
    if (view != null) {
      // Recycled rows reuse the holder stored in their tag.
      holder = (ImageFileSelectDialog$ViewHolder) view.getTag();
    } else {
      view = inflater.inflate(R.layout.select_file_list_item_row, arg2, false);
      holder = new ImageFileSelectDialog$ViewHolder(dialog, view);
      view.setTag(holder);
    }

    MediaItem item = getItem(position);

    holder.textName.setText(item.name);

    ImageLoader.getInstance().cancelDisplayTask(holder.imageIcon);
    // Only image files have imagePath. Folders, the storage entry and the back entry show their
    // icon resource.
    if (item.imagePath != null) {
      Uri uri = Uri.fromFile(new File(item.imagePath));
      ImageLoader.getInstance().displayImage(uri.toString(), holder.imageIcon, displayOptions);
    } else {
      holder.imageIcon.setImageResource(item.iconResId);
    }

    return view;
  }
}
