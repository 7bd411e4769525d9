package dev.garsato.pi;

/** The rows the install screen shows: the installed app (or null) and the archive's app. */
public final class InstallUiState extends AppState {
    public final AppInfoItem previous;
    public final AppInfoItem target;

    public InstallUiState(AppInfoItem previous, AppInfoItem target) {
        this.previous = previous;
        this.target = target;
    }
}
