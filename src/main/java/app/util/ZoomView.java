package app.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container whose first child is scaled and moved with two fingers: the span zooms, the focus pans.
 * The child shows at (child x + panX) * realZoom, so panX and panY are in the child's own pixels and
 * are negative once it is moved left or up. zoom is the scale last asked for, realZoom the one shown
 * now; they differ while a move animates. Every touch also reaches the child, so one-finger touches
 * work as usual there. onUpdate runs after each change of scale or pan.
 */
public class ZoomView extends FrameLayout {

	private static final int ANIMATION_MS = 250;

	private final ScaleGestureDetector pinch;
	private float zoom = 1f, realZoom = 1f, panX, panY;
	private float focusX, focusY;
	private boolean overPinchable = true, overScrollHorizontal = true, overScrollVertical = true;
	private Runnable onUpdate;
	private ValueAnimator animator;

	public ZoomView(Context context) {
		super(context);
		pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				focusX = detector.getFocusX();
				focusY = detector.getFocusY();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The child point that was under the last focus stays under the new one.
				float x = focusX / realZoom - panX, y = focusY / realZoom - panY;
				float z = limitZoom(realZoom * detector.getScaleFactor());
				focusX = detector.getFocusX();
				focusY = detector.getFocusY();
				moveTo(z, focusX / z - x, focusY / z - y, 0);
				return true;
			}
		});
		pinch.setQuickScaleEnabled(false);
	}

	public float getZoom() {
		return zoom;
	}

	public float getRealZoom() {
		return realZoom;
	}

	public float getPanX() {
		return panX;
	}

	public float getPanY() {
		return panY;
	}

	/**
	 * Zooms to scale, over durationMs when it is above 0.
	 */
	public void setScale(float scale, int durationMs) {
		moveTo(scale, panX, panY, durationMs);
	}

	/**
	 * Pans horizontally to x, over durationMs when it is above 0.
	 */
	public void setOffset(float x, int durationMs) {
		moveTo(zoom, x, panY, durationMs);
	}

	public void zoomTo(float scale, boolean animate) {
		moveTo(scale, panX, panY, animate ? ANIMATION_MS : 0);
	}

	/**
	 * Pans to (x, y) in the pan values' sign: -300 shows the child from its x 300 on.
	 */
	public void scrollTo(float x, float y, boolean animate) {
		moveTo(zoom, x, y, animate ? ANIMATION_MS : 0);
	}

	/**
	 * A View scroll: shows the child from its point (x, y) on, that is panX -x and panY -y.
	 */
	@Override
	public void scrollTo(int x, int y) {
		moveTo(zoom, -x, -y, 0);
	}

	/**
	 * When false, a pinch cannot shrink the child below the size at which it covers this view.
	 */
	public void setOverPinchable(boolean overPinchable) {
		this.overPinchable = overPinchable;
	}

	/**
	 * When false, the child's left and right edges are kept outside this view.
	 */
	public void setOverScrollHorizontal(boolean overScrollHorizontal) {
		this.overScrollHorizontal = overScrollHorizontal;
	}

	/**
	 * When false, the child's top and bottom edges are kept outside this view.
	 */
	public void setOverScrollVertical(boolean overScrollVertical) {
		this.overScrollVertical = overScrollVertical;
	}

	public void setOnUpdate(Runnable onUpdate) {
		this.onUpdate = onUpdate;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		pinch.onTouchEvent(event);
		super.dispatchTouchEvent(event);
		return true;
	}

	/**
	 * The child is measured at the size it asks for, which may be larger than this view.
	 */
	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	private float limitZoom(float z) {
		View child = getChildAt(0);
		if (overPinchable || child == null || child.getWidth() == 0 || child.getHeight() == 0) return z;
		return Math.max(z, Math.max((float) getWidth() / child.getWidth(), (float) getHeight() / child.getHeight()));
	}

	private void moveTo(final float z, final float x, final float y, int durationMs) {
		zoom = z;
		if (animator != null) animator.cancel();
		if (durationMs <= 0) {
			show(z, x, y);
			return;
		}
		final float z0 = realZoom, x0 = panX, y0 = panY;
		animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMs);
		animator.addUpdateListener(a -> {
			float f = a.getAnimatedFraction();
			show(z0 + (z - z0) * f, x0 + (x - x0) * f, y0 + (y - y0) * f);
		});
		animator.start();
	}

	private void show(float z, float x, float y) {
		View child = getChildAt(0);
		if (child != null) {
			if (!overScrollHorizontal) x = limitPan(x, getWidth() / z - child.getWidth());
			if (!overScrollVertical) y = limitPan(y, getHeight() / z - child.getHeight());
			child.setPivotX(0);
			child.setPivotY(0);
			child.setScaleX(z);
			child.setScaleY(z);
			child.setTranslationX(x * z);
			child.setTranslationY(y * z);
		}
		realZoom = z;
		panX = x;
		panY = y;
		if (onUpdate != null) onUpdate.run();
	}

	/**
	 * Keeps pan between min and 0, or at 0 when the child is smaller than this view (min above 0).
	 */
	private static float limitPan(float pan, float min) {
		return Math.max(Math.min(pan, 0f), Math.min(min, 0f));
	}
}
