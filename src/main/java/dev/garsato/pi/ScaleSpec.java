/*
 * A Spec that supplies a scale, with its key defaulting to SpecKeys.DEFAULT.
 */
package dev.garsato.pi;

public interface ScaleSpec extends Spec {
    @Override
    default Key getKey() {
        return SpecKeys.DEFAULT;
    }

    float getScale();
}
