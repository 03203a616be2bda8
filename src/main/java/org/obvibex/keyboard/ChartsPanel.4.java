/*
 * Runs the charts screen's song playback, its toolbar, its country flag buttons and the checks
 * before a song upload. playChart starts a worker thread that downloads a chart song to one shared
 * local file, loads it into whichever of the two static Recorder players is idle, plays it, then
 * polls until playback stops while it posts toast and progress updates to the UI thread. The
 * toolbar's statistics button fetches numbers over HTTP on a worker thread and lays them out in a
 * three-column grid on the UI thread. Flag buttons need two clicks to select a country.
 * updateUploadStatus enables the upload popup's OK button only when every upload check passes.
 */
package org.obvibex.keyboard;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.ImageSelector;
import app.util.Popup;
import app.util.SlidePanel;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import org.obvibex.keyboardpro.R;

/**
 * Panel for the song charts: playback of chart songs, statistics, country flags and song uploads.
 */
public class ChartsPanel {
    /**
     * Static, so one list is shared by every ChartsPanel instance.
     */
    static final ArrayList<Integer> selectedIds = new ArrayList<>();
    /**
     * Static; playChart copies this panel's category into it when a song starts, so code elsewhere
     * can tell which category the playing song came from.
     */
    public static int chartIndex = 0;
    static int maxColumns = 7;
    //One player that actually plays, and one that loads:
    static Recorder[] players;
    /**
     * Static, so every panel instance shares this overlay layout.
     */
    static RelativeLayout overlayLayout;
    static Handler handler;
    /**
     * Index, 0 or 1, into players. playChart flips it with 1 - activePlayer before loading, so the
     * previous song's player is always the other slot.
     */
    static int activePlayer = 0;
    RelativeLayout rootLayout;
    /**
     * Loading panel shown by playChart; any older one is dismissed before a new one is made, and
     * the polling loop dismisses it once playback runs.
     */
    SlidePanel toast;
    private TextView chartHint;
    //Assorted layout elements:
    private EditText commentField;
    private ImageView chartIcon;
    TextView titleView;
    private ArrayList<Runnable> backStack;
    Runnable onDone;
    ViewGroup rootView;
    Context context;
    private float scale;
    private ProgressBar progressBar;
    public LinearLayout container2;
    int pageIndex2 = 0;
    /**
     * updateUploadStatus reads its changed flag as proof that a cover image was chosen.
     */
    ImageSelector throttle = new ImageSelector(true, 500);
    /**
     * When true, playChart treats the song as a quiet preload: volume 0.1, no comments panel and
     * no setUpdateTime. It is reset to false after a single load attempt.
     */
    boolean loading = false;

    /**
     * Light grey with alpha 120 out of 255, so about half transparent.
     */
    int overlayColor = Color.argb(120, 220, 220, 220);
    int uploadCost = 150; //Coins needed for an upload
    /**
     * Copied into the static chartIndex each time playChart starts a song.
     */
    int category = 1;

    /**
     * The code "xx" makes the flag handler show chartHint; any other code hides it.
     */
    String countryCode = "";
    /**
     * Cleared on the UI thread when playChart sees that playback has ended.
     */
    private boolean isBusy = false;

    /**
     * An empty string means no song is chosen yet, and updateUploadStatus then refuses the upload.
     */
    private String searchText = "";

    public ArrayList<ChartEntry> songs = new ArrayList<>();

