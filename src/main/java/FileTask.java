import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileTask extends Thread {

  private FileBrowser owner;
  private int mode;
  private String path;
  private byte[] data;
  private String fileName;

private FileTask(FileBrowser owner, int mode, String path, String fileName, byte[] data) {
this.owner = owner;
this.mode = mode;
this.path = path;
this.fileName = fileName;
this.data = data;

}

/**
 * An empty path means the roots level, which uses FileSystemRegistry instead of opening a
 * connection.
 */
public static void startList(FileBrowser owner, String path) {

int mode = -1;
if(path.equals("")) {
mode = START_LIST_MODE;
} else {
mode = RESOLVE_LIST_MODE;
}

FileTask task = new FileTask(owner, mode, path, null, null);
task.start();

}

public static void startWrite(FileBrowser owner, String path, String fileName, byte[] data) {
FileTask task = new FileTask(owner, WRITE_MODE, path, fileName, data);
task.start();
}

public static void startRead(FileBrowser owner, String path, String fileName) {
FileTask task = new FileTask(owner, READ_MODE, path, fileName, null);
task.start();
}

public void run() {

InputStream is = null;
OutputStream os = null;
FileConnection fc = null;

if(mode == START_LIST_MODE) {

// A failure here is only printed, and the roots gathered so far go to onListed, possibly none.
// FileBrowser treats an empty root list as no file support.
Vector paths = new Vector(5);

try {

Enumeration content = FileSystemRegistry.listRoots();
while(content.hasMoreElements()) {
String root = (String)content.nextElement();
paths.addElement(root);
}

} catch (Exception e) {
e.printStackTrace();
}

owner.onListed(path, paths);

} else if(mode == RESOLVE_LIST_MODE) {

Vector paths = new Vector(5);

try {

fc = (FileConnection)Connector.open(ROOT + path, Connector.READ);
// A path that is not a directory goes to the owner as an error.
if(!fc.isDirectory()) {
throw new IOException("Not a folder: " + path);
}
Enumeration content = fc.list();
while(content.hasMoreElements()) {

String name = (String)content.nextElement();
paths.addElement(name);

}
// Nulling after close stops the finally block from closing the connection a second time. The read
// and write branches do the same.
fc.close();
fc = null;
} catch (Exception e) {
e.printStackTrace();
owner.onError(e);
return;
} finally {
close(is, os, fc);
}
// Reached only when the whole folder was listed.
owner.onListed(path, paths);

} else if(mode == READ_MODE) {

try {

fc = (FileConnection)Connector.open(ROOT + path + fileName, Connector.READ);
is = fc.openInputStream();

// The whole file is held in memory, with its size cast from long to int.
data = new byte[(int)fc.fileSize()];
// One read may return fewer bytes than asked; readFully reads to the end of data.
new DataInputStream(is).readFully(data);
is.close();
is = null;

fc.close();
fc = null;

owner.onFileRead(path, fileName, data);

} catch (Throwable e) {
owner.onError(e);
e.printStackTrace();
} finally {
close(is, os, fc);
}
} else if(mode == WRITE_MODE) {
try {

fc = (FileConnection)Connector.open(ROOT + path + fileName, Connector.READ_WRITE);
// An existing file is never overwritten. The owner is told through onFileExists instead.
if(fc.exists()) {

owner.onFileExists(path, fileName);

} else {

fc.create();
os = fc.openOutputStream();
os.write(data);
os.flush();
os.close();
os = null;

fc.close();
fc = null;

owner.onFileCreated(path, fileName);

}

} catch (Exception e) {
owner.onError(e);
e.printStackTrace();
} finally {
close(is, os, fc);
}

} else if(mode == DELETE_MODE) {

try {

// Deletes the file, then reruns run on this same thread as WRITE_MODE, so the file is created
// again from data.
fc = (FileConnection)Connector.open(ROOT + path + fileName, Connector.READ_WRITE);
fc.delete();
fc.close();
fc = null;

mode = WRITE_MODE;
run();

} catch (Exception e) {
owner.onError(e);
e.printStackTrace();
} finally {
close(is, os, fc);
}

}

}

// Closes what an error left open; an existing file in WRITE_MODE leaves its connection open too.
private static void close(InputStream is, OutputStream os, FileConnection fc) {
try { if(is != null) is.close(); } catch (Exception e) { }
try { if(os != null) os.close(); } catch (Exception e) { }
try { if(fc != null) fc.close(); } catch (Exception e) { }
}

/**
 * Prefix for every Connector URL, joined with the folder and the file name.
 */
private static final String ROOT = "file:///";

private static final int START_LIST_MODE = 0;
private static final int RESOLVE_LIST_MODE = 2;
private static final int READ_MODE = 3;
private static final int WRITE_MODE = 4;
private static final int DELETE_MODE = 5;

}
