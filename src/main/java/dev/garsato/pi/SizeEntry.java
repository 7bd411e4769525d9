package dev.garsato.pi;

/** One split APK inside an archive: its entry name and size, split name and version code. */
public final class SizeEntry {
    public final String name;
    public final String split;
    public final long versionCode;
    public final long size;
    public final boolean selected;
    public final boolean required;

    public SizeEntry(String name, long size, String split, long versionCode, boolean selected, boolean required) {
        this.name = name;
        this.size = size;
        this.split = split;
        this.versionCode = versionCode;
        this.selected = selected;
        this.required = required;
    }

    public long size() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isRequired() {
        return required;
    }
}
