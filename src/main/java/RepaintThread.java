
/**
 * Keeps redrawing the scene while the task host reports a transition: each pass refreshes the
 * scene, pushes pending repaints through serviceRepaints, then sleeps delayMs milliseconds.
 */
public class RepaintThread extends Thread {
    private OverlayScreen taskHost;
    private final OverlayScreen worker;
    private int delayMs;

    public RepaintThread(OverlayScreen worker, OverlayScreen taskHost, int delayMs) {
        this.worker = worker;
        this.taskHost = taskHost;
        this.delayMs = delayMs;
    }

    public void run() {
        while (this.taskHost.isTransitioning()) {
            GameScreen.refreshScene();
            Main.gameScreen.serviceRepaints();
            try {
                Thread.sleep(this.delayMs);
            } catch (Exception e) {}
        }
    }
}
