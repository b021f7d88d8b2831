/*
 * Builds the task list on a background thread. It takes the shared downloader's tasks, orders them
 * newest first and keeps those whose cache file does not exist yet. Each kept task is wrapped in a
 * RecyclerItem for the adapter, and one spacer item follows when any task was kept.
 */
package jp.co.melvovo.android.localplayer.fragment.tasklist;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.bean.SpaceItem;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.util.Environments;

public class TasklistLoader extends AsyncTaskLoader{

    private MediaDownloader downloader;

    public TasklistLoader(Context context) {
        super(context);
        downloader = ((MyApplication)context.getApplicationContext()).getMediaDownloader();
    }

    @Override
    public Object loadInBackground() {
        return loadTasks();
    }

    public SearchResult loadTasks() {

        MediaDownloader.DownloadTask[] tasks = downloader.getTasks();

        Arrays.sort(tasks, new Comparator<MediaDownloader.DownloadTask>() {
            @Override
            public int compare(MediaDownloader.DownloadTask lhs, MediaDownloader.DownloadTask rhs) {
                // Sorts by creation time, newest first: times 100, 300, 200 become 300, 200, 100.
                // Equal times compare as 0 and keep their order from getTasks, since sorting
                // objects with Arrays.sort is stable.
                return lhs.getCreatedTime() > rhs.getCreatedTime() ? -1 : lhs.getCreatedTime() < rhs.getCreatedTime() ? 1:0;
            }
        });

        SearchResult result = new SearchResult();

        // only tasks whose local file does not exist yet are listed
        for(MediaDownloader.DownloadTask task: tasks){
            String uri = task.getPath();
            // A task with no path, or one whose path maps to no cache file, is left out.
            if(uri!=null){
                File f = Environments.getCacheFile(getContext(), uri);
                if(f!=null && !f.exists()){
                    RecyclerItem item = new RecyclerItem(task);
                    result.items.add(item);
                }
            }
        }

        // The spacer is added only after real tasks, so an empty result stays empty; the adapter
        // maps the spacer to view type 0.
        if(result.items.size()>0){
            result.items.add(new RecyclerItem(new SpaceItem()));
        }
        return result;
    }

}
