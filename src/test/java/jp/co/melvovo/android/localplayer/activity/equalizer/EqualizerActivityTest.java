package jp.co.melvovo.android.localplayer.activity.equalizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {
    private MediaPlayerService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        service.getEqualizer().usePreset((short) 0);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlayerService.class),
                service.onBind(new Intent()));
    }

    @Test
    public void probe() throws Exception {
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHolder h = activity.serviceHolder;
        System.out.println("bands " + h.getNumberOfBands() + " presets " + h.getNumberOfPresets() + " range " + h.getBandLevelRange()[0] + ".." + h.getBandLevelRange()[1]
            + " cur " + h.getCurrentPreset() + " virt " + h.getVirtualizerStrength() + " bass " + h.getBassBoostStrength() + " eq " + h.isEffectEnabled(1) + " spinner " + activity.equalizerSpinner.getCount());
        System.out.println("set eq " + h.setEffectEnabled(1, true) + " set virt " + h.setEffectEnabled(3, true));
        h.setVirtualizerStrength(500); h.setBassBoostStrength(300); h.setBandLevel(0, (short) 300); h.usePreset((short)1);
        System.out.println("virt " + h.getVirtualizerStrength() + " bass " + h.getBassBoostStrength() + " band0 " + h.getBandLevel((short)0) + " cur " + h.getCurrentPreset() + " freq " + h.getCenterFreq((short) 0) + " name " + h.getPresetName((short)0));
    }
}
