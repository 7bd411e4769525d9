package dev.garsato.pi;

import android.content.Intent;

/** Takes a new launch Intent; the activity hands the archive Uri it carries to the install view model. */
public interface IntentHandler {
    void handle(Intent intent);
}
