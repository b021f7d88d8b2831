/*
 * Tests the equalizer screen against a MediaPlayerService created by hand, whose audio effects are
 * set up before the screen binds to it. The checks cover how a band's seek bar maps to its level
 * in millibels, and whether effects and saved presets persist. Persistence is checked through a
 * fresh service instance, which applies the autosaved slot 0 on creation. Another check confirms
 * that an FFT capture from the service changes the drawn meter.
 */
package jp.co.melvovo.android.localplayer.activity.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EqualizerActivityTest {
    private MediaPlayerService service;
    private EqualizerActivity activity;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Robolectric's Equalizer has no presets and no level range, and answers the current
        // preset and band levels only once they are set, so a device's values are set here.
        Equalizer eq = service.getEqualizer();
        // The two shorts, in native order, are the minimum and maximum band level, -1500 and 1500,
        // which the range check below reads back.
        eq.setParameter(1, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                .putShort((short) -1500).putShort((short) 1500).array());
        eq.usePreset((short) -1);
        for (short band = 0; band < eq.getNumberOfBands(); band++) {
            eq.setBandLevel(band, (short) 0);
        }
        service.getVirtualizer().setStrength((short) 0);
        service.getBassBoost().setStrength((short) 0);
        // Registered by hand rather than through PlayerBinding, because this configured instance
        // must be the one the screen binds to.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlayerService.class),
                service.onBind(new Intent()));
        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        activity = controller.get();
        // Lets the service connection reach the screen, so the bars and labels show the service's
        // values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SeekBar band(int n) {
        // Looks the row up by resource name, equalizer_view_seekbar followed by n, then takes the
        // SeekBar inside it; row 1 drives band 0.
        return (SeekBar) activity.findViewById(activity.getResources().getIdentifier(
                "equalizer_view_seekbar" + n, "id", activity.getPackageName())).findViewById(R.id.seekBar);
    }

    @Test
    public void bandBarsMapTheLevelRangeAndSetTheBand() {
        // Range -1500..1500: the bar runs 0..3000 and level 0 sits at 1500.
        assertEquals(3000, band(1).getMax());
        assertEquals(1500, band(1).getProgress());

        band(1).setProgress(1200);
        // Called as a finished drag would call it, so the band level is read after the listener
        // has handled the new progress.
        shadowOf(band(1)).getOnSeekBarChangeListener().onStopTrackingTouch(band(1));
        // Progress 1200 minus the 1500 offset gives -300 millibels, shown as -3dB.
        assertEquals(-300, service.getEqualizer().getBandLevel((short) 0));
        TextView text = (TextView) ((android.view.View) band(1).getParent()).findViewById(R.id.textFreq);
        assertEquals("-3dB", text.getText().toString());
    }

    @Test
    public void tickingAnEffectSwitchesItAndSavesTheState() {
        CheckBox check = (CheckBox) activity.findViewById(R.id.checkVirtualizer);
        check.performClick();
        assertTrue(service.getVirtualizer().getEnabled());

        // Slot 0 is applied when the player starts again.
        MediaPlayerService next = Robolectric.buildService(MediaPlayerService.class).create().get();
        assertTrue(next.getVirtualizer().getEnabled());
        assertFalse(next.getBassBoost().getEnabled());
    }

    @Test
    public void savedPresetsRestoreTheirSettings() {
        activity.serviceHolder.setBassBoostStrength(400);
        // Saving to slot 2 opens a dialog for the preset name; the idle after the positive button
        // lets the save finish.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.equalizer_save_preset2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Rock");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.serviceHolder.setBassBoostStrength(100);
        // Autosaves strength 100 into slot 0, so slots 0 and 2 now differ and the final check can
        // tell them apart.
        activity.serviceHolder.saveEffects(0);
        // The menu is prepared before the load item is looked up, as the system would do before
        // showing it.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.equalizer_load_preset2));
        assertEquals(400, service.getBassBoost().getRoundedStrength());
        assertEquals("400", ((TextView) activity.findViewById(R.id.textBassBoost)).getText().toString());
        assertEquals("Loaded Rock", ShadowToast.getTextOfLatestToast());

        // Saving preset 2 left the autosave slot 0 as it was.
        MediaPlayerService next = Robolectric.buildService(MediaPlayerService.class).create().get();
        assertEquals(100, next.getBassBoost().getRoundedStrength());
    }

    @Test
    public void theMeterDrawsTheServiceCapture() {
        Bitmap before = draw();
        // Every byte is 100, so no bin is zero; 44100000 is 44.1 kHz expressed in millihertz.
        byte[] fft = new byte[64];
        for (int i = 0; i < fft.length; i++) {
            fft[i] = 100;
        }
        service.onFftDataCapture(null, fft, 44100000);
        // Lets the capture travel to the view and any posted redraw run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Pixel (5, 79) sits on the bottom row of the 320 by 80 meter, near its left edge.
        assertNotEquals(before.getPixel(5, 79), draw().getPixel(5, 79));
    }

    private Bitmap draw() {
        // A fixed 320 by 80 layout makes both draws cover the same area.
        activity.visualizerView.layout(0, 0, 320, 80);
        Bitmap bitmap = Bitmap.createBitmap(320, 80, Bitmap.Config.ARGB_8888);
        activity.visualizerView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
