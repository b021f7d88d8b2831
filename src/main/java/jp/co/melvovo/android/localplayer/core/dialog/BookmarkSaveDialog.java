/*
 * Dialog fragment that asks for a bookmark title. onCreateDialog inflates an edit field into an
 * AlertDialog whose Save and Cancel buttons forward to a BookmarkSaveDialogListener. Each button
 * passes the fragment itself, so the listener can call getTitle. The listener comes from
 * setListener or, failing that, from the host activity at attach time.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import jp.co.melvovo.android.localplayer.free.R;

public class BookmarkSaveDialog extends DialogFragment {

  /** Told when the title is saved or the dialog is cancelled. */
  public interface BookmarkSaveDialogListener {
    void onSave(DialogFragment dialog);

    void onCancel(DialogFragment dialog);
  }

  View view;

  BookmarkSaveDialogListener listener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // A listener given through setListener before attach is kept; otherwise the host activity must
    // implement the interface, or attaching fails with a ClassCastException naming the activity.
    if (this.listener == null) {
      try {
        listener = (BookmarkSaveDialogListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
            + " must implement BookmarkSaveDialogListener");
      }
    }
  }

  public void setListener(BookmarkSaveDialogListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Kept in a field because getTitle reads the edit box from it after the user presses Save.
    view = getActivity().getLayoutInflater().inflate(R.layout.dialog_bookmark_save, null, false);
    builder
        .setTitle(R.string.bookmark_save_dialog_title)
        .setView(view)
        .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            listener.onSave(BookmarkSaveDialog.this);
          }
        })
        .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            listener.onCancel(BookmarkSaveDialog.this);
          }
        });
    return builder.create();
  }

  /**
   * Only valid once onCreateDialog has run and set view; returns the title text as typed, which
   * may be empty.
   */
  public String getTitle() {
    EditText editText = (EditText) view.findViewById(R.id.bookmark_title);
    return editText.getText().toString();
  }
}
