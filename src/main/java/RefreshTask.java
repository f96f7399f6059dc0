import java.util.Calendar;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Drives a software clock and periodic refreshes. Each run counts as one second, so the clock
 * keeps real time only if the timer fires once per second.
 */
public class RefreshTask extends TimerTask {

	public static int repaintCounter = 0; 
	private static Vector updatables = new Vector();
	private static int hour = -1, minute = -1, second = -1, tickCounter = -1;
	private Item lastScreen = null;
	private int sameScreenTicks = 0;

	public static void addUpdatable(Refreshable updatable) {
		updatables.addElement(updatable);
	}

	public RefreshTask() {
		Calendar calendar = Calendar.getInstance();
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		tickCounter = 0;
	}

	private void onSecond() {
		second++;
		if (second > 59) {
			second = 0;
			onMinute();
		}
		for (int i = 0; i < updatables.size(); i++) {
			Refreshable updatable = (Refreshable) updatables.elementAt(i);
			// A failing refreshable is ignored so the rest still refresh.
			try {
				updatable.refresh();
			} catch (Exception e) {}
		}
		refreshCurrentForm();
	}

	private void onMinute() {
		minute++;
		if (minute > 59) {
			minute = 0;
			onHour();
		}
		long freeMemory = Runtime.getRuntime().freeMemory();
		if (freeMemory > Main.peakFreeMemory) {
			Main.peakFreeMemory = freeMemory;
		}
		if (Main.connection != null) {
			// keep-alive while the connection is in state 2
			if (Main.connection.getConnectionState() == 2) {
				Main.connection.sendLine("Z");
			}
		}
	}

	private void onHour() {
		hour++;
		if (hour == 24) {
			hour = 0;
		}
	}

	private static void refreshCurrentForm() {
		repaintCounter++;
		// Cycles 0..3.
		if (repaintCounter > 3) {
			repaintCounter = 0;
		}
		OverlayScreen form = (OverlayScreen) GameScreen.getScene();
		if (form != null) {
			if (form.isLocked() || form.isTransitioning()) {
				form.repaint();
			}
		}
	}

	public void run() {
		try {
			tickCounter++;
			// The counter resets as soon as it reaches 1, so onSecond runs on every tick.
			if (tickCounter == 1) {
				tickCounter = 0;
				onSecond();
			}
			if (GameScreen.getScene() != null) {
				Item current = GameScreen.getScene().getCurrentItem();
				if (current == lastScreen) {
					sameScreenTicks++;
					// Activates an item only on the first tick after it has stayed current for two
					// consecutive ticks. Later ticks on the same item do nothing until the current
					// item changes. A dropdown the user already opened is left alone, since
					// activating it then would pick its highlighted entry.
					if (current != null && sameScreenTicks == 1
							&& !(current instanceof SelectableListItem && ((SelectableListItem) current).isExpanded())) {
						OverlayScreen.hideMenu();
						current.activate();
					}
				} else {
					lastScreen = current;
					sameScreenTicks = 0;
				}
			}  
		} catch (Exception e) {}
	}
}
