package org.qtproject.example.takmessenger;

import android.util.Log;
import android.view.View;

import f0.b_2;

import java.util.List;

import o0.a0;
import o0.m0_2;
import o0.n0_2;
import o0.r_2;

/**
 * Persistent inset types become view padding at once. Padding for deferred types waits until their
 * animation ends. The combined height is reported to CustomMainActivity as the keyboard state.
 */
public class RootViewDefCallback extends m0_2.b_2
        implements r_2
{
    private View view;
    private n0_2 lastWindowInsets;
    private boolean deferredInsets = false;
    private final int deferredInsetTypes;
    private final int persistentInsetTypes;

    public RootViewDefCallback( int persistentInsetTypes,  int deferredInsetTypes) {
        super(1);
        // A type in both masks would be handled twice, so any overlap is rejected.
        if ((persistentInsetTypes & deferredInsetTypes) != 0) {
            throw new IllegalArgumentException(
                    "persistentInsetTypes && deferredInsetTypes cannot contain any of the same WindowInsetsCompat"
                            + ".Type values");
        }

        this.persistentInsetTypes = persistentInsetTypes;
        this.deferredInsetTypes = deferredInsetTypes;
    }
    @Override
    public n0_2 onApplyWindowInsets( View v,  n0_2 insets) {
        this.view = v;
        lastWindowInsets = insets;
        Log.d("onApplyWindowInsets_before",insets.toString());

        b_2 deferredInsets = insets.a(deferredInsetTypes);
        b_2 removeFromPadding = insets.a(persistentInsetTypes);
        b_2 combined = b_2.a(b_2.c(deferredInsets, removeFromPadding), b_2.e);

        // For example, d = 900 and b = 60 give 840, which marks the keyboard active with that
        // height. Zero or less marks it inactive.
        int keyboardHeight = combined.d - combined.b;
        if(keyboardHeight > 0)
        {
            CustomMainActivity.setKeyboardActive(true);
            CustomMainActivity.setKeyboardHeight(keyboardHeight);
        }
        else
            CustomMainActivity.setKeyboardActive(false);



        // Padding is only changed when removeFromPadding.b is positive. Otherwise the previous
        // padding stays.
        if(removeFromPadding.b>0) {
            v.setPadding(
                    removeFromPadding.a, removeFromPadding.b,
                    removeFromPadding.c, removeFromPadding.d
            );
        }
        Log.d("onApplyWindowInsets_after",removeFromPadding.toString());

        // Consume the insets
        return n0_2.b;
    }
    @Override public void onEnd( m0_2 animation) {
        // The stored insets are dispatched again once, when the first deferred-type animation
        // ends.
        if (deferredInsets && (animation.a() & deferredInsetTypes) != 0) {
            deferredInsets = false;
            if (lastWindowInsets != null && view != null) {
                // Re-dispatch the deferred insets now that animation is finished
                a0.d(view, lastWindowInsets);
            }
        }
    }

    @Override public void onPrepare( m0_2 animation) {
        if ((animation.a() & deferredInsetTypes) != 0) {
            // If we have a deferred inset type being animated, we need to defer our padding
            deferredInsets = true;
        }
    }

    @Override
    public n0_2 onProgress(n0_2 insets, List<m0_2> runningAnimations) {
        b_2 deferredInsets = insets.a(deferredInsetTypes);
        b_2 removeFromPadding = insets.a(persistentInsetTypes);
        b_2 combined = b_2.a(b_2.c(deferredInsets, removeFromPadding), b_2.e);


        // Runs on every animation frame, so CustomMainActivity follows the moving offset. The
        // insets are returned unchanged.
        CustomMainActivity.setKeyboardYTranslation(combined.d - combined.b);

        Log.d("RootViewDefCallback",combined.toString());
        return insets;
    }
}
