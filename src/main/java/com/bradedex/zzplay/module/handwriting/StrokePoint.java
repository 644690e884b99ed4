/*
 * A touch point stamped with wall-clock milliseconds at creation, with Euclidean distance and
 * average speed between points.
 */
package com.bradedex.zzplay.module.handwriting;

public class StrokePoint {
    public float x;
    public float y;
    public final long timestamp;

    public StrokePoint(float x, float y) {
        this.x = x;
        this.y = y;
        this.timestamp = System.currentTimeMillis();
    }

    public float distanceTo(StrokePoint toPoint) {
        return (float) Math.sqrt(Math.pow((double) (toPoint.x - this.x), 2.0d) + Math.pow((double) (toPoint.y - this.y), 2.0d));
    }

    /**
     * Gives distance per millisecond: points 3 and 4 apart (distance 5) over 10 ms give 0.5. With
     * equal timestamps the result is 0 for zero distance (NaN) and infinity otherwise.
     */
    public float speedFrom(StrokePoint fromPoint) {
        float speed = this.distanceTo(fromPoint) / ((float) (this.timestamp - fromPoint.timestamp));
        if (Float.isNaN(speed)) {
            return 0.0f;
        }
        return speed;
    }
}
