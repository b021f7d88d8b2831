package jp.co.melvovo.android.localplayer.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;

/**
 * The user's settings, kept in the default SharedPreferences. The settings screen edits the same
 * keys.
 */
public class Setting {

    public static final String KEY_SELECTED_TYPE = "key.selected.type";
    public static final String KEY_HOME_TYPE = "key.home.type";
    public static final String KEY_GOOGLEDRIVE_ENABLED = "key.googledrive.enabled";
    public static final String KEY_DROPBOX_ENABLED = "key.dropbox.enabled";
    public static final String KEY_BOXNET_ENABLED = "key.boxnet.enabled";
    public static final String KEY_AMPACHE_ENABLED = "key.ampache.enabled";
    public static final String KEY_SKYDRIVE_ENABLED = "key.skydrive.enabled";
    public static final String KEY_SORT_TYPE = "key.sort.type";

    private final SharedPreferences prefs;

    public Setting(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The source shown on the main screen's list page (0 SD card, 1 playlist, 2 cached, 4-8 clouds). */
    public int getCurrentMenu() {
        return prefs.getInt(KEY_SELECTED_TYPE, 0);
    }

    public void setSelectedType(int type) {
        prefs.edit().putInt(KEY_SELECTED_TYPE, type).apply();
    }

    /** The source the app opens with. */
    public int getHomeType() {
        return prefs.getInt(KEY_HOME_TYPE, 0);
    }

    public void setHomeType(int type) {
        prefs.edit().putInt(KEY_HOME_TYPE, type).apply();
    }

    public boolean isGoogleDriveEnabled() {
        return prefs.getBoolean(KEY_GOOGLEDRIVE_ENABLED, false);
    }

    public boolean isDropboxEnabled() {
        return prefs.getBoolean(KEY_DROPBOX_ENABLED, false);
    }

    public boolean isBoxnetEnabled() {
        return prefs.getBoolean(KEY_BOXNET_ENABLED, false);
    }

    public boolean isAmpacheEnabled() {
        return prefs.getBoolean(KEY_AMPACHE_ENABLED, false);
    }

    public boolean isSkyDriveEnabled() {
        return prefs.getBoolean(KEY_SKYDRIVE_ENABLED, false);
    }

    /** Folder list order: 0 by date, 1 by name. */
    public int getSortType() {
        return prefs.getInt(KEY_SORT_TYPE, 0);
    }

    public void setSortType(int type) {
        prefs.edit().putInt(KEY_SORT_TYPE, type).apply();
    }

    public static final String KEY_HISTORY = "key.history";

    /** Turns the entries of a history into stored strings and back. */
    public interface ObjectTransfer {
        /** The string stored for an entry; null leaves the entry out. */
        String toData(RecyclerItem.IRecyclerItem item);

        RecyclerItem fromData(String data);
    }

    /** The local file browser's history of opened entries, oldest first. */
    public List<RecyclerItem> loadHistory(ObjectTransfer transfer) {
        List<RecyclerItem> items = new ArrayList<RecyclerItem>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_HISTORY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                RecyclerItem item = transfer.fromData(array.getString(i));
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    public void saveHistory(List<RecyclerItem> items, ObjectTransfer transfer) {
        JSONArray array = new JSONArray();
        for (RecyclerItem item : items) {
            String data = transfer.toData((RecyclerItem.IRecyclerItem) item.getData());
            if (data != null) {
                array.put(data);
            }
        }
        prefs.edit().putString(KEY_HISTORY, array.toString()).apply();
    }

    public static final String KEY_SHOW_NO_FILE_ENTRIES = "key.show.nofile.entries";
    public static final String KEY_SHOW_SECTION_INDEX = "key.show.section.index";
    public static final String KEY_SHOW_SONG_COUNT = "key.show.song.count";

    /** Whether the cached list shows index entries whose file is not on the device. */
    public boolean isShowNoFileEntries() {
        return prefs.getBoolean(KEY_SHOW_NO_FILE_ENTRIES, true);
    }

    public boolean isShowSectionIndex() {
        return prefs.getBoolean(KEY_SHOW_SECTION_INDEX, true);
    }

    public boolean isShowSongCount() {
        return prefs.getBoolean(KEY_SHOW_SONG_COUNT, true);
    }

    public static final String KEY_CATEGORY_TYPE = "key.category.type";
    public static final String KEY_ALBUM_RATING_FILTER = "key.album.rating.filter";
    public static final String KEY_ARTIST_RATING_FILTER = "key.artist.rating.filter";
    public static final String KEY_SONG_RATING_FILTER = "key.song.rating.filter";

    /** What the cached list shows: 0 albums, 1 artists, 2 songs. */
    public int getCategoryType() {
        return prefs.getInt(KEY_CATEGORY_TYPE, 0);
    }

    public void setCategoryType(int type) {
        prefs.edit().putInt(KEY_CATEGORY_TYPE, type).apply();
    }

    /** The lowest rating the cached album list shows (0 shows all). */
    public float getAlbumRatingFilter() {
        return prefs.getFloat(KEY_ALBUM_RATING_FILTER, 0);
    }

    public void setAlbumRatingFilter(float rating) {
        prefs.edit().putFloat(KEY_ALBUM_RATING_FILTER, rating).apply();
    }

    public float getArtistRatingFilter() {
        return prefs.getFloat(KEY_ARTIST_RATING_FILTER, 0);
    }

    public void setArtistRatingFilter(float rating) {
        prefs.edit().putFloat(KEY_ARTIST_RATING_FILTER, rating).apply();
    }

    /** The lowest rating the cached song lists show. */
    public float getSongRatingFilter() {
        return prefs.getFloat(KEY_SONG_RATING_FILTER, 0);
    }

    public void setSongRatingFilter(float rating) {
        prefs.edit().putFloat(KEY_SONG_RATING_FILTER, rating).apply();
    }

    public static final String KEY_CROSS_FADE = "key.cross.fade";
    public static final String KEY_SHOW_LYRICS = "key.show.lyrics";

    public boolean isCrossFade() {
        return prefs.getBoolean(KEY_CROSS_FADE, false);
    }

    public void setCrossFade(boolean crossFade) {
        prefs.edit().putBoolean(KEY_CROSS_FADE, crossFade).apply();
    }

    /** Whether the now-playing page shows the track's lyrics. */
    public boolean isShowLyrics() {
        return prefs.getBoolean(KEY_SHOW_LYRICS, false);
    }

    public void setShowLyrics(boolean showLyrics) {
        prefs.edit().putBoolean(KEY_SHOW_LYRICS, showLyrics).apply();
    }

    public static final String KEY_PLAYLIST_TYPE = "key.playlist.type";

    /** The playlists the playlist page lists: 0 history (the app's own), 1 MediaStore, 2 files. */
    public int getPlaylistType() {
        return prefs.getInt(KEY_PLAYLIST_TYPE, 0);
    }

    public void setPlaylistType(int type) {
        prefs.edit().putInt(KEY_PLAYLIST_TYPE, type).apply();
    }

    public static final String KEY_AMPACHE_CATEGORY = "key.ampache.category";

    /**
     * The Ampache page's list: 0 albums, 1 artists, 2 playlists, 3 songs, 4 videos.
     */
    public int getAmpacheCategory() {
        return prefs.getInt(KEY_AMPACHE_CATEGORY, 0);
    }

    public void setAmpacheCategory(int category) {
        prefs.edit().putInt(KEY_AMPACHE_CATEGORY, category).apply();
    }
}
