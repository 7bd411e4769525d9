package dev.garsato.pi;

import android.content.Intent;
import android.os.Parcelable;

/** The install service's intent extra: the parcelled InstallRequest. */
public final class IntentExtras {
    public static final String TASK = "dev.example.pi.extra.TASK";

    private IntentExtras() {
    }

    public static Parcelable getTask(Intent intent) {
        return intent.getParcelableExtra(TASK, InstallRequest.class);
    }
}
