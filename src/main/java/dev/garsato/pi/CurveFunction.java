/*
 * Passes a value through a CurveSpec's forward or inverse function, bounded by MathUtils.clamp
 * with the spec's min and max.
 */
package dev.garsato.pi;

public final class CurveFunction implements DoubleFunction {
    public final int mode; // 0: forward, otherwise: inverse
    public final CurveSpec curve;

    public CurveFunction(CurveSpec cs, int m) {
        this.mode = m;
        this.curve = cs;
    }

    @Override
    public final double apply(double value) {
        // Mode 0 passes forward's output to clamp. Every other mode clamps the input first and
        // gives the clamped value to inverse, so the two modes run clamp and the function in
        // opposite order.
        return switch (mode) {
            case 0 ->
                    MathUtils.clamp(curve.forward.apply(value), curve.min, curve.max);
            default -> {
                double c = MathUtils.clamp(value, curve.min, curve.max);
                yield curve.inverse.apply(c);
            }
        };
    }
}
