/*
 * Vibrates for one second, sleeps one second, then vibrates one second more, on its own thread.
 */
import javax.microedition.lcdui.Display;

final class VibrationThread extends Thread {
	public void run() {     	 
		Display.getDisplay(Main.midlet).vibrate(1000);
		//in ms
		try {
			sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Display.getDisplay(Main.midlet).vibrate(1000);//in ms
	}  
}
