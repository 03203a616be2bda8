/*
 * Shrinks the font so the current text fits on one line across the view's width. It
 * binary-searches sizes on a copy of the view's paint. A fit runs whenever the text changes, and
 * during measure when the width spec differs from the last one fitted. originalTextSize holds the
 * caller's chosen size and caps every fit, and the textSizeSet flag stops the fit's own size
 * change from overwriting it.
 */
package app.util;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;

public class AutoFitTextView extends AppCompatTextView {
	public float      originalTextSize;
	Paint             paint;

	/**
	 * Width used when the view has no positive width yet, for example before its first layout;
	 * setTextWithWidth sets it.
	 */
	private int       fallbackWidth = 0;
	/**
	 * Width spec of the last fit, so repeated measure passes with an unchanged spec skip the
	 * search.
	 */
	private int       lastWidthSpec = -1;
	/**
	 * Raised just before the fit applies its size, so the two-argument setTextSize keeps
	 * originalTextSize for that one call and then clears the flag.
	 */
	private boolean   textSizeSet = false;
	
	public AutoFitTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.set(getPaint());
		originalTextSize = getTextSize();
	}

	/*
	Re size the font so the specified text fits in the text box assuming the text box is the specified width.
	 */
	private void fitText(String text, int textWidth)
	{
		int     targetWidth = textWidth;
		
		if (targetWidth <= 0)
			targetWidth = fallbackWidth;
		if (targetWidth <= 0)
			return;
		
		// Padding is taken off, so a 300 px width with 10 px padding on each side leaves 280 px
		// for the text.
		textWidth = targetWidth - getPaddingLeft() - getPaddingRight();

		float   trySize = 100;                                          // max size defaults to 100
		float   low     = 2;                                            // min size defaults to 2
		if (getPaint() == null) {
			AppUtils.log("FontFit: Paint was null.");
			paint = new Paint();
		} else
			paint.set(getPaint());

		/*  Loop through until we are within half a pixel */
		while(trySize - low > 0.5f)
		{
			// Each pass halves the range from 2 to 100, so about 8 passes bring it under half a
			// pixel (98 / 256 ≈ 0.38); low only ever takes sizes that measured narrower than the
			// target.
			float   size = (trySize + low)/2;
			paint.setTextSize(size);

			if (paint.measureText(text) >= textWidth)
				trySize = size; /* too big */
			else
				low = size; /* too small */
		}
		
		textSizeSet = true;
		// Paint sizes are in pixels, so the result is applied in px and capped so that short text
		// never grows past the caller's size.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(low, originalTextSize));
	}

	public void      setTextWithWidth(CharSequence text, int width) {
		fallbackWidth = width;
		setText(text);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only a spec equal to 0 (UNSPECIFIED mode with size 0) is excluded here, along with
		// repeats of the last spec.
		if (widthMeasureSpec != lastWidthSpec && widthMeasureSpec != MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int   width = MeasureSpec.getSize(widthMeasureSpec);
			int   height = getMeasuredHeight();
	
			fitText(getText().toString(), width);
			// Reports the full spec width instead of the width super measured, while keeping
			// super's height.
			setMeasuredDimension(width, height);
			lastWidthSpec = widthMeasureSpec;
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		// getWidth() is 0 before layout, and in that case fitText falls back to fallbackWidth.
		fitText(text.toString(), getWidth());
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		originalTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (!textSizeSet)
			originalTextSize = getTextSize();
		else
			textSizeSet = false;
	}

}
