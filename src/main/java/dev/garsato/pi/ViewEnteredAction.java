/*
 * A four-argument callback that tells the autofill manager the host view's virtual child virtualId
 * was entered. The four numbers become a Rect in left, top, right, bottom order, each truncated by
 * intValue. For example, 1.7, 2, 30, 40 gives Rect(1, 2, 30, 40).
 */
package dev.garsato.pi;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;
import android.graphics.Rect;
import android.view.autofill.AutofillManager;

public final class ViewEnteredAction extends Lambda implements Function4 {
    public final AutofillHost host;
    public final int virtualId;

    public ViewEnteredAction(AutofillHost host, int i) {
        super(4);
        this.host = host;
        this.virtualId = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        int intValue = ((Number) obj).intValue();
        int intValue2 = ((Number) obj2).intValue();
        int intValue3 = ((Number) obj3).intValue();
        int intValue4 = ((Number) obj4).intValue();
        AutofillHost host = this.host;
        AutofillServiceHolder autofillServiceHolder = host.service;
        AutofillView autofillView = host.view;
        int i = this.virtualId;
        Rect rect = new Rect(intValue, intValue2, intValue3, intValue4);
        ((AutofillManager) autofillServiceHolder.manager).notifyViewEntered(autofillView, i, rect);
        return Unit.INSTANCE;
    }
}
