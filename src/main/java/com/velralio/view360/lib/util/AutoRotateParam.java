package com.velralio.view360.lib.util;

/**
 * Parameters of the automatic rotation.
 */
public class AutoRotateParam {

    private boolean enable = false;

    /** Speed in degrees per second */
    private float speed = 0f;

    /** Time of the previous frame (ms); 0 when there is none yet */
    private long prevDrawTime = 0L;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * @param speed Speed in radians per second
     */
    public void setSpeedByRadian(float speed) {
        this.speed = (float) Math.toDegrees(speed);
    }

    /**
     * @return Speed in degrees per second
     */
    public float getSpeed() {
        return speed;
    }

    public long getPrevDrawTime() {
        return prevDrawTime;
    }

    public void setPrevDrawTime(long prevDrawTime) {
        this.prevDrawTime = prevDrawTime;
    }

    /**
     * Forgets the previous frame time, so that a restart does not jump, and the speed.
     */
    public void reset() {
        prevDrawTime = 0L;
        speed = 0f;
    }
}
