package jp.co.melvovo.android.localplayer.core.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.free.R;

public class FolderSelectDialog$FileItemAdapter extends ArrayAdapter<MediaItem> implements
    View.OnClickListener {
  final FolderSelectDialog dialog;

  private LayoutInflater inflater;

  public FolderSelectDialog$FileItemAdapter(FolderSelectDialog dialog, Context context, List<MediaItem> lst) {
    // No layout resource is passed because getView inflates the rows itself.
    super(context, -1, lst);
    this.dialog = dialog;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View view, ViewGroup arg2) {
    FolderSelectDialog$ViewHolder holder;
    if (view != null) {
      holder = (FolderSelectDialog$ViewHolder) view.getTag();
    } else {
      view = inflater.inflate(R.layout.select_folder_list_item_row, arg2, false);
      holder = new FolderSelectDialog$ViewHolder(dialog, view);
      view.setTag(holder);
      // The listener is added once per new row. The tag set below keeps it pointing at the item
      // currently bound.
      holder.checkBox.setOnClickListener(this);
    }

    MediaItem item = getItem(position);

    holder.textName.setText(item.name);
    holder.checkBox.setChecked(item.checked);
    holder.checkBox.setTag(item);
    // Only writable folders can be ticked. INVISIBLE rather than GONE keeps the row layout stable.
    if (item.type == 2) {
      File file = new File((String) item.data);
      if (file.canWrite()) {
        holder.checkBox.setVisibility(View.VISIBLE);
      } else {
        holder.checkBox.setVisibility(View.INVISIBLE);
      }
    } else {
      holder.checkBox.setVisibility(View.INVISIBLE);
    }
    holder.imageIcon.setImageResource(item.iconResId);
    return view;
  }

  /**
   * Single choice: toggles the tapped item (matched by identity) and clears all the others.
   */
  @Override
  public void onClick(View arg0) {
    MediaItem tag = (MediaItem) arg0.getTag();
    for (int i = 0; i < getCount(); i++) {
      MediaItem item = getItem(i);
      if (item == tag) {
        item.checked = !item.checked;
      } else {
        item.checked = false;
      }
    }
    notifyDataSetChanged();
  }

}
