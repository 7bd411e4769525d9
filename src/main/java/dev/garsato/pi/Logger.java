package dev.garsato.pi;

import android.util.Log;

/** The app's log helper: a tag, and a level (1 = debug) for log(). */
public final class Logger {
    public final int level;
    public final String tag;

    public Logger(int level, String tag) {
        this.level = level;
        this.tag = tag;
    }

    public void log(String message) {
        Log.println(level == 1 ? Log.DEBUG : Log.INFO, tag, message);
    }
}
