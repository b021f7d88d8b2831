/*
 * Confirmation dialog for clearing the cache. It is an AlertDialog over a checkbox layout whose OK
 * and Cancel buttons call a CacheDeleteDialogListener with the fragment. The listener can then ask
 * isDeleteIndexChecked whether the index should also go. The listener is taken from setListener,
 * or else from the host activity on attach.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

import jp.co.melvovo.android.localplayer.free.R;

public class CacheDeleteDialog extends DialogFragment {

  View view;

  /** Told which button closed the dialog. */
  public interface CacheDeleteDialogListener {
    void onOK(CacheDeleteDialog dialog);

    void onCancel(CacheDeleteDialog dialog);
  }

  CacheDeleteDialogListener listener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // A listener set through setListener before attach wins; without it the host activity must
    // implement CacheDeleteDialogListener, or attaching throws ClassCastException.
    if (this.listener == null) {
      try {
        listener = (CacheDeleteDialogListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
            + " must implement CacheDeleteDialogListener");
      }
    }
  }

  public void setListener(CacheDeleteDialogListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Stored so isDeleteIndexChecked can find the checkbox after a button is pressed.
    view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cache_delete, null, false);
    builder
        .setTitle(R.string.dialog_title_delete_cache)
        .setView(view)
        .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            listener.onOK(CacheDeleteDialog.this);
          }
        })
        .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            listener.onCancel(CacheDeleteDialog.this);
          }
        });
    return builder.create();
  }

  /**
   * Reads the checkbox state live from the inflated layout, so call it only after onCreateDialog,
   * for example from onOK.
   */
  public boolean isDeleteIndexChecked() {
    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkDeleteIndex);
    return checkBox.isChecked();
  }
}
