/*
 * Shows the app's about screen: a version line made from the app name and the installed package's
 * versionName, and a scrolling text view filled with the raw licenses resource rendered as HTML
 * with tappable links. onCreate does all of this once, calling readRawResource and getVersionName
 * as helpers.
 */
package jp.co.melvovo.android.localplayer.activity.legal;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.free.R;

public class LegalActivity extends BaseActivity {
    TextView textView;
    ScrollView scrollView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_main);

        TextView txt = (TextView)findViewById(R.id.Version);
        // The version part comes from getVersionName(), which is the package versionName or "1.0"
        // if the lookup fails.
        txt.setText(getString(R.string.app_name)+" "+getString(R.string.title_help_application_version, getVersionName()));
        
        String text = readRawResource(R.raw.licenses);
        scrollView = (ScrollView)findViewById(R.id.scroller);
        textView = (TextView)findViewById(R.id.textView);
        // readRawResource returns null when an IOException occurs, so in that case the text view
        // keeps whatever the layout gave it.
        if (text != null) {
            textView.setText(Html.fromHtml(text));
            // Without LinkMovementMethod, the anchors produced by Html.fromHtml would be drawn as
            // links but would not respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public int getLayoutId() {
        // The layout is set directly in onCreate through setContentView, so this returns -1
        // instead of a layout resource id.
        return -1;
    }

    @Override
    public void setupViews() {
    }

    /**
     * Copies the raw resource into memory one byte at a time, then decodes it with the platform
     * default charset through toString(). Returns null if opening or reading throws an
     * IOException.
     */
    private String readRawResource(int id) {
        String value = null;
        try {
            InputStream in = getResources().openRawResource(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int buf = in.read();
            while(buf != -1){
                out.write(buf);
                buf = in.read();
            }
            in.close();
            value = out.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }
    
    /**
     * The "1.0" default survives only when getPackageInfo throws NameNotFoundException. A null
     * versionName from the package is returned as null.
     */
    private String getVersionName() {
        String vn = "1.0";
        PackageManager pm = getPackageManager();
        int flags = PackageManager.GET_META_DATA;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), flags);
            vn = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return vn;
    }
}
