package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;

/**
 * Writes each item's title, artist, album and album art into its media file's ID3v2 tag (through
 * mp3agic), and stores them in its cache index row (Cache) or play order row (Track); lyrics go to
 * the lyrics table. The result is an error message naming the files whose tags could not be
 * written, or null.
 */
public class UpdateTagTask extends AsyncTask<MediaItem, Void, Object> {
  private final Context context;
  private ProgressDialog progressDialog;

  public UpdateTagTask(Context context) {
    this.context = context;
  }

  @Override
  protected void onPreExecute() {
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.msg_updating_tags));
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  protected Object doInBackground(MediaItem... items) {
    List<String> failed = new ArrayList<String>();
    for (MediaItem item : items) {
      ITrack track = (ITrack) item.data;
      ContentValues values = new ContentValues();
      values.put("f_title", track.getTitle());
      values.put("f_artist", track.getArtist());
      values.put("f_album", track.getAlbum());
      values.put("f_albumart", track.getAlbumArt());
      File file;
      String lyrics;
      if (item.data instanceof Cache) {
        Cache cache = (Cache) item.data;
        context.getContentResolver().update(PlayOrderContentProvider.CACHE_INDEX_URI, values,
            "f_uri = ?", new String[] {cache.getUri()});
        CacheIndexHelper.updateCache(context, cache);
        file = cache.getFilePath() != null ? new File(cache.getFilePath())
            : Environments.getMediaFile(context, cache.getUri());
        lyrics = cache.getLyrics();
      } else {
        Track param = (Track) item.data;
        context.getContentResolver().update(
            ContentUris.withAppendedId(PlayOrderContentProvider.PLAYORDER_URI, param.getId()),
            values, null, null);
        file = Environments.getMediaFile(context, param.getUri());
        lyrics = param.getLyrics();
      }
      if (lyrics != null) {
        CacheIndexHelper.saveLyrics(context, track.getUri(), lyrics);
      }
      if (file != null && file.exists()) {
        try {
          writeTags(file, track);
        } catch (Exception e) {
          e.printStackTrace();
          failed.add(file.getName());
        }
      }
    }
    return failed.isEmpty() ? null
        : context.getString(R.string.msg_tag_write_failed, TextUtils.join(", ", failed));
  }

  private static void writeTags(File file, ITrack track) throws Exception {
    Mp3File mp3 = new Mp3File(file);
    ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
    // mp3agic leaves a frame in place for an empty text, so an emptied field is removed first.
    tag.clearFrameSet(ID3v24Tag.ID_TITLE);
    tag.clearFrameSet(ID3v24Tag.ID_ARTIST);
    tag.clearFrameSet(ID3v24Tag.ID_ALBUM);
    tag.setTitle(track.getTitle());
    tag.setArtist(track.getArtist());
    tag.setAlbum(track.getAlbum());
    // Only a local image file is embedded; other art (a URL, the media file itself) is left as is.
    if (track.getAlbumArt() != null) {
      File art = new File(track.getAlbumArt());
      MediaFile.MediaFileType type = MediaFile.getFileType(art.getName());
      if (art.exists() && type != null && MediaFile.isImageFileType(type.fileType)) {
        tag.setAlbumImage(Files.readAllBytes(art.toPath()), type.mimeType);
      }
    }
    mp3.setId3v2Tag(tag);
    File tmp = new File(file.getPath() + ".tmp");
    mp3.save(tmp.getPath());
    if (!tmp.renameTo(file)) {
      tmp.delete();
      throw new IOException("cannot replace " + file);
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    onUpdateFinished((String) result);
  }

  /**
   * Closes the progress dialog and shows the error message, if any.
   */
  protected void onUpdateFinished(String errMsg) {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    if (errMsg != null) {
      Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
    }
  }
}
