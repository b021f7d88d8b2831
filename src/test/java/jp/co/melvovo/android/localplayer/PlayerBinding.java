/*
 * Creates a MediaPlayerService through Robolectric and registers the binder from its onBind with
 * the shadow application, so later bindService calls for that component receive it. The instance
 * is returned so callers can drive and inspect playback directly.
 */
package jp.co.melvovo.android.localplayer;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.service.MediaPlayerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Makes bindService hand screens the player service's real binder, as the device would.
 */
public class PlayerBinding {

    public static MediaPlayerService bind() {
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlayerService.class),
                service.onBind(new Intent()));
        return service;
    }
}
