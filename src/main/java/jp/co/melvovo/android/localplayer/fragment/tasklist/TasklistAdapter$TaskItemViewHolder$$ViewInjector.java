/*
 * Copies a task row's name label, album art image, download progress bar and cancel button into a
 * TaskItemViewHolder's fields, looking each one up by id through the given finder; reset sets the
 * same four fields back to null.
 */
package jp.co.melvovo.android.localplayer.fragment.tasklist;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.free.R;

public class TasklistAdapter$TaskItemViewHolder$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final TasklistAdapter.TaskItemViewHolder target, Object source)
    {
        // Each lookup is required, so a missing id makes the finder fail, and the quoted text
        // names the field in that failure.
        target.textName = (TextView) finder.findRequiredView(source, R.id.textName, "field 'textName'");
        target.imageAlbumArt = (ImageView) finder.findRequiredView(source, R.id.imageAlbumArt, "field 'imageAlbumArt'");
        target.progressBarDownload = (ProgressBar) finder.findRequiredView(source, R.id.progressBarDownload, "field 'progressBarDownload'");
        target.buttonCancel = (Button) finder.findRequiredView(source, R.id.buttonCancel, "field 'buttonCancel'");
    }

    public static void reset(TasklistAdapter.TaskItemViewHolder target)
    {
        target.textName = null;
        target.imageAlbumArt = null;
        target.progressBarDownload = null;
        target.buttonCancel = null;
    }
}
