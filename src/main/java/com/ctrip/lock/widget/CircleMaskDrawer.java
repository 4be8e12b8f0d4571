package com.ctrip.lock.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

public class CircleMaskDrawer {
    Paint bitmapPaint = new Paint();
    Paint fillPaint = new Paint();
    Xfermode xfermode;

    public void draw(Canvas canvas, int i, int i2, int i3) {
        drawMask(canvas, i, i2, i3);
    }

    private void drawMask(Canvas canvas, int i, int i2, int i3) {
        // A new bitmap the view's size is built on each call; zero width or height makes
        // createBitmap throw.
        Bitmap createBitmap = Bitmap.createBitmap(i, i2, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(createBitmap);
        this.fillPaint.setColor(i3);
        this.fillPaint.setAntiAlias(true);
        int parseColor = Color.parseColor("#cccccc");
        this.fillPaint.setColor(parseColor);
        canvas2.drawRect(0.0f, 0.0f, (float) i, (float) i2, this.fillPaint);
        canvas2.save();
        // The colour layer is offset 5 px down, leaving a 5 px grey band along the top edge.
        canvas2.translate(0.0f, 5.0f);
        this.fillPaint.setColor(i3);
        canvas2.drawRect(0.0f, 0.0f, (float) i, (float) i2, this.fillPaint);
        canvas2.restore();
        // Circle centred half a width above the top; e.g. width 300 gives sqrt(100^2 + 150^2) ≈
        // 180 px, dipping about 30 px into the view.
        float sqrt = (float) Math.sqrt((double) ((((float) (i / 3)) * ((float) (i / 3))) + (((float) (i / 2)) * ((float) (i / 2)))));
        float f = (float) (i / 2);
        this.fillPaint.setColor(parseColor);
        canvas2.drawCircle(f, (float) (-(i / 2)), sqrt, this.fillPaint);
        canvas2.save();
        // XOR against the opaque bitmap clears the second, 5 px higher circle, leaving the first
        // only as a 5 px grey rim.
        canvas2.translate(0.0f, -5.0f);
        this.xfermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
        this.fillPaint.setXfermode(this.xfermode);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAlpha(255);
        canvas2.translate(f, (float) (-(i / 2)));
        canvas2.drawCircle(0.0f, 0.0f, sqrt, this.fillPaint);
        canvas2.restore();
        // Reset so the shared paint does not carry XOR into the next call.
        this.fillPaint.setXfermode(null);
        canvas.save();
        canvas.drawBitmap(createBitmap, 0.0f, 0.0f, this.bitmapPaint);
        canvas.restore();
    }
}
