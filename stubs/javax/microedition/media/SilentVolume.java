package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in VolumeControl of the silent sound player (StandInPlayer): it keeps the level (0-100)
 * and the mute flag a real device would apply, with nothing to apply them to.
 */
final class SilentVolume implements VolumeControl {
    private int level = 100;
    private boolean muted;

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int level) {
        this.level = level < 0 ? 0 : (level > 100 ? 100 : level);
        return this.level;
    }

    public int getLevel() {
        return level;
    }
}
