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

/**
 * Loads the listing for the top of dirStack off the UI thread behind a non-cancellable spinner,
 * then installs a fresh adapter.
 */
public class IndexFileSelectDialog$BuildListTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
        return loadItems((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showItems((java.util.List<jp.co.melvovo.android.localplayer.core.bean.MediaItem>) result);
    }

    private ProgressDialog progressDialog;
    private Context context;
    final IndexFileSelectDialog dialog;

    public IndexFileSelectDialog$BuildListTask(IndexFileSelectDialog dialog, Context context) {
        super();
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(dialog.getString(R.string.msg_searching));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected List<MediaItem> loadItems(Void... params) {
        List<MediaItem> items = new ArrayList<MediaItem>();

        String dir = null;
        // An empty stack leaves dir null, which buildItems lists as the root.
        if (dialog.dirStack.size() > 0) {
            dir = (String) dialog.dirStack.get(dialog.dirStack.size() - 1);
        }
        dialog.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });

        items = dialog.buildItems(items, dir);
        // Order: parent entry first, then by type (SD card shortcut, folders, index files). Names
        // within a type are compared case-insensitively, so "b" sorts before "C".
        Collections.sort(items, new Comparator<MediaItem>() {

            @Override
            public int compare(MediaItem lhs, MediaItem rhs) {
                if (lhs.type == 0) {
                    return -1;
                }
                if (rhs.type == 0) {
                    return 1;
                }
                if (lhs.type == rhs.type) {
                    return (((String) lhs.name).toLowerCase()).compareTo(((String) rhs.name)
                            .toLowerCase());
                } else {
                    return lhs.type - rhs.type;
                }
            }
        });
        return items;
    }

    protected void showItems(List<MediaItem> items) {
        // The spinner from onPreExecute is only closed here, so each execution must reach
        // onPostExecute to release it.
        progressDialog.dismiss();
        IndexFileSelectDialog$FileItemAdapter adapter = new IndexFileSelectDialog$FileItemAdapter(dialog, context, items);
        dialog.listView.setAdapter(adapter);
    }

}
