package dev.garsato.pi;

/** One loaded archive, with the installed package's row as previous and current (null when not installed). */
public final class InstallSnapshot {
    public final ApkArchiveInfo data;
    public final AppInfoItem previous;
    public final AppInfoItem current;

    public InstallSnapshot(ApkArchiveInfo data, AppInfoItem previous, AppInfoItem current) {
        this.data = data;
        this.previous = previous;
        this.current = current;
    }
}
