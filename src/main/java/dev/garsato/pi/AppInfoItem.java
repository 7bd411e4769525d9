package dev.garsato.pi;

import android.graphics.drawable.Drawable;

import kotlin.Lazy;
import kotlin.LazyKt;

/** One app's row: read from an archive's manifest, or from the installed package. */
public final class AppInfoItem {
    public final String packageName;
    /** The version code, shown in brackets after the name. */
    public final Lazy<Long> lazyVersionCode;
    public final int compileSdk;
    /** The version name, or the row's version text once copied for display. */
    public final String name;
    public final int sdkMin;
    public final String sdkText;
    public final int sdkTarget;
    public final int sdkMax;
    public final CharSequence label;
    public final Drawable icon;

    public AppInfoItem(String packageName, long versionCode, int compileSdk, String name, int sdkMin,
                       String sdkText, int sdkTarget, int sdkMax, CharSequence label, Drawable icon) {
        this.packageName = packageName;
        this.lazyVersionCode = LazyKt.lazyOf(versionCode);
        this.compileSdk = compileSdk;
        this.name = name;
        this.sdkMin = sdkMin;
        this.sdkText = sdkText;
        this.sdkTarget = sdkTarget;
        this.sdkMax = sdkMax;
        this.label = label;
        this.icon = icon;
    }

    public long getVersionCode() {
        return lazyVersionCode.getValue();
    }

    public static AppInfoItem copyWith(AppInfoItem item, String name, String sdkText) {
        return new AppInfoItem(item.packageName, item.getVersionCode(), item.compileSdk, name, item.sdkMin,
                sdkText, item.sdkTarget, item.sdkMax, item.label, item.icon);
    }
}
