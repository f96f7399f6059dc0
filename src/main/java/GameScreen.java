/*
 * A full-screen canvas that shows one MenuScreen2 scene at a time and forwards key, command,
 * pointer and paint events to it. All state is static. The constructor must run first: it stores
 * the settings, Display and singleton, and applySettings fills in key codes and screen size from
 * defaults or stored values. showScene switches the scene and sets needsShow, so the next paint
 * calls showNotify before painting. Static helpers classify key codes, store soft keys and
 * resolution, and detect the phone platform once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements CommandListener {

  private static GameScreen instance;
  /**
   * Null while a non-canvas Displayable is shown, so key and repaint handling skip the scene.
   */
  private static MenuScreen2 currentScene;
  private static Display display;
  private static boolean needsShow;
  private static Command okCommand = new Command("", Command.OK, 0);
  private static Command backCommand = new Command("", Command.BACK, 0);
  private static RecordStorage settings;

  public static int pointerX;
  public static int pointerY;

  /**
   * 0x80000000 (Integer.MIN_VALUE) marks a key code as unset. applySettings checks softKeyLeft
   * against it to apply defaults, and setSoftKeys uses it for "no back key".
   */
  public static int softKeyLeft = 0x80000000;
  public static int softKeyRight = 0x80000000;
  public static int softKeyBack = 0x80000000;
  public static int clearKey = 0x80000000;
  public static int spaceKey = 0x80000000;
  private static int textModeKey = 0x80000000;
public static int starKey = 0x80000000;

  public static boolean initialized = false;
  public static boolean sizeKnown = false;
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int centerY;

  public static int canvasHeight;
  public static int canvasWidth;

  public static int scaleX;
  public static int scaleY;

  public static String platformName;

  public static char connectionMode = 'S';

/**
 * settings must be set before applySettings, which reads it. The canvas size is read after
 * switching to full-screen mode, so the whole display is measured.
 */
public GameScreen(Display display, RecordStorage record) {

settings = record;

this.setFullScreenMode(true);
canvasHeight = this.getHeight();
canvasWidth = this.getWidth();

applySettings(canvasWidth, canvasHeight);

this.display = display;
display.setCurrent(this);
this.setCommandListener(this);
this.instance = this;

}


/**
 * Clearing the scene makes refreshScene a no-op and stops key events from reaching a hidden scene.
 */
public static void showDisplayable(Displayable target) {
display.setCurrent(target);
currentScene = null;
}

public static boolean isTouchScreen() {
if(instance == null) {
return false;
} else {
return instance.hasPointerEvents();
}
}



/**
 * Does nothing before the constructor has run. serviceRepaints makes the paint, and so showNotify,
 * happen before this returns.
 */
public static void showScene(MenuScreen2 scene) {

if(display == null) {
return;
} else if(display.getCurrent() != instance) {
display.setCurrent(instance);
}

currentScene = scene;
needsShow = true;
instance.requestRepaint();
instance.serviceRepaints();

}

public static void refreshScene() {

if(currentScene == null) {
return;
} else if(instance == null) {
return;
}
instance.requestRepaint();

}

public void requestRepaint() {
this.repaint();
}

public static boolean isCurrentScene(MenuScreen2 scene) {
return currentScene == scene;
}

public static MenuScreen2 getScene() {
return currentScene;
}


/**
 * Maps command types to soft-key presses, so OK acts like the left soft key and BACK like the
 * right one.
 */
public void commandAction(Command command, Displayable target) {

if(command.getCommandType() == Command.OK) {
this.keyPressed(softKeyLeft);
} else if(command.getCommandType() == Command.BACK) {
this.keyPressed(softKeyRight);
}

}

/**
 * Key repeats go to onKeyRepeat and first presses go to onKey. Every Throwable is swallowed, so a
 * failing scene never escapes into the event thread.
 */
protected void keyRepeated(int keyEvent) {
try {
super.keyRepeated(keyEvent);

int action = 0;
try {
action = this.getGameAction(keyEvent);
} catch (Throwable e) { }

if(currentScene != null)
currentScene.onKeyRepeat(keyEvent, action);
} catch (Throwable e) { } }



protected void keyPressed(int keyEvent) {

try {
super.keyPressed(keyEvent);

int action = 0;
try {
action = this.getGameAction(keyEvent);
} catch (Throwable e) { }

if(currentScene != null)
currentScene.onKey(keyEvent, action);

} catch (Throwable e) { } }

/**
 * Printable ASCII only, 32 (space) to 126 ('~').
 */
public static boolean isPrintable(int keyEvent) {
return keyEvent >= 32 && keyEvent <= 126;
}

public static boolean isDigit(int keyEvent) {
return keyEvent >= KEY_NUM0 && keyEvent <= KEY_NUM9;
}

