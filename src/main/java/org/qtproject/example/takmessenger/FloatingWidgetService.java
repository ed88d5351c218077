/*
 * start stores the text in static fields and starts the service. Each onStartCommand then builds a
 * WidgetViewCall and adds it as an overlay window, sized and placed by the view's gWidth, gHeight,
 * gX and gY. A repeated start replaces the existing view instead of stacking a second one, and
 * onDestroy removes it. getMeasureSize and getRoundedCroppedBitmap are static helpers that do not
 * depend on the service instance.
 */
package org.qtproject.example.takmessenger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * While running, shows a WidgetViewCall with gTitle and gText over other apps; touching it reopens
 * the app.
 */
public class FloatingWidgetService extends Service {
    public static int gRadius = 12;
    public static Bitmap gPhoto;
    /**
     * Shared mutable statics: a later start overwrites the title and text for any widget built
     * afterwards.
     */
    public static String gTitle = "";
    public static String gText = "";

    private WindowManager mWindowManager;
    private WidgetViewCall mWidget;

    public static void start(Context context, String title, String text) {
        gTitle = title;
        gText = text;
        // startService on a service that is already running calls onStartCommand again, which is
        // what rebuilds the widget with the new text.
        context.startService(new Intent(context, FloatingWidgetService.class));
    }

    public static Point getMeasureSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Returns pixels, not density-independent units.
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The photo scaled to a size x size square with corners of the given radius; without a photo,
     * a plain grey square.
     */
    public static Bitmap getRoundedCroppedBitmap(Bitmap photo, int size, int radius) {
        // Clamped to at least 1 because createBitmap rejects a zero or negative size; for example,
        // size 0 gives a 1x1 bitmap, and its corners use the given radius.
        Bitmap output = Bitmap.createBitmap(Math.max(size, 1), Math.max(size, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (photo != null) {
            // The photo is scaled to exactly the output size, ignoring its aspect ratio, so the
            // shader covers the whole rounded rectangle.
            paint.setShader(new BitmapShader(Bitmap.createScaledBitmap(photo, output.getWidth(), output.getHeight(), true),
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(Color.GRAY);
        }
        canvas.drawRoundRect(new RectF(0, 0, output.getWidth(), output.getHeight()), radius, radius, paint);
        return output;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removes the previous view first; otherwise adding a second widget would leave the first
        // one on screen with no reference to remove it.
        if (mWidget != null) {
            mWindowManager.removeView(mWidget);
        }
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWidget = new WidgetViewCall(this);
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission or addView fails;
        // FLAG_NOT_FOCUSABLE lets key input go to the window beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                mWidget.gWidth, mWidget.gHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // TOP | START makes gX and gY offsets from the top-left corner of the screen.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = mWidget.gX;
        params.y = mWidget.gY;
        mWindowManager.addView(mWidget, params);
        // With NOT_STICKY, a killed process does not recreate the service, so the widget stays
        // gone until start is called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWidget != null) {
            mWindowManager.removeView(mWidget);
            mWidget = null;
        }
    }
}
