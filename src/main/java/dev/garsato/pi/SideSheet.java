/*
 * Keeps the state of a sheet tied to one screen side and pushes alpha, translation and background
 * changes to the host view when one is attached. Each setter writes SheetState first, and calls
 * the view only when the value changed and state.host is non-null. Calls made before a host exists
 * are therefore kept in state only. Sides 1 and 2 start offset toward negative X and Y, and sides
 * 4 and 8 toward positive X and Y.
 */
package dev.garsato.pi;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.PathInterpolator;

public final class SideSheet {
    public final SheetState state;
    public EdgeInsets insets;
    public EdgeInsets targetInsets;
    public SheetCallback callback;
    public final int side;
    public final ColorDrawable background;
    public int color;
    public final boolean enabled;

    static {
        // The interpolators are created but not kept.
        new PathInterpolator(0.0F, 0.0F, 0.0F, 1.0F);
        new PathInterpolator(0.6F, 0.0F, 1.0F, 1.0F);
        new PathInterpolator(0.0F, 0.0F, 0.2F, 1.0F);
        new PathInterpolator(0.4F, 0.0F, 1.0F, 1.0F);
    }

    public SideSheet(int side, int color) {
        SheetState sheetState = new SheetState();
        sheetState.anchorX = -1;
        sheetState.anchorY = -1;
        EdgeInsets zero = EdgeInsets.ZERO;
        sheetState.insets = zero;
        sheetState.insetsApplied = false;
        sheetState.background = null;
        sheetState.translationX = 0.0F;
        sheetState.translationY = 0.0F;
        sheetState.alpha = 1.0F;
        state = sheetState;
        insets = zero;
        targetInsets = zero;
        callback = null;
        // Only the single-bit sides 1, 2, 4 and 8 are accepted, so a combination such as 3 throws
        // IllegalArgumentException after the state above is already built.
        if (side != 1 && side != 2 && side != 4 && side != 8) {
            throw new IllegalArgumentException("Unexpected side: " + side);
        }
        this.side = side;
        background = new ColorDrawable();
        this.color = 0;
        enabled = true;
        // A color of 0 leaves the drawable uncolored and state.background null, so no background
        // is applied.
        if (color != 0) {
            this.color = color;
            background.setColor(color);
            state.background = background;
            SheetHost host = state.host;
            if (host != null) {
                ((View) host.view).setBackground(background);
            }
        }
    }

    public final void setAlpha(float fraction) {
        float alpha = fraction * 1.0F;
        SheetState state = this.state;
        // Comparing first skips the view call when alpha is unchanged.
        if (state.alpha != alpha) {
            state.alpha = alpha;
            SheetHost host = state.host;
            if (host != null) {
                ((View) host.view).setAlpha(alpha);
            }
        }
    }

    public final void setTranslation(float fraction) {
        float progress = fraction * 1.0F;
        SheetState state = this.state;
        // The constructor admits only these four sides and side is final, so exactly one case
        // runs.
        switch (side) {
            case 1: {
                // Progress 0 gives -anchorX and progress 1 gives 0; with anchorX 400 and progress
                // 0.25, translation is -300. anchorX starts at -1, so until it changes, progress 0
                // gives 1.
                float translation = -(1.0F - progress) * state.anchorX;
                if (state.translationX != translation) {
                    state.translationX = translation;
                    SheetHost host = state.host;
                    if (host != null) {
                        ((View) host.view).setTranslationX(translation);
                    }
                }
                break;
            }
            case 2: {
                float translation = -(1.0F - progress) * state.anchorY;
                if (state.translationY != translation) {
                    state.translationY = translation;
                    SheetHost host = state.host;
                    if (host != null) {
                        ((View) host.view).setTranslationY(translation);
                    }
                }
                break;
            }
            case 4: {
                // Mirrors side 1 without the minus, so anchorX 400 and progress 0.25 give 300.
                float translation = (1.0F - progress) * state.anchorX;
                if (state.translationX != translation) {
                    state.translationX = translation;
                    SheetHost host = state.host;
                    if (host != null) {
                        ((View) host.view).setTranslationX(translation);
                    }
                }
                break;
            }
            case 8: {
                float translation = (1.0F - progress) * state.anchorY;
                if (state.translationY != translation) {
                    state.translationY = translation;
                    SheetHost host = state.host;
                    if (host != null) {
                        ((View) host.view).setTranslationY(translation);
                    }
                }
                break;
            }
        }
    }
}
