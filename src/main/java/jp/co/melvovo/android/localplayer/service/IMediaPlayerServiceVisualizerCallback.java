package jp.co.melvovo.android.localplayer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the visualizer captures of MediaPlayerService. The service runs in the app's own
 * process, so Stub is a local Binder and calls are direct.
 */
public interface IMediaPlayerServiceVisualizerCallback extends IInterface {

    void onVisualizerCaptured(byte[] fft, byte[] waveform, int samplingrate) throws RemoteException;

    abstract class Stub extends Binder implements IMediaPlayerServiceVisualizerCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
