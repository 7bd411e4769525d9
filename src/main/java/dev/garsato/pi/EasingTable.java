/*
 * Precomputes a 101-entry easing curve when the class loads and reads it back by linear
 * interpolation. For each x = i/100 it bisects for the parameter t of a cubic Bézier whose x(t)
 * equals x, then stores that curve's y(t). interpolate turns any input into a value and a slope
 * from the two nearest samples.
 */
package dev.garsato.pi;

public abstract class EasingTable {
    public static final float[] lookupTable = new float[101];

    static {
        float[] inverseTable = new float[101];
        // low is never reset between targets. Targets only grow, so the previous lower bound stays
        // below the next solution as long as x rises with t.
        float low = 0.0f;
        float inverseLow = 0.0f;
        for (int i = 0; i < 100; i++) {
            float target = (float) i / 100;
            float high = 1.0f;
            float t;
            float rest;
            float weight;
            float cube;
            // Bisect for the curve parameter whose x matches the target
            while (true) {
                t = (high - low) / 2.0f + low;
                rest = 1.0f - t;
                weight = t * 3.0f * rest;
                cube = t * t * t;
                float x = (t * 0.35000002f + rest * 0.175f) * weight + cube;
                // Stops once x is within 1e-5 of the target. t, rest, weight and cube from that
                // final pass are reused after the loop to compute y.
                if (Math.abs(x - target) < 1e-05) {
                    break;
                }
                if (x > target) {
                    high = t;
                    continue;
                }
                low = t;
            }
            lookupTable[i] = (rest * 0.5f + t) * weight + cube;
            float inverseHigh = 1.0f;
            float u;
            float uRest;
            float uWeight;
            float uCube;
            while (true) {
                u = (inverseHigh - inverseLow) / 2.0f + inverseLow;
                uRest = 1.0f - u;
                uWeight = u * 3.0f * uRest;
                uCube = u * u * u;
                float y = (uRest * 0.5f + u) * uWeight + uCube;
                if (Math.abs(y - target) < 1e-05) {
                    break;
                }
                if (y > target) {
                    inverseHigh = u;
                    continue;
                }
                inverseLow = u;
            }
            inverseTable[i] = (u * 0.35000002f + uRest * 0.175f) * uWeight + uCube;
        }
        inverseTable[100] = 1.0f;
        // The last sample is pinned to exactly 1 rather than solved for.
        lookupTable[100] = 1.0f;
    }

    public static EasingPoint interpolate(float f) {
        float velocity = 0.0f;
        float value = 1.0f;
        float clamped = MathUtils.clamp(f, 0.0f, 1.0f);
        float steps = 100;
        // Example: f = 0.255 gives i = 25, so velocity = (table[26] - table[25]) / 0.01 and value
        // = table[25] + 0.005 * velocity. f at or above 1 gives i = 100, which returns value 1
        // with velocity 0.
        int i = (int) (steps * clamped);
        if (i < 100) {
            float start = i / steps;
            int next = i + 1;
            float[] table = EasingTable.lookupTable;
            float startValue = table[i];
            velocity = (table[next] - startValue) / (next / steps - start);
            value = (clamped - start) * velocity + startValue;
        }
        return new EasingPoint(value, velocity);
    }
}
