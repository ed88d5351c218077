/*
 * Pads a root view by its persistent window insets and reports keyboard state to
 * CustomMainActivity, treating the deferred inset types as the keyboard. onApplyWindowInsets
 * remembers the view and the last insets, derives the keyboard height and consumes the insets.
 * onPrepare flags an animation of a deferred type, and onProgress streams the keyboard offset on
 * each frame. onEnd then re-dispatches the remembered insets, so the final state is applied once
 * that animation ends.
 */
package org.qtproject.example.takmessenger;

import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;

import java.util.List;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

public class RootViewDefCallback extends WindowInsetsAnimationCompat.Callback
        implements OnApplyWindowInsetsListener
{
    private View view;
    private WindowInsetsCompat lastWindowInsets;
    private boolean deferredInsets = false;
    private final int deferredInsetTypes;
    private final int persistentInsetTypes;

    /**
     * super(1) selects DISPATCH_MODE_CONTINUE_ON_SUBTREE, so child views still get animation
     * callbacks. Overlapping type masks, for example both containing the IME type, are rejected
     * with an exception.
     */
    public RootViewDefCallback( int persistentInsetTypes,  int deferredInsetTypes) {
        super(1);
        if ((persistentInsetTypes & deferredInsetTypes) != 0) {
            throw new IllegalArgumentException(
                    "persistentInsetTypes && deferredInsetTypes cannot contain any of the same WindowInsetsCompat"
                            + ".Type values");
        }

        this.persistentInsetTypes = persistentInsetTypes;
        this.deferredInsetTypes = deferredInsetTypes;
    }
    /**
     * Returns CONSUMED, so child views never see these insets; the view and insets are kept for
     * the re-dispatch in onEnd.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets( View v,  WindowInsetsCompat insets) {
        this.view = v;
        lastWindowInsets = insets;
        Log.d("onApplyWindowInsets_before",insets.toString());

        // This local Insets shadows the boolean field deferredInsets, which this method never
        // changes.
        Insets deferredInsets = insets.getInsets(deferredInsetTypes);
        Insets removeFromPadding = insets.getInsets(persistentInsetTypes);
        // Each side is deferred minus persistent, clamped at zero; for example, a deferred bottom
        // of 1000 and a persistent bottom of 100 give 900.
        Insets combined = Insets.max(Insets.subtract(deferredInsets, removeFromPadding), Insets.NONE);

        // For example, bottom = 900 and top = 60 give 840, which marks the keyboard active with that
        // height. Zero or less marks it inactive.
        int keyboardHeight = combined.bottom - combined.top;
        if(keyboardHeight > 0)
        {
            CustomMainActivity.setKeyboardActive(true);
            CustomMainActivity.setKeyboardHeight(keyboardHeight);
        }
        else
            CustomMainActivity.setKeyboardActive(false);



        // Padding is only changed when removeFromPadding.top is positive. Otherwise the previous
        // padding stays.
        if(removeFromPadding.top>0) {
            v.setPadding(
                    removeFromPadding.left, removeFromPadding.top,
                    removeFromPadding.right, removeFromPadding.bottom
            );
        }
        Log.d("onApplyWindowInsets_after",removeFromPadding.toString());

        // Consume the insets
        return WindowInsetsCompat.CONSUMED;
    }
    @Override public void onEnd( WindowInsetsAnimationCompat animation) {
        // Acts only if onPrepare flagged a deferred animation and this ending animation includes a
        // deferred type; the re-dispatch calls onApplyWindowInsets again with the last insets.
        if (deferredInsets && (animation.getTypeMask() & deferredInsetTypes) != 0) {
            deferredInsets = false;
            if (lastWindowInsets != null && view != null) {
                // Re-dispatch the deferred insets now that animation is finished
                ViewCompat.dispatchApplyWindowInsets(view, lastWindowInsets);
            }
        }
    }

    @Override public void onPrepare( WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & deferredInsetTypes) != 0) {
            // If we have a deferred inset type being animated, we need to defer our padding
            deferredInsets = true;
        }
    }

    /**
     * Runs on each animation frame with the same arithmetic as onApplyWindowInsets but only
     * updates the keyboard offset. The insets are returned unchanged, and padding and keyboard
     * height are left to onApplyWindowInsets.
     */
    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
        Insets deferredInsets = insets.getInsets(deferredInsetTypes);
        Insets removeFromPadding = insets.getInsets(persistentInsetTypes);
        Insets combined = Insets.max(Insets.subtract(deferredInsets, removeFromPadding), Insets.NONE);


        CustomMainActivity.setKeyboardYTranslation(combined.bottom - combined.top);

        Log.d("RootViewDefCallback",combined.toString());
        return insets;
    }
}
