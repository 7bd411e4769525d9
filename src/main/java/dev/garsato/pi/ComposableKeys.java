/*
 * Holds one shared ComposableLambda built over an empty block.
 */
package dev.garsato.pi;

public abstract class ComposableKeys {
    public static final ComposableLambda composableKey = new ComposableLambda(
            127448943,
            false,
            ComposableBlocks.EMPTY);
}
