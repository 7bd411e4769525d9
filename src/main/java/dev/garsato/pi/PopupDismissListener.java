/*
 * Bridges PopupWindow dismissal to the host: each onDismiss call goes straight to
 * host.onDismissed.
 */
package dev.garsato.pi;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final PopupHost host;

    public PopupDismissListener(PopupHost popupHost) {
        this.host = popupHost;
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        this.host.onDismissed();
    }
}
