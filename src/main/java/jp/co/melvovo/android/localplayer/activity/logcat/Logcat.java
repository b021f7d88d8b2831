/*
 * Streams the device log to a listener. start launches logcat with the filter spec, merges its
 * error output into normal output, and a worker thread named after the class reads each line until
 * the stream ends. stop destroys the process, which ends the stream, so the thread closes the
 * reader and exits.
 */
package jp.co.melvovo.android.localplayer.activity.logcat;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the device's "logcat -v time <filterSpec>" and hands each line it prints to the listener,
 * from a worker thread.
 */
public class Logcat {
    static final String logTag = Logcat.class.getSimpleName();

    /** Receives each logcat line, on the worker thread. */
    public interface PrintLogcat {
        void printLine(String line);
    }

    private final PrintLogcat listener;

    private final String filterSpec;

    private Process process;

    public Logcat(PrintLogcat listener, String filterSpec) {
        this.listener = listener;
        this.filterSpec = filterSpec;
    }

    public void start() {
        try {
            // Error output is merged into the read stream, so logcat's own error messages reach
            // the listener as lines and its error pipe is never left unread.
            process = new ProcessBuilder("logcat", "-v", "time", filterSpec).redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.e(logTag, "logcat", e);
            // If the launch fails, no reader thread is started.
            return;
        }
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String line;
                    // readLine returns null at end of stream, after the process exits or is
                    // destroyed.
                    while ((line = reader.readLine()) != null) {
                        listener.printLine(line);
                    }
                } catch (IOException e) {
                    // stop() closed the stream
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }, logTag).start();
    }

    public void stop() {
        if (process != null) {
            // Has no effect when no process was ever launched.
            process.destroy();
        }
    }
}
