package dev.garsato.pi;

/** The install screen's load state: DEFAULT while loading, then an InstallUiState or an ErrorState. */
public class AppState {
    public static final AppState DEFAULT = new AppState();
}
