/*
 * Expands a selected folder into the items it directly contains. selectItems asks the Box folders
 * manager for one page of the folder's entries, then turns subfolders into folder items and media
 * files into MediaMetaInfo items. Any item that is not a folder yields an empty list.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.free.R;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;

class BoxItemSelector implements ItemSelector {
    final BoxFragment fragment;

    BoxItemSelector(BoxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public List<RecyclerItem> selectItems(RecyclerItem item) {
        List<RecyclerItem> list = new ArrayList<RecyclerItem>();
        if (item.getData() instanceof FolderItem) {
            FolderItem folder = (FolderItem) item.getData();
            // The Box folder object travels inside the FolderItem's data.
            String id = ((BoxAndroidFolder) folder.getData()).getId();

            try {
                // Makes one request for at most 1000 entries from offset 0; a folder with more
                // entries is cut off at that limit.
                BoxPagingRequestObject requestObject = BoxPagingRequestObject.pagingRequestObject(1000, 0);
                for (BoxTypedObject object : fragment.boxnetService.getClient(fragment.getActivity())
                        .getFoldersManager().getFolderItems(id, requestObject).getEntries()) {
                    if (object instanceof BoxAndroidFolder) {
                        // Subfolders are returned as folder items and are not opened, so only one
                        // level is read.
                        FolderItem folderItem = new FolderItem(((BoxAndroidFolder) object).getName(), object, R.drawable.ic_action_folder);
                        RecyclerItem e = new RecyclerItem(folderItem);
                        list.add(e);
                    } else if (object instanceof BoxAndroidFile) {
                        // A file is kept only if its name maps to a known type that is a media
                        // type; other files are dropped.
                        MediaFileType type = MediaFile.getFileType(((BoxAndroidFile) object).getName());
                        if (type != null) {
                            if (MediaFile.isMediaFileType(type.fileType)) {
                                MediaMetaInfo info = BoxLoader.createMediaMetaInfo(fragment.getActivity(), (BoxAndroidFile) object);
                                RecyclerItem e = new RecyclerItem(info);
                                list.add(e);
                            }
                        }
                    }
                }
            } catch (BoxServerException e) {
                // Checked Box exceptions are wrapped in IllegalStateException, so a failed request
                // aborts the call instead of returning a partial list.
                throw new IllegalStateException(e);
            } catch (BoxRestException e) {
                throw new IllegalStateException(e);
            } catch (AuthFatalFailureException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }
}
