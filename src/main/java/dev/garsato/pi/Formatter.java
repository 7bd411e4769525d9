package dev.garsato.pi;

import android.content.Context;

/** Texts of the install screen: SDK levels, and pairs of the installed and the new value. */
public final class Formatter {
    public final Context context;

    public Formatter(Context context) {
        this.context = context;
    }

    public String formatSdk(int max, int target, int min) {
        return context.getString(R.string.sdk_versions, level(max), level(target), level(min));
    }

    public String formatPair(int current, int target) {
        return current == target ? level(current) : context.getString(R.string.comparator, level(current), level(target));
    }

    /** An unknown (zero) level shows as "?". */
    private static String level(int sdk) {
        return sdk > 0 ? String.valueOf(sdk) : "?";
    }
}
