/*
 * Converts between positions on a circular dial and minutes, and computes indicator angles from
 * timing values read from MainActivity. getMinutes turns a point into minutes, getAngle turns
 * minutes into degrees, and the int getX/getY overloads place that angle on the circle after
 * adding the start angle, so minute 0 sits at (x0, y0 - radius). The long overloads first derive
 * minutes from MainActivity's expected finish warming time, and the indicator methods scale
 * elapsed or remaining milliseconds to a 180 range.
 */
package com.selriren.hydronic.util;

import com.selriren.hydronic.MainActivity;

import java.util.concurrent.TimeUnit;

public final class DrawingUtil {

    /**
     * Offset added to every angle before the trig calls; since cos(-90°) = 0 and sin(-90°) = -1,
     * minute 0 lands at (x0, y0 - radius).
     */
    private static final int START_ANGLE = -90;
    /**
     * Degrees per minute, so the 90 minutes of a full turn give 90 * 4 = 360 degrees.
     */
    private static final int DEGREE_STEP = 4;

    private DrawingUtil() {
    }

    public static int getStartAngle() {
        return START_ANGLE;
    }

    public static int getAngle(int minutes) {
        return minutes * DEGREE_STEP;
    }

    public static int getAngle(double x, double y, double x0, double y0) {
        return getAngle(getMinutes(x, y, x0, y0));
    }

    public static double getX(double x, double y, double x0, double y0, double radius) {
        return getX(getMinutes(x, y, x0, y0), x0, y0, radius);
    }

    public static double getX(int minutes, double x0, double y0, double radius) {
        return x0 + radius * Math.cos(Math.toRadians(getAngle(minutes) + getStartAngle()));
    }

    public static double getY(double x, double y, double x0, double y0, double radius) {
        return getY(getMinutes(x, y, x0, y0), x0, y0, radius);
    }

    public static double getY(int minutes, double x0, double y0, double radius) {
        return y0 + radius * Math.sin(Math.toRadians(getAngle(minutes) + getStartAngle()));
    }

    // Maps a point around the center (x0, y0) to minutes, 90 minutes per full turn.
    public static int getMinutes(double x, double y, double x0, double y0) {
        // After rotation, the point (x0, y0 - 1) gives angle 0 and minute 0, while (x0 + 1, y0)
        // gives PI / 2, so 90 * (PI / 2) / (2 * PI) = 22.5, which ceil rounds up to 23.
        return (int) Math.ceil((90 * getAngularCoordinate(rotateX(x, y) - rotateX(x0, y0), rotateY(x, y) - rotateY(x0, y0))) / (2 * Math.PI));
    }

    // Polar angle of (x, y) in the range [0, 2 * PI).
    private static double getAngularCoordinate(double x, double y) {
        if (x > 0) {
            return y >= 0 ? Math.atan(y / x) : 2 * Math.PI + Math.atan(y / x);
        } else if (x < 0) {
            // For x < 0, atan gives a value in (-PI/2, PI/2), so adding PI covers the left
            // half-plane: (-1, -1) gives PI + PI/4 = 5PI/4.
            return Math.PI + Math.atan(y / x);
        } else {
            return y > 0 ? Math.PI / 2 : (y < 0 ? 3 * Math.PI / 2 : 0);
        }
    }

    // Rotates coordinates by 90 degrees so that the zero angle points up.
    private static double rotateX(double x, double y) {
        return -y;
    }

    private static double rotateY(double x, double y) {
        return x;
    }

    public static double getX(long expectedMillis, double x0, double y0, double radius) {
        if (expectedMillis == 0) {
            return getX(0, x0, y0, radius);
        } else {
            // toMinutes truncates, so a gap of 1,800,000 ms gives 30 minutes and 30 * 4 = 120
            // degrees; a zero argument skips this lookup and uses minute 0.
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(MainActivity.getExpectedFinishWarmingTime() - expectedMillis);
            return getX(minutes, x0, y0, radius);
        }
    }

    public static double getY(long expectedMillis, double x0, double y0, double radius) {
        if (expectedMillis == 0) {
            return getY(0, x0, y0, radius);
        } else {
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(MainActivity.getExpectedFinishWarmingTime() - expectedMillis);
            return getY(minutes, x0, y0, radius);
        }
    }

    public static int getAngle(long expectedMillis) {
        if (expectedMillis == 0) {
            return getAngle(0);
        } else {
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(MainActivity.getExpectedFinishWarmingTime() - expectedMillis);
            return getAngle(minutes);
        }
    }

    public static float getIndicatorWarminAngle(long currentTime) {
        long expectedMillis = MainActivity.getExpectedMillis();
        if (expectedMillis != 0) {
            // The division is done in long arithmetic and truncates before widening to float:
            // 300,000 ms elapsed out of 600,000 gives 90. The zero check keeps the division from
            // running with a zero divisor.
            return (180 * (currentTime - MainActivity.getStartProcessTime())) / expectedMillis;
        } else {
            return 0;
        }
    }

    public static float getIndicatorCoolingAngle(long currentTime) {
        long expectedMillis = MainActivity.getExpectedMillis();
        if (expectedMillis != 0) {
            // Uses the same 180 scale as the warming angle, but measures the time left before
            // factMillis has passed since the fact finish warming time.
            return 180 * (MainActivity.getFactMillis() + MainActivity.getFactFinishWarmingTime() - currentTime) / expectedMillis;
        } else {
            return 0;
        }
    }
}
