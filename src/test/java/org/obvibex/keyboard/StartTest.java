package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Loading opens the hub; the privacy consent on the first start; back asks before exiting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class StartTest extends AppTest {
    @Test
    public void consentAcceptedOnceIsNotAskedOnTheNextStart() throws Exception {
        ActivityController<Loading> loading = Robolectric.buildActivity(Loading.class).setup();
        settle(600);
        ActivityController<Room> room = Robolectric.buildActivity(Room.class,
                shadowOf(loading.get()).getNextStartedActivity()).setup();
        settle(500);
        button(room.get(), "Accept").performClick();
        room.pause().stop().destroy();
        loading.pause().stop().destroy();

        newProcess();
        Room again = startApp();
        assertNull(findButton(again.getWindow().getDecorView(), "Accept"));
        assertNull(findButton(again.getWindow().getDecorView(), "I decline"));
    }

    @Test
    public void declineClosesTheApp() throws Exception {
        Room room = startApp();
        button(room, "I decline").performClick();
        assertTrue(room.isFinishing());
    }

    @Test
    public void backWithNothingPendingAsksBeforeExiting() throws Exception {
        Room room = startApp();
        button(room, "Accept").performClick();
        button(room, "OK").performClick();
        room.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Exit?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertTrue(room.isFinishing());
    }

    private static Button button(Activity activity, String label) {
        Button button = findButton(activity.getWindow().getDecorView(), label);
        if (button == null) {
            throw new AssertionError("no button " + label);
        }
        return button;
    }

    private static Button findButton(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
