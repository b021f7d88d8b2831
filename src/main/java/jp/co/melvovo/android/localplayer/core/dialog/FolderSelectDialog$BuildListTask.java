package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.free.R;

public class FolderSelectDialog$BuildListTask extends AsyncTask<Void, Void, List<MediaItem>> {
  final FolderSelectDialog dialog;
  private ProgressDialog progressDialog;

  private Context context;

  public FolderSelectDialog$BuildListTask(FolderSelectDialog dialog, Context context) {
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
    dialog.getActivity().runOnUiThread(new Runnable(){
      @Override
      public void run() {
        progressDialog.setMessage(path);
      }
    });

    result = dialog.buildList(result, path);
    // Higher types come first: media files (5), folders (2), storage root (1), then the back entry
    // (0). Items of the same type sort by name, ignoring case.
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
   * Each load makes a fresh adapter over newly built items, so any tick is lost when navigating.
   */
  protected void updateAdapter(List<MediaItem> lst) {
    progressDialog.dismiss();
    FolderSelectDialog$FileItemAdapter adapter = new FolderSelectDialog$FileItemAdapter(dialog, this.context,
        lst);
    dialog.listView.setAdapter(adapter);
  }

}