    /**
     * Plain data holder for one chart row; the no-argument constructor leaves every string empty,
     * never null, and every number at zero.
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
        int count = 0;

        ChartEntry() {
        }

        /**
         * Argument order differs from field order: genre and count come before hasCover, which
         * comes last.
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
     * Returns at once; all work runs on a new thread. The failure callbacks are called directly on
     * that worker thread, not on the UI thread: loadFailed on IllegalArgumentException while
     * loading, loadError on any other load or playback exception, loadMissing on a malformed URL
     * or an IOException that does not come from the chart host.
     */
    private void playChart(final Context context, final ChartEntry entry, final long chatId, final Runnable loadFailed, final Runnable loadError, final Runnable loadMissing, final Runnable onFinished, final KeyboardWidget playerKeyboard, final boolean isOpeningCommentsPanel ) {
        Thread songThread = new Thread() {
            public void run() {
                // Runs first so chartIndex already names this category while the download is still
                // going on.
                chartIndex = category;  //Link the player with the category
                // Both players are stopped before the download, so no old song keeps playing while
                // the new one loads.
                players[1 - activePlayer].stopAll();
                players[activePlayer].stopAll();
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (toast != null) {
                            toast.dismiss((Activity) context);
                        }
                        // Any earlier loading panel is dismissed first, so at most one is on
                        // screen.
                        toast = new SlidePanel((Activity) context, Keyboard.companion.createTextView2(context, Keyboard.companion.getStringResource(R.string.Loading)), 10, 14000, SlidePanel.defaultPosition.get());
                        toast.getPanel().setBackgroundColor(Color.argb(100, 200, 255, 200));
                    }
                });

