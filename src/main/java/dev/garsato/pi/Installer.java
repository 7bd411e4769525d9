/*
 * Adds the archive Uri to InstallService.pendingTasks, then starts the service with the whole
 * request parcelled under the TASK extra.
 */
package dev.garsato.pi;

import android.content.Context;
import android.content.Intent;

import dev.garsato.pi.service.InstallService;

/** Hands an install request to the install service. */
public final class Installer {
    public final Context context;

    public Installer(Context context) {
        this.context = context;
    }

    public void install(InstallRequest request) {
        InstallService.pendingTasks.add(request.archive);
        context.startService(new Intent(context, InstallService.class).putExtra(IntentExtras.TASK, request));
    }
}
