/*
 * Two shared SpacingValue constants, created once when the class loads.
 */
package dev.garsato.pi;

public final class SpacingTokens {
    public static final SpacingValue smallToken;
    public static final SpacingValue largeToken;

    static {
        smallToken = new SpacingValue(24);
        largeToken = new SpacingValue(25);
    }
}
