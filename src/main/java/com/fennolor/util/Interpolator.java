package com.fennolor.util;

public class Interpolator {
    public Interpolator() {
        super();
    }

    // Linear interpolation between (x1, y1) and (x2, y2); gives y1 up to x1 and y2 from x2 on.
    public static int interpolate(int x, int x1, int x2, int y1, int y2, int y) {
        // If x1 equals x2, every x below x2 is also at or below x1, so the division never sees
        // zero. Example: x=5 between (0,0) and (10,100) gives 50.
        int yValue = y2;
        if(x < x2) {
            if(x <= x1) {
                yValue = y1;
            } else {
                yValue = Math.round((x - x1) * (y2 - y1) / ((float) (x2 - x1)) + y1);
            }
        }
        return yValue;
    }
}
