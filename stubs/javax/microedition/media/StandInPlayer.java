package javax.microedition.media;

import java.util.Vector;

/**
 * Stand-in Player made by the stand-in Manager: there is no sound device and no camera. It walks
 * the JSR-135 states (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED) and tells its listeners
 * at once, on the calling thread. A live player (the camera) stays STARTED until stopped; a
 * sound plays silently: start() reports STARTED, then END_OF_MEDIA once per loop and goes back
 * to PREFETCHED (with a loop count of -1 it stays STARTED until stopped).
 */
final class StandInPlayer implements Player {
    private final String contentType;
    private final boolean live;
    private final Control[] controls;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long mediaTime;
    private int loopCount = 1;

    StandInPlayer(String contentType, boolean live, Control[] controls) {
        this.contentType = contentType;
        this.live = live;
        this.controls = controls;
    }

    public void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
        if (live || loopCount == -1) {
            return;
        }
        for (int loop = 1; loop <= loopCount && state == STARTED; loop++) {
            if (loop == loopCount) {
                state = PREFETCHED;
            }
            notifyListeners(PlayerListener.END_OF_MEDIA, new Long(mediaTime));
        }
    }

    public void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
        if (live) {
            throw new MediaException("live capture has no media time to set");
        }
        mediaTime = now < 0 ? 0 : now;
        return mediaTime;
    }

    public long getMediaTime() {
        checkNotClosed();
        return mediaTime;
    }

    public int getState() {
        return state;
    }

    /** Unknown: the stand-in does not decode its media. */
    public long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkNotClosed();
        return contentType;
    }

    public void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0 || count < -1) {
            throw new IllegalArgumentException("loop count " + count);
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener playerListener) {
        checkNotClosed();
        if (playerListener != null && !listeners.contains(playerListener)) {
            listeners.addElement(playerListener);
        }
    }

    public void removePlayerListener(PlayerListener playerListener) {
        checkNotClosed();
        listeners.removeElement(playerListener);
    }

    public Control[] getControls() {
        checkNotClosed();
        Control[] copy = new Control[controls.length];
        System.arraycopy(controls, 0, copy, 0, controls.length);
        return copy;
    }

    /** type is a control interface name; without a package, javax.microedition.media.control. */
    public Control getControl(String type) {
        checkNotClosed();
        if (type == null) {
            throw new IllegalArgumentException("control type is null");
        }
        try {
            Class wanted = Class.forName(type.indexOf('.') < 0 ? "javax.microedition.media.control." + type : type);
            for (int i = 0; i < controls.length; i++) {
                if (wanted.isInstance(controls[i])) {
                    return controls[i];
                }
            }
        } catch (ClassNotFoundException e) {
            // an unknown control type: this player has no such control
        }
        return null;
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    private void notifyListeners(String event, Object eventData) {
        PlayerListener[] targets = new PlayerListener[listeners.size()];
        listeners.copyInto(targets);
        for (int i = 0; i < targets.length; i++) {
            targets[i].playerUpdate(this, event, eventData);
        }
    }
}
