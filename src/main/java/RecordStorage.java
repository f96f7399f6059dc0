/*
 * A key-value store over one MIDP RecordStore. Record 1 holds an index of "key, char 8, record id"
 * entries separated by char 1, and each value sits as raw bytes in its own record. Strings are
 * stored as UTF-8 and kept in a memory cache after putString, unless the store is flagged readOnly
 * or the key is in uncachedKeys. All record access shares one static lock across instances. Static
 * methods separately read the bundled "/go" resource, made of length-prefixed blocks, into
 * ImageBank and Assets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public class RecordStorage {

  private static final Object lock = new Object();

  private RecordStore store;
  private Hashtable keyIndex;
  private Hashtable cache;
  private boolean readOnly;

  private static final String[] uncachedKeys = new String[] {
    "splash"
  };

  private static DataInputStream goStream;
  private static byte status = -1;

  private static final String RESOURCE_PATH = "/go";

private boolean isCacheable(String key) {
if(this.readOnly) {
return false;
}

for(int i = 0; i < uncachedKeys.length; i++) {
if(key.equals(uncachedKeys[i])) {
return false;
}
}
return true;

}

private RecordStorage(String name, boolean readOnly) {

this.readOnly = readOnly;
synchronized(lock) {
try {

this.store = RecordStore.openRecordStore(name, true);
this.keyIndex = new Hashtable();
this.cache = new Hashtable();

if(store.getNumRecords() == 0) {

byte[] zero = new byte[]{ 0 };
store.addRecord(zero, 0, zero.length);

} else {

// record 1 holds the key-to-record index
byte[] data = readRecord(1);
if(data.length > 1) {

String index = new String(data, "UTF-8");
String[] parts = TextUtil.splitByChar(index, (char)1);
for(int i = 0; i < parts.length; i++) {

String[] entry = TextUtil.splitByChar(parts[i], (char)8);
keyIndex.put(entry[0], Integer.valueOf(entry[1]));

}
}
}
} catch (Exception e) { }
}

}

public static RecordStorage openStore(String name, boolean readOnly) {

return new RecordStorage(name, readOnly);

}

/**
 * The cache is only read here and filled by putString. Values read from records are not cached.
 */
public String getString(String key) {

if(isCacheable(key) && cache.containsKey(key)) {
return (String)cache.get(key);
}

Integer keyId = (Integer)keyIndex.get(key);
if(keyId == null) {
return null;
}

byte[] data = readRecord(keyId.intValue());
if(data == null) {
return null;
}

try {
return new String(data, "UTF-8");
} catch (UnsupportedEncodingException e) {
return null;
}

}

public byte[] getBytes(String key) {

Integer keyId = (Integer)keyIndex.get(key);
if(keyId == null) {
return null;
}

return readRecord(keyId.intValue());

}



private byte[] readRecord(int rsNum) {

if(store == null) {
return null;
}
synchronized(lock) {
try {
return store.getRecord(rsNum);
} catch (Exception e) {
return null;
}
}

}

public boolean putString(String key, String value) {

if(key == null || value == null) {
return false;
}

boolean updated;
try {
updated = putBytes(key, value.getBytes("UTF-8"));
} catch (UnsupportedEncodingException e) {
updated = false;
e.printStackTrace();
}

if(updated) {
if(isCacheable(key)) {
cache.put(key, value);
}
}

return updated;

}

/**
 * An existing key is overwritten in its own record. A new key gets a new record and rewrites the
 * index.
 */
public boolean putBytes(String key, byte[] data) {

synchronized(lock) {
try {

if(keyIndex.containsKey(key)) {

int id = ((Integer)keyIndex.get(key)).intValue();
store.setRecord(id, data, 0, data.length);

} else {

int id = store.addRecord(data, 0, data.length);
keyIndex.put(key, new Integer(id));
saveIndex();

}

return true;
} catch(Exception e) {
e.printStackTrace();
return false;
}
}

}

private void saveIndex() {

synchronized(lock) {
StringBuffer buffer = new StringBuffer();

for (Enumeration e = keyIndex.keys(); e.hasMoreElements();) {

String key = (String)e.nextElement();
int value = ((Integer)keyIndex.get(key)).intValue();

buffer.append(key);
buffer.append((char)8);
buffer.append(value);

// The separator goes only between entries, matching the split in the constructor.
if(e.hasMoreElements()) {
buffer.append((char)1);
}
}

try {

byte[] data = buffer.toString().getBytes();
store.setRecord(1, data, 0, data.length);

} catch(Exception e) {
e.printStackTrace();
}
}

}

/**
 * Returns -1 when the size cannot be read.
 */
public int getFreeSpace() {

try {
return store.getSizeAvailable();
} catch(Exception e) {
return -1;
}

}

public void close() {

synchronized(lock) {
try {

store.closeRecordStore();
keyIndex.clear();
cache.clear();

store = null;
keyIndex = null;
cache = null;

} catch (Exception e) { }
}

}

/**
 * Opens at most one shared stream. A repeat call does nothing until closeGoStream resets it.
 */
public static void openGoStream() {
if(goStream == null) {
goStream = new DataInputStream(Main.getResourceStream(RESOURCE_PATH));
}

}

public static void closeGoStream() {

try {
goStream.close();
} catch (IOException e) {
e.printStackTrace();
} goStream = null;

}

/**
 * Reads four blocks, each an int length followed by that many bytes. Block 0 becomes the image
 * data and blocks 1 to 3 fill Assets slots 0 to 2. A failure stops silently, and blocks already
 * loaded stay set.
 */
public static void loadGoData() {

try {

DataInputStream is = new DataInputStream(Main.getResourceStream(RESOURCE_PATH));
int count = 4;

for(int i = 0; i < count; i++) {

int length = is.readInt();
byte[] data = new byte[length];
is.readFully(data);

switch(i) {
case 0:
ImageBank.imageData = data;
break;

case 1:
Assets.setData((byte)0, data);
break;

case 2:
Assets.setData((byte)1, data);
break;

case 3:
Assets.setData((byte)2, data);
break;

}
}

is.close();
is = null;

} catch (Exception e) { }

}

}
