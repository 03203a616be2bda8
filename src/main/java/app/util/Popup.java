package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * Modal message box: a full-screen dim overlay over the first child of android.R.id.content with a
 * centred panel holding an optional image, the message, messageLayout for extra views and a row of
 * buttons. A String message is read as HTML, with "\n" as a line break. Each button closes the
 * popup and then runs its action (null runs nothing).
 *
 * When backStack (a list of Runnables, of any declared type) is non-null, a close task is added to it
 * while the popup is open, so the activity's back handling (which runs the last entry) reaches the
 * popup. That task closes the popup only after enableBackKey; before that the back key is swallowed.
 */
public class Popup {
	public final RelativeLayout   overlay;
	public final LinearLayout     panel;
	public final LinearLayout     messageLayout;
	public Button                 button1;
	public Button                 button2;
	/** Runs once when the popup closes. */
	public Runnable               onDismiss;

	private final ArrayList                     backStack;
	private final Runnable                      backTask;
	private final LinearLayout                  buttonRow;
	private boolean                             backKeyEnabled = false;
	private boolean                             closed = false;

	public Popup(Context context, ArrayList backStack, CharSequence message, String label1) {
		this(context, backStack, message, label1, null, null, null, null, null, null, null);
	}

	public Popup(Context context, ArrayList backStack, CharSequence message, String label1, Runnable action1) {
		this(context, backStack, message, label1, action1, null, null, null, null, null, null);
	}

	public Popup(Context context, ArrayList backStack, CharSequence message, String label1, Runnable action1,
	             String label2, Runnable action2) {
		this(context, backStack, message, label1, action1, label2, action2, null, null, null, null);
	}

	public Popup(Context context, ArrayList backStack, CharSequence message, String label1, Runnable action1,
	             String label2, Runnable action2, String label3, Runnable action3) {
		this(context, backStack, message, label1, action1, label2, action2, label3, action3, null, null);
	}

	/**
	 * Shows the popup at once. A null label leaves its button out.
	 */
	public Popup(final Context context, ArrayList backStack, CharSequence message, String label1, Runnable action1,
	             String label2, Runnable action2, String label3, Runnable action3, String label4, Runnable action4) {
		this.backStack = backStack;
		overlay = new RelativeLayout(context);
		overlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		                                                        RelativeLayout.LayoutParams.MATCH_PARENT));
		overlay.setBackgroundColor(Color.argb(150, 50, 50, 50));
		// Clickable, so touches on the dim area don't reach the views below.
		overlay.setClickable(true);

		int pad = dp(context, 16);
		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);
		panel.setPadding(pad, pad, pad, pad);
		panel.setBackgroundColor(Color.rgb(235, 235, 235));
		panel.setClickable(true);
		RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		                                                                          RelativeLayout.LayoutParams.WRAP_CONTENT);
		panelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		panelParams.setMargins(pad, pad, pad, pad);
		overlay.addView(panel, panelParams);

		messageLayout = new LinearLayout(context);
		messageLayout.setOrientation(LinearLayout.VERTICAL);
		panel.addView(messageLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		                                                           LinearLayout.LayoutParams.WRAP_CONTENT));
		if (message != null && message.length() > 0) {
			TextView text = new TextView(context);
			text.setTextColor(Color.rgb(30, 30, 30));
			text.setTextSize(18);
			text.setText(message instanceof String ? Html.fromHtml(((String) message).replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY) : message);
			messageLayout.addView(text);
		}

		buttonRow = new LinearLayout(context);
		buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);
		// Message and buttons wrap their content, so they, and not only an added image, set the panel's width.
		panel.addView(buttonRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		                                                       LinearLayout.LayoutParams.WRAP_CONTENT));
		button1 = addButton(context, label1, action1);
		button2 = addButton(context, label2, action2);
		addButton(context, label3, action3);
		addButton(context, label4, action4);

		if (backStack != null) {
			backTask = new Runnable() {
				public void run() {
					if (backKeyEnabled)
						close(context, true);
				}
			};
			backStack.add(backTask);
		} else
			backTask = null;

		ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).addView(overlay);
	}

	private Button addButton(final Context context, String label, final Runnable action) {
		if (label == null)
			return null;
		Button button = new Button(context);
		button.setText(label);
		button.setAllCaps(false);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close(context, true);
				if (action != null)
					action.run();
			}
		});
		buttonRow.addView(button);
		return button;
	}

	/**
	 * Puts a width x height pixel image above the message.
	 */
	public void addImage(Context context, int resId, int width, int height) {
		ImageView image = new ImageView(context);
		image.setImageResource(resId);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		panel.addView(image, 0, new LinearLayout.LayoutParams(width, height));
	}

	/**
	 * Puts a view of width x height dp above the message.
	 */
	public void addView(View view, int width, int height) {
		Context context = view.getContext();
		panel.addView(view, 0, new LinearLayout.LayoutParams(dp(context, width), dp(context, height)));
	}

	/**
	 * A tap on the dim area outside the panel closes the popup.
	 */
	public void setDismissOnTouch(final Context context) {
		overlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close(context, true);
			}
		});
	}

	/**
	 * Lets the back key close the popup.
	 */
	public void enableBackKey() {
		backKeyEnabled = true;
	}

	/**
	 * Removes the popup and its back stack entry; later calls do nothing. runOnDismiss false skips
	 * onDismiss.
	 */
	public void close(Context context, boolean runOnDismiss) {
		if (closed)
			return;
		closed = true;
		if (backStack != null)
			backStack.remove(backTask);
		ViewGroup parent = (ViewGroup) overlay.getParent();
		if (parent != null)
			parent.removeView(overlay);
		if (runOnDismiss && onDismiss != null)
			onDismiss.run();
	}

	private static int dp(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
