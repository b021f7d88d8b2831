package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.MediaFile;

public class FolderSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {
  
  final private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
  /**
   * Navigation history: the last entry is the folder being listed. Empty means the virtual root,
   * which shows the storage entry and "/".
   */
  List<String> pathStack = new ArrayList<String>();

  FolderSelectDialog$FolderSelectDialogCallback callback;

  ListView listView;

  public static FolderSelectDialog newInstance(String parameter) {
    FolderSelectDialog fragment = new FolderSelectDialog();

    Bundle args = new Bundle();
    args.putString("parameter", parameter);
    fragment.setArguments(args);
    return fragment;
  }

  public FolderSelectDialog() {
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);    
    View contentView = li.inflate(R.layout.dialog_folderselect, null, false);
    listView = (ListView) contentView.findViewById(android.R.id.list);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle("Select Folder");
    builder.setView(contentView);
    // OK
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        callback.onOK(FolderSelectDialog.this);
      }
    });

    // CANCEL
    builder.setNegativeButton(android.R.string.cancel, null);

    // 作る
    Dialog d = builder.create();
    // Only the buttons close the dialog, so an outside tap cannot drop the selection.
    d.setCanceledOnTouchOutside(false);
    listView.setOnItemClickListener(this);
    // Fills the list asynchronously. listView is already assigned because the task sets its
    // adapter later.
    loadList();
    return d;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
    MediaItem item = (MediaItem) listView.getItemAtPosition(position);
    // Types 1 (storage root) and 2 (folder) open the item. Type 0 goes back one level; at the root
    // it stays there and reloads.
    if (item.type == 2 || item.type == 1) {
      pathStack.add(toPath(item.data));
      loadList();
    } else if (item.type == 0) {
      if (pathStack.size() > 0) {
        pathStack.remove(pathStack.size() - 1);
      }
      loadList();
    }
  }

  public void setCallback(FolderSelectDialog$FolderSelectDialogCallback callback) {
    this.callback = callback;
  }

  public final List<MediaItem> getSelectedItems() {
    List<MediaItem> lst = new ArrayList<MediaItem>();
    for (int i = 0; i < listView.getCount(); i++) {
      MediaItem item = (MediaItem) listView.getItemAtPosition(i);
      if (item.checked) {
        lst.add(item);
      }
    }
    return lst;
  }

  /**
   * A ticked folder wins. Otherwise the current folder is returned if writable, and null when
   * neither applies.
   */
  final File getTargetDirectory() {
    List<MediaItem> lst = getSelectedItems();
    if (lst.size() > 0) {
      MediaItem item = lst.get(0);
      return new File((String) item.data);
    }

    if (pathStack.size() > 0) {
      String tmp = pathStack.get(pathStack.size() - 1);
      File file = new File(tmp);
      if (file.canWrite()) {
        return file;
      }
    }
    return null;
  }

  private void loadList() {
    new FolderSelectDialog$BuildListTask(this, getActivity()).execute();
  }

  private String toPath(Object obj) {
    return (String) obj;
  }

  /**
   * With no parent, the listing is "/" plus a storage entry when storage is mounted. Otherwise a
   * back entry (type 0, no data) comes first.
   */
  public List<MediaItem> buildList(List<MediaItem> list, String parent) {
    if (parent == null) {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        MediaItem item = new MediaItem(rootPath + getString(R.string.file_dialog_item_sdcard),
            1, rootPath);
        item.iconResId = R.drawable.ic_action_home;
        list.add(item);
      }
      // add dummy root
      parent = "/";
    } else {
      MediaItem item = new MediaItem(getString(R.string.file_dialog_item_parent),
          0, null);
      item.iconResId = R.drawable.ic_action_back;
      list.add(item);
    }

    File file = new File(parent);
    File[] files = file.listFiles();
    // listFiles gives null for unreadable paths, leaving only the fixed entries. Files appear only
    // if their type is a media type.
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          MediaItem item = new MediaItem(files[i].getName(), 2,
              files[i].getAbsolutePath());
          item.iconResId = R.drawable.ic_action_folder;
          list.add(item);
        } else {
          MediaFile.MediaFileType fileType = MediaFile.getFileType(files[i].getName());
          if (fileType != null && MediaFile.isMediaFileType(fileType.fileType)) {
            MediaItem item = new MediaItem(files[i].getName(), 5,
                files[i].getAbsolutePath());
            item.iconResId = R.drawable.ic_action_media;
            list.add(item);
          }
        }
      }
    }
    return list;
  }
}
