package jp.co.melvovo.android.localplayer.core.bean;

/**
 * The kinds an item can report from getType(); both header classes report Header.
 */
public enum RecyclerItem$RecyclerItemType {
  Header,
  Footer,
  Index,
  FileItem,
  MediaItem,
  Space,
}