/**
 * Select is the left soft key, '*' or the FIRE game action. Cancel is the right soft key, the back
 * key or '#'.
 */
public static boolean isSelectKey(int keyEvent, int action) {
return keyEvent == softKeyLeft || keyEvent == '*' || action == FIRE;
}

public static boolean isCancelKey(int keyEvent, int action) {
return keyEvent == softKeyRight || keyEvent == softKeyBack || keyEvent == '#';
}

public static int getUploadChunkSize() {
return 100;
}

/**
 * Case-insensitive. Three letter rows map to the digits, so 'G' lowercases to 'g' and returns '5'.
 * 'm' gives '0', 'u' gives '*' and 'j' gives '#'. Any other code is cast to char unchanged.
 */
public static char toKeyChar(int keyEvent) {

switch(Character.toLowerCase((char)keyEvent)) {
case 'm':
return '0';

case 'r':
return '1';
case 't':
return '2';
case 'y':
return '3';

case 'f':
return '4';
case 'g':
return '5';
case 'h':
return '6';

case 'v':
return '7';
case 'b':
return '8';
case 'n':
return '9';

case 'u':
return '*';
case 'j':
return '#';

default:
return (char)keyEvent;
}

}

/**
 * Canvas UP..DOWN spans every direction action. A printable key the device also maps to a
 * direction, such as a digit, is not counted.
 */
public static boolean isArrowKey(int keyEvent, int action) {
if(action >= UP && action <= DOWN) {
if(!isPrintable(keyEvent)) {
return true;
}
}
return false;
}

/**
 * On Nokia, codes -55 and -50 also switch text mode, besides the configured key.
 */
public static boolean isTextModeKey(int keyEvent, int action) {
if(keyEvent == textModeKey) {
return true;
} else if((getPlatform() == PLATFORM_NOKIA) && (keyEvent == -55 || keyEvent == -50)) {
return true;
} else {
return false;
}
}

/**
 * Only the press position is stored. The drag is reported when the pointer is released.
 */
protected void pointerPressed(int x, int y) {
pointerX = x;
pointerY = y;
}

protected void pointerReleased(int x, int y) {

try {
// Any failure, including having no scene, is swallowed.
currentScene.handleDrag(pointerX, pointerY, x, y);
} catch (Throwable e) { }

}

protected void sizeChanged(int width, int height) {

// This call is not forced, so setSize ignores it only if both dimensions match the current ones.
setSize(width, height, false, false);
requestRepaint();

}

public void paint(Graphics g) {

try {
// The clip and translation are reset to the origin and the screen filled white before the scene
// draws, so each scene paints on a clean background.
this.setFullScreenMode(true);

if(currentScene == null) {
return;
}

g.setClip(0, 0, screenWidth, screenHeight);
g.setColor(0xffffff);
g.translate(-g.getTranslateX(), -g.getTranslateY());
g.fillRect(0, 0, screenWidth, screenHeight);

if(needsShow) {
needsShow = false;
currentScene.showNotify();
}

currentScene.paint(g);

} catch (Throwable e) { e.printStackTrace(); } }

/**
 * The defaults apply only while the left soft key is still unset. Stored "SK1" and "SK2" then
 * override them, and the other keys override only when stored. The size comes from stored "res",
 * such as "240x320", or else from the canvas, and is applied with force so it always takes effect.
 */
private static void applySettings(int screenWidth, int screenHeight) {

platformName = "Nokia/Other";

if(softKeyLeft == 0x80000000) {

softKeyLeft = -6;
softKeyRight = -7;
softKeyBack = -11;
clearKey = -8;
spaceKey = '0';
textModeKey = '#';
starKey = '*';

}

if(settings.getString("SK1") != null) {

softKeyLeft = Integer.parseInt(settings.getString("SK1"));
softKeyRight = Integer.parseInt(settings.getString("SK2"));

if(settings.getString("SKB") != null) {
softKeyBack = Integer.parseInt(settings.getString("SKB"));
}
if(settings.getString("SK_CLEAR") != null) {
clearKey = Integer.parseInt(settings.getString("SK_CLEAR"));
}
if(settings.getString("SK_SPACE") != null) {
spaceKey = Integer.parseInt(settings.getString("SK_SPACE"));
}
if(settings.getString("SK_TEXTMODE") != null) {
textModeKey = Integer.parseInt(settings.getString("SK_TEXTMODE"));
}

}

GameScreen.screenWidth = -1;
GameScreen.screenHeight = -1;

String value = null;
if(settings.getString("res") != null) {

value = settings.getString("res");
}

if(value == null) {

value = screenWidth + "x" + screenHeight;
}

int[] size = TextUtil.parseSize(value);
setSize(size[0], size[1], true, false);

initialized = true;
sizeKnown = true;

}

public static void setResolution(String value, boolean force, boolean store) {

int[] size = TextUtil.parseSize(value);
setSize(size[0], size[1], force, store);

}

