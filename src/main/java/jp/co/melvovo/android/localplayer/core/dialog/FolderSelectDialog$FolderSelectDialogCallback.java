package jp.co.melvovo.android.localplayer.core.dialog;

/**
 * Told when OK is tapped in the folder picker; the dialog's getTargetDirectory gives the folder.
 */
public interface FolderSelectDialog$FolderSelectDialogCallback {
    void onOK(FolderSelectDialog dialog);
}
