/*
 * Shows a dialog for choosing a folder and a name for a .index playlist file, then hands the
 * resulting File to a callback when OK is tapped. dirStack holds the folder path from the root
 * down to the folder being shown. onItemClick pushes or pops that stack and calls refreshList,
 * which starts a BuildListTask. The task lists the top folder off the UI thread through
 * buildItems, sorts the rows and gives them to a FileItemAdapter whose ViewHolder rows show an
 * icon and a name. On OK, getTargetFile picks the folder and getIndexFileName normalises the typed
 * name.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * index select dialog
 *
 */
public class IndexFileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /** Receives the picked .index file when OK is tapped. */
    public interface FolderSelectDialogCallback {
        void onFileSelected(File file);
    }

    /**
     * Set through setCallback; while it is null, OK only closes the dialog.
     */
    FolderSelectDialogCallback callback;


    /**
     * Folder paths ordered from the root down, with the shown folder last; an empty list means the
     * top level, which lists / plus an external storage shortcut.
     */
    List<String> dirStack = new ArrayList<String>();

    private EditText filenameField;
    ListView listView;
    /**
     * Read once when the fragment is created and used for the external storage shortcut row.
     */
    private final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    public IndexFileSelectDialog() {

    }

    /**
     * dir is stored as the starting directory and filename as the suggested name. Both are
     * read back in onCreateDialog.
     */
    public static IndexFileSelectDialog newInstance(String dir, String filename) {
        IndexFileSelectDialog indexFileSelectDialog = new IndexFileSelectDialog();
        Bundle args = new Bundle();
        args.putString("dir", dir);
        args.putString("filename", filename);
        indexFileSelectDialog.setArguments(args);
        return indexFileSelectDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        File targetDir;
        String filename = null;
        if (args != null) {
            // With arguments, dir is the starting folder and the suggested name loses its
            // extension, because getIndexFileName adds .index back on OK.
            targetDir = new File(args.getString("dir"));
            filename = FileUtil.removeExtension(args.getString("filename"));
        } else {
            // Without arguments the name is playlist followed by a twelve-digit year-to-minute
            // stamp formatted in US locale, and the start folder is the app base directory.
            filename = "playlist"
                    + new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date());
            targetDir = new File(Environments.getBaseDirectory(getActivity()).getAbsolutePath());
        }

        // Fills dirStack from the root down to targetDir, so the first listing shows targetDir and
        // the parent row walks up through its ancestors.
        pushParentDirs(targetDir);

        LayoutInflater lip = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = lip.inflate(R.layout.dialog_fileselect, null, false);

        filenameField = (EditText) view.findViewById(R.id.editFilename);
        listView = (ListView) view.findViewById(android.R.id.list);

        filenameField.setText(filename);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_select_file_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    // getTargetFile can return null; new File with a null parent treats the name
                    // as a path on its own.
                    File targetFile = getTargetFile();
                    callback.onFileSelected(new File(targetFile, getIndexFileName()));
                }
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);

        Dialog dialog = builder.create();
        // A tap outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        listView.setOnItemClickListener(this);

        // The first listing starts before the dialog is returned; its rows arrive later in
        // BuildListTask.onPostExecute.
        refreshList();

        return dialog;
    }

    /**
     * スタック構築処理
     */
    private void pushParentDirs(File targetDir) {
        // Recurses up to the root and inserts each existing folder at index 0, so /a/b yields [/,
        // /a, /a/b] with the starting folder last. A folder that does not exist is left out, but
        // its parents are still added.
        if (targetDir.exists()) {
            dirStack.add(0, targetDir.getAbsolutePath());
        }
        File parent = targetDir.getParentFile();
        if (parent != null) {
            pushParentDirs(parent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaItem mi = (MediaItem) listView.getItemAtPosition(position);
        // Types 1 (external storage shortcut) and 2 (folder) descend by pushing the folder path
        // and relisting.
        if (mi.type == 2 || mi.type == 1) {
            dirStack.add(asString(mi.data));
            refreshList();
        } else if (mi.type == 3) {
            // Type 3 is an existing .index file: its name without extension goes into the name
            // field, and the target folder stays the one on top of dirStack.
            File item = new File(asString(mi.data));
            filenameField.setText(FileUtil.removeExtension(item.getName()));
            Toast.makeText(getActivity(), R.string.msg_notice_selection_isntyet, Toast.LENGTH_SHORT)
                    .show();
        } else if (mi.type == 0) {
            // Type 0 is the parent row: popping the top returns to the folder below, and popping
            // the last entry shows the top level.
            if (dirStack.size() > 0) {
                dirStack.remove(dirStack.size() - 1);
            }
            refreshList();
        }
    }

    /**
     * ファイル名の正規化
     *
     * @return ファイル名
     */
    final String getIndexFileName() {
        // Examples: playlist has no extension and becomes playlist.index. An extension that reads
        // index in any letter case is kept. Any other extension, such as txt in list.txt, has its
        // characters cut off and INDEX appended, giving list.INDEX.
        String filename = filenameField.getText().toString();
        String ext = FileUtil.getExtension(filename);
        if (MiscUtils.isEmpty(ext)) {
            filename += ".index";
        } else if (!ext.toUpperCase().equals("INDEX")) {
            filename = filename.substring(0, filename.length() - ext.length()) + "INDEX";
        }
        return filename;
    }

    public void setCallback(FolderSelectDialogCallback callback) {
        this.callback = callback;
    }

    /**
     * チェックされたアイテムをリストします
     */
    @SuppressWarnings("unused")
    public final List<MediaItem> getCheckedItems() {
        // Scans every row in the adapter and keeps those whose checked flag is set; getTargetFile
        // uses the first of them.
        List<MediaItem> checkedItems = new ArrayList<MediaItem>();
        for (int i = 0; i < listView.getCount(); i++) {
            MediaItem item = (MediaItem) listView.getItemAtPosition(i);
            if (item.checked) {
                checkedItems.add(item);
            }
        }

        return checkedItems;
    }

    final File getTargetFile() {
        // A checked row's path comes first. Otherwise the top of dirStack is used, but only if it
        // is writable, else null. An empty dirStack with nothing checked also gives null.
        File targetFile = null;
        List<MediaItem> items = getCheckedItems();
        if (items.size() > 0) {
            MediaItem mi = items.get(0);
            targetFile = new File(asString(mi.data));
        } else if (dirStack.size() > 0) {
            String filename = dirStack.get(dirStack.size() - 1);
            targetFile = new File(filename);
            if (targetFile.canWrite()) {
            } else {
                targetFile = null;
            }
        }
        return targetFile;
    }

    private void refreshList() {
        // Each call starts a new task, and the list is replaced when that task finishes.
        new BuildListTask(this, getActivity()).execute(new Void[0]);
    }

    private String asString(Object object) {
        return (String) object;
    }

    public List<MediaItem> buildItems(List<MediaItem> items, String dir) {
        File currentDir;
        // Runs on the BuildListTask worker thread and appends to items. With a null dir it adds
        // the type 1 shortcut when storage is mounted and lists /; otherwise it adds the type 0
        // parent row and lists dir.
        if (dir == null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                MediaItem mi = new MediaItem(
                        sdcardPath + getString(R.string.file_dialog_item_sdcard), 1, sdcardPath);
                mi.iconResId = R.drawable.ic_action_home;
                items.add(mi);
            }
            currentDir = new File("/");
        } else {
            MediaItem mi = new MediaItem(getString(R.string.file_dialog_item_parent), 0, null);
            mi.iconResId = R.drawable.ic_action_back;
            items.add(mi);
            currentDir = new File(dir);
        }

        int i;
        File[] list = currentDir.listFiles();
        // listFiles returns null when the folder can't be listed, which leaves only the shortcut
        // or parent row.
        if (list != null) {
            for (i = 0; i < list.length; i++) {
                // Every subfolder becomes a type 2 row, but a file is listed only when its
                // extension is index in any letter case, as a type 3 row whose shown name has the
                // extension removed.
                if (list[i].isDirectory()) {
                    MediaItem mi = new MediaItem(list[i].getName(), 2, list[i]
                            .getAbsolutePath());
                    mi.iconResId = R.drawable.ic_action_folder;
                    items.add(mi);
                } else {
                    String filename = list[i].getName();
                    String ext = FileUtil.getExtension(filename).toUpperCase();
                    if ("INDEX".equals(ext)) {
                        MediaItem mi = new MediaItem(FileUtil.removeExtension(filename), 3,
                                list[i].getAbsolutePath());
                        mi.iconResId = R.drawable.ic_action_playlist;
                        items.add(mi);
                    }
                }
            }
        }
        return items;
    }

    /**
     * onPreExecute shows a non-cancelable spinner on the UI thread. doInBackground builds and
     * sorts the rows for the top of dirStack on a worker thread. onPostExecute dismisses the
     * spinner and installs the rows.
     */
    public static class BuildListTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadItems((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground returns the list built by loadItems.
            showItems((java.util.List<jp.co.melvovo.android.localplayer.core.bean.MediaItem>) result);
        }

        private ProgressDialog progressDialog;
        private Context context;
        final IndexFileSelectDialog dialog;

        public BuildListTask(IndexFileSelectDialog dialog, Context context) {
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
            if (dialog.dirStack.size() > 0) {
                dir = dialog.dirStack.get(dialog.dirStack.size() - 1);
            }
            dialog.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });

            items = dialog.buildItems(items, dir);
            // Orders the parent row first, then by type (shortcut 1, folders 2, index files 3),
            // and by case-insensitive name within a type; for example, folders Alpha then beta
            // come before any index file.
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
                        return lhs.name.toLowerCase().compareTo(rhs.name
                                .toLowerCase());
                    } else {
                        return lhs.type - rhs.type;
                    }
                }
            });
            return items;
        }

        protected void showItems(List<MediaItem> items) {
            // Runs on the UI thread after loading, and a new adapter replaces the previous list
            // each time.
            progressDialog.dismiss();
            FileItemAdapter adapter = new FileItemAdapter(dialog, context, items);
            dialog.listView.setAdapter(adapter);
        }

    }

    public static class FileItemAdapter extends ArrayAdapter<MediaItem> {
        private LayoutInflater inflater;
        final IndexFileSelectDialog dialog;

        public FileItemAdapter(IndexFileSelectDialog dialog, Context context, List items) {
            // The -1 layout id is never inflated, because getView is overridden and inflates its
            // own row layout.
            super(context, -1, items);
            this.dialog = dialog;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled row already carries its ViewHolder as its tag, so its views are not
            // looked up again.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.select_file_list_item_row, parent, false);
                viewHolder = new ViewHolder(dialog, convertView);
                convertView.setTag(viewHolder);
            }

            MediaItem mediaItem = getItem(position);
            viewHolder.textName.setText(mediaItem.name);
            viewHolder.imageIcon.setImageResource(mediaItem.iconResId);

            return convertView;
        }
    }

    /**
     * Row holder of the .index file picker; its views are bound by its $$ViewInjector.
     */
    static class ViewHolder {
        ImageView imageIcon;
        TextView textName;

        ViewHolder(IndexFileSelectDialog dialog, View view) {
            // Fills imageIcon and textName from the row view.
            ButterKnife.inject(this, view);
        }
    }
}
