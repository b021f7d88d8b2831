package jp.co.melvovo.android.localplayer.util;

/**
 * Visualizer captures handed from the player to the views that draw them.
 */
public class FFTUtils {

  /**
   * One FFT capture (android.media.audiofx.Visualizer format) and its sampling rate in mHz.
   */
  public static class FftData {
    public final byte[] bytes;
    public final int samplingRate;

    public FftData(byte[] bytes, int samplingRate) {
      this.bytes = bytes;
      this.samplingRate = samplingRate;
    }
  }

  /**
   * One waveform capture (8-bit unsigned samples) and its sampling rate in mHz.
   */
  public static class WaveformData {
    public final byte[] bytes;
    public final int samplingRate;

    public WaveformData(byte[] bytes, int samplingRate) {
      this.bytes = bytes;
      this.samplingRate = samplingRate;
    }
  }
}
