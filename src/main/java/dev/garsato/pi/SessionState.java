package dev.garsato.pi;

/** The install-session options of the screen; only the default exists. */
public final class SessionState {
    public static final SessionState DEFAULT = new SessionState();
}
