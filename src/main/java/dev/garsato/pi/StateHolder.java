package dev.garsato.pi;

/**
 * A dialog destination, built with ComposableKeys.composableKey as its content and fresh dialog properties per instance.
 */
public final class StateHolder extends NavDestination implements FloatingWindow {
    public final ComposableLambda content;
    public final DialogProperties dialogProperties;

    public StateHolder(DialogEntryNavigator source) {
        super(source);
        this.dialogProperties = new DialogProperties();
        this.content = ComposableKeys.composableKey;
    }
}
