/*
 * Fetches a list of songs for one chart category, rebuilds a table of rows from it, and lets the
 * user delete or post comments on chart entries. loadChart waits out an optional delay on a worker
 * thread, maps the category to a list type, and gets a flat string list from Keyboard.instance or
 * from FavoriteStore. It then clears and refills chartTable on the UI thread, twelve fields per
 * record. A per-category flag in achievementFlags blocks a second load of the same category until
 * the UI pass ends. deleteComment and sendComment post form requests from worker threads and
 * report back through toasts or retry popups.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.Popup;
import app.util.SlidePanel;
import app.util.SoundPlayer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import org.obvibex.keyboardpro.R;

public class ChartsPanel {

    TextView titleView;
    private Button buttonShare;
    /**
     * Hidden by hideSongProgress, and only when the id passed in equals lastUpdateTime.
     */
    private ProgressBar progressBar;
    /**
     * Emptied with removeAllViews at the start of each UI pass in loadChart and then refilled row
     * by row.
     */
    TableLayout chartTable;
    public int rowCount;

    /**
     * Passed to SoundPlayer.playPrimewithVolume each time a comment is about to be sent.
     */
    private int songId;

    public LinearLayout container2;
    int pageIndex2 = 0;
    /**
     * When true, loadChart picks a random chart position to select after a load; when false,
     * autoplayNr is 0, which no position can equal.
     */
    boolean loading = false;
    /**
     * Indexed by category value and true while a load for that category is in progress; the 15
     * slots cover indices 0 to 14, so every CAT_ value from 1 to 13 fits.
     */
    public boolean[] achievementFlags = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    static RelativeLayout overlayLayout;
    static Element[] elements;
    static final ArrayList<Integer> selectedIds = new ArrayList<>();

    /**
     * Chart position (from 1) of the loaded row whose id equals appRatedState, or -1 if no row
     * matched; reset on every load.
     */
    int selectedIndex = -1;
    /**
     * Song id that loadChart looks for when setting selectedIndex; -1 matches no id from the
     * server unless the list contains -1.
     */
    int appRatedState = -1;
    /**
     * Passed to every Popup and to the username dialog raised by sendComment.
     */
    private ArrayList<Runnable> backStack;
    private Runnable callback;

    private float scale;
    static Handler handler;

    /**
     * Limit on chart rows added per load; genre requests pass this value to loadChartList, while
     * the other network requests pass one more.
     */
    int maxRows = 10;
    /**
     * These values select the list type requested in loadChart and also serve as indices into
     * achievementFlags.
     */
    static int CAT_TOP = 1, CAT_WEEK = 2, CAT_NEWCOMER = 3, CAT_FILTER = 4, CAT_FAVORITES = 5, CAT_USER = 6, CAT_ABOS = 7, CAT_THEIR_FAVORITES = 8, CAT_RECOMMENDED = 9, CAT_GENRE = 10, CAT_YEAR = 11, CAT_CLASSICS = 12, CAT_TRENDING = 13;
    /**
     * loadChart reads this twice: once at the call to pick the flag slot, and again in the worker
     * thread after the delay to pick the list type and messages.
     */
    int category = CAT_TOP;  // Top Charts
    /**
     * An empty countryCode is sent as "all"; chartQuery goes with every network request except
     * genre, which sends genreFilter instead.
     */
    String chartQuery = "", countryCode = "", genreFilter = "";
    Context context;
    /**
     * Compared with the id given to hideSongProgress; the progress bar is hidden only on an exact
     * match.
     */
    private long lastUpdateTime = 0;

    SlidePanel toast;

    /**
     * Index 0 always holds a blank placeholder, so the entry shown at chart position n sits at
     * songs index n.
     */
    public ArrayList<ChartEntry> songs = new ArrayList<>();
    /**
     * Cleared together with songs and the table at the start of each UI pass.
     */
    private ArrayList<TableRow> rows = new ArrayList<>();

    /**
     * Data for one chart row; the no-argument constructor leaves every field at zero, empty or
     * false, which is how the placeholder and header entries are made.
     */
    public static class ChartEntry {
        int songId = 0;
        int chatId = 0;
        String title = "";
        String artist = "";
        String coverUrl = "";
        int likes = 0;
        int likes2 = 0;
        int comments = 0;
        boolean hasCover = false;
        String genre = "";
        /**
         * sendComment raises this by one when the server answers a posted comment with a
         * single-element response.
         */
        int count = 0;

        ChartEntry() {
        }

        /**
         * Parameter order differs from field order: genre and count come before hasCover at the
         * end.
         */
        ChartEntry(int songId, int chatId, String title, String artist, String coverUrl, int likes, int likes2, int comments, String genre, int count, boolean hasCover) {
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
     * Starts an asynchronous reload of the current category; selectedId chooses a row to select
     * (-1 means the first record), and button is hidden during the rebuild and shown again only
     * when the row limit is reached.
     */
    public void loadChart(final int delay, final int selectedId, final Button button) {
        final int cat = category;
        AppUtils.log("Updating charts with category " + category);
        // A second call for a category whose load is still running returns at once, so overlapping
        // rebuilds of the same table are avoided.
        if (achievementFlags[cat]) {
            AppUtils.log("Chart: not updating twice!");
            return;
        }
        AppUtils.log("Updating chart ***********************************************************************************************************");
        // Set on the calling thread before the worker starts, so a call made right after this one
        // already sees the flag.
        achievementFlags[cat] = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The delay is in milliseconds; an interrupt just ends the wait early and the load
                // goes on.
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                    }
                }

                // CAT_TOP and any value not listed keep "topcharts"; CAT_YEAR sends the current
                // calendar year as a decimal string.
                String type = "topcharts";
                if (category == CAT_CLASSICS) {
                    type = "classics";
                } else if (category == CAT_TRENDING) {
                    type = "trending";
                } else if (category == CAT_WEEK) {
                    type = "weekcharts";
                } else if (category == CAT_NEWCOMER) {
                    type = "newcomer";
                } else if (category == CAT_FILTER) {
                    type = "filter";
                } else if (category == CAT_FAVORITES) {
                    type = "favorites";
                } else if (category == CAT_USER) {
                    type = "user";
                } else if (category == CAT_ABOS) {
                    type = "abos";
                } else if (category == CAT_THEIR_FAVORITES) {
                    type = "theirfavorites";
                } else if (category == CAT_RECOMMENDED) {
                    type = "recommended";
                } else if (category == CAT_GENRE) {
                    type = "genre";
                } else if (category == CAT_YEAR) {
                    Calendar cal = Calendar.getInstance();
                    type = "" + cal.get(Calendar.YEAR);
                }

                AppUtils.log("Updating charts with category " + category + " and type " + type);
                AppUtils.log("We have " + FavoriteStore.size2() + " favorites!");

                // The country sent is "all" unless countryCode holds a code.
                String countryString = "all";
                if (!countryCode.equals("")) {
                    countryString = countryCode;
                }

                ArrayList<String> result;
                // Favorites come from the local FavoriteStore list and need no network request.
                if (type.equals("favorites")) {
                    result = FavoriteStore.toList();
                } else if (category == CAT_GENRE) {
                    result = Keyboard.instance.loadChartList(type, maxRows, countryString, genreFilter);
                } else {
                    result = Keyboard.instance.loadChartList(type, (maxRows + 1), countryString, chartQuery);
                }

                // If the keyboard is quitting, no UI work is posted and the flag is cleared here
                // instead of in the finally block.
                if (!Keyboard.instance.isQuitting()) {
                    final String chartType = type;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The "more" button stays hidden unless the loop below reaches the
                                // row limit.
                                if (button != null) {
                                    button.setVisibility(View.GONE);
                                }
                                // The button label is the country's display label followed by a
                                // small down-pointing triangle.
                                if (buttonShare != null) {
                                    buttonShare.setText(CountryLookup.forCode(countryCode).getLabel() + " \u25be");
                                }
                                chartTable.removeAllViews();
                                rows.clear();
                                songs.clear();
                                // Placeholder that keeps songs indices aligned with chart
                                // positions starting at 1.
                                songs.add(new ChartEntry());
                                // Any non-empty result first gets a header row built from a blank
                                // entry at position 0; an empty result shows a category message,
                                // and CAT_FILTER and CAT_USER get none.
                                if (result.size() > 0) {
                                    addChartRow(new ChartEntry(0, 0, "", "", "", 0, 0, 0, "", 0, false), 0, "", "");
                                } else {
                                    if (category == CAT_TOP) {
                                        showMessage("No internet connection. Please try again!");
                                    }
                                    if (category == CAT_TRENDING) {
                                        showMessage("No internet connection. Please try again!");
                                    }
                                    if (category == CAT_CLASSICS) {
                                        showMessage("No internet connection. Please try again!");
                                    }
                                    if (category == CAT_WEEK) {
                                        showMessage("There is nothing in the week charts of "
                                                + CountryLookup.forCode(countryCode).name + " at the moment.");
                                    }
                                    if (category == CAT_NEWCOMER) {
                                        showMessage("There are no newcomers in "
                                                + CountryLookup.forCode(countryCode).name + " yet.");
                                    }
                                    if (category == CAT_FAVORITES) {
                                        showMessage("You have no favorites yet. Select your favorite songs by clicking on the heart icon!");
                                    }
                                    if (category == CAT_ABOS) {
                                        showMessage("You have no abos yet. Click 'Abo' on an artists profile to see their songs on this page!");
                                    }
                                    if (category == CAT_THEIR_FAVORITES) {
                                        showMessage(Keyboard.instance.getLocalizedString(R.string.TheyDontHaveFavoritesYet));
                                    }
                                    if (category == CAT_RECOMMENDED) {
                                        showMessage("We currently have no recommendations for you.\n Add more songs to your favorites!");
                                    }
                                    if (category == CAT_GENRE) {
                                        showMessage("No internet connection. Please try again!");
                                    }
                                    if (category == CAT_YEAR) {
                                        showMessage("No internet connection or no songs found. Please try again!");
                                    }
                                }
                                // Reset before the loop so a stale position never survives a
                                // reload.
                                selectedIndex = -1;

                                // With loading set, autoplayNr is 1 plus a random value below
                                // result.size()/10, using integer division first: a 36-field
                                // result gives 36/10 = 3, so autoplayNr is 1, 2 or 3.
                                int autoplayNr;
                                if (!loading) {
                                    autoplayNr = 0;
                                } else {
                                    autoplayNr = (int) (Math.random() * (double) (result.size() / 10)) + 1;
                                }
                                AppUtils.log("Charts: Autoplaynr is " + autoplayNr);

                                // each chart entry spans 12 consecutive fields of the result list
                                int index = 0;
                                // Chart position of the next shown entry; it advances only when an
                                // entry is actually added.
                                int position = 1;
                                while (true) {
                                    // A record is read only when its twelfth field exists, so a
                                    // trailing partial record is ignored: with 24 fields, records
                                    // start at 0 and 12, and the next start, 24, would need field
                                    // 35 and stops the loop.
                                    int last = index + 11;
                                    if (last >= result.size()) {
                                        break;
                                    }
                                    // A non-numeric id or count field throws here; the catch below
                                    // logs it, and rows built so far remain on screen.
                                    int id = Integer.valueOf(result.get(index));
                                    // For the abos category the highest song id seen is stored
                                    // back into Keyboard.instance.
                                    if (id > Keyboard.instance.getLastAboId() && category == CAT_ABOS) {
                                        Keyboard.instance.setLastAboId(id);
                                    }
                                    if (id == appRatedState) {
                                        selectedIndex = position;
                                    }
                                    // Field layout after the id: 1 artist, 2 title, 3 a decimal
                                    // number that is rounded and formatted, 4 cover URL, 5
                                    // comments, 6 likes, 7 likes2, 8 genre, 9 chat id, 10 count,
                                    // 11 cover flag.
                                    String artist = result.get(index + 1);
                                    String title = result.get(index + 2);
                                    String formattedValue = "" + AppUtils.formatNumber(Math.round(Double.valueOf(result.get(index + 3)).doubleValue()));
                                    String coverUrl = result.get(index + 4);
                                    int comments = Integer.valueOf(result.get(index + 5));
                                    int likes = Integer.valueOf(result.get(index + 6));
                                    int likes2 = Integer.valueOf(result.get(index + 7));
                                    String genre = String.valueOf((Object) result.get(index + 8));
                                    int chatId = Integer.valueOf(result.get(index + 9));
                                    int count = Integer.valueOf(result.get(index + 10));
                                    int coverFlag = Integer.valueOf(result.get(last));
                                    AppUtils.log("Cover was " + coverFlag);
                                    // Only the flag value 1 counts as having a cover; any other
                                    // number means no cover.
                                    boolean hasCover = coverFlag == 1;

                                    // recommendations skip songs that are already favorites
                                    boolean show = true;
                                    // Linear scan of all favorite ids; a single match hides the
                                    // song from the recommendations.
                                    if (category == CAT_RECOMMENDED) {
                                        Iterator<Integer> iterator = FavoriteStore.favoriteIds.iterator();
                                        while (iterator.hasNext()) {
                                            if (iterator.next().intValue() == id) {
                                                show = false;
                                            }
                                        }
                                    }

                                    // Only shown entries are added to songs and to the table,
                                    // which keeps songs index and position equal.
                                    if (show) {
                                        ChartEntry entry = new ChartEntry(id, chatId, title, artist, coverUrl, likes, likes2, comments, genre, count, hasCover);
                                        songs.add(entry);
                                        TableRow row = addChartRow(entry, position, "" + likes, chartType);
                                        // Up to three selectRow calls can happen for one record,
                                        // in this order: explicit id match, default first record,
                                        // then random autoplay position.
                                        if (selectedId == id) {
                                            selectRow((View) row);
                                        }
                                        // The default applies only to the first record in the
                                        // list; if that record is hidden as a favorite, no row is
                                        // selected by default.
                                        if (selectedId == -1 && index == 0) {
                                            selectRow((View) row);
                                        }
                                        if (autoplayNr == position) {
                                            AppUtils.log("Chart: clicking chartline");
                                            selectRow((View) row);
                                        }
                                        // Hidden recommendations do not use up a position, so the
                                        // next shown song takes it.
                                        position++;
                                    }
                                    // Recommendations stop at the row limit without making the
                                    // "more" button visible, because this check runs before the
                                    // general one.
                                    if (category == CAT_RECOMMENDED && position > maxRows) {
                                        break;
                                    }
                                    // Once maxRows rows have been added, position exceeds the
                                    // limit: with maxRows 10, the tenth row moves position to 11,
                                    // the button is shown and reading stops even if more records
                                    // follow.
                                    if (position > maxRows) {
                                        if (button != null) {
                                            button.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                    }
                                    // Jump to the first field of the next twelve-field record.
                                    index += 12;
                                }
                            } catch (Exception ex) {
                                // Any parsing or view error ends the rebuild early; the table
                                // keeps the rows added before the failure.
                                AppUtils.log("Chart Exception: " + ex.getMessage());
                            } finally {
                                // Cleared whether the rebuild finished or failed, so later loads
                                // of this category are allowed again.
                                achievementFlags[cat] = false;
                            }
                        }
                    });
                } else {
                    AppUtils.log("Chart: Keyboard quitting - not doing the update!");
                    achievementFlags[cat] = false;
                }
            }
        }).start();
    }

    /**
     * Does nothing when no progress bar exists or when the id differs from lastUpdateTime.
     */
    public void hideSongProgress(long id) {
        AppUtils.log("Hiding Song Progress for chartid " + id + " while songprogress is " + lastUpdateTime);
        if (progressBar != null) {
            if (lastUpdateTime == id) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the server on a worker thread to delete a comment; a one-element reply marks textView
     * as removed in dark red, and a two-element reply shows its second element as an error toast.
     */
    public void deleteComment(final long commentId, final TextView textView) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://musicapp.example/keyboard/chartmessagedelete153326123.php";
                    String charset = "UTF-8";

                    // The request carries the user's name and id plus two password hashes from
                    // AccountManager2, one keyed by username and one by user id.
                    HttpRequest request = new HttpRequest(url, charset);
                    request.addHeader("User-Agent", "Music Keyboard");
                    request.addField("user", Keyboard.instance.getUser());
                    request.addField("username", Keyboard.instance.getUsername());
                    request.addField("cid", "" + Keyboard.instance.getUserId());
                    request.addField("mid", "" + commentId);
                    request.addField("pwd", "" + AccountManager2.hashPassword(Keyboard.instance.getUsername(), Keyboard.instance.getPassword()));
                    request.addField("npw", "" + AccountManager2.hashPasswordForId(Keyboard.instance.getUserId(), Keyboard.instance.getPassword()));
                    request.addField("ver", "278");
                    request.addField("country", CountryLookup.getCountryCode(context));
                    request.addField("dp", "" + Keyboard.instance.getSessionEnd());

                    // Blocking network call, which is why this runs off the UI thread; replies
                    // with any other number of elements change nothing on screen.
                    final List response = request.send();

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Runs on the UI thread because it changes a view.
                            if (response.size() == 1) {
                                textView.setText(" (comment removed!) ");
                                textView.setTextColor(Color.rgb(150, 0, 0));
                            } else if (response.size() == 2) {
                                new SlidePanel((Activity) context, Keyboard.instance.createToastView(context, "There was an error removing the comment: " + (String) response.get(1)), 10, 4000L, SlidePanel.defaults.get());
                            }
                        }
                    });

                } catch (IOException ex) {

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new SlidePanel((Activity) context, Keyboard.instance.createToastView(context, "Internet error: could not remove the comment."), 10, 4000L, SlidePanel.defaults.get());
                        }
                    });
                } catch (NumberFormatException ex) {

                    // A NumberFormatException is logged and then answered with the same
                    // internet-error toast as an IOException.
                    AppUtils.log("Exception: " + ex.toString());
                    new SlidePanel((Activity) context, Keyboard.instance.createToastView(context, "Internet error: could not remove the comment."), 10, 4000L, SlidePanel.defaults.get());
                }
            }
        }).start();
    }

    /**
     * Posts a comment for entry in up to three passes: if offline, a popup offers a retry; if the
     * account is incomplete, a username dialog runs first; otherwise the text is cleaned and sent
     * on a worker thread.
     */
    public void sendComment(final Activity activity, final EditText input, final ChartEntry entry, final LinearLayout layout, final String text) {

        // The retry button calls this method again with the same arguments, so the online check is
        // repeated.
        if (!Keyboard.instance.isOnline(activity)) {

            new Popup(activity, backStack, Keyboard.instance.getLocalizedString(R.string.ChatNoNetwork), Keyboard.instance.getLocalizedString(R.string.ChatTryAgain), new Runnable() {
                @Override
                public void run() {
                    sendComment(activity, input, entry, layout, text);
                }
            }, Keyboard.instance.getLocalizedString(R.string.Cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            return; //No action needed
                        }
                    });

        } else {

            // Any missing part of the account (empty username, user id 0 or empty password) sends
            // the user through the username dialog before anything is posted.
            if (Keyboard.instance.getUsername().equals("") || Keyboard.instance.getUserId() == 0L || Keyboard.instance.getPassword().equals("")) {

                // Keeps the keyboard from focusing the input while the dialog is open; both dialog
                // callbacks restore it.
                input.setFocusableInTouchMode(false);
                AccountManager2.showUsernameDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        input.setFocusableInTouchMode(true);
                        input.setEnabled(true);
                        // The send is retried only if the dialog left a non-empty username.
                        if (!Keyboard.instance.getUsername().equals("")) {
                            sendComment(activity, input, entry, layout, text);
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        input.setFocusableInTouchMode(true);
                    }
                }, Keyboard.instance.getUsername(), backStack);

            } else {

                // An empty text argument means the message comes from the input field, which is
                // then cleared; retries pass the cleaned text, so the field is not read again
                // unless that text was itself empty.
                String message = text;
                if (text.equals("")) {
                    message = input.getText().toString();
                    input.setText("");
                }

                SoundPlayer.playPrimewithVolume(songId, 0.49f);

                // Line breaks are removed so the comment is sent as a single line.
                String finalText = message.replace("\r", "").replace("\n", "");
                // Text longer than 300 characters is cut to its first 299: a 350-character message
                // is sent as 299 characters.
                if (finalText.length() > 300) {
                    finalText = finalText.substring(0, 299);
                }

                final String finalString = finalText;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String url = "https://musicapp.example/keyboard/chartmessagesend153326123.php";
                            String charset = "UTF-8";

                            HttpRequest request = new HttpRequest(url, charset);
                            request.addHeader("User-Agent", "Music Keyboard");
                            request.addField("user", Keyboard.instance.getUser());
                            request.addField("username", Keyboard.instance.getUsername());
                            request.addField("cid", "" + Keyboard.instance.getUserId());
                            // The comment is tied to the entry's song id.
                            request.addField("chid", "" + entry.songId);
                            request.addField("pw", "" + AccountManager2.hashPassword(Keyboard.instance.getUsername(), Keyboard.instance.getPassword()));
                            request.addField("npw", AccountManager2.hashPasswordForId(Keyboard.instance.getUserId(), Keyboard.instance.getPassword()));
                            request.addField("ver", "278");
                            request.addField("country", CountryLookup.getCountryCode(context));
                            request.addField("dp", "" + Keyboard.instance.getSessionEnd());
                            request.addField("message", finalString);
                            request.addField("col", "" + Keyboard.instance.getScreenOrientation());

                            final List response = request.send();

                            // Raised on the worker thread as soon as a single-element reply
                            // arrives, before any UI work runs.
                            if (response.size() == 1) {
                                entry.count++;
                                AppUtils.log("Text: going up to " + entry.count);
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Outcome by reply size: 0 fails, 1 succeeds, 2 shows the
                                    // second element as a toast and clears layout, and counts as
                                    // success only when the first element is "-2"; any other size
                                    // fails.
                                    boolean success = false;
                                    if (response.size() == 0) {
                                        AppUtils.log("Text: no answer!");
                                    } else if (response.size() == 1) {
                                        success = true;
                                    } else if (response.size() == 2) {
                                        new SlidePanel((Activity) context, Keyboard.instance.createToastView(context, (String) response.get(1)), 10, 10000L, SlidePanel.defaults.get());

                                        layout.removeAllViews();
                                        AppUtils.log("Text: Error: " + (String) response.get(1));
                                        if (((String) response.get(0)).equals("-2")) {
                                            success = true;
                                        }
                                    }

                                    // A failure offers a popup whose retry resends the already
                                    // cleaned text.
                                    if (!success) {
                                        new Popup(context, backStack, Keyboard.instance.getLocalizedString(R.string.ErrorUploadFailedTryAgain) + "\n\n", Keyboard.instance.getLocalizedString(R.string.ChatTryAgain), new Runnable() {
                                            @Override
                                            public void run() {
                                                sendComment(activity, input, entry, layout, finalString);
                                            }
                                        }, Keyboard.instance.getLocalizedString(R.string.Cancel),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        return; //No action needed
                                                    }
                                                });
                                    }
                                }
                            });
                            // Called from the worker thread after every reply, whether the send
                            // succeeded or not; the IOException path below skips it.
                            addCommentsTo(activity, layout, entry);
                        } catch (IOException ex) {

                            // A network failure gives the same retry popup as a failed reply,
                            // again resending the cleaned text.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Popup(context, backStack, Keyboard.instance.getLocalizedString(R.string.ErrorUploadFailedTryAgain) + "\n\n", Keyboard.instance.getLocalizedString(R.string.ChatTryAgain), new Runnable() {
                                        @Override
                                        public void run() {
                                            sendComment(activity, input, entry, layout, finalString);
                                        }
                                    }, Keyboard.instance.getLocalizedString(R.string.Cancel),
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    return; //No action needed
                                                }
                                            });
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
}
