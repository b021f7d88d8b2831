package jp.co.melvovo.android.localplayer.activity.clouds.ampache;

import android.content.DialogInterface;
import android.widget.Toast;

import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * Positive-button handler of the reset dialog in AmpacheAuthActivity.
 */
class AmpacheAuthActivity$1 implements DialogInterface.OnClickListener {
    final AmpacheAuthActivity activity;

    AmpacheAuthActivity$1(AmpacheAuthActivity paramAmpacheAuthActivity) {
        this.activity = paramAmpacheAuthActivity;
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // A null selection selects every row, so all cached Ampache albums, artists and songs are
        // removed.
        this.activity.getContentResolver().delete(PlayOrderContentProvider.AMPACHE_ALBUM_URI, null, null);
        this.activity.getContentResolver().delete(PlayOrderContentProvider.AMPACHE_ARTIST_URI, null, null);
        this.activity.getContentResolver().delete(PlayOrderContentProvider.AMPACHE_SONG_URI, null, null);
        // A duration of 0 equals Toast.LENGTH_SHORT.
        Toast.makeText(this.activity, R.string.msg_delete_successful, 0).show();
    }
}
