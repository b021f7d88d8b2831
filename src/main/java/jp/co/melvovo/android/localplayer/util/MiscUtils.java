/*
 * Static helpers for a media player: lenient conversion of strings to numbers with 0 as the
 * fallback, checks for blank or "unknown" metadata text, turning a track's data string or media id
 * into a playable URI string, and formatting of durations, byte sizes and blended colors. Parse
 * failures are not thrown to the caller; they print a stack trace and return a default. Only
 * resolveUri looks outside its arguments, asking the file system whether a path exists.
 */
package jp.co.melvovo.android.localplayer.util;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.billing.Purchase;

public class MiscUtils {
    private static final String TAG = MiscUtils.class.getSimpleName();

    /**
     * Returns -1, 0 or 1 from direct comparisons, so it cannot overflow the way subtracting the
     * two longs could.
     */
    public static int compare(long l, long r) {
        return l < r ? -1 : l == r ? 0 : 1;
    }

    public static int stringHash(String val) {
        return val.hashCode();
    }

    /**
     * Null, empty or unparseable input yields 0 after printing the stack trace, for example "12a"
     * or a value beyond the long range, so callers cannot tell a real 0 from a failure.
     */
    public static long toLong(String value) {
        if(value != null && value.length() > 0) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same fallback rule as toLong: anything Float.parseFloat rejects gives 0.
     */
    public static float toFloat(String value) {
        if(value != null && value.length() > 0) {
            try {
                return Float.parseFloat(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static int toInt(String value) {
        if(value != null && value.length() > 0) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Parses the number before a "/" (for example "3/12" gives 3), or the whole value.
     */
    public static int parseLeadingInt(String val) {
        if(val != null && val.length() > 0) {
            int sep = -1;
            // The separator must sit after index 0, so "/5" takes the whole-value branch, fails
            // and yields 0. "x/12" also yields 0, because a failed prefix parse does not fall back
            // to the whole value.
            if((sep = val.indexOf("/")) > 0) {
                try {
                    return Integer.parseInt(val.substring(0, sep));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    return Integer.parseInt(val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public static boolean isNotAudioMp4(String val) {
        return !"audio/mp4".equals(val);
    }

    public static String toText(Object value) {
        if(value == null) {
            return "";
        }
        // List elements are joined by their own toString with no separator, so ["a","b"] gives
        // "ab".
        if(!(value instanceof List<?>)) {
            return value.toString();
        } else {
            StringBuilder b = new StringBuilder();
            List<?> datas = (List<?>)value;
            for(Object data : datas) {
                b.append(data.toString());
            }
            return b.toString();
        }
    }

    /**
     * Null or blank counts as unknown, as does a value containing "unknown" in any case anywhere,
     * such as "Unknown Artist" or "<unknown>".
     */
    public static boolean isUnknown(String value) {
        if(value != null) {
            return value.trim().length() == 0 || value.toLowerCase().contains("unknown");
        }
        return true;
    }
    
    /**
     * Unlike isUnknown this checks only the prefix, so "Song (unknown mix)" comes back trimmed,
     * while "<unknown>" and blank input give null.
     */
    public static String trimKnownOrNull(String val) {
        if (val != null && val.trim().length() != 0) {
            if (!val.toLowerCase().startsWith("unknown") && !val.toLowerCase().startsWith("<unknown")) {
                return val.trim();
            }
        }
        return null;
    }

    public static boolean isEmpty(String data) {
        return data == null || data.length() == 0;
    }

    /**
     * Remote-looking data is returned as is. Other data counts only if it names an existing file.
     * mediaId is consulted only when data is empty, so non-empty data that points nowhere yields
     * null.
     */
    public static String resolveUri(Context context, String mediaId, String data) {
        if(!isEmpty(data)) {
            if(isRemoteUrl(data)) {
                return data;
            }
            // Values starting with "file" go through Scheme.FILE.crop and are URI-decoded, so the
            // existence check below sees a plain path.
            if(data.startsWith("file")) {
                data = Uri.decode(ImageDownloader.Scheme.FILE.crop(data));
            }
            if(new File(data).exists()) {
                return Uri.fromFile(new File(data)).toString();
            }
        } else if(mediaId != null) {
            File file = Environments.getMediaFile(context, mediaId);
            if(file != null && file.exists()) {
                return Uri.fromFile(file).toString();
            }
        }
        return null;
    }

    /**
     * These are plain prefix tests, so "https" matches through "http".
     */
    private static boolean isRemoteUrl(String dat) {
        return dat.startsWith("http")
            || dat.startsWith(StreamCacheClient.STREAM_URL_PREFIX)
            || dat.startsWith(StreamCacheClient.CACHE_URL_PREFIX)
            || dat.startsWith(StreamCacheClient.SERVER_URL_PREFIX)
            || dat.startsWith(StreamCacheClient.PROXY_URL_PREFIX)
            || dat.startsWith(StreamCacheClient.MEDIA_URL_PREFIX);
    }

    /**
     * Trace for 125430 ms: 2 minutes and 125 whole seconds, which leaves 5 within the minute. Then
     * 125430 − 120000 − (125000 − 120000) = 430 ms, giving "02:05.430".
     */
    public static String formatDurationMillis(long durationMillis) {
        String hms = String.format("%02d:%02d.%d",
            TimeUnit.MILLISECONDS.toMinutes(durationMillis),
            TimeUnit.MILLISECONDS.toSeconds(durationMillis)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis)),
            durationMillis - (TimeUnit.MILLISECONDS.toMinutes(durationMillis)*1000*60)
            - (TimeUnit.MILLISECONDS.toSeconds(durationMillis)*1000
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis)*1000))
            );
        return hms;
    }

    /**
     * Minutes are not wrapped into hours, so 3725000 ms prints "62:05". Zero or negative input
     * gives the "--:--" placeholder.
     */
    public static String formatTime(long durationMillis) {
        String text = "--:--";
        if(durationMillis > 0) {
            text = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis)));
        }
        return text;
    }

    /**
     * Same layout as formatTime, but zero or negative input shows "00:00".
     */
    public static String formatTimeOrZero(long durationMillis) {
        String text = "00:00";
        if(durationMillis > 0) {
            text = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis)));
        }
        return text;
    }

    /**
     * An amount of 0 or less returns from unchanged. Otherwise each channel is interpolated and
     * truncated, so amount 0.25 with red 200 toward 0 gives 150. Color.rgb builds an opaque color,
     * so the alpha of both inputs is dropped.
     */
    public static int blendColor(float amount, int from, int to) {
        int color = from;
        if(amount > 0) {
            color = Color.rgb(
            (int)(Color.red(from) * (1f - amount) + Color.red(to) * amount),
            (int)(Color.green(from) * (1f - amount) + Color.green(to) * amount),
            (int)(Color.blue(from) * (1f - amount) + Color.blue(to) * amount));
        }
        return color;
    }

    public static String formatSize(long val) {
        String[] unitStr = {"GB", "MB", "KB", "Byte"};
        // Units run largest first, so the loop stops at the biggest unit that does not exceed val.
        int[] units = { 1024*1024*1024, 1024*1024, 1024, 1 };
        double out = 0;
        StringBuilder b = new StringBuilder();
        if(val > 0) {
            for(int i=0; i<4; i++) {
                int unit = units[i];
                if(val >= unit) {
                    // Two decimals are kept by flooring, not rounding: 1536 gives floor(150)/100 =
                    // 1.5 and prints "1.5KB", while 1024 prints "1.0KB".
                    out = Math.floor(val * Math.pow(10, 2) / unit) / Math.pow(10, 2);
                    b.append(out + unitStr[i]);
                    break;
                }
            }
        } else {
            // Zero and negative sizes both become "0Byte".
            b.append("0Byte");
        }
        return b.toString();
    }

    /**
     * Uri.getScheme returns null for a value with no scheme, so the result can be null. The empty
     * string comes back only when parsing throws.
     */
    public static String parseScheme(String url) {
        String scheme = "";
        try {
            Uri uri = Uri.parse(url);
            scheme = uri.getScheme();
            return scheme;
        } catch(Exception e) {}
        return scheme;
    }

    public static boolean isMatchingPurchase(Purchase info) {
        // True only when the purchase's SKU equals the fixed product id; a null SKU counts as no
        // match.
        String sku = info.getSku();
        return sku != null && sku.equals("NEuepDfE");
    }
}
