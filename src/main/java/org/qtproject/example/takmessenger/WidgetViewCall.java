/*
 * Draws a floating call banner: a translucent rounded rectangle with a rounded avatar, a title and
 * a text line. It is sized from an em unit and filled from FloatingWidgetService's static title,
 * text and photo at construction. A touch-down reopens CustomMainActivity and, once loading has
 * finished, opens the streaming dialog if streaming is active, otherwise the call dialog.
 */
package org.qtproject.example.takmessenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;

/*this class makes a view with navatel appearance signature. This view should handle touch event so
that app should reopen and go to calling dialog or streaming
 */
class WidgetViewCall extends ViewGroup {
    private Context mContext;
    public String gTitle;
    public String gText;
    public int gX;
    public int gY;
    public int gWidth;
    public int gHeight;
    public float em=0;
    public int gRadius;
    public int gPadding;
    public int gAvatarSize;
    public Bitmap gPhoto;
    public WidgetViewCall(Context context)
    {
        super(context);
        mContext = context;

        Paint textPaint = new Paint();
        Paint.FontMetrics fmPaint = textPaint.getFontMetrics();
        float fontSizeInSp  = fmPaint.bottom - fmPaint.top;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // em is the default Paint's line height times scaledDensity. For example, a height of 15
        // at density 3 gives em 45, a 450 by 148 banner (3.3 × 45 = 148.5, truncated), padding 18
        // and avatar 112.
        em = fontSizeInSp * dm.scaledDensity;


        Point p = FloatingWidgetService.getMeasureSize(mContext);

        gWidth = (int) (10 * em );
        gHeight= (int) (3.3 * em);
        gX = (p.x - gWidth);
        gY= (int) (3 * em);
        // scaledDensity is truncated before multiplying, so a density of 2.625 scales the radius
        // by 2.
        gRadius =FloatingWidgetService.gRadius   *    ((int)(dm.scaledDensity));
        gPadding = (int)(0.4 * em);
        gAvatarSize = gHeight - 2 * gPadding;
        // Photo, title and text are copied once here; setText changes only gText and does not call
        // invalidate.
        gPhoto = FloatingWidgetService.getRoundedCroppedBitmap(FloatingWidgetService.gPhoto, gAvatarSize,gRadius);

        gTitle = FloatingWidgetService.gTitle;
        gText = FloatingWidgetService.gText;
        // ViewGroup skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    }

    public void setText(String text) {
        gText = text;
    }
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // here is where you actually paint the area/location

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth((int)(em*1));
        mPaint.setAntiAlias(true);

        RectF rectF = new RectF(0, 0, gWidth+gRadius, gHeight);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        // Alpha must follow setColor, which resets it. 200 of 255 leaves the background slightly
        // see-through, and 255 below restores full opacity for the photo and text.
        mPaint.setAlpha(200);

        canvas.drawRoundRect(rectF,gRadius,gRadius,mPaint);
        mPaint.setAlpha(255);

        canvas.drawBitmap(gPhoto,0 + gPadding*2,0 + gPadding,mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize((int) (em*0.9));
        // Both lines start four paddings past the avatar. With em 45 and padding 18, the title
        // baseline sits at 40 + 27 = 67 and the text baseline at 148 − 27 = 121.
        canvas.drawText(gTitle, 0 + gAvatarSize  + gPadding*4 , 0 + (int)(0.9*em) + (int)(1.5*gPadding), mPaint);

        mPaint.setTextSize((int) (em*0.65));
        canvas.drawText(gText, 0 + gAvatarSize  + gPadding*4 , 0 + gHeight -  (int)(1.5*gPadding), mPaint);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getActionMasked();

        // A down event is consumed at once; before loading finishes only the activity is opened.
        if (action == MotionEvent.ACTION_DOWN) {
            Intent myIntent = new Intent(mContext, CustomMainActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mContext.startActivity(myIntent);

            if(CustomMainActivity.mLoadFinished) {
                if (CustomMainActivity.isStreamingActive())
                    CustomMainActivity.openStreamingDialog();
                else
                    CustomMainActivity.openCallDialog();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

}
