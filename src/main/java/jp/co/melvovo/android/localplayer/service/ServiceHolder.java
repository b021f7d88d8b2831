/*
 * Gives an activity a handle on the MediaPlayerService taken from PlayerBinder and forwards most
 * calls to it one to one. Forwarding methods dereference the service, so they need a service set
 * by the constructor or setService and not yet cleared by release. It also holds the MediaStub the
 * service reports through and hands it to the service. Effect ids map onto the service's
 * equalizer, bass boost and virtualizer. Only some getters check whether an effect exists before
 * using it.
 */
package jp.co.melvovo.android.localplayer.service;

import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * An activity's handle on the bound MediaPlayerService: playback state and control, and the
 * audio effects. Effect ids: 1 equalizer, 2 bass boost, 3 virtualizer. Without an effect the
 * getters answer 0 and nothing can be enabled.
 */
public class ServiceHolder {
    /**
     * This is null after release and may be null when passed to the constructor or setService.
     */
    private MediaPlayerService service;
    /**
     * This is made lazily by getServiceStub or set by setServiceStub, and it is kept even while
     * there is no service.
     */
    private MediaControlEvent.MediaStub serviceStub;

    public ServiceHolder(Context context, MediaPlayerService service) {
        this.service = service;
    }

    public ServiceHolder(IBinder binder) {
        // The cast only holds for the binder MediaPlayerService.onBind returns, which exists in
        // the same process.
        this(null, ((MediaPlayerService.PlayerBinder) binder).getService());
    }

    public MediaPlayerService getService() {
        return service;
    }

    public void setService(MediaPlayerService service) {
        this.service = service;
    }

    public void release() {
        service = null;
    }

    /**
     * The stub the service should report through; a new one until setServiceStub hands one.
     */
    public MediaControlEvent.MediaStub getServiceStub() {
        // A stub made here is not passed to the service; only setServiceStub does that.
        if (serviceStub == null) {
            serviceStub = new MediaControlEvent.MediaStub();
        }
        return serviceStub;
    }

    public void setServiceStub(MediaControlEvent.MediaStub stub) {
        serviceStub = stub;
        // Without a service the stub is only stored, and a later setService does not pass it on,
        // so call this after a service is set.
        if (service != null) {
            service.setMediaStub(stub);
        }
    }

    public boolean isPlaying() {
        return service.isPlaying();
    }

    public int getStatus() {
        return service.getStatus();
    }

    public int getBufferPercent() {
        return service.getBufferPercent();
    }

    public long getPosition() throws RemoteException {
        return service.getPosition();
    }

    public long getDuration() {
        return service.getDuration();
    }

    public void seekTo(int position) {
        service.seekTo(position);
    }

    public int getRepeatMode() {
        return service.getRepeatMode();
    }

    public void setRepeatMode(int repeatMode) {
        service.setRepeatMode(repeatMode);
    }

    public boolean isShuffle() {
        return service.isShuffle();
    }

    public void setShuffle(boolean shuffle) {
        service.setShuffle(shuffle);
    }

    /**
     * Ids outside 1 to 3 give null. isEffectEnabled then answers false and setEffectEnabled does
     * nothing.
     */
    private AudioEffect getEffect(int id) {
        switch (id) {
            case 1:
                return service.getEqualizer();
            case 2:
                return service.getBassBoost();
            case 3:
                return service.getVirtualizer();
        }
        return null;
    }

    public boolean isEffectEnabled(int id) {
        AudioEffect effect = getEffect(id);
        return effect != null && effect.getEnabled();
    }

    /**
     * Returns the state the effect is in afterwards, which differs from the request when the
     * effect could not be switched.
     */
    public boolean setEffectEnabled(int id, boolean enabled) {
        AudioEffect effect = getEffect(id);
        if (effect == null) {
            return false;
        }
        effect.setEnabled(enabled);
        return effect.getEnabled();
    }

    public void saveEffects(int slot) {
        service.saveEffects(slot);
    }

    public short getNumberOfPresets() {
        Equalizer eq = service.getEqualizer();
        // This answers 0 when the equalizer could not be created, so a loop over the presets runs
        // no times.
        return eq != null ? eq.getNumberOfPresets() : 0;
    }

    public String getPresetName(short preset) {
        return service.getEqualizer().getPresetName(preset);
    }

    public short getCurrentPreset() {
        Equalizer eq = service.getEqualizer();
        // This answers -1 when there is no equalizer.
        return eq != null ? eq.getCurrentPreset() : -1;
    }

    public void usePreset(short preset) throws RemoteException {
        service.getEqualizer().usePreset(preset);
    }

    public short getNumberOfBands() {
        Equalizer eq = service.getEqualizer();
        return eq != null ? eq.getNumberOfBands() : 0;
    }

    /**
     * The two values are the lowest and highest band level in millibels, the range setBandLevel
     * accepts.
     */
    public short[] getBandLevelRange() {
        return service.getEqualizer().getBandLevelRange();
    }

    public short getBandLevel(short band) {
        return service.getEqualizer().getBandLevel(band);
    }

    /**
     * In milliHertz.
     */
    public int getCenterFreq(short band) {
        // For example, a band centred on 60 Hz answers 60000.
        return service.getEqualizer().getCenterFreq(band);
    }

    public void setBandLevel(int band, short level) {
        // The band index is narrowed to short, as Equalizer expects.
        service.getEqualizer().setBandLevel((short) band, level);
    }

    public short getVirtualizerStrength() {
        // The rounded strength lies between 0 and 1000. Without a virtualizer this answers 0.
        return service.getVirtualizer() != null ? service.getVirtualizer().getRoundedStrength() : 0;
    }

    public void setVirtualizerStrength(int strength) {
        // The int is narrowed to short; the 0 to 1000 strength range fits without loss.
        service.getVirtualizer().setStrength((short) strength);
    }

    public short getBassBoostStrength() {
        return service.getBassBoost() != null ? service.getBassBoost().getRoundedStrength() : 0;
    }

    public void setBassBoostStrength(int strength) {
        service.getBassBoost().setStrength((short) strength);
    }
}
