package jp.co.melvovo.android.localplayer.core.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.free.R;

public class IndexFileSelectDialog$FileItemAdapter extends ArrayAdapter<MediaItem> {
    private LayoutInflater inflater;
    final IndexFileSelectDialog dialog;

    public IndexFileSelectDialog$FileItemAdapter(IndexFileSelectDialog dialog, Context context, List items) {
        // Rows are inflated in getView, so no layout resource is given to the superclass.
        super(context, -1, items);
        this.dialog = dialog;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IndexFileSelectDialog$ViewHolder viewHolder = null;
        // Recycled rows carry their holder in the tag, which avoids repeated lookups. New rows are
        // inflated without attaching to parent, as ListView requires.
        if (convertView != null) {
            viewHolder = (IndexFileSelectDialog$ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.select_file_list_item_row, parent, false);
            viewHolder = new IndexFileSelectDialog$ViewHolder(dialog, convertView);
            convertView.setTag(viewHolder);
        }

        MediaItem mediaItem = getItem(position);
        viewHolder.textName.setText(mediaItem.name);
        viewHolder.imageIcon.setImageResource(mediaItem.iconResId);

        return convertView;
    }
}
