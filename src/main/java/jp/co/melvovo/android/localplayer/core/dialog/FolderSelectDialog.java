/*
 * Folder picker over the device file system. pathStack holds the folders entered, and its top is
 * the one listed; each change to it runs BuildListTask, which shows a spinner, calls buildList off
 * the main thread, sorts the rows and installs a fresh FileItemAdapter. Folder rows push a path,
 * the parent row pops one, and row checkboxes mark at most one writable folder. On OK the callback
 * is told, and getTargetDirectory resolves the marked folder or the shown one.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.MediaFile;

public class FolderSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {
  
  /**
   * External storage root, read once per instance; it is both the path and the label prefix of the
   * home row at the top level.
   */
  final private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
  /**
   * Folders entered, deepest last; empty means the top level, which lists "/" plus the home row.
   */
  List<String> pathStack = new ArrayList<String>();

  FolderSelectDialogCallback callback;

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
        // callback is used without a check, so setCallback must be called before the user can
        // press OK.
        callback.onOK(FolderSelectDialog.this);
      }
    });

    // CANCEL
    builder.setNegativeButton(android.R.string.cancel, null);

    // 作る
    Dialog d = builder.create();
    d.setCanceledOnTouchOutside(false);
    listView.setOnItemClickListener(this);
    // The first listing loads asynchronously; listView has no adapter until BuildListTask
    // finishes.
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
    // Types 2 (folder) and 1 (home row) carry a path in data and descend into it. Type 0 is the
    // parent row and pops one level; on an empty stack it only reloads. Media rows (type 5) ignore
    // taps.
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

  public void setCallback(FolderSelectDialogCallback callback) {
    this.callback = callback;
  }

  /**
   * Walks every row of the current adapter and returns those with checked set; with no adapter yet
   * the count is zero and the list is empty.
   */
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
   * Prefers the first checked row, which FileItemAdapter keeps to a single one. Otherwise it uses
   * the folder being shown when that is writable. It returns null at the top level or for a
   * read-only folder.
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

  /**
   * Each call starts a new task and so a new adapter; rows and check marks then come only from the
   * new list.
   */
  private void loadList() {
    new BuildListTask(this, getActivity()).execute();
  }

  private String toPath(Object obj) {
    return (String) obj;
  }

  /**
   * Appends rows for parent to list and returns it, running on the background thread. For null it
   * adds the home row (type 1) only when external storage is mounted, then lists "/"; otherwise it
   * starts with a parent row (type 0, no data). Subfolders become type 2 rows, and files whose
   * MediaFile type counts as media become type 5; other files are left out. An unreadable folder
   * yields only the leading row, since listFiles gives null.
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

  /**
   * Told when OK is tapped in the folder picker; the dialog's getTargetDirectory gives the folder.
   */
  public interface FolderSelectDialogCallback {
      void onOK(FolderSelectDialog dialog);
  }

  /**
   * Loads one listing: spinner on the UI thread, file scan and sort in the background, adapter
   * swap back on the UI thread.
   */
  public static class BuildListTask extends AsyncTask<Void, Void, List<MediaItem>> {
    final FolderSelectDialog dialog;
    private ProgressDialog progressDialog;

    private Context context;

    public BuildListTask(FolderSelectDialog dialog, Context context) {
      this.dialog = dialog;
      this.context = context;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(this.context);
      progressDialog.setMessage(dialog.getString(R.string.msg_searching));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      // Not cancelable, so back cannot dismiss the spinner before the listing is installed.
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    @Override
    protected List<MediaItem> doInBackground(Void... params) {
      List<MediaItem> result = new ArrayList<MediaItem>();
      String tmp = null;
      // Reads the top of the shared stack once; null means the top level.
      if (dialog.pathStack.size() > 0) {
        tmp = dialog.pathStack.get(dialog.pathStack.size() - 1);
      }
      final String path = tmp;
      // Progress views may only be touched on the UI thread, so the current path is posted there;
      // at the top level the message becomes null.
      dialog.getActivity().runOnUiThread(new Runnable(){
        @Override
        public void run() {
          progressDialog.setMessage(path);
        }
      });

      result = dialog.buildList(result, path);
      // Orders by type descending, then by name ignoring case. A folder holding a parent row,
      // folders a and B and media file c lists c, a, B, then the parent row last.
      Collections.sort(result, new Comparator<MediaItem>(){
        @Override
        public int compare(MediaItem lhs, MediaItem rhs) {
          if (lhs.type != rhs.type) {
            return lhs.type > rhs.type ? -1 : 1;
          } else if (lhs.name != null && rhs.name != null) {
            return lhs.name.compareToIgnoreCase(rhs.name);
          }
          // Rows of equal type where either name is null compare equal and keep their order, since
          // Collections.sort is stable.
          return 0;
        }
      });

      return result;
    }

    @Override
    protected void onPostExecute(List<MediaItem> lst) {
      updateAdapter(lst);
    }

    /**
     * Runs on the UI thread: closes the spinner and swaps in an adapter over the new rows.
     */
    protected void updateAdapter(List<MediaItem> lst) {
      progressDialog.dismiss();
      FileItemAdapter adapter = new FileItemAdapter(dialog, this.context,
          lst);
      dialog.listView.setAdapter(adapter);
    }

  }

  public static class FileItemAdapter extends ArrayAdapter<MediaItem> implements
      View.OnClickListener {
    final FolderSelectDialog dialog;

    private LayoutInflater inflater;

    public FileItemAdapter(FolderSelectDialog dialog, Context context, List<MediaItem> lst) {
      super(context, -1, lst);
      this.dialog = dialog;
      inflater = LayoutInflater.from(context);
    }

    /**
     * Reuses the holder stored in a recycled row's tag; new rows get a holder and route checkbox
     * clicks to this adapter.
     */
    @Override
    public View getView(int position, View view, ViewGroup arg2) {
      ViewHolder holder;
      if (view != null) {
        holder = (ViewHolder) view.getTag();
      } else {
        view = inflater.inflate(R.layout.select_folder_list_item_row, arg2, false);
        holder = new ViewHolder(dialog, view);
        view.setTag(holder);
        holder.checkBox.setOnClickListener(this);
      }

      MediaItem item = getItem(position);

      holder.textName.setText(item.name);
      holder.checkBox.setChecked(item.checked);
      // The tag links the checkbox back to its item, so onClick knows which row was tapped.
      holder.checkBox.setTag(item);
      // Only folder rows with a writable path show a checkbox; the home, parent and media rows
      // never do, so they cannot be chosen.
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
     * Toggles the tapped item by identity and clears every other one. Tapping a checked folder
     * unchecks it, and at most one stays checked; the list is then redrawn.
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

  /**
   * Row holder of the folder picker; its views are bound by its $$ViewInjector.
   */
  static class ViewHolder {
      ImageView imageIcon;
      TextView textName;
      CheckBox checkBox;

      ViewHolder(FolderSelectDialog dialog, View view) {
          ButterKnife.inject(this, view);
      }
  }
}
