/*
 * setupViews reads the target extras and runs search on a background task, then lists each image
 * it finds with its path and thumbnail. Tapping a row returns that file and closes the screen.
 * search collects track paths from two queries into an ordered set, reduces them to their distinct
 * folders, and keeps the files whose names the media file type table marks as images.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.MediaFile;

/**
 * Lists the album art this device holds for the album and artist given in "key.target.album" and
 * "key.target.artist": the image files in the folders of that album's tracks (and of the track
 * "key.target.title"), found through the MediaStore and the cache index. The chosen image goes back
 * as a file URI in "key.albumart".
 */
public class SearchAlbumArtActivity extends BaseActivity implements AdapterView.OnItemClickListener {
  private ListView listView;
  private DisplayImageOptions displayOptions;

  @Override
  public int getLayoutId() {
    return R.layout.activity_search_albumart;
  }

  @Override
  public void setupViews() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    final String title = getIntent().getStringExtra("key.target.title");
    final String album = getIntent().getStringExtra("key.target.album");
    final String artist = getIntent().getStringExtra("key.target.artist");
    getSupportActionBar().setSubtitle(album + " / " + artist);
    // Thumbnails are cached in memory, and a file that cannot be shown gets the unknown-album
    // image.
    displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
        .showImageOnFail(R.drawable.albumart_mp_unknown).build();

    listView = (ListView) findViewById(android.R.id.list);
    final TextView emptyView = (TextView) findViewById(android.R.id.empty);
    // The empty view shows while the search runs; its not-found text is set only once results
    // arrive.
    listView.setEmptyView(emptyView);
    listView.setOnItemClickListener(this);
    new AsyncTask<Void, Void, List<File>>() {
      @Override
      protected List<File> doInBackground(Void... params) {
        return search(SearchAlbumArtActivity.this, title, album, artist);
      }

      @Override
      protected void onPostExecute(List<File> files) {
        emptyView.setText(R.string.msg_albumart_not_found);
        // The layout ID 0 is never used, because getView inflates its own row layout.
        listView.setAdapter(new ArrayAdapter<File>(SearchAlbumArtActivity.this, 0, files) {
          @Override
          public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused; only new rows are inflated.
            if (view == null) {
              view = getLayoutInflater().inflate(R.layout.select_file_list_item_row, parent, false);
            }
            File file = getItem(position);
            ((TextView) view.findViewById(R.id.textName)).setText(file.getPath());
            ImageView icon = (ImageView) view.findViewById(R.id.imageIcon);
            ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), icon, displayOptions);
            return view;
          }
        });
      }
    }.execute();
  }

  static List<File> search(Context context, String title, String album, String artist) {
    // Bound in order to the four placeholders of each where clause: album and artist for the first
    // group, title and artist for the second.
    String[] args = new String[] {album, artist, title, artist};
    // The LinkedHashSet drops a path found by both queries and keeps discovery order, with
    // MediaStore results first.
    Set<File> tracks = new LinkedHashSet<File>();
    query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA,
        "(album = ? AND artist = ?) OR (title = ? AND artist = ?)", args, tracks);
    // The same match run against the cache index, whose columns carry an f_ prefix.
    query(context, PlayOrderContentProvider.CACHE_INDEX_URI, "f_filepath",
        "(f_album = ? AND f_artist = ?) OR (f_title = ? AND f_artist = ?)", args, tracks);
    // Tracks in one folder collapse into that folder, so its images are listed once; /a/1.mp3 and
    // /a/2.mp3 give only /a.
    Set<File> folders = new LinkedHashSet<File>();
    for (File track : tracks) {
      folders.add(track.getParentFile());
    }
    List<File> result = new ArrayList<File>();
    for (File folder : folders) {
      // getParentFile is null for a bare file name, and listFiles returns null for a missing or
      // unreadable folder; both cases are skipped.
      File[] files = folder != null ? folder.listFiles() : null;
      if (files != null) {
        for (File file : files) {
          MediaFile.MediaFileType type = MediaFile.getFileType(file.getName());
          // getFileType returns null for an unknown extension. Results follow folder order, then
          // listFiles order, which the platform does not define.
          if (type != null && MediaFile.isImageFileType(type.fileType)) {
            result.add(file);
          }
        }
      }
    }
    return result;
  }

  private static void query(Context context, Uri uri, String column, String where, String[] args,
      Collection<File> files) {
    // The resolver may return null, for example when the provider is unavailable; nothing is added
    // then.
    Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, where, args, null);
    if (cursor == null) {
      return;
    }
    try {
      while (cursor.moveToNext()) {
        // Rows with a null path are skipped.
        if (cursor.getString(0) != null) {
          files.add(new File(cursor.getString(0)));
        }
      }
    } finally {
      cursor.close();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    File file = (File) parent.getItemAtPosition(position);
    Intent intent = new Intent();
    // The caller receives the image as a file URI string under "key.albumart".
    intent.putExtra("key.albumart", Uri.fromFile(file).toString());
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up finishes without setting a result, so the caller gets RESULT_CANCELED.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
