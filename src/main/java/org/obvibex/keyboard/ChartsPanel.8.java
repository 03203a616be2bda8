/*
 * Builds and drives a panel that lists chart songs inside the keyboard: a search bar, bold section
 * titles in a table, and table rows kept index-aligned with the songs list. Deleting a chart,
 * adding a favorite and removing a favorite each send a POST on a new background thread, then use
 * runOnUiThread to show the outcome, so the context must be an Activity. Auto-advance works
 * because buildButtons passes itself as playChart's completion callback, so each finished song
 * selects and highlights the next row until the list ends or the popin is dismissed. Closing fades
 * the root layout, clears the static loader list and removes this panel's entries from the back
 * stack.
 */
package org.obvibex.keyboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.obvibex.keyboardpro.R;

import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.Popup;
import app.util.SlidePanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ChartsPanel {

    // ── Layout references ─────────────────────────────────────────────────────
    RelativeLayout       rootLayout;

    TextView             titleView;

    /**
     * Only declared here; showRatingThanks and deleteChart create SlidePanel instances directly
     * without storing them in this field.
     */
    SlidePanel           toast;
    private ChartLoader          chartLoader;
    private RelativeLayout        controlBar;
    private EditText              searchField;
    private ImageView             coverView;

    /**
     * Removed from backStack when the panel closes, together with every runnable collected in
     * backRunnables.
     */
    private Runnable pendingAction;

    /**
     * The static fields below belong to the class, not to one panel, so every instance reads and
     * writes the same values.
     */
    static RelativeLayout overlay;
    static Handler handler;
    static final ArrayList<Integer> selectedIds = new ArrayList<>();
    static int pageSize = 7;
    /**
     * Cleared when any panel finishes its close animation, which affects loaders registered by
     * other instances too.
     */
    public static ArrayList<ChartLoader> chartLoaders = new ArrayList<>();
    TableLayout chartTable;
    ImageButton actionButton;
    /**
     * buildButtons checks this: once it reports dismissed, auto-advance stops and keep-screen-on
     * is switched off.
     */
    public SlidePanel popin;
    ViewGroup rootView;
    Context context;
    KeyboardWidget keyboard;
    Runnable onClose;

    // ── State ─────────────────────────────────────────────────────────────────
    int viewState = 0;
    boolean active = false;
    public boolean autoAdvance = true;
    /**
     * Index into both songs and rows; -1 means no song has been selected yet, and buildButtons
     * never plays index 0.
     */
    int selectedIndex = -1;
    /**
     * Set by buildButtons to the songId of the song it is about to play.
     */
    int appRatedState = -1;
    /**
     * Kept parallel to songs: buildButtons reads rows.get(i) and songs.get(i) with the same index,
     * so both lists must have the same order and length.
     */
    private ArrayList<TableRow> rows = new ArrayList<>();
    ArrayList<Runnable> backRunnables = new ArrayList<>();
    public ArrayList<ChartEntry> songs = new ArrayList<>();

    /**
     * Shared navigation stack that this panel passes to Popup and prunes in hideWithAnimation; it
     * must be assigned before either runs.
     */
    private ArrayList<Runnable> backStack;

    private float scale;

    public LinearLayout body;

    /**
     * Plain data holder for one chart row; fields are package-private and are read directly by the
     * panel code.
     */
    public static class ChartEntry {
        int     songId;
        int     chatId;
        String  title;
        String  artist;
        String  coverUrl;
        int     likes;
        int     likes2;
        int     comments;
        boolean hasCover;
        String  genre;
        int     count;

        /**
         * Starts every String as empty and every number as zero, so an entry built this way has no
         * null fields.
         */
        ChartEntry() {
            this.songId = 0;
            this.chatId = 0;
            this.title = "";
            this.artist = "";
            this.coverUrl = "";
            this.likes = 0;
            this.likes2 = 0;
            this.comments = 0;
            this.hasCover = false;
            this.genre = "";
            this.count = 0;
        }

        ChartEntry(int songId, int chatId, String title, String artist, String coverUrl,
                       int likes, int likes2, int comments, String genre, int count, boolean hasCover) {
            this.songId = songId;
            this.chatId = chatId;
            this.title = title;
            this.artist = artist;
            this.coverUrl = coverUrl;
            this.likes = likes;
            this.likes2 = likes2;
            this.comments = comments;
            this.genre = genre;
            this.count = count;
            this.hasCover = hasCover;
        }

    }

    /**
     * Builds a 20dp-padded grey bar with a 30dp check icon and the thank-you text, then shows it
     * in a SlidePanel for 3000 ms. All of the work is posted to the UI thread, so this method may
     * be called from a background thread.
     */
    private void showRatingThanks(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // Overwrites the shared body field, so body always refers to the most recent
                // message view.
                body = new LinearLayout(context);
                body.setBackgroundColor(Color.argb(240, 200, 200, 200));
                ImageView check = new ImageView(context);
                check.setImageResource(R.drawable.haken);
                body.addView(check, new LinearLayout.LayoutParams(Keyboard.companion.dpToPx(30), Keyboard.companion.dpToPx(30)));
                TextView message = Keyboard.companion.createTextView(context, Keyboard.companion.getString(R.string.ThankYouForRating));
                message.setGravity(Gravity.CENTER);
                message.setPadding(Keyboard.companion.dpToPx(20), 0, 0, 0);
                body.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                body.setPadding(Keyboard.companion.dpToPx(20), Keyboard.companion.dpToPx(20), Keyboard.companion.dpToPx(20), Keyboard.companion.dpToPx(20));
                // The panel's own view is made fully transparent (alpha 0) so that only body's
                // translucent grey shows.
                new SlidePanel((Activity) context, body, 10, 3000L, SlidePanel.companion.customBackground()).getView()
                        .setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
        });
    }

    /**
     * Sends the delete request on a new thread so that network work stays off the UI thread. The
     * response decides the outcome: exactly "[1]" means success, a two-element list puts its
     * second element in a popup, and any other result shows the generic delete-error popup.
     */
    private void deleteChart(final Context activityContext, final int chartId) {
        Thread deleteThread = new Thread() {
            public void run() {
                try {
                    HttpRequest post = new HttpRequest("https://charts.example/keyboard/chartdelete153326123.php", "UTF-8");

                    post.setHeader("User-Agent", "Music Keyboard");
                    post.addParam("user", Keyboard.companion.getUserName());
                    post.addParam("cid", "" + Keyboard.companion.getClientId());
                    post.addParam("chid", "" + chartId);
                    // Two credentials are sent: the password hashed with the salt, and a value
                    // derived from the client id with the same salt.
                    post.addParam("pw", PasswordHasher.hashPassword(Keyboard.companion.getPassword(), Keyboard.companion.getSalt()));
                    post.addParam("npw", "" + PasswordHasher.hashPasswordForId(Keyboard.companion.getClientId(), Keyboard.companion.getSalt()));
                    post.addParam("ver", "278");
                    post.addParam("country", CountryLookup.countryCode(context));
                    // Joins the device fingerprint, the hardware name and the screen size with
                    // '*', for example "fp*hw*1080x1920".
                    post.addParam("extra", Build.FINGERPRINT + "*" + Build.HARDWARE + "*"
                            + Keyboard.companion.getScreenWidth() + "x" + Keyboard.companion.getScreenHeight());
                    post.addParam("gog", AppUtils.accountInfo(context, Keyboard.companion.getAccountName()));
                    post.addParam("ns", "" + Keyboard.companion.getNsFlag());
                    // Blocks this background thread until the server replies; an exception from
                    // here on is handled by the catch below.
                    final List<String> res = post.execute();
                    AppUtils.log("Delete: Response: " + res.toString());
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            AppUtils.log("Response: " + res.toString());
                            // Compares the whole list's toString, so success requires a list
                            // holding one element equal to "1"; a reply such as [1, msg] falls
                            // through to the two-element branch.
                            if (res.toString().equals("[1]")) {
                                // Reloads the charts before showing the confirmation, so the
                                // deleted song drops out of the list.
                                reloadCharts(0, 0, null);
                                new SlidePanel((Activity) activityContext, Keyboard.companion.createMessageView(context, "Song deleted!"), 10, 4000L,
                                        SlidePanel.companion.defaultBackground());
                            } else {
                                (res.size() == 2
                                        ? new Popup(context, backStack, res.get(1),
                                        Keyboard.companion.getString(R.string.OK))
                                        : new Popup(context, backStack,
                                        Keyboard.companion.getString(R.string.ErrorSongDelete),
                                        Keyboard.companion.getString(R.string.OK)))
                                        .show(context, R.drawable.info, Keyboard.companion.dpToPx(20), Keyboard.companion.dpToPx(23));
                            }
                        }
                    });
                } catch (Exception e) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            new Popup(context, backStack,
                                    Keyboard.companion.getString(R.string.ErrorSongDelete),
                                    Keyboard.companion.getString(R.string.OK))
                                    .show(context, R.drawable.info, Keyboard.companion.dpToPx(20), Keyboard.companion.dpToPx(23));
                            // The exception variable is used inside this inner runnable, so it
                            // must be effectively final, which a catch parameter is when it is not
                            // reassigned.
                            AppUtils.log(e.getMessage());
                        }
                    });
                }
            }
        };
        deleteThread.start();
    }

    /**
     * Adds one bold, centred title row to chartTable with 20dp of space above and below. The row
     * is added to the table before its text view is created, so titles appear in call order among
     * the song rows.
     */
    private void addSectionTitle(String title) {
        TableRow row = new TableRow(context);
        chartTable.addView(row);
        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.rgb(30, 30, 30));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        // The size is given in pixels (COMPLEX_UNIT_PX), because scaledTextSize returns a pixel
        // value.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.companion.scaledTextSize(2.9));
        tv.setPadding(0, Keyboard.companion.dpToPx(20), 0, Keyboard.companion.dpToPx(20));
        row.addView(tv);
    }

    // SHA-1 of a file's contents, or null on failure
    private static String fileSha1(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[65536];
            // try-with-resources closes the stream even when a read throws; that exception then
            // reaches the outer catch, which returns null.
            try (InputStream stream = new FileInputStream(new File(path))) {
                int read = 0;
                // Reads the file in 64 KB blocks until read returns -1. A read that returns 0
                // bytes is skipped rather than passed to the digest.
                while (read != -1) {
                    read = stream.read(buffer);
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            return bytesToString(digest.digest());
        } catch (Exception e) {
            AppUtils.log("Exception getting SHA1: " + e.getMessage());
            Keyboard.companion.log("e", "Exception getting SHA1: " + e.getMessage());
            return null;
        }
    }

    /**
     * Moves the selection up only when selectedIndex is at least 2, swapping the two positions
     * just above it; for example, index 3 swaps positions 2 and 1.
     */
    private void moveUp() {
        if (selectedIndex > 1) {
            swapChartPositions(selectedIndex - 1, selectedIndex - 2);
        }
    }

    /**
     * Runs only while selectedIndex is below the last index; it swaps selectedIndex with the
     * position just before it, so index 2 swaps 2 and 1.
     */
    private void moveDown() {
        if (selectedIndex < songs.size() - 1) {
            swapChartPositions(selectedIndex, selectedIndex - 1);

        }
    }

    /**
     * Fades the root layout from alpha 1 to 0 over 150 ms, and runs the teardown only when the
     * animation ends. Until then the panel stays visible and its loaders stay registered.
     */
    private void hideWithAnimation() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(rootLayout, View.ALPHA, new float[]{1f, 0f}).setDuration(150);
        anim.start();
        // The listener is attached after start(); it still receives onAnimationEnd because the 150
        // ms animation ends on a later frame.
        anim.addListener(
                new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        rootLayout.setVisibility(TextView.GONE);
                        // chartLoaders is static, so this empties the loader list for every panel,
                        // not only this one.
                        chartLoaders.clear();
                        chartLoader = null;
                        if (onClose != null) onClose.run();
                        // Clear this panel's back-stack entries
                        backStack.remove(pendingAction);
                        backStack.removeAll(backRunnables);
                        backRunnables.clear();
                        NoOpHelper.attachContext(context);
                    }
                });
    }

    // ── Favorites ────────────────────────────────────────────────────────────

    private static void hideView(Context context, View toHide) {
        Thread deleteThread = new Thread() {
            public void run() {
                try {
                    HttpRequest post = new HttpRequest("https://charts.example/keyboard/favoriteremove153326123.php", "UTF-8");

                    post.setHeader("User-Agent", "Music Keyboard");
                    post.addParam("ver", "278");
                    post.addParam("cid", "" + Keyboard.companion.getClientId());
                    // The tag is cast to Integer; a tag of another type throws ClassCastException,
                    // which the IOException handler below does not catch.
                    post.addParam("chid", "" + (Integer) toHide.getTag(R.string.ChartID));
                    post.addParam("pw", PasswordHasher.hashPassword(Keyboard.companion.getPassword(), Keyboard.companion.getSalt()));
                    post.addParam("npw", PasswordHasher.hashPasswordForId(Keyboard.companion.getClientId(), Keyboard.companion.getSalt()));
                    post.addParam("country", CountryLookup.countryCode(context));
                    post.addParam("ns", "" + Keyboard.companion.getNsFlag());
                    final List<String> res = post.execute();
                    AppUtils.log("Response was: " + res.toString());
                    // Each branch moves its UI work to the UI thread, because this code runs on
                    // the background thread.
                    if (res.size() == 2) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new SlidePanel((Activity) context, Keyboard.companion.createMessageView(context, res.get(1)), 10, 6000L,
                                        SlidePanel.companion.defaultBackground());

                            }
                        });
                    } else if (res.size() == 0) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new SlidePanel((Activity) context, Keyboard.companion.createMessageView(context, "There was an error removing the favorite. Please try again."), 10, 6000L,
                                        SlidePanel.companion.defaultBackground());
                            }
                        });
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                // On success the local store is updated first, and the view is
                                // then dimmed to alpha 0.3 to mark it as no longer a favorite.
                                FavoriteStore.removeById((Integer) toHide.getTag(R.string.ChartID));
                                Toast toast = Toast.makeText(context, Keyboard.companion.getString(R.string.FavoriteRemoved), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
                                toast.show();
                                toHide.setAlpha(.3f);
                                Keyboard.companion.refresh("");
                            }
                        });
                    }
                } catch (IOException e) {
                    AppUtils.log("Exception removing favorite: " + e.toString());

                }
            }
        };
        deleteThread.start();
    }

    /**
     * Adds a favorite on the server using the same reply rules as hideView. On success it copies
     * the view's tags into FavoriteStore and restores the view to full alpha.
     */
    private static void addFavorite(Context context, View toShow) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    HttpRequest post = new HttpRequest("https://charts.example/keyboard/favoriteadd153326123.php", "UTF-8");

                    post.setHeader("User-Agent", "Music Keyboard");
                    post.addParam("ver", "278");
                    post.addParam("cid", "" + Keyboard.companion.getClientId());
                    post.addParam("chid", "" + (Integer) toShow.getTag(R.string.ChartID));
                    post.addParam("pw", PasswordHasher.hashPassword(Keyboard.companion.getPassword(), Keyboard.companion.getSalt()));
                    post.addParam("npw", "" + PasswordHasher.hashPasswordForId(Keyboard.companion.getClientId(), Keyboard.companion.getSalt()));
                    post.addParam("country", CountryLookup.countryCode(context));
                    post.addParam("ns", "" + Keyboard.companion.getNsFlag());

                    final List<String> res = post.execute();
                    AppUtils.log("Response was: " + res.toString());

                    if (res.size() == 2) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new SlidePanel((Activity) context, Keyboard.companion.createMessageView(context, res.get(1)), 10, 6000L,
                                        SlidePanel.companion.defaultBackground());

                            }
                        });
                    } else if (res.size() == 0) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new SlidePanel((Activity) context, Keyboard.companion.createMessageView(context, "There was an error adding the favorite. Please try again."), 10, 6000L,
                                        SlidePanel.companion.defaultBackground());
                            }
                        });
                    } else {
                        // Runs on the background thread, not the UI thread. Every tag must be
                        // present with the type cast here; the ChatID and Cover tags are read as
                        // Integer even though the entry keeps hasCover as a boolean.
                        FavoriteStore.addEntry(
                                (Integer) toShow.getTag(R.string.ChartID),
                                (String) toShow.getTag(R.string.TagAuthor),
                                (String) toShow.getTag(R.string.TagTitle),
                                (String) toShow.getTag(R.string.TagLanguage),
                                (Integer) toShow.getTag(R.string.TagChatID),
                                (Integer) toShow.getTag(R.string.TagCover));

                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, Keyboard.companion.getString(R.string.FavoriteAdded), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
                                toast.show();
                                // Alpha 1 reverses the 0.3 dimming that hideView applies, so the
                                // same view can switch back and forth between the two states.
                                toShow.setAlpha(1f);

                                Keyboard.companion.refresh("");
                            }
                        });
                    }
                } catch (IOException e) {
                    AppUtils.log("IO Exception adding Favorite: " + e.toString());
                }
            }
        };
        thread.start();
    }

    /**
     * Builds a search box with a search icon laid over its left edge, in a RelativeLayout that
     * takes weight 1 in a horizontal LinearLayout row. It assigns controlBar, searchField and
     * coverView as side effects.
     */
    private View createSearchBar() {
        controlBar = new RelativeLayout(context);

        controlBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The whole bar is drawn at 60% opacity, which includes both the text box and the icon.
        controlBar.setAlpha(0.6f);

        searchField = new EditText((Context) context);

        searchField.setSingleLine();
        InputFilter[] FilterArray = new InputFilter[1];
        // Input is capped at 20 characters, which limits the query passed to loadChart.
        FilterArray[0] = new InputFilter.LengthFilter(20);
        searchField.setFilters(FilterArray);

        RelativeLayout.LayoutParams layoutLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        searchField.setLayoutParams(layoutLp);
        controlBar.addView(searchField);

        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to Enter's key-down, so one press starts one search; returning true
                // consumes it, and every other key returns false and is handled normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    loadChart(4, searchField.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // The 30dp left padding keeps the text clear of the 25dp icon and its 5dp margin, which
        // sit over the same area.
        searchField.setPadding(scaleDp(30), 0, 6, 0);

        coverView = new ImageView(context);
        coverView.setImageResource(org.obvibex.keyboardpro.R.drawable.search);
        RelativeLayout.LayoutParams coverLp = new RelativeLayout.LayoutParams(scaleDp(25), scaleDp(25));
        coverLp.setMargins(scaleDp(5), 0, scaleDp(5), 0);
        // -1 is RelativeLayout.TRUE, so the icon is centred vertically in the bar.
        coverLp.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        coverView.setLayoutParams(coverLp);
        coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        controlBar.addView(coverView);

        return controlBar;
    }

    // ── Playing the next chart ────────────────────────────────────────────────

    private void buildButtons(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                rootView.setKeepScreenOn(true);
                AppUtils.log("Room: Screen on True.");
            }
        });

        boolean doPlayNextSong = true;
        // A null popin counts as not dismissed, so playback goes on.
        if (popin != null) {
            if (popin.isDismissed()) {
                doPlayNextSong = false;
                ((Activity) context).runOnUiThread(
                        new Runnable() {
                            public void run() {
                                AppUtils.log("Room: Screenoff.");
                                rootView.setKeepScreenOn(false);
                            }
                        });
            }
        }

        if (doPlayNextSong) {
            AppUtils.log("Chart: PlayNextTraditional");
            boolean buildButtons = false;
            if (autoAdvance) {

                // With one song or none, buildButtons stays false and the chain ends; at the last
                // index it also ends.
                if (songs.size() > 1) {
                    if (selectedIndex < songs.size() - 1) {
                        selectedIndex++;
                        buildButtons = true;
                    } else {
                        buildButtons = false;
                    }
                }
            } else {
                buildButtons = false;
            }

            if (buildButtons) {
                //Play next song
                if (selectedIndex == -1) selectedIndex++;
                if (selectedIndex == 0) selectedIndex++;

                // Reads songs on the calling thread while the UI runnable below reads rows later,
                // so both lists must stay unchanged until that runnable runs.
                appRatedState = songs.get(selectedIndex).songId;
                AppUtils.log("Selectedrow is now " + selectedIndex);

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Restores the previous row's stripe: even indices get grey 240 and odd
                        // indices get 220, both at alpha 120. Row 0 is never recoloured; for
                        // example, moving to index 3 repaints row 2 with 240.
                        if (selectedIndex - 1 > 0) {
                            int g = 240;
                            if(AppUtils.mod(selectedIndex - 1, 2) == 0) {
                                rows.get(selectedIndex - 1).setBackgroundColor(Color.argb(120, g, g, g));
                            } else {
                                g = 220;
                                rows.get(selectedIndex - 1).setBackgroundColor(Color.argb(120, g, g, g));
                            }
                        }
                        // The current row is marked with solid dark grey (100,100,100).
                        rows.get(selectedIndex).setBackgroundColor(Color.rgb(100, 100, 100));
                    }
                });

                // The runnable passed here calls buildButtons again when the song finishes, so the
                // next row is picked with the same rules.
                playChart(context, songs.get(selectedIndex), songs.get(selectedIndex).songId, null, null, null, new Runnable() {
                    @Override
                    public void run() {
                        buildButtons(context);
                    }
                }, keyboard, true);

            } else {

                ((Activity) context).runOnUiThread(
                        new Runnable() {
                            public void run() {
                                AppUtils.log("Room: Screenoff.");
                                rootView.setKeepScreenOn(false);
                            }
                        });

            }
        }


    }

}
