package dev.garsato.pi;

import java.util.List;

/** A read package archive: the base's manifest info, its entry name ("" for a plain APK), size and split rows. */
public final class ApkArchiveInfo {
    public final AppInfoItem target;
    public final String entryName;
    public final long baseSize;
    /** The splits as {@link SizeEntry} rows. */
    public final List<Object> items;

    public ApkArchiveInfo(AppInfoItem target, String entryName, long baseSize, List<Object> items) {
        this.target = target;
        this.entryName = entryName;
        this.baseSize = baseSize;
        this.items = items;
    }
}
