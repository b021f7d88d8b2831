package jp.co.melvovo.android.localplayer.media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Writes the tracks of the given rows to a playlist (.index) file, one a line: the path of a local
 * file, else the URI. Replace writes the file anew, Add appends. The result is the file's name,
 * or null when it could not be written.
 */
public class RegisterPlaylistTask extends AsyncTask<RecyclerItem, Void, String> {
    private static final String TAG = RegisterPlaylistTask.class.getSimpleName();

    protected final Context context;
    private final ItemSelector itemSelector;
    private final PlaylistParser parser;
    private final File file;
    private final RegisterType registerType;

    public RegisterPlaylistTask(Context context, ItemSelector itemSelector, PlaylistParser parser, File file,
            RegisterType registerType) {
        this.context = context;
        this.itemSelector = itemSelector;
        this.parser = parser;
        this.file = file;
        this.registerType = registerType;
    }

    @Override
    protected String doInBackground(RecyclerItem... items) {
        try {
            List<ITrack> tracks = RegisterPlayOrderTask.selectTracks(itemSelector, parser, items);
            Writer writer = new OutputStreamWriter(
                    new FileOutputStream(file, registerType != RegisterType.Replace), "UTF-8");
            try {
                for (ITrack track : tracks) {
                    Uri uri = Uri.parse(track.getUri());
                    writer.write("file".equals(uri.getScheme()) ? uri.getPath() : track.getUri());
                    writer.write("\n");
                }
            } finally {
                writer.close();
            }
            return file.getName();
        } catch (Exception e) {
            LogUtil.error(TAG, "write " + file, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        onRegistered(result);
    }

    /**
     * After the registration: the file's name, or null.
     */
    protected void onRegistered(String result) {
    }
}
