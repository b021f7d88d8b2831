/*
 * Tests the log viewer activity against a stub logcat that prints whatever lines the test last
 * wrote to the file named by LOGCAT_BUFFER. Each test writes that buffer first, with timestamps
 * formatted relative to now, and then starts the activity, which reads the log in the background.
 * The first test checks the listed lines, the mail intent carrying the dumped file, and both exit
 * buttons. The second calls the dump directly to see which lines it keeps and where it stops.
 */
package jp.co.melvovo.android.localplayer.activity.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.melvovo.android.localplayer.free.R;

/** Runs against stubs/bin/logcat, which prints the file named by LOGCAT_BUFFER (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class LogcatLogMainActivityTest {

  /**
   * Formats now plus offset milliseconds in logcat's month-day time layout, which has no year. For
   * example, at(-2000) is two seconds ago, so a line can be placed before or after the moment the
   * activity starts reading.
   */
  private static String at(long offset) {
    return new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis() + offset);
  }

  private static void buffer(String... lines) throws Exception {
    // Overwrites the whole buffer with one line per argument, so a test never sees lines left by
    // an earlier one.
    Files.write(new File(System.getenv("LOGCAT_BUFFER")).toPath(), Arrays.asList(lines));
  }

  @Test
  public void listsLinesCancelsAndSendsTheDumpByMail() throws Exception {
    buffer(at(-2000) + " I/Player( 12): one", at(-1000) + " W/Player( 12): two");
    LogcatLogMainActivity activity = Robolectric.setupActivity(LogcatLogMainActivity.class);
    // Polls up to 200 times at 10 ms, about two seconds, because lines arrive from a background
    // reader and reach the adapter only when the main looper is idled.
    for (int i = 0; i < 200 && activity.adapter.getCount() < 2; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(2, activity.adapter.getCount());
    assertTrue(activity.adapter.getItem(1).endsWith("two"));

    // Runs the send task inline, so the dump file exists and the mail intent has been started by
    // the time idle returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    activity.findViewById(R.id.buttonSend).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:bugreport@mail.example", mail.getDataString());
    File dump = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
    // The dump opens with key=value header lines ahead of the log, and the package name comes
    // first.
    assertTrue(text.startsWith("pname=jp.co.melvovo.android.localplayer.free\n"));
    assertTrue(text.endsWith("W/Player( 12): two\n"));
    assertTrue(activity.isFinishing());

    LogcatLogMainActivity other = Robolectric.setupActivity(LogcatLogMainActivity.class);
    other.findViewById(R.id.buttonCancel).performClick();
    assertTrue(other.isFinishing());
  }

  @Test
  public void dumpParsesLineTimesAndStopsAtTheFirstLaterLine() throws Exception {
    String early = at(-60000) + " D/A( 1): early";
    buffer("--------- beginning of main", early, "short",
        at(60000) + " D/A( 1): later", at(-30000) + " D/A( 1): after the later line");
    LogcatLogMainActivity activity = Robolectric.setupActivity(LogcatLogMainActivity.class);
    // The first 8 lines are the header. Lines with no parsable time, such as the marker and
    // "short", are kept, and the dump ends at the line stamped a minute ahead. The earlier-stamped
    // line after it is therefore dropped.
    List<String> lines = Files.readAllLines(activity.dumpLogcatToFile().toPath());
    assertEquals(Arrays.asList("--------- beginning of main", early, "short"),
        lines.subList(8, lines.size()));
  }
}
