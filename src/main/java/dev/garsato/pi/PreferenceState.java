package dev.garsato.pi;

/** UI state of the stored preferences; ReadyState holds them once read. */
public abstract class PreferenceState {
    public abstract Preference getPreference();
}