/**
 * Without force, a change applies when either dimension differs. Going from 240x320 to 320x240
 * or to 240x400 applies, but 240x320 again does not. The centre is the size halved, for example
 * 240 gives 120.
 */
public static void setSize(int width, int height, boolean force, boolean store) {

if(!force) {
if(height == screenHeight && width == screenWidth) {
return;
}
}

screenWidth = width;
screenHeight = height;
centerX = width >> 1;
centerY = height >> 1;

if(store) {
saveResolution();
}

MenuScreen2.setSize(screenWidth, screenHeight);

}

/**
 * An skb of "null" clears the back key. All three keys are then stored.
 */
public static void setSoftKeys(String sk1, String sk2, String skb) {

softKeyLeft = fromKeyIndex(Integer.parseInt(sk1));
softKeyRight = fromKeyIndex(Integer.parseInt(sk2));
softKeyBack = (skb.equals("null") ? 0x80000000 : fromKeyIndex(Integer.parseInt(skb)));
saveKeys();

}

public static int fromKeyIndex(int index) {

return scaleIndex(index - 1);

}

/**
 * fromKeyIndex(i) works out to i*d / (s*d), with d the default mode and s the session scale
 * factor. With s = 1, index 6 gives 6. With s = 2, index 6 gives 3.
 */
public static int scaleIndex(int index) {
return ((index + 1) * TextUtil.getDefaultMode()) / ((Main.session.getScaleFactor() * TextUtil.getDefaultMode()));
}

private static void saveKeys() {

settings.putString("SK1", "" + softKeyLeft);
settings.putString("SK2", "" + softKeyRight);
settings.putString("SKB", "" + softKeyBack);

}

private static void saveResolution() {
settings.putString("res", "" + screenWidth + "x" + screenHeight);
}

public static boolean isReady() {

if(initialized) {
// The screen is ready once initialized, and only if no keys are stored yet or the session reports
// it is registered.
if(settings.getString("SK1") == null || Main.session.isRegistered()) {
return true;
}
}
return false;

}

/**
 * The property exists only when the optional FileConnection API is present.
 */
public static boolean hasFileConnection() {
return System.getProperty("microedition.io.file.FileConnection.version") != null;
}


/**
 * platformCode starts at -1, so detection runs on the first call only.
 */
public static byte getPlatform() {
if(platformCode == -1)
platformCode = detectPlatform();

return platformCode;
}

/**
 * Checks the microedition.platform string first; a missing property throws and is caught. It then
 * probes vendor classes in order, and the first class that loads decides the platform.
 */
private static byte detectPlatform() {

try {
String value = System.getProperty("microedition.platform");
if(value.indexOf("Nokia") != -1)
return PLATFORM_NOKIA;
else if(value.indexOf("SonyEricsson") != -1)
return PLATFORM_SONY_ERICSSON;

} catch(Throwable e) { }
try {

Class.forName("com.samsung.util.Vibration");
return PLATFORM_SAMSUNG;

} catch(Throwable e) { }
try {

Class.forName("com.motorola.multimedia.Vibrator");
return PLATFORM_MOTOROLA;

} catch(Throwable e) { }
try {

Class.forName("com.motorola.graphics.j3d.Effect3D");
return PLATFORM_MOTOROLA;

} catch(Throwable e) { }
try {

Class.forName("com.motorola.multimedia.Lighting");
return PLATFORM_MOTOROLA;

} catch(Throwable e) { }
try {

Class.forName("com.motorola.multimedia.FunLight");
return PLATFORM_MOTOROLA;

} catch(Throwable e) { }
try {

Class.forName("com.siemens.mp.io.File");
return PLATFORM_SIEMENS;

} catch(Throwable e) { }
try {

Class.forName("mmpp.media.MediaPlayer");
return PLATFORM_HIGH_JAM;

} catch(Throwable e) { }
try {

Class.forName("mmpp.phone.Phone");
return PLATFORM_HIGH_JAM;

} catch(Throwable e) { }
try {

Class.forName("mmpp.lang.MathFP");
return PLATFORM_HIGH_JAM;

} catch(Throwable e) { }
try {

Class.forName("mmpp.media.BackLight");
return PLATFORM_HIGH_JAM;

} catch(Throwable e) { }
return PLATFORM_UNKNOWN;

}



// Platform
public static final byte PLATFORM_NOKIA = 0;
public static final byte PLATFORM_SONY_ERICSSON = 1;
public static final byte PLATFORM_SAMSUNG = 2;
public static final byte PLATFORM_HIGH_JAM = 3;
public static final byte PLATFORM_MOTOROLA = 4;
public static final byte PLATFORM_SIEMENS = 5;
public static final byte PLATFORM_UNKNOWN = 127;
private static byte platformCode = -1;


}
