/*
 * Lets the user walk the phone's folders and either pick a file to send or pick a folder to save
 * into, through one shared instance. Each step updates currentPath and starts a background
 * FileTask. That task calls back onListed, onFileRead, onFileCreated, onFileExists or onError,
 * which either rebuild the item list or close the screen and pass the result to the
 * NetworkListener stored by startBrowse. currentPath is empty at the roots, and the listed folder
 * names it appends end in '/'. goUp and FileTask's path joins depend on that trailing '/'.
 */
import java.util.Vector;

public class FileBrowser extends OverlayScreen implements ItemActionListener, DialogActions {

  /**
   * Created eagerly and reused, so currentPath, fileName and fileData persist between browses
   * until overwritten.
   */
  private static FileBrowser instance = new FileBrowser();
  private int mode;
  private String currentPath = "";
  private byte[] fileData;
  private String fileName;
  private NetworkListener callback;

/**
 * Always starts at the roots in select mode.
 */
public static void startBrowse(NetworkListener callback, MenuScreen2 source) {

instance.callback = callback;
instance.currentPath = "";
instance.browse(SELECT_MODE);

}

public void browse(int mode) {

if(!GameScreen.hasFileConnection()) {
Main.alertScreen.showInfo("Palnet", "Your phone is not able to send files in Palnet.");
return;
} this.mode = mode;

if(mode == SAVE_MODE) {
setTitle("Save");
} else if(mode == SELECT_MODE) {
setTitle("Send");
}

FileTask.startList(this, currentPath);
super.show();

}

/**
 * The search starts before the trailing '/', so "e:/photos/" (length 10) searches from index 8,
 * finds '/' at 2 and becomes "e:/". A path with one '/' goes back to the roots.
 */
private void goUp() {

if(TextUtil.countChar(currentPath, '/') == 1) {
currentPath = "";
} else {

int index = currentPath.lastIndexOf('/', currentPath.length() - 2);
currentPath = currentPath.substring(0, index + 1);

}
}

/**
 * Item actions other than "Save" and "Select" are folders or "..", which change currentPath and
 * relist it.
 */
public void onItemAction(Item item) {

// == matches only when actionLabel holds the same interned literal that was assigned.
if(item.actionLabel == "Save") {
FileTask.startWrite(this, currentPath, fileName, fileData);
} else if(item.actionLabel == "Select") {
FileTask.startRead(this, currentPath, item.label);
} else {

if(item.label.equals("..")) {
goUp();
} else if(item.label.equals(System.getProperty("fileconn.dir.memorycard.name") + "/")) {
currentPath = currentPath + TextUtil.replaceAll(System.getProperty("fileconn.dir.memorycard"), "file:///", "");
} else {
currentPath = currentPath + item.label;
}

FileTask.startList(this, currentPath);
}

}

public String getConfirmLabel() {
return "Yes";
}

public String getCancelLabel() {
return "No";
}

/**
 * Resends the file kept by the last onFileRead to the callback, then closes.
 */
public void onConfirm() {

callback.onFileRead(currentPath, fileName, fileData);
onBack();

}

public void onCancel() {
onBack();
}

/**
 * An empty listing at the roots is reported the same way as a phone without file support.
 */
public void onListed(String path, Vector paths) {

if(path.equals("") && paths.size() == 0) {
Main.alertScreen.showInfo("Palnet", "Your phone is not able to send files in Palnet.");
return;
}

clear();

Item item = null;
// A null list steps currentPath up one level and returns with the list left cleared.
if(paths == null) {

goUp();
return;

}

if(!currentPath.equals("")) {

item = new ImageLabelItem("..", null, this);
item.actionLabel = "Open";
addItem(item);

}

for(int i = 0; i < paths.size(); i++) {

String text = (String)paths.elementAt(i);

// Save mode lists folders only, so the user can only choose where to write. Select mode also lists
// files, with a "Select" action.
if(mode == SAVE_MODE) {

if(text.endsWith("/")) {
item = new ImageLabelItem(text, ImageBank.emojiImages[FOLDER_INDEX], this);
item.actionLabel = "Open";
} else {
continue;
}

} else if(mode == SELECT_MODE) {

if(text.endsWith("/")) {
item = new ImageLabelItem(text, ImageBank.emojiImages[FOLDER_INDEX], this);
item.actionLabel = "Open";
} else {
item = new ImageLabelItem(text, ImageBank.emojiImages[FILE_INDEX], this);
item.actionLabel = "Select";
}
}

addItem(item);

}

if(mode == SAVE_MODE) {

// Saving is offered only inside a folder, not at the roots level.
if(!currentPath.equals("")) {
addItem(new LinkItem("Save", this));
}

}

repaint();

}

public void onFileExists(String path, String fileName) {
onBack();
}

/**
 * Keeps the data, name and path so onConfirm can pass the same file on again.
 */
public void onFileRead(String path, String fileName, byte[] data) {

this.fileData = data;
currentPath = path;
this.fileName = fileName;

onBack();
callback.onFileRead(path, fileName, data);

}

public void onFileCreated(String path, String fileName) {

onBack();
callback.onFileCreated(path, fileName);

}

/**
 * Every failed task, including listing and writing, shows this read message.
 */
public void onError(Throwable e) {
onBack();
OverlayScreen.showWarning("Error", "Unable to read your file: " + e.getMessage());
}

private static final int SAVE_MODE = 0;
private static final int SELECT_MODE = 1;

private static final int FILE_INDEX = 21;
private static final int FOLDER_INDEX = 22;

}
