package dev.garsato.pi;

/**
 * Built with ComposableKeys.composableKey as its dispatcher and a fresh l40 per instance.
 */
public final class StateHolder extends ya1 implements lf0 {
    public final ComposableLambda dispatcher;
    public final l40 viewModel;

    public StateHolder(DialogEntryNavigator source) {
        super(source);
        ComposableLambda defaultDispatcher = ComposableKeys.composableKey;
        l40 model = new l40();
        this.viewModel = model;
        this.dispatcher = defaultDispatcher;
    }
}
