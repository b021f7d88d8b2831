/*
 * Image file picker. onCreateDialog seeds pathStack with the starting folder and its existing
 * ancestors, so parent rows climb from there to the top level. Each change to the stack reruns
 * BuildListTask to scan, sort and show the folder on top. Folder rows descend and the parent row
 * climbs. Tapping an image row hands its path to the callback and closes the dialog, so there is
 * no OK button. Rows show thumbnails through Universal Image Loader.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;

public class ImageFileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {
  /**
   * External storage root; the top level offers it as the home row.
   */
  final private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
  /**
   * Folders entered, deepest last; empty means the top level listing "/".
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
    // Without arguments the walk starts at the external storage root.
    Bundle bundle = this.getArguments();
    String dir;
    if(bundle != null){
      dir = bundle.getString("dir");
    }else{
      dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // Fills the stack before the first load, so the list opens inside dir.
    addPathWithParents(new File(dir));

    LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View contentView = li.inflate(R.layout.dialog_fileselect, null, false);

    View editFileName = contentView.findViewById(R.id.editFilename);
    // The layout's file name field is hidden because a pick is made by tapping a row.
    editFileName.setVisibility(View.GONE);
    listView = (ListView) contentView.findViewById(android.R.id.list);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(R.string.label_select_file_title);
    builder.setView(contentView);

    // CANCEL
    builder.setNegativeButton(R.string.label_cancel, null);

    // 作る
    Dialog d = builder.create();
    d.setCanceledOnTouchOutside(false);
    listView.setOnItemClickListener(this);
    loadList();
    return d;
  }

  /**
   * Recurses up to the root, inserting each existing level at the front, so "/a/b" with both
   * present gives ["/", "/a", "/a/b"]. A level that does not exist is skipped, but its parents are
   * still added.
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
    // Types 2 and 1 descend into the path in data. Type 5 is an image, and its path goes to the
    // callback before the dialog closes. Type 0 climbs one level; with an empty stack it just
    // reloads the top level.
    if (item.type == 2 || item.type == 1) {
      pathStack.add(toPath(item.data));
      loadList();
    } else if (item.type == 5) {
      File file = new File((String) item.data);
      // callback has no null check, so setCallback must run before an image can be tapped.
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
    new BuildListTask(this, getActivity()).execute();
  }

  private String toPath(Object obj) {
    return (String) obj;
  }

  /**
   * Builds the rows of parent on the background thread, appending to list. At the top level it
   * adds a home row (type 1) if storage is mounted, then lists "/"; elsewhere it starts with a
   * parent row (type 0). Folders become type 2 rows, and image files become type 5 rows carrying
   * imagePath for the thumbnail. Other files are skipped, and an unreadable folder gives only the
   * leading row.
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

  /**
   * Same load cycle as the folder picker: spinner first, scan and sort in the background, new
   * adapter on the UI thread.
   */
  public static class BuildListTask extends AsyncTask<Void, Void, List<MediaItem>> {
    final ImageFileSelectDialog dialog;
    private ProgressDialog progressDialog;

    private Context context;

    public BuildListTask(ImageFileSelectDialog dialog, Context context) {
      this.dialog = dialog;
      this.context = context;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(this.context);
      progressDialog.setMessage(dialog.getString(R.string.msg_searching));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    @Override
    protected List<MediaItem> doInBackground(Void... params) {
      List<MediaItem> result = new ArrayList<MediaItem>();
      String tmp = null;
      if (dialog.pathStack.size() > 0) {
        tmp = dialog.pathStack.get(dialog.pathStack.size() - 1);
      }
      final String path = tmp;
      // The path is shown in the spinner via the UI thread, the only thread allowed to touch it;
      // it is null at the top level.
      dialog.getActivity().runOnUiThread(new Runnable(){
        @Override
        public void run() {
          progressDialog.setMessage(path);
        }
      });

      result = dialog.buildList(result, path);
      // Higher type first, then name ignoring case: images (5), folders (2), the home row (1), and
      // the parent row (0) last.
      Collections.sort(result, new Comparator<MediaItem>(){
        @Override
        public int compare(MediaItem lhs, MediaItem rhs) {
          if (lhs.type != rhs.type) {
            return lhs.type > rhs.type ? -1 : 1;
          } else if (lhs.name != null && rhs.name != null) {
            return lhs.name.compareToIgnoreCase(rhs.name);
          }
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
     * Dismisses the spinner and replaces the whole adapter with the fresh rows.
     */
    protected void updateAdapter(List<MediaItem> lst) {
      progressDialog.dismiss();
      FileItemAdapter adapter = new FileItemAdapter(dialog, this.context,
          lst);
      dialog.listView.setAdapter(adapter);
    }

  }

  public static class FileItemAdapter extends ArrayAdapter<MediaItem> {
    final ImageFileSelectDialog dialog;

    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;

    public FileItemAdapter(ImageFileSelectDialog dialog, Context context, List<MediaItem> lst) {
      super(context, -1, lst);
      this.dialog = dialog;
      inflater = LayoutInflater.from(context);
      // Thumbnails are cached in memory and on disk, rotated by EXIF data, and decoded as RGB_565,
      // two bytes per pixel instead of four.
      displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
          .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Recycled rows keep their holder in the tag; new ones are inflated and tagged.
     */
    @Override
    public View getView(int position, View view, ViewGroup arg2) {
      ViewHolder holder;
      if (view != null) {
        holder = (ViewHolder) view.getTag();
      } else {
        view = inflater.inflate(R.layout.select_file_list_item_row, arg2, false);
        holder = new ViewHolder(dialog, view);
        view.setTag(holder);
      }

      MediaItem item = getItem(position);

      holder.textName.setText(item.name);

      // Cancels any load still aimed at this reused ImageView, so a thumbnail for an earlier row
      // cannot land on this one.
      ImageLoader.getInstance().cancelDisplayTask(holder.imageIcon);
      if (item.imagePath != null) {
        Uri uri = Uri.fromFile(new File(item.imagePath));
        ImageLoader.getInstance().displayImage(uri.toString(), holder.imageIcon, displayOptions);
      } else {
        holder.imageIcon.setImageResource(item.iconResId);
      }

      return view;
    }
  }

  /**
   * Image picker row holder; its views are bound by ImageFileSelectDialog$ViewHolder$$ViewInjector.
   */
  static class ViewHolder {
    ImageView imageIcon;
    TextView textName;

    ViewHolder(ImageFileSelectDialog dialog, View view) {
      ButterKnife.inject(this, view);
    }
  }
}
