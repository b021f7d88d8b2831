/*
 * Shows the lyrics given to newInstance in an editable text box; OK hands the edited text to the
 * listener, and Cancel only closes. The starting text travels in the fragment arguments, which
 * survive recreation, but the listener is a plain field.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import jp.co.melvovo.android.localplayer.free.R;

/**
 * Edits the lyrics of the tag editor's current item; OK hands the text to the listener.
 */
public class EditLyricsDialog extends DialogFragment {

  public interface Listener {
    void onPositiveButtonClicked(String lyrics);
  }

  private Listener listener;

  /**
   * The fragment manager keeps the arguments when the dialog is recreated, so the starting lyrics
   * are not lost.
   */
  public static EditLyricsDialog newInstance(String lyrics) {
    EditLyricsDialog dialog = new EditLyricsDialog();
    Bundle args = new Bundle();
    args.putString("lyrics", lyrics);
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * Not saved with the fragment. After recreation the listener is null until it is set again, and
   * OK then does nothing.
   */
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final EditText editLyrics = new EditText(getActivity());
    // A fixed view ID lets the edited text be saved and restored with the dialog's view state.
    editLyrics.setId(R.id.editLyrics);
    editLyrics.setText(getArguments().getString("lyrics"));
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.title_dialog_edit_lyrics)
        .setView(editLyrics)
        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
              listener.onPositiveButtonClicked(editLyrics.getText().toString());
            }
          }
        })
        .setNegativeButton(R.string.label_cancel, null)
        .create();
  }
}
