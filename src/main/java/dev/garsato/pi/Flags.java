/*
 * Immutable holder pairing a LayoutConfig with enabled and required booleans, all fixed at
 * construction.
 */
package dev.garsato.pi;

public final class Flags {
    public final LayoutConfig config;
    public final boolean enabled;
    public final boolean required;

    public Flags(LayoutConfig config, boolean enabled, boolean required) {
        this.config = config;
        this.enabled = enabled;
        this.required = required;
    }
}
