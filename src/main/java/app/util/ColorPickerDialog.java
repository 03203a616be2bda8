/*
 * Shows a dialog holding a 200×200 colour wheel: a gradient ring around a disc filled with the
 * current colour. Touching or dragging on the ring sets the disc's colour from the angle of the
 * touch. A press that starts and ends inside the disc passes the disc colour to the caller's
 * listener. The dialog wraps that listener so that a selection also closes it.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {
	public interface   OnColorSelectedListener {
		void      onColorSelected(int color);
	}

	private OnColorSelectedListener   listener;
	private int                       initialColor;
	
	public ColorPickerDialog(Context context, OnColorSelectedListener initialListener, int initialColor) {
		super(context);
		
		listener = initialListener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The wrapper calls the caller's listener first and then dismisses the dialog.
		OnColorSelectedListener   colorListener = new OnColorSelectedListener() {
			@Override
			public void      onColorSelected(int color) {
				listener.onColorSelected(color);
				dismiss();
			}
		};
		
		setContentView(new ColorWheelView(getContext(), colorListener, initialColor));
		setTitle("Pick a Color");
	}

	private static class ColorWheelView extends View {
		private Paint                      ringPaint;
		private Paint                      centerPaint;
		private final int[]                colors;
		private OnColorSelectedListener    listener;
		private boolean                    pressedInCenter;
		private boolean                    centerHighlighted;

		ColorWheelView(Context context, OnColorSelectedListener mainListener, int initialColor) {
			super(context);

			listener        = mainListener;
			// The stops are spread evenly around the ring; the first and last are equal, so the
			// ring joins without a seam, and interpolateColor reads the same array so the picked
			// colour matches the drawn one.
			colors          = new int[] {0xFFFF0000, 0xFFFFFF55, 0xFF00FF00, 0xFF0000FF, 0xFFFF00FF,
			                             0xFF880000, 0xFF003300, 0xFF000088, 0xFFFFFFFF, 0xFF000000, 0xFFFF0000};
			ringPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
			SweepGradient   shader;

			// The gradient is centred at the origin because onDraw moves the canvas origin to the
			// wheel's centre at (100, 100).
			shader = new SweepGradient(0, 0, colors, null);
			ringPaint.setShader(shader);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(32);

			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(initialColor);
			centerPaint.setStrokeWidth(5);
		}

		private int lerpChannel(int colorA, int colorB, float t) {
			// Blends one 0–255 channel linearly, for example t = 0.5 between 0 and 255 gives 0 +
			// round(127.5) = 128.
			return colorA + Math.round(t * (colorB - colorA));
		}

		private int interpolateColor(int[] palette, float unit) {
			if (unit <= 0)
				return palette[0];
			if (unit >= 1)
				return palette[palette.length - 1];

			// With 11 stops there are 10 segments, so unit 0.25 gives 2.5, which blends stop 2 and
			// stop 3 half and half; the clamps above keep index + 1 inside the array.
			float   paletteLength = (palette.length - 1);
			float   multUnit = unit * paletteLength;
			int     paletteStopIndex = (int) multUnit;
			float   paletteStopBlend = multUnit - paletteStopIndex;
			int     colorA = palette[paletteStopIndex];
			int     colorB = palette[paletteStopIndex + 1];

			return Color.argb(lerpChannel(Color.alpha(colorA), Color.alpha(colorB), paletteStopBlend),
			                  lerpChannel(Color.red(colorA), Color.red(colorB), paletteStopBlend),
			                  lerpChannel(Color.green(colorA), Color.green(colorB), paletteStopBlend),
			                  lerpChannel(Color.blue(colorA), Color.blue(colorB), paletteStopBlend));
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// The radius keeps the 32 px stroke inside the 200 px box: 100 − 16 = 84.
			float r = 100 - ringPaint.getStrokeWidth() * 0.5f;

			canvas.translate(100, 100);
			canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
			canvas.drawCircle(0, 0, 32, centerPaint);
			if (pressedInCenter) {
				// setAlpha changes the paint's colour, so the colour is saved here and restored
				// below; otherwise the picked colour would come out with the outline's alpha.
				int   basePaintColor = centerPaint.getColor();
				
				centerPaint.setStyle(Paint.Style.STROKE);
				// The outline around the disc is fully opaque while the finger stays inside it and
				// half transparent once the finger has moved out.
				if (centerHighlighted)
					centerPaint.setAlpha(0xFF);
				else
					centerPaint.setAlpha(0x80);
				canvas.drawCircle(0, 0, 32 + centerPaint.getStrokeWidth(), centerPaint);
				centerPaint.setStyle(Paint.Style.FILL);
				centerPaint.setColor(basePaintColor);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The size is fixed whatever the spec, matching the hard-coded centre at 100 used for
			// drawing and for touch.
			setMeasuredDimension(200, 200);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Coordinates are relative to the wheel's centre.
			float   x = event.getX() - 100;
			float   y = event.getY() - 100;
			boolean inCenter = Math.hypot(x, y) <= 32;
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pressedInCenter = inCenter;
					if (inCenter) {
						centerHighlighted = true;
						break;
					}
					// a press on the ring picks its colour right away
				case MotionEvent.ACTION_MOVE:
					// For a press that began in the disc, moves only toggle the highlight, and a
					// redraw happens only when the highlight changes.
					if (pressedInCenter) {
						if (centerHighlighted == inCenter)
						   return true;
						centerHighlighted = inCenter;
					} else {
						float   angle = (float) Math.atan2(y, x);
						// atan2 returns −π to π, and dividing by 2π and wrapping negatives gives 0
						// to 1 around the circle; a touch straight above the centre (y = −100)
						// gives −0.25, which becomes 0.75.
						float   unit = angle / 6.283185f;

						if (unit < 0)
							unit += 1;

						centerPaint.setColor(interpolateColor(colors, unit));
					}
					break;
				case MotionEvent.ACTION_UP:
					// A colour is chosen only when the press began in the disc and ends inside it;
					// releasing after a drag on the ring changes nothing more.
					if (pressedInCenter) {
						if (inCenter)
							listener.onColorSelected(centerPaint.getColor());
						pressedInCenter = false;
					} else
						return true;
					break;
				default:
					// Any other action returns without a redraw.
					return true;
			}
			invalidate();
			return true;
		}
	}
}
