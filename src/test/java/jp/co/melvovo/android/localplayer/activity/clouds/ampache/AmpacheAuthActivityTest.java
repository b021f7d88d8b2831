/*
 * Checks the Ampache sign-in screen against a local server from AmpacheFixture, started in a fresh
 * temporary folder before each test and stopped after it. check fills the form, presses the check
 * button and waits for the toast the result produces. confirm picks an options menu item and
 * accepts the confirmation dialog it opens. The tests cover failed and successful sign-in, saving
 * the settings, and clearing the Ampache tables.
 */
package jp.co.melvovo.android.localplayer.activity.clouds.ampache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;

import ampache.AmpacheServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheFixture;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheService;
import jp.co.melvovo.android.localplayer.free.R;

@RunWith(RobolectricTestRunner.class)
public class AmpacheAuthActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AmpacheServer server;
    private AmpacheAuthActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AmpacheFixture.start(tmp.getRoot());
        activity = Robolectric.buildActivity(AmpacheAuthActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String check(String url, String password) throws Exception {
        // Clears earlier toasts, so the wait below only ends on the toast from this check.
        ShadowToast.reset();
        activity.editServerUrl.setText(url);
        activity.editUserId.setText("user");
        activity.editPassword.setText(password);
        activity.findViewById(R.id.buttonCheck).performClick();
        // The result arrives asynchronously, so this waits on the condition instead of reading the
        // toast at once.
        AmpacheFixture.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private void confirm(int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        // The first idle lets the dialog appear; the second runs the work the positive button
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkSignsInAndSubmitStores() throws Exception {
        AmpacheService service = MyApplication.getInstance().getAmpacheService();
        assertEquals(activity.getString(R.string.msg_auth_failed), check(AmpacheFixture.url(server), "wrong"));
        // Port 1 on the loopback address is expected to refuse connections, so an unreachable
        // server must also report as an auth failure.
        assertEquals(activity.getString(R.string.msg_auth_failed), check("http://127.0.0.1:1", "pw"));
        // Neither failed attempt may leave the service connected.
        assertFalse(service.isConnected(activity));
        assertEquals(activity.getString(R.string.msg_auth_successful), check(AmpacheFixture.url(server), "pw"));
        assertEquals(activity.getString(R.string.ampache_label_confirmed), activity.textConfirm.getText().toString());
        assertTrue(service.isConnected(activity));

        activity.editServerId.setText("home");
        activity.editLimit.setText("7");
        confirm(R.id.action_submit);
        assertTrue(activity.isFinishing());
        // reload makes the service read its stored settings again, so the asserts check what
        // submit saved rather than in-memory values.
        service.reload();
        assertEquals("home", service.getDatabaseId());
        assertEquals(7, service.getLimit());
        assertEquals(AmpacheFixture.url(server), service.getServerUrl());
    }

    @Test
    public void resetClearsTheAmpacheTables() {
        ContentValues song = new ContentValues();
        song.put("f_id", "1");
        song.put("f_uri", "stream://ampache/1");
        // One song row is inserted so the reset has something to clear; the count afterwards must
        // be zero.
        activity.getContentResolver().insert(PlayOrderContentProvider.AMPACHE_SONG_URI, song);
        confirm(R.id.action_reset);
        assertEquals(0, CacheIndexHelper.getCount(activity, PlayOrderContentProvider.AMPACHE_SONG_URI, null, null));
    }
}
