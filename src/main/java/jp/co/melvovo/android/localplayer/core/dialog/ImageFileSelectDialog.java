package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;

public class ImageFileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {
  final private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
  /**
   * The last entry is the folder being listed. Empty means the virtual root.
   */
  List<String> pathStack = new ArrayList<String>();

  /** Told the path of the image file the user picked. */
  public interface Callback {
    void onPositiveButtonClicked(String file);
  }

  private Callback callback;

  ListView listView;

  public static ImageFileSelectDialog newInstance(String dir) {
    ImageFileSelectDialog fragment = new ImageFileSelectDialog();

    Bundle args = new Bundle();
    args.putString("dir", dir);
    fragment.setArguments(args);
    return fragment;
  }

  public ImageFileSelectDialog() {
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle bundle = this.getArguments();
    String dir;
    // Without arguments, browsing starts at external storage.
    if(bundle != null){
      dir = bundle.getString("dir");
    }else{
      dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // Seeds the history so that back steps walk up through each existing ancestor.
    addPathWithParents(new File(dir));

    LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View contentView = li.inflate(R.layout.dialog_fileselect, null, false);

    View editFileName = contentView.findViewById(R.id.editFilename);
    editFileName.setVisibility(View.GONE);
    listView = (ListView) contentView.findViewById(android.R.id.list);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(R.string.label_select_file_title);
    builder.setView(contentView);

    // CANCEL
    builder.setNegativeButton(R.string.label_cancel, null);

    // 作る
    Dialog d = builder.create();
    // Only the cancel button or picking a file closes the dialog.
    d.setCanceledOnTouchOutside(false);
    listView.setOnItemClickListener(this);
    loadList();
    return d;
  }

  /**
   * Ancestors end up below the folder: "/a/b" gives ["/", "/a", "/a/b"]. Missing paths are
   * skipped, but their parents are still added.
   */
  private void addPathWithParents(File file) {
    if (file.exists()) {
      pathStack.add(0, file.getAbsolutePath());
    }
    File parent = file.getParentFile();
    if (parent != null) {
      addPathWithParents(parent);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
    MediaItem item = (MediaItem) listView.getItemAtPosition(position);
    // Folders and the storage root are entered. An image file (type 5) goes to the callback, which
    // must be set, and then closes the dialog. Back pops one level.
    if (item.type == 2 || item.type == 1) {
      pathStack.add(toPath(item.data));
      loadList();
    } else if (item.type == 5) {
      File file = new File((String) item.data);
      callback.onPositiveButtonClicked(file.getPath());
      this.dismiss();
    } else if (item.type == 0) {
      if (pathStack.size() > 0) {
        pathStack.remove(pathStack.size() - 1);
      }
      loadList();
    }
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }


  private void loadList() {
    new ImageFileSelectDialog$BuildListTask(this, getActivity()).execute();
  }

  private String toPath(Object obj) {
    return (String) obj;
  }

  /**
   * Same listing as the folder dialog, but only image files are shown. They carry imagePath so the
   * adapter can show a thumbnail.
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
    // Null for unreadable paths; then only the storage entry or the back entry is listed.
    File[] files = file.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          MediaItem item = new MediaItem(files[i].getName(), 2,
              files[i].getAbsolutePath());
          item.iconResId = R.drawable.ic_action_folder;
          list.add(item);
        } else {
          String fileName = files[i].getName();
          MediaFileType fileType = MediaFile.getFileType(fileName);
          if (fileType != null && MediaFile.isImageFileType(fileType.fileType)) {
            MediaItem item = new MediaItem(fileName, 5, files[i].getAbsolutePath());
            item.imagePath = files[i].getAbsolutePath();
            list.add(item);
          }
        }
      }
    }
    return list;
  }
}
