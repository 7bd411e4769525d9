/*
 * Collects animation frames keyed by time into a FrameList, and carries a duration field that
 * starts at 300.
 */
package dev.garsato.pi;

public final class AnimatorBuilder {
    public int duration = 300;
    public final FrameList entries;

    public AnimatorBuilder() {
        // Unused read of the shared defaults.
        FrameList defaults = AnimationDefaults.DEFAULT;
        entries = new FrameList();
    }

    /**
     * Wraps the value in a new Frame with the default easing and stores it under time. It returns
     * the frame so the caller can change it further.
     */
    public final Frame addFrame(Float value, int time) {
        Frame entry = new Frame(value, Easings.DEFAULT);
        entries.put(time, entry);
        return entry;
    }
}
