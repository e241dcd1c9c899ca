package com.ralvatra.sensortesttool.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Marks the fingerprint sensor's hotzone: a solid circle in a small window of its own near the
 * bottom centre of the screen, over the test's screen. The window takes no focus and no touches,
 * so the screen below stays usable.
 */
public class HotzoneView extends View {
    private static final int SIZE_DP = 96;
    private static final int BOTTOM_MARGIN_DP = 64;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WindowManager mWindowManager;

    public HotzoneView(Context context) {
        super(context);
        mPaint.setColor(Color.GREEN);
    }

    /**
     * Shows the hotzone. Does nothing while it shows already.
     */
    public void addTo(WindowManager windowManager) {
        if (null != getParent()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(SIZE_DP * density);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.y = Math.round(BOTTOM_MARGIN_DP * density);
        windowManager.addView(this, params);
        mWindowManager = windowManager;
    }

    /**
     * Removes the hotzone where it shows.
     */
    public void removeFromWindow() {
        if (null != getParent()) {
            mWindowManager.removeViewImmediate(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
    }
}
