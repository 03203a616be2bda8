/*
 * Lets the user pick an image through the system chooser, scales it, and shows a popup preview
 * with rotate and re-pick controls before accepting it. addChangeButton makes a small button in a
 * parent that opens the chooser and shows the accepted image; addActionButton attaches the chooser
 * to an existing view. The hosting activity must pass its results to onActivityResult, which
 * handles only this instance's request code. On OK the result is left in userBitmap and changed,
 * and the optional callback runs.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;

import org.obvibex.keyboard.Keyboard;
import org.obvibex.keyboardpro.R;

public class ImageSelector {
	/**
	 * Each new instance takes the next count as its request code, so several selectors in one
	 * activity get distinct codes, starting at 1.
	 */
	private static int   instanceCount = 0;

	public Bitmap              userBitmap;

	public boolean             changed = false;

	/**
	 * Mode values compared with currentMode, which stays 0 until an add method runs; in that case
	 * OK only runs the callback.
	 */
	private int                actionMode = 1;
	private int                changeMode = 2;

	public ImageButton         changeButton;
	private int                currentMode = 0;

	public int                 requestCode;
	public boolean             square = true;
	/**
	 * Target edge in pixels: square mode outputs size×size, and other modes shrink the longer side
	 * to size.
	 */
	public int                 size = 500;
	public String              label;
	public Runnable            changeCallback;

	private String             okLabel = "✔ OK";

	public ImageSelector(boolean isSquare, int wantedSizeOfImage) {
		instanceCount++;

		requestCode = instanceCount;
		square = isSquare;
		size = wantedSizeOfImage;
	}

	private View.OnClickListener    createPickerClickListener(final Activity activity) {
		return new View.OnClickListener() {
			@Override
			public void        onClick(View v) {
				Intent            intent = new Intent();

				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
			}
		};
	}

	public void       onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data, final ArrayList<Runnable> popups) {
		// Results with another request code, cancelled picks, and results without a data URI are
		// ignored.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

			Uri imageUri = data.getData();
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
				Bitmap   scaledBitmap = null;

				if (square) {
					// scale the shorter side to size, then crop the centre square
					if (bitmap.getWidth() < bitmap.getHeight()) {
						scaledBitmap = this.userBitmap;
						// Example with size 500: a 1000×2000 image scales to 500×1000, and the
						// crop starts at y = (1000 − 500) / 2 = 250.
						scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, bitmap.getHeight() * size / bitmap.getWidth(), true);
						if (scaledBitmap != null)
							userBitmap = Bitmap.createBitmap(scaledBitmap, 0, (scaledBitmap.getHeight() - size) / 2, size, size);
					} else {
						scaledBitmap = this.userBitmap;
						scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * size / bitmap.getHeight(), size, true);
						if (scaledBitmap != null)
							userBitmap = Bitmap.createBitmap(scaledBitmap, (scaledBitmap.getWidth() - size) / 2, 0, size, size);
					}
				} else {
					// Only images with a side over size are shrunk, keeping the aspect ratio, for
					// example 800×400 becomes 500×250.
					if (bitmap.getWidth() > size || bitmap.getHeight() > size) {
						AppUtils.log("ImageSelector: Scale");
						if (bitmap.getWidth() < bitmap.getHeight())
							this.userBitmap = Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth() * size / bitmap.getHeight()), size, true);
						else
							this.userBitmap = Bitmap.createScaledBitmap(bitmap, size, (int) ((float) bitmap.getHeight() * size / bitmap.getWidth()), true);
					} else {
						AppUtils.log("ImageSelector: Don't scale, because Width is " + bitmap.getWidth() + " and height is " + bitmap.getHeight());
						// Smaller images are kept at their size as a mutable copy.
						userBitmap = bitmap.copy(bitmap.getConfig(), true);
					}
				}

				// The identity checks stop these recycles from freeing the bitmap that became
				// userBitmap.
				if (bitmap != null && bitmap != userBitmap)
					bitmap.recycle();
				if (scaledBitmap != null && scaledBitmap != userBitmap)
					scaledBitmap.recycle();

				if (userBitmap == null)
					return;

				if (label == null)
					label = "";
				// Cancel runs an empty action: userBitmap already holds the new image, but changed
				// stays as it was and no callback runs.
				final Popup popup = new Popup(activity, popups, label, Keyboard.Companion.getStringResource(R.string.Cancel), new Runnable() {
					@Override
					public void run() {

					}
				}, okLabel, new Runnable() {
					@Override
					public void run() {
						// In change mode OK shows the image on the change button; in both modes it
						// sets changed and then runs the callback.
						if (changeButton != null && userBitmap != null && currentMode == changeMode) {
							changeButton.setImageBitmap(userBitmap);
							changed = true;
						}
						if (userBitmap != null && currentMode == actionMode) {
							AppUtils.log("ImageSelector: Going to run runnable!");
							changed = true;
						}
						if (changeCallback != null)
							changeCallback.run();
					}
				});

				AppUtils.log("ImageSelector: Made Popup");
				popup.messageLayout.setGravity(Gravity.CENTER_HORIZONTAL);

				LinearLayout       imageView = new LinearLayout(activity);

				imageView.setOrientation(LinearLayout.VERTICAL);
				popup.messageLayout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				                                                                     LinearLayout.LayoutParams.MATCH_PARENT));

				final ImageButton  imageButton = new ImageButton(activity);
				imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.addView(imageButton, new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx((float) 130.0),
				                                                             Keyboard.Companion.dpToPx((float) 130.0)));

				if (userBitmap.isRecycled()) {
					AppUtils.log("ImageSelector: Trying to set a recycled image to Preview!");
					return;
				} else
					imageButton.setImageBitmap(userBitmap);

				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void      onClick(View v) {
						// Closes the preview and opens the chooser again with the same request
						// code, so the new pick comes back through this method and builds a fresh
						// popup.
						popup.close(activity, true);
						Intent            i = new Intent();

						i.setType("image/*");
						i.setAction(Intent.ACTION_GET_CONTENT);
						activity.startActivityForResult(Intent.createChooser(i, "Select Picture"), ImageSelector.this.requestCode);
					}
				});

				Button     rotateCcwButton = new Button(activity);

				rotateCcwButton.setText(R.string.rotate);
				rotateCcwButton.setTextSize(16);
				imageView.addView(rotateCcwButton);

				rotateCcwButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void      onClick(View v) {

						Matrix matrix = new Matrix();
						// Each tap turns the current image 90° and replaces userBitmap with the
						// rotated copy.
						matrix.postRotate(90);
						userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);

						imageButton.setImageBitmap(userBitmap);
					}
				});
			} catch (IOException e) {
				// If loading the URI fails, the error is reported and logged, and no popup is
				// shown.
				Keyboard.Companion.sendEvent("e", "Error creating user image: " + e.getMessage());
				AppUtils.log("ImageSelector: Got error " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public void        addChangeButton(final Activity activity, ViewGroup parent, String labeli, Runnable doAfterChanging) {
		AppUtils.log("ImageSelector: Creating Change Button with id " + requestCode);

		changeCallback = doAfterChanging;
		currentMode = changeMode;
		label = labeli;
		changeButton = new ImageButton(activity);
		changeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A 20 dp square button, which is stretched to fill its cell when the parent is a
		// GridLayout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx((double) 20.0),
		                                                                 Keyboard.Companion.dpToPx((double) 20.0));
		parent.addView(changeButton, params);

		if (changeButton.getLayoutParams() instanceof GridLayout.LayoutParams)
			((GridLayout.LayoutParams) changeButton.getLayoutParams()).setGravity(Gravity.FILL);
		changeButton.setOnClickListener(createPickerClickListener(activity));
	}

	public void        addActionButton(View who, String wantedLabel, String ok, Runnable doAfterChanging) {
		AppUtils.log("ImageSelector: Creating Action Button with id " + requestCode);

		okLabel = ok;
		currentMode = actionMode;
		changeCallback = doAfterChanging;
		label = wantedLabel;
		// The view's context must be an Activity, or this cast throws.
		who.setOnClickListener(createPickerClickListener((Activity) who.getContext()));
	}

}
