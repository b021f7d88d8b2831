package jp.co.melvovo.android.localplayer.activity.tagedit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.free.R;

@RunWith(RobolectricTestRunner.class)
public class EditTagActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Context context;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /** A few silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) with an ID3v2 tag. */
  private File mp3(String name, String title, String artist, String album) throws Exception {
    File raw = tmp.newFile(name + ".raw");
    try (FileOutputStream out = new FileOutputStream(raw)) {
      for (int i = 0; i < 4; i++) {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        out.write(frame);
      }
    }
    Mp3File mp3 = new Mp3File(raw);
    ID3v24Tag tag = new ID3v24Tag();
    tag.setTitle(title);
    tag.setArtist(artist);
    tag.setAlbum(album);
    mp3.setId3v2Tag(tag);
    File file = new File(tmp.getRoot(), name);
    mp3.save(file.getPath());
    return file;
  }

  /** Puts the file into the cache index; returns its URI. */
  private String index(File file, String title, String artist, String album) throws Exception {
    MediaMetaInfo info = new MediaMetaInfo();
    info.setPath(file.getPath());
    info.setTitle(title);
    info.setArtist(artist);
    info.setAlbum(album);
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    CacheIndexHelper.addInsertOperation(context, info, ops);
    context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.free.playorder", ops);
    return info.getUri();
  }

  private EditTagActivity open(String... uris) throws Exception {
    Intent intent = new Intent(context, EditTagActivity.class).putExtra("key.target.uris", uris);
    ActivityController<EditTagActivity> controller =
        Robolectric.buildActivity(EditTagActivity.class, intent).setup();
    ListView list = (ListView) controller.get().findViewById(android.R.id.list);
    for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return controller.get();
  }

  private static String text(EditTagActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void listsTargetsAndEditsTheTappedOne() throws Exception {
    String a = index(mp3("a.mp3", "A", "X", "P"), "A", "X", "P");
    ContentValues row = new ContentValues();
    row.put("f_uri", "http://host/b.mp3");
    row.put("f_title", "B");
    row.put("f_artist", "Y");
    row.put("f_album", "Q");
    context.getContentResolver().insert(PlayOrderContentProvider.PLAYORDER_URI, row);
    EditTagActivity activity = open(a, "http://host/b.mp3");

    ListView list = (ListView) activity.findViewById(android.R.id.list);
    assertEquals(3, list.getCount());
    assertEquals("A", text(activity, R.id.editTitle));
    TextView rowTitle = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.textTitle);
    assertEquals("B", rowTitle.getText().toString());

    list.performItemClick(null, 2, 0);
    assertEquals("B", text(activity, R.id.editTitle));
    assertEquals("Y", text(activity, R.id.editArtist));
    assertEquals("Q", text(activity, R.id.editAlbum));
  }
}
