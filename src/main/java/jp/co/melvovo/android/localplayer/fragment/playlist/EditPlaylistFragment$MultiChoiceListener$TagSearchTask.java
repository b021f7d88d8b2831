package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Context;
import android.widget.Toast;

import jp.co.melvovo.android.localplayer.activity.tagedit.SearchCoverArt;
import jp.co.melvovo.android.localplayer.free.R;

/**
 * Searches cover art for the checked tracks; the toast tells when none was found.
 */
class EditPlaylistFragment$MultiChoiceListener$TagSearchTask extends SearchCoverArt {
    final EditPlaylistFragment$MultiChoiceListener listener;
    final Context context;

    EditPlaylistFragment$MultiChoiceListener$TagSearchTask(EditPlaylistFragment$MultiChoiceListener listener, Context context) {
        super(context);
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (result == 0) {
            Toast.makeText(context, R.string.msg_searching_error, Toast.LENGTH_SHORT).show();
        }
    }
}
