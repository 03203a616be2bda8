package org.obvibex.keyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A button drawn on the keyboard surface: one bitmap for its normal and one for its selected
 * state, an optional text centred on it, and a touch area that padding can widen.
 */
public class BitmapItem {

    // position and size on the screen, in pixels
    public int x, y, width, height;

    private final Bitmap bitmap;
    private final Bitmap selectedBitmap;
    private final Rect bounds = new Rect();
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean selected = false;
    private String text;
    private Paint textPaint;

    /**
     * The same bitmap is shown in both states.
     */
    public BitmapItem(Bitmap bitmap) {
        this(bitmap, bitmap);
    }

    public BitmapItem(Bitmap bitmap, Bitmap selectedBitmap) {
        this.bitmap = bitmap;
        this.selectedBitmap = selectedBitmap;
    }

    /**
     * Places the item with its top left corner at (x, y) and makes it size pixels wide. The height
     * keeps the bitmap's aspect ratio: a 100 x 50 bitmap resized to 40 is 20 high.
     */
    public void resize(float x, float y, float size) {
        this.x = (int) x;
        this.y = (int) y;
        width = (int) size;
        height = (int) (size * bitmap.getHeight() / bitmap.getWidth());
    }

    /**
     * Widens the touch area beyond the drawn bitmap by the given pixels on each side.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /**
     * True when the point lies in the bitmap or its padding.
     */
    public boolean contains(int px, int py) {
        return px >= x - paddingLeft && px < x + width + paddingRight
                && py >= y - paddingTop && py < y + height + paddingBottom;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The text is drawn over the bitmap, centred on it, with the given paint.
     */
    public void setText(String text, Paint paint) {
        this.text = text;
        this.textPaint = paint;
    }

    public void draw(Canvas canvas) {
        draw(canvas, null);
    }

    /**
     * Draws the selected bitmap while selected, else the normal one, scaled to the item's size.
     * The paint may be null.
     */
    public void draw(Canvas canvas, Paint paint) {
        bounds.set(x, y, x + width, y + height);
        canvas.drawBitmap(selected ? selectedBitmap : bitmap, null, bounds, paint);
        if (text != null) {
            // The baseline sits so that the text's middle meets the item's middle.
            canvas.drawText(text, x + width / 2f, y + (height - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
        }
    }
}
