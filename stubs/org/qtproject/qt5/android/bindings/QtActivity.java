// Stand-in for Qt for Android's host activity (org.qtproject.qt5.android.bindings.QtActivity), which is
// part of Qt's runtime and not in this repository. It is a plain Activity whose content view has one
// child, where Qt would put its rendering surface; the Qt runtime itself is not rebuilt here.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(new View(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }
}
