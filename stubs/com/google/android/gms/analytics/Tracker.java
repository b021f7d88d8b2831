// A stand-in for Google Play Services analytics' Tracker, written from the app's calls; it sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
    }
}
