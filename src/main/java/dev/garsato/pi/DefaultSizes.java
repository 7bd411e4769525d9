/*
 * A single compile-time float constant, inlined into every class that reads it.
 */
package dev.garsato.pi;

public abstract class DefaultSizes {
    public static final float baseSize = 24;
}
