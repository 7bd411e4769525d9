/*
 * Holds the mutable state of a named transition. This covers shown and hidden flags, a progress
 * fraction, a duration and a scale, plus source and target objects with start and end timestamps
 * for each.
 */
package dev.garsato.pi;

public final class TransitionHolder {
    public final MutableState shownState;
    public final MutableState hiddenState;
    public final FloatState fraction;
    public final LongState duration;
    public final FloatState scale;
    public final TransitionTarget source;
    public final TransitionTarget target;
    public long sourceStartNanos;
    public long sourceEndNanos;
    public long targetStartNanos;
    public long targetEndNanos;

    public TransitionHolder(String name) {
        shownState = StateFactory.mutableOf(true);
        hiddenState = StateFactory.mutableOf(false);
        fraction = new FloatState(0f);
        duration = new LongState(0L);
        scale = new FloatState(1f);
        // Names the two targets by appending " source" and " target" to name; a null name throws
        // NullPointerException here.
        source = new TransitionTarget(name.concat(" source"));
        target = new TransitionTarget(name.concat(" target"));
        sourceStartNanos = -1L;
        sourceEndNanos = -1L;
        targetStartNanos = -1L;
        targetEndNanos = -1L;
    }
}
