/*
 * Shows logcat lines live in a list and, on Send, dumps the log to a text file and opens a mail
 * app with that file attached. The Logcat instance created in onCreate reports lines through
 * printLine. printLine posts each line through handler, which appends it to an adapter kept at
 * about 500 entries. The Send button runs SendMainTask, whose background step calls
 * dumpLogcatToFile. That method writes device header lines, then reads a separate logcat process
 * until it reaches lines newer than the moment the dump began. onPostExecute then starts the send
 * intent and finishes the activity, and onDestroy stops the Logcat feed.
 */
package jp.co.melvovo.android.localplayer.activity.logcat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.melvovo.android.localplayer.free.R;

public class LogcatLogMainActivity extends Activity implements View.OnClickListener, Logcat.PrintLogcat {
    static final String logTag = LogcatLogMainActivity.class.getSimpleName();

    /**
     * Shows a cancelable spinner, builds the dump file off the main thread, then opens a mail
     * compose screen with the file attached. If the dump fails, the result is null: the dialog is
     * dismissed and the activity stays open.
     */
    class SendMainTask extends AsyncTask<Void, Void, File> {

        private ProgressDialog progressDialog;
        private Context context;

        public SendMainTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Dump the Logcat");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected File doInBackground(Void... data) {
            File ret = null;
            try {
                /* create log file */
                ret = dumpLogcatToFile();
            } catch (Exception e) {
                Log.e(logTag, "send mail", e);
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(File result) {
            progressDialog.dismiss();

            if (result != null) {
                /* send mail */
                Intent it = new Intent();
                it.setAction(Intent.ACTION_SENDTO);
                it.setData(Uri.parse("mailto:bugreport@mail.example"));
                it.putExtra(Intent.EXTRA_SUBJECT, "【BugReport】" + getString(R.string.app_name));
                // The dump is attached as a file URI in EXTRA_STREAM. The activity finishes right
                // after the compose screen is started.
                it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result));

                LogcatLogMainActivity.this.startActivity(it);

                LogcatLogMainActivity.this.finish();
            }
        }
    }

    private Logcat logcat;
    private ListView listView;
    ArrayAdapter<String> adapter;

    /**
     * Parses the month-to-millisecond prefix of logcat "time" format lines, which carry no year;
     * parseLogTime supplies the year.
     */
    private final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    private final SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Created when the activity is constructed, so runnables posted from printLine run on the main
     * thread, where the adapter and list can be touched.
     */
    private Handler handler = new Handler();

    /**
     * In logcat's filter syntax, "*:*" lets every tag through at every priority. The same spec is
     * used as the title, for the live feed and for the dump process.
     */
    private String filterSpec = "*:*";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logcat_main);

        listView = (ListView) findViewById(R.id.listView1);

        findViewById(R.id.buttonCancel).setOnClickListener(this);
        findViewById(R.id.buttonSend).setOnClickListener(this);

        setTitle(filterSpec);

        adapter = new ArrayAdapter<String>(this, R.layout.logcat_rowdata, new ArrayList<String>());
        listView.setAdapter(adapter);
        // The activity passes itself as the PrintLogcat callback, so each line read arrives in
        // printLine.
        logcat = new Logcat(this, filterSpec);
        logcat.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (logcat != null) {
            // Stops the feed so no more lines are posted to an activity that has been destroyed.
            logcat.stop();
        }
    }

    @Override
    public void printLine(final String line) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Keeps the list bounded. With 500 items nothing is removed and the count becomes
                // 501; at 501 the oldest is dropped before the add, so the count stays at 501.
                if (adapter.getCount() > 500) {
                    adapter.remove(adapter.getItem(0));
                }
                adapter.add(line);

                // Scrolls to the newest line after each append.
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Writes logcat_<current millis>.txt at the root of external storage and returns it. Returns
     * null on any IOException, including a failure to open the file. The finally block closes the
     * stream even when writing throws.
     */
    final File dumpLogcatToFile() {
        final File path = Environment.getExternalStorageDirectory();
        // Captured before the file is opened; writeLogcat uses this instant as the cutoff for log
        // lines.
        final Date now = Calendar.getInstance().getTime();

        final File file = new File(path, "logcat_" + System.currentTimeMillis() + ".txt");

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            try {
                writeLogcat(fos, now);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("LogCatResearch", "httpClient.execute", e);
            return null;
        }

        return file;
    }

    /**
     * Writes key=value header lines, then logcat output in time format. A failed write or logcat
     * start is thrown.
     */
    private void writeLogcat(FileOutputStream fos, Date startTime) throws IOException {
        Process process = null;
        BufferedReader reader = null;
        try {
            // The package name, version name and version code in the header are fixed literals.
            // Device, model, release and SDK level are read from Build at run time.
            fos.write(String.format("pname=%s", "jp.co.melvovo.android.localplayer.free").getBytes());
            fos.write('\n');
            fos.write(String.format("dev=%s", Build.DEVICE).getBytes());
            fos.write('\n');
            fos.write(String.format("mod=%s", Build.MODEL).getBytes());
            fos.write('\n');
            fos.write(String.format("release=%s", Build.VERSION.RELEASE).getBytes());
            fos.write('\n');
            fos.write(String.format("sdk=%d", Build.VERSION.SDK_INT).getBytes());
            fos.write('\n');
            fos.write(String.format("vername=%s", "4.1.116").getBytes());
            fos.write('\n');
            fos.write(String.format("vercode=%s", 2142000116).getBytes());
            fos.write('\n');
            fos.write(String.format("date=%s", longDateFormat.format(System.currentTimeMillis())).getBytes());
            fos.write('\n');

            // Runs logcat as a separate process in time format and reads its standard output
            // through a buffer of 1024 characters.
            process = Runtime.getRuntime().exec(
                    new String[] {
                            "logcat", "-v", "time", filterSpec
                    });
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String line;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startTime);

            // Log lines carry no year, so the year of the start time is applied to every parsed
            // timestamp before comparing it with the start time.
            int year = calendar.get(Calendar.YEAR);
            long time = startTime.getTime();
            // stop at the first line logged after the dump was started
            while ((line = reader.readLine()) != null) {
                // An empty line also ends the dump. A line without a parseable timestamp, such as
                // a buffer header, gets 0 from parseLogTime and is written.
                if (line.length() == 0
                        || parseLogTime(year, line) > time) {
                    break;
                }
                // Log lines are encoded as ISO-2022-JP, while the header lines above use the
                // platform default charset.
                fos.write(line.getBytes("ISO-2022-JP"));
                fos.write('\n');
            }
        } catch (IOException e) {
            Log.e("LogCatResearch", "dump", e);
            // Rethrown so that dumpLogcatToFile catches it and returns null.
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            // Stops logcat, which would keep following the log after the loop stops reading.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * The first 18 characters match "MM-dd HH:mm:ss.SSS" exactly (2+1+2+1+8+4). That prefix is
     * parsed in the default time zone, given the supplied year, and returned as epoch millis. A
     * line shorter than 18 characters, or one that doesn't match, returns 0, which never exceeds a
     * real start time.
     */
    private long parseLogTime(int year, String line) {
        long ret = 0;
        try {
            String tmp = line.substring(0, 18);
            Date date = shortDateFormat.parse(tmp);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.YEAR, year);
            ret = cal.getTimeInMillis();
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // Cancel simply closes the screen; Send starts a new dump task on each press.
        if (v.getId() == R.id.buttonCancel) {
            finish();
        } else if (v.getId() == R.id.buttonSend) {
            /* send mail */
            SendMainTask task = new SendMainTask(this);
            task.execute();
        }
    }
}
