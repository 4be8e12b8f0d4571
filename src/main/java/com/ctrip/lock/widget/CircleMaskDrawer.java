/*
 * Paints a background into a new offscreen bitmap and copies it onto the given canvas. The steps
 * are a grey layer, the fill colour shifted down 5 pixels, a large grey circle centred above the
 * top edge, and then the same circle 5 pixels higher in XOR mode. Because everything beneath is
 * opaque, the XOR circle clears its area, leaving a curved cut-out along the top edged by a grey
 * arc about 5 pixels thick.
 */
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

    public void draw(Canvas canvas, int width, int height, int color) {
        drawMask(canvas, width, height, color);
    }

    private void drawMask(Canvas canvas, int width, int height, int color) {
        // A new bitmap of the full view size is allocated on every draw.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(bitmap);
        this.fillPaint.setColor(color);
        this.fillPaint.setAntiAlias(true);
        int rimColor = Color.parseColor("#cccccc");
        this.fillPaint.setColor(rimColor);
        maskCanvas.drawRect(0.0f, 0.0f, width, height, this.fillPaint);
        maskCanvas.save();
        maskCanvas.translate(0.0f, 5.0f);
        this.fillPaint.setColor(color);
        maskCanvas.drawRect(0.0f, 0.0f, width, height, this.fillPaint);
        maskCanvas.restore();
        // Example: width 300 gives sqrt(100² + 150²) ≈ 180.3; with the centre at y = -150 the
        // circle reaches about 30 pixels below the top edge. The int divisions drop remainders
        // first.
        float radius = (float) Math.sqrt((((float) (width / 3)) * ((float) (width / 3))) + (((float) (width / 2)) * ((float) (width / 2))));
        float centerX = width / 2;
        this.fillPaint.setColor(rimColor);
        maskCanvas.drawCircle(centerX, -(width / 2), radius, this.fillPaint);
        maskCanvas.save();
        maskCanvas.translate(0.0f, -5.0f);
        this.xfermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
        this.fillPaint.setXfermode(this.xfermode);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAlpha(255);
        // Together with the shift above, this puts the XOR circle's centre at (centerX, -width/2 -
        // 5), 5 pixels above the grey one.
        maskCanvas.translate(centerX, -(width / 2));
        maskCanvas.drawCircle(0.0f, 0.0f, radius, this.fillPaint);
        maskCanvas.restore();
        // Clears the XOR mode so later fills with this shared paint draw normally.
        this.fillPaint.setXfermode(null);
        canvas.save();
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, this.bitmapPaint);
        canvas.restore();
    }
}
