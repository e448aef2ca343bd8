/*
 * Builds drawables that paint white text, sized to half the shorter side and centred, over a
 * filled circle or rounded rectangle.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the TextDrawable library, which no registry here serves: written from the app's calls alone.
 * A drawable that paints a short text in white on a round or round-cornered shape of one colour.
 */
public class TextDrawable extends Drawable {

    private final String text;
    private final int radius;
    private final boolean round;
    private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letters = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color, boolean round, int radius) {
        this.text = text;
        this.round = round;
        this.radius = radius;
        shape.setColor(color);
        letters.setColor(0xFFFFFFFF);
        letters.setTextAlign(Paint.Align.CENTER);
        // This stub always draws the text bold, unlike the TextDrawable library, whose builder
        // leaves it regular unless bold() is called.
        letters.setFakeBoldText(true);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color, true, 0);
        }

        public TextDrawable buildRoundRect(String text, int color, int radius) {
            return new TextDrawable(text, color, false, radius);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (round) {
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, shape);
        } else {
            canvas.drawRoundRect(new RectF(b), radius, radius, shape);
        }
        letters.setTextSize(Math.min(b.width(), b.height()) / 2f);
        float y = b.exactCenterY() - (letters.descent() + letters.ascent()) / 2;
        canvas.drawText(text, b.exactCenterX(), y, letters);
    }

    @Override
    public void setAlpha(int alpha) {
        shape.setAlpha(alpha);
        letters.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shape.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