                try {
                    // Every song is written to the same file, temp.sav, which loadFromFile then
                    // reads. Only the cache key carries the chat id.
                    AppUtils.downloadWithCache(context, "temp.sav", "https://charts-host.example/keyboard/charts/" + chatId + ".sav", "chart-" + chatId, 60 * 24);
                    try {
                        // The flip happens before loadFromFile and stays even if the load fails,
                        // so later code reads the player that was just tried. If the download
                        // throws, no flip happens.
                        activePlayer = 1 - activePlayer;
                        //Fire up The New Big Player:
                        if (players[activePlayer].loadFromFile(context, "temp.sav")) {
                            // The previous player is stopped a second time, just before the new
                            // one starts, so the two never play together.
                            players[1 - activePlayer].stopAll();
                            players[activePlayer].startPlayback(onFinished, null, false, rootLayout);
                            // A preload plays at one tenth of full volume.
                            if (loading) {
                                players[activePlayer].volume = 0.1f;
                                AppUtils.log("Chart: turned down volume");
                            } else {
                                players[activePlayer].volume = 1.0f;
                            }
                            AppUtils.log("Chart: Starting to Playback on nr " + activePlayer);

                            // chartId is set only when the song is not the user's own chat;
                            // otherwise the player keeps its earlier chartId, which setUpdateTime
                            // reads below.
                            if (entry.chatId != Keyboard.companion.getChatId()) {
                                players[activePlayer].chartId = chatId;
                            }
                            // Optional keyboard that follows along with the playing recorder; null
                            // skips it.
                            if (playerKeyboard != null) {
                                playerKeyboard.playRecorder(players[activePlayer]);
                            }

                            //Open the comments unless the song is only being loaded
                            if (!loading && isOpeningCommentsPanel) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        openComments(context, entry);
                                    }
                                });
                            }
                        } else {
                            //At this point we couldn't load the song
                            AppUtils.log("Recoder: Loading failed. Do nothing.");
                        }
                    } catch (IllegalArgumentException e) {
                        AppUtils.log(e.toString());
                        if (loadFailed != null) loadFailed.run();
                    } catch (Exception e) {
                        if (loadError != null) loadError.run();
                    }
                } catch (MalformedURLException e) {
                    AppUtils.log("Malformed URL" + e.getMessage());
                    if (loadMissing != null) loadMissing.run();
                } catch (IOException e) {
                    // An IOException whose message starts with the chart host's address means the
                    // file is missing on the server: a popup tells the user, and an event reports
                    // the song id. Any other IOException calls loadMissing instead.
                    if (e.getMessage() != null && e.getMessage().startsWith("https://charts-host.example/")) {
                        AppUtils.log("File missing");
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new Popup(context, backStack, "Sorry, but there is a problem with this song. Please try another!", Keyboard.companion.getStringResource(R.string.OK), new Runnable() {
                                    public void run() {
                                    }
                                }).addImage(context, R.drawable.info, 60, 60);
                                Keyboard.companion.sendEvent("e", "Song " + chatId + " seems missing!");
                            }
                        });
                    } else {
                        if (loadMissing != null) loadMissing.run();
                        AppUtils.log("IO Exception : " + e.getMessage());
                    }
                    //Failed at download
                }
                // Captured once, because activePlayer is static and another playChart call may
                // flip it while this thread waits below.
                int index = activePlayer; //This is the index we play on
                // Used to scale progress: elapsed time divided by length times 1000, so 5000
                // elapsed of a 20000 length gives 250. Uptime and length must be in the same
                // units.
                final float length = players[index].getLength();   //Store this variable for later

                final long startTime = AppUtils.uptime();

                // Skipped for preloads, so only songs the user picked update the time.
                if (!loading) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            setUpdateTime(players[index].chartId);
                        }
                    });
                }

                loading = false;  //Set back to not loading

                //Now let's wait for it to stop:
                while (players[index].playing.get()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            //When we have a toast open we need to close it:
                            if (toast != null) {
                                toast.dismiss((Activity) context);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress((int) (((AppUtils.uptime() - startTime) / length) * 1000.0));
                            }
                        }
                    });
                    try {
                        Thread.sleep(300);
                    } catch (Exception ex) {
                        AppUtils.log("Exception clicking on song: " + ex.toString());
                    }
                }

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        hideSongProgress(chatId);
                        isBusy = false;
                        if (chartIcon != null) {
                            chartIcon.setImageResource(R.drawable.chartsicon);
                        }
                    }
                });
            } // End of run
        }; // End of Thread
        songThread.start();
    }

    /**
     * Adds a statistics button, a highscore button, a flexible gap and an upload button to the
     * toolbar. The gap has width 0 and weight 1, so it takes all free space and pushes the upload
     * button to the far end.
     */
    private void addToolbarButtons(LinearLayout toolbar) {
        ImageButton scores = new ImageButton(context);
        scores.setImageResource(R.drawable.statistics);
        scores.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup starts with an empty message; its title row, loading text and grid are
                // added to messageLayout afterwards.
                final Popup popup = new Popup(context, backStack, "", Keyboard.companion.getStringResource(R.string.OK));
                LinearLayout titleLayout = new LinearLayout(context);
                ImageView icon = new ImageView(context);
                icon.setImageResource(R.drawable.statistics);
                titleLayout.addView(icon, new LinearLayout.LayoutParams(Keyboard.companion.dpToPx(32), Keyboard.companion.dpToPx(32)));
                TextView title = Keyboard.companion.createStyledText(context, Keyboard.companion.getStringResource(R.string.ChartsWorldStatistics), 10.6);
                title.setPadding(Keyboard.companion.dpToPx(28), 0, 0, Keyboard.companion.dpToPx(20));
                titleLayout.addView(title);
                popup.messageLayout.addView(titleLayout);
                final TextView loadingText = Keyboard.companion.createStyledText(context, Keyboard.companion.getStringResource(R.string.Loading), 8);
                loadingText.setGravity(Gravity.CENTER);
                popup.messageLayout.addView(loadingText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The request runs on its own thread because Android forbids network calls on the
                // main thread; the results go back through runOnUiThread.
                Thread thread = new Thread(new Runnable() {
                    public void run() {

                        try {
                            HttpRequest req = new HttpRequest("https://charts-host.example/keyboard/chartstatistics153326123.php", "UTF-8");
                            req.addHeader("User-Agent", "Music Keyboard");
                            req.addParam("user", Keyboard.companion.getDeviceSerial());
                            req.addParam("username", Keyboard.companion.getUserName());
                            req.addParam("cid", "" + Keyboard.companion.getChatId());
                            // Password values are hashes made by PasswordHasher from the user name
                            // or chat id plus the stored salt, not plain text.
                            req.addParam("pw", "" + PasswordHasher.hashPassword(Keyboard.companion.getUserName(), Keyboard.companion.getPasswordSalt()));
                            req.addParam("npw", "" + PasswordHasher.hashPasswordForId(Keyboard.companion.getChatId(), Keyboard.companion.getPasswordSalt()));
                            req.addParam("ver", "278");
                            req.addParam("country", CountryLookup.getCountryCode(context));
                            req.addParam("dp", "" + Keyboard.companion.getScreenDp());

                            // Expected to be one value per line: 0 artists, 1 songs, 2 played, 3
                            // liked, 4 messages, 5 subscriptions. They are shown in a different
                            // order from the one they arrive in.
                            List<String> upload = req.execute();
                            AppUtils.log("Chatcontent was " + upload);

                            //Show on UI what happened:
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    loadingText.setVisibility(View.GONE);

                                    // With fewer than six lines the loading text is hidden and
                                    // nothing else is shown.
                                    if (upload.size() >= 6) {
                                        try {
                                            GridLayout grid = new GridLayout(context);
                                            // Three columns, so each row must add exactly three
                                            // views: an icon cell, a label and a value. A row with
                                            // no icon still needs a filler in the first cell.
                                            grid.setColumnCount(3);
                                            popup.messageLayout.addView(grid);

                                            //Fill out values in the grid:
                                            LinearLayout subLayout = new LinearLayout(context);
                                            grid.addView(subLayout);
                                            subLayout.setPadding(0, 0, Keyboard.companion.dpToPx(10), 0);
                                            //Artists
                                            grid.addView(Keyboard.companion.createStyledText(context, Keyboard.companion.getStringResource(R.string.Artists) + ":", 7));
                                            // Integer.valueOf throws NumberFormatException on text
                                            // that is not a number. Rows already added stay in the
                                            // popup, and the bad response is reported as an event.
                                            grid.addView(Keyboard.companion.createStyledText(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(0))), 8));

                                            //Subscribers
                                            subLayout = new LinearLayout(context);
                                            grid.addView(subLayout);
                                            subLayout.setPadding(0, 0, Keyboard.companion.dpToPx(10), 0);
                                            ImageView abo1 = new ImageView(context);
                                            abo1.setImageResource(R.drawable.abo);
                                            subLayout.addView(abo1, new LinearLayout.LayoutParams(Keyboard.companion.dpToPx(25), Keyboard.companion.dpToPx(25)));
                                            grid.addView(Keyboard.companion.createStyledText(context, Keyboard.companion.getStringResource(R.string.Subscriptions) + ":", 7));
                                            grid.addView(Keyboard.companion.createStyledText(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(5))), 8));

                                            //Songs
                                            //The next view must be an empty text view since we skip a line
                                            grid.addView(new TextView(context));
                                            grid.addView(Keyboard.companion.createStyledText(context, Keyboard.companion.getStringResource(R.string.songs) + ":", 7));
                                            grid.addView(Keyboard.companion.createStyledText(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(1))), 8));

                                            //Messages
                                            subLayout = new LinearLayout(context);
                                            grid.addView(subLayout);
                                            ImageView messages = new ImageView(context);
                                            messages.setImageResource(R.drawable.chatbubble);
                                            subLayout.addView(messages, new LinearLayout.LayoutParams(Keyboard.companion.dpToPx(25), Keyboard.companion.dpToPx(25)));
                                            grid.addView(Keyboard.companion.createStyledText(context, Keyboard.companion.getStringResource(R.string.messages) + ":", 7));
                                            grid.addView(Keyboard.companion.createStyledText(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(4))), 8));

                                            //Liked
                                            subLayout = new LinearLayout(context);
                                            grid.addView(subLayout);
                                            ImageView liked = new ImageView(context);
                                            liked.setImageResource(R.drawable.herz);
                                            subLayout.addView(liked, new LinearLayout.LayoutParams(Keyboard.companion.dpToPx(25), Keyboard.companion.dpToPx(25)));
                                            grid.addView(Keyboard.companion.createStyledText(context, Keyboard.companion.getStringResource(R.string.liked) + ":", 7));
                                            grid.addView(Keyboard.companion.createStyledText(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(3))), 8));

                                            //Played
                                            grid.addView(Keyboard.companion.createTextView(context, "\u25B6"));
                                            grid.addView(Keyboard.companion.createStyledText(context, Keyboard.companion.getStringResource(R.string.played) + ":", 7));
                                            grid.addView(Keyboard.companion.createStyledText(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(2))), 8));

                                        } catch (NumberFormatException e) {
                                            AppUtils.log("Exception: " + e.toString());
                                            Keyboard.companion.sendEvent("e", "Number format exception in statistics: we got " + upload);
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            AppUtils.log("Exception: " + e.toString());
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    loadingText.setText("Could not load the statistics. Please try again later.");
                                }
                            });
                        } catch (NumberFormatException e) {
                            AppUtils.log("Exception: " + e.toString());
                        }
                    }
                });
                thread.start();
            }
        });
        // Both icon buttons are 48dp wide and fill the toolbar's height.
        toolbar.addView(scores, new LinearLayout.LayoutParams(Keyboard.companion.dpToPx(48), LinearLayout.LayoutParams.MATCH_PARENT));

        ImageButton highscore = new ImageButton(context);
        highscore.setImageResource(R.drawable.trophygold);
        highscore.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        highscore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast picks which showHighscore signature the null is passed to.
                showHighscore((Runnable) null);
            }
        });
        toolbar.addView(highscore, new LinearLayout.LayoutParams(Keyboard.companion.dpToPx(48), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout gap = new LinearLayout(context);
        gap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        toolbar.addView(gap);

        // Icon and text sizes go through scaleDp so they follow this panel's scale.
        Button upload = AppUtils.createButton(context, Keyboard.companion.getStringResource(R.string.UploadASong), R.drawable.upload, scaleDp(18), scaleDp(18), scaleDp(11));
        upload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChatDialog();
            }
        });
        toolbar.addView(upload);
    }

    //Adds a country flag: the first click shows its name, a second click selects the country.
    public static void addFlagButton(final RelativeLayout loadingProgress, final TextView nameView, final ChartsPanel backupPanel, final ChartLoader panelLoader, final CountryLookup.FlagInfo flag, LinearLayout flagLayout, int dpFlagSize, final Runnable onDone) {
        // If decoding the flag image runs out of memory, the flag is silently left out and the
        // other flags are still added.
        try {
            // The context comes from backupPanel, so the flag setup reads backupPanel right away.
            final Context context = backupPanel.context;
            ImageView countryView = new ImageView(context);
            LinearLayout.LayoutParams flagLayoutParams;

            if (backupPanel != null) {
                flagLayoutParams = new LinearLayout.LayoutParams(backupPanel.scaleDp(dpFlagSize), backupPanel.scaleDp(dpFlagSize));
            } else {
                // Sizing without a panel uses a percentage of screen height: dpFlagSize 42 gives
                // 42 / 4.2 = 10 percent for both width and height.
                flagLayoutParams = new LinearLayout.LayoutParams(Keyboard.companion.percentOfHeight((double) dpFlagSize / 4.2), Keyboard.companion.percentOfHeight((double) dpFlagSize / 4.2));
            }

            countryView.setLayoutParams(flagLayoutParams);
            countryView.setImageResource(flag.getFlagResource(context));
            countryView.setPadding(Keyboard.companion.dpToPx(5), 0, Keyboard.companion.dpToPx(5), 0);
            countryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            countryView.setAdjustViewBounds(true);
            // The tag holds the country code, so the view can be found or identified by its
            // country later.
            countryView.setTag((flag.countryCode));
            countryView.setClickable(true);
            countryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String nameToShow = flag.countryName; //For display
                    // First click: if nameView does not show this country's name yet, it only
                    // shows it. A second click on the same flag, with the name already shown,
                    // selects the country.
                    if (!nameView.getText().equals(nameToShow)) {
                        nameView.setText(nameToShow);
                    } else {
                        if (panelLoader == null) {
                            // Without a loader, a null countryCode on the panel counts as having
                            // no country layout; an event is sent and nothing changes.
                            if (backupPanel.countryCode == null) {
                                Keyboard.companion.sendEvent("e", "Clicking a flag when there is no Country Layout.");
                                return;
                            } else { //Normal case
                                backupPanel.countryCode = flag.countryCode;


                                if (backupPanel.countryCode.equals("xx")) {
                                    backupPanel.chartHint.setVisibility(View.VISIBLE);
                                } else {
                                    backupPanel.chartHint.setVisibility(View.GONE);
                                }

                                // Reloads the chart from the start for the new country.
                                backupPanel.loadChart(0, 0, null);
                                // Removes the panel's onDone from the back stack, so pressing back
                                // no longer runs it.
                                if (backupPanel.backStack != null && backupPanel.onDone != null) {
                                    backupPanel.backStack.remove(backupPanel.onDone);
                                }
                            }
                        }
                        else {
                            // The header shows the country name with a small down arrow after it.
                            panelLoader.header.setText(flag.countryName + " \u25BE");
                            panelLoader.country = flag.countryCode;

                            for (Keyboard.CountryInfo countryInfo : Keyboard.companion.getCountries()) {
                                // Every CountryInfo whose code matches the loader's rowCount is
                                // updated to the chosen country.
                                if (countryInfo.getCode() == panelLoader.rowCount) {
                                    countryInfo.setCountry(panelLoader.country);
                                }
                            }

                            // Tops pageCount up to 7 and builds the missing rows instead of
                            // loading the chart: pageCount 3 gives index 4, pageCount becomes 7
                            // and buildRow gets 4. At 7 or more the chart is loaded directly.
                            if (panelLoader.pageCount < 7) {
                                int index = 7 - panelLoader.pageCount;
                                ViewGroup rootView = (ViewGroup) ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).getChildAt(0);
                                panelLoader.pageCount = panelLoader.pageCount + index;
                                panelLoader.buildRow(index, backupPanel, rootView);
                            } else {
                                panelLoader.loadChart(context, 0, backupPanel);
                            }
                        }
                        // In both branches the loading overlay is emptied and hidden, and this
                        // flag's onDone is removed from the back stack so back does not run it.
                        loadingProgress.removeAllViews();

                        loadingProgress.setVisibility(View.GONE);

                        if (backupPanel.backStack != null) {
                            backupPanel.backStack.remove(onDone);
                        }
                    }
                }
            });
            flagLayout.addView(countryView);
        } catch (OutOfMemoryError e) {
            //Just return and do nothing
        }
    }

    /**
     * Checks run in a fixed order and the first one that fails wins: enough coins, then a song
     * chosen, then a song name, then a cover image. A failure shows a red message and disables OK
     * at half alpha; passing every check shows the cost in grey and enables OK. The parameter
     * named toast hides the field of the same name.
     */
    private void updateUploadStatus(TextView toast, Popup popup) {
        String result;
        // Coins are checked only when ads are disabled, and getLayoutIndex is read as the coin
        // count. With uploadCost 150 and 100 coins the message asks for 50 more coins.
        if (!Keyboard.companion.isAdsEnabled() && Keyboard.companion.getLayoutIndex() < uploadCost) {
            result = "You need " + (uploadCost - Keyboard.companion.getLayoutIndex()) + " more coins to pay for the upload.";
        } else if (searchText.equals("")) {
            result = "Please choose a song to upload!";
        } else if (commentField.getText().toString().length() == 0) {
            result = "Please choose a song name!";
        } else if (throttle.changed) {
            toast.setText("The upload will cost " + uploadCost + " coins.");
            toast.setTextColor(Color.rgb(50, 50, 50));
            popup.okButton.setEnabled(true);
            popup.okButton.setAlpha(1.0F);
            return;
        } else {
            result = "Please select a song cover image!";
        }


        toast.setText(result);
        toast.setTextColor(Color.rgb(130, 0, 0));
        popup.okButton.setEnabled(false);
        popup.okButton.setAlpha(0.5F);
    }
}
