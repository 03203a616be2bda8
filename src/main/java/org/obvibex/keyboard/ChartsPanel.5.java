/*
 * Builds a charts screen on top of an Activity context. loadHighscores posts the user's
 * credentials and a row count on a worker thread, then switches to the UI thread to lay the reply
 * out as a five-column ranking grid with a "more" button and the user's own rank. uploadSong sends
 * a saved recording and an optional cover the same way, then shows a popup chosen by the numeric
 * reply code. exportSong builds a file name from artist and title and passes it to downloadChart.
 * The static chartScope and the shared backStack tie these paths to the rest of the keyboard's
 * screens.
 */
package org.obvibex.keyboard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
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
import app.util.Popup;
import app.util.SlidePanel;
import app.util.Sound;

import org.obvibex.keyboardpro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the panel's views, selection and upload state. Every network path casts context to
 * Activity, so the panel must be created with an Activity and not a plain Context.
 */
public class ChartsPanel {
    Context context;

    KeyboardWidget keyboard;
    Runnable onDone;
    int pageIndex2 = 0;
    public LinearLayout container2;
    boolean loading = false;
    /**
     * Fifteen flags, all false when the panel is created.
     */
    public boolean[] achievementFlags =  {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};
    private Button buttonLike;
    /**
     * Coin amount used twice by uploadSong: it is checked before uploading, and its negation is
     * passed to spendCoins after the server accepts the song.
     */
    int uploadCost = 150;
    static Recorder[] players;

    ImageButton actionButton;
    private ArrayList<Runnable> backStack;
    SlidePanel toast;
    /**
     * One row of a chart. Fields start at zero, empty strings and false, so a ChartEntry built
     * with the no-argument constructor has no null strings.
     */
    public static class   ChartEntry {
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
         * Copies every argument into the field of the same name. hasCover comes last here but is
         * declared before genre, so callers must follow the parameter order and not the field
         * order.
         */
        ChartEntry(int songId, int chatId, String title, String artist, String coverUrl, int likes, int likes2, int comments, String genre, int count, boolean hasCover) {
            this.songId=songId;
            this.chatId=chatId;
            this.title=title;
            this.artist=artist;
            this.coverUrl=coverUrl;
            this.likes=likes;
            this.likes2=likes2;
            this.comments=comments;
            this.genre=genre;
            this.count=count;
            this.hasCover=hasCover;
        }
    }
    static Handler handler;
    static RelativeLayout overlayLayout;
    private int songId;

    private EditText commentField;
    /**
     * Index into songs; -1 means nothing is selected. exportSong treats any value outside
     * 0..songs.size()-1 the same way when no entry is passed.
     */
    int selectedIndex = -1;
    static  boolean enabled = true;
    /**
     * Static and final, so one list is shared by every ChartsPanel instance for the life of the
     * process.
     */
    static final ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    public ArrayList<ChartEntry> songs = new ArrayList<ChartEntry>();
    private ProgressBar progressBar;
    TextView headerView;
    private float scale;
    TextView titleView;
    /**
     * Category code passed to loadChart after a successful upload so the user sees the newcomer
     * chart.
     */
    static int CAT_NEWCOMER = 3;
    static int CAT_REGULAR = 7;
    String countryCode = "";
    ArrayList<Runnable> backRunnables = new ArrayList<Runnable>();
    /**
     * Static, so every panel shares it. When it equals 1, loadHighscores adds the device's country
     * as the "selected" parameter, which narrows the ranking to that country.
     */
    public static int chartScope = 1;


    /**
     * Fetches the top count entries and rebuilds listContainer with them. The request runs on a
     * new thread, and all view changes are posted back with runOnUiThread. The "more" button calls
     * this method again with count + 50, which replaces the old table instead of appending to it.
     */
    private void loadHighscores(final TextView loadingView, final LinearLayout listContainer, final int count) {
        // A blocking HTTP send on the UI thread is not allowed on Android, so the request runs on
        // its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.log("Loading highscore 1...");

                    HttpRequest postReq = new HttpRequest("https://musicapp.example/keyboard/charthighscore153326123.php",
                            "UTF-8");
                    postReq.setHeader("User-Agent", "Music Keyboard");
                    postReq.addParam("user", (Keyboard.Companion.getDeviceSerial()));
                    postReq.addParam("username", (Keyboard.Companion.getUserName()));
                    postReq.addParam("cid",  "" + Keyboard.Companion.getChatId());
                    postReq.addParam("count",  "" + count);
                    // The password never goes out as given: one hash is keyed by user name and a
                    // second by chat id.
                    postReq.addParam("pw", "" + AccountManager2.hashPassword(Keyboard.Companion.getUserName(), Keyboard.Companion.getPassword()));
                    postReq.addParam("npw", AccountManager2.hashPasswordForId(Keyboard.Companion.getChatId(), Keyboard.Companion.getPassword()));
                    postReq.addParam("ver", "278");
                    postReq.addParam("country", CountryLookup.getCountryCode(context));
                    // Without this parameter the ranking is not narrowed by country. The "country"
                    // parameter above is sent in both cases.
                    if (chartScope == 1) {
                        postReq.addParam("selected", CountryLookup.getCountryCode(context));
                    }
                    postReq.addParam("dp", "" + Keyboard.Companion.getDp());

                    // Each element of the list is one line of the reply. The parsing below indexes
                    // into it by position.
                    final List<String> list = postReq.send();
                    AppUtils.log("Loading highscore 2...");
                    // Throws ClassCastException, caught by the generic catch below, if context is
                    // not an Activity.
                    Activity a = (Activity) context;
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadingView.setVisibility(View.GONE);
                                AppUtils.log("Chatcontent was " + list.size());

                                // An empty reply hides the loading view and leaves the old content
                                // in place.
                                if (list.size() > 0) {
                                    // Clearing first means a reload triggered by the "more" button
                                    // shows one table, not the old one followed by the new one.
                                    listContainer.removeAllViews();

                                    GridLayout l = new GridLayout(context);
                                    listContainer.addView(l, new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    listContainer.setGravity(Gravity.CENTER);
                                    // The header adds five cells and each row adds five views.
                                    // Dropping one would shift every later cell into the wrong
                                    // column.
                                    l.setColumnCount(5);
                                    // Each child gets its own GridLayout.LayoutParams, because a
                                    // params object belongs to the view it is attached to.
                                    GridLayout.LayoutParams pa = new GridLayout.LayoutParams();
                                    pa.setGravity(Gravity.FILL);
                                    TextView title0 = Keyboard.Companion.createScaledTextView(context, "#", 6.01);
                                    title0.setBackgroundColor(Color.rgb(180,180,180));
                                    l.addView(title0, pa);
                                    // Blank header over the flag column.
                                    TextView title1 = Keyboard.Companion.createScaledTextView(context, "", 6.01);
                                    title1.setBackgroundColor(Color.rgb(180,180,180));
                                    title0.setPadding(Keyboard.Companion.dpToPx(8),0,0,0);
                                    pa = new GridLayout.LayoutParams();
                                    pa.setGravity(Gravity.FILL);
                                    l.addView(title1, pa);
                                    TextView title2 = Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Name), 6.01);
                                    title2.setBackgroundColor(Color.rgb(180,180,180));
                                    GridLayout.LayoutParams pas = new GridLayout.LayoutParams();
                                    pas.setGravity(Gravity.FILL);
                                    l.addView(title2, pas);
                                    GridLayout.LayoutParams pasa = new GridLayout.LayoutParams();
                                    pasa.setGravity(Gravity.FILL);
                                    TextView title3 = Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Likes), 6.01);
                                    title3.setBackgroundColor(Color.rgb(180,180,180));
                                    title3.setPadding(Keyboard.Companion.dpToPx(10),0,0,0);
                                    l.addView(title3, pasa);
                                    GridLayout.LayoutParams pasa4 = new GridLayout.LayoutParams();
                                    pasa4.setGravity(Gravity.FILL);
                                    // substring(0,5) requires the localized Subscribers string to
                                    // have at least five characters, or it throws while the grid
                                    // is being built.
                                    TextView title4 = Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Subscribers).substring(0,5)+".", 6.01);
                                    title4.setBackgroundColor(Color.rgb(180,180,180));
                                    title4.setPadding(Keyboard.Companion.dpToPx(10),0,0,0);
                                    l.addView(title4, pasa4);


                                    // The reply holds five values per row, followed by two trailing values
                                    boolean done = false;
                                    // Row count ignores the two trailing values. For example, 27
                                    // lines give (27-2)/5 = 5 rows. Row i reads chat id at i*5,
                                    // country at i*5+1, name at i*5+2, likes at i*5+3 and
                                    // subscribers at i*5+4.
                                    for (int i = 0; i < (int) ((list.size() - 2) / 5); i++) {
                                        AppUtils.log("Loading highscore " + i);
                                        // A non-numeric id throws NumberFormatException. The catch
                                        // inside the UI runnable logs it and leaves the grid built
                                        // only up to that row.
                                        final int chatId = Integer.valueOf(list.get(i * 5));
                                        final String chatName = list.get(i * 5 + 2);
                                        final String chatCountry = list.get(i * 5 + 1);
                                        int color = Color.argb(0, 0, 0, 0);
                                        // Highlights the current user's row. Setting done also
                                        // suppresses the separate "your rank" line below, since
                                        // the user is already visible in the table.
                                        if ((chatId) == Keyboard.Companion.getChatId()) {
                                            color = Color.argb(150, 255, 220, 180);
                                            done = true;
                                        }

                                        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                                        params.setGravity(Gravity.FILL);
                                        // The displayed rank is the row position plus one, not a
                                        // number sent by the server.
                                        TextView entry = Keyboard.Companion.createScaledTextView(context, AppUtils.formatNumber(i + 1d) + " ", 6.01);
                                        entry.setBackgroundColor(color);
                                        l.addView(entry, params);
                                        entry.setPadding(Keyboard.Companion.dpToPx(8),0,0,0);
                                        // Despite its name, songTitle holds the row's country
                                        // code. It selects the flag and is passed to openChat.
                                        final String songTitle = chatCountry;
                                        ImageView flag = new ImageView(context);
                                        int res = CountryLookup.getFlagFor(songTitle).getResourceId(context);
                                        flag.setImageResource(res);
                                        flag.setBackgroundColor(color);
                                        // Flag size is a percentage of the screen height, so it
                                        // scales with the text cells rather than with the image.
                                        LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(Keyboard.Companion.percentOfHeight2(10.08f), Keyboard.Companion.percentOfHeight2(6.72f));
                                        b.gravity = Gravity.FILL;
                                        l.addView(flag, b);
                                        LinearLayout bb = new LinearLayout(context);
                                        bb.setBackgroundColor(color);
                                        bb.setClickable(true);
                                        // Tapping the name opens a chat with that user. Two fresh
                                        // panels sharing this panel's progress bar, keyboard and
                                        // back stack are passed to openChat.
                                        bb.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ChartsPanel onBack2 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                                                ChartsPanel onBack3 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);

                                                Chat.helper.openChat(context, backStack, chatName, -1, songTitle, Keyboard.Companion.getLastPlayedSong(), chatId, -1, -1, null, onBack2, onBack3, 0,0);
                                            }
                                        });
                                        GridLayout.LayoutParams par = new GridLayout.LayoutParams();
                                        par.setGravity(Gravity.FILL);
                                        l.addView(bb, par);

                                        bb.addView(Keyboard.Companion.createScaledTextView(context, chatName, 6.01));


                                        LinearLayout bbb = new LinearLayout(context);
                                        GridLayout.LayoutParams parr = new GridLayout.LayoutParams();
                                        parr.setGravity(Gravity.FILL);
                                        bbb.setBackgroundColor(color);
                                        l.addView(bbb, parr);
                                        ImageView thumbsUp = new ImageView(context);
                                        thumbsUp.setImageResource(R.drawable.thumbup);
                                        bbb.addView(thumbsUp, new LinearLayout.LayoutParams(Keyboard.Companion.percentOfHeight2(6), Keyboard.Companion.percentOfHeight2(6)));
                                        bbb.setPadding(Keyboard.Companion.dpToPx(7),0,0,0);
                                        // Likes come from offset 3 and are parsed to an int only
                                        // to be formatted again for display.
                                        TextView likes = Keyboard.Companion.createScaledTextView(context, AppUtils.formatNumber((double) Integer.valueOf(list.get((i * 5) + 3)).intValue()), 6.01);
                                        likes.setPadding(Keyboard.Companion.dpToPx(4),0,Keyboard.Companion.dpToPx(4),0);
                                        bbb.addView(likes);

                                        int subscribers = Integer.valueOf(list.get((i * 5) + 4));
                                        LinearLayout ba = new LinearLayout(context);
                                        ba.setBackgroundColor(color);
                                        ba.setPadding(Keyboard.Companion.dpToPx(7),0,0,0);
                                        ImageView abo = new ImageView(context);
                                        abo.setImageResource(R.drawable.aboblack);
                                        TextView subScount = Keyboard.Companion.createScaledTextView(context, "" + AppUtils.formatNumber(subscribers), 6.01);
                                        subScount.setPadding(Keyboard.Companion.dpToPx(4),0,Keyboard.Companion.dpToPx(4),0);
                                        // With zero subscribers the cell stays empty. It is still
                                        // added below so the row keeps five columns.
                                        if (subscribers>0) {
                                            ba.addView(abo, new LinearLayout.LayoutParams(Keyboard.Companion.percentOfHeight2(6), Keyboard.Companion.percentOfHeight2(6)));
                                            ba.addView(subScount);
                                        }
                                        GridLayout.LayoutParams pars = new GridLayout.LayoutParams();
                                        pars.setGravity(Gravity.FILL);
                                        l.addView(ba, pars);
                                    }
                                    // MORE BUTTON
                                    LinearLayout more = new LinearLayout(context);
                                    listContainer.addView(more, new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    // The button appears only when the server filled the requested
                                    // count. For example, count 50 with 50 rows shows it, and
                                    // tapping reloads with 100; 37 rows means the list has ended.
                                    if ((list.size() - 2)/5 >= count) {
                                        Button moreButton = new Button(context);
                                        moreButton.setTextSize(0, Keyboard.Companion.percentOfHeight2(5));
                                        moreButton.setText(AppUtils.formatNumber(50) + " " + Keyboard.Companion.getStringResource(R.string.ChatMore) + "...");
                                        moreButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                loadHighscores(loadingView, listContainer, count + 50);
                                            }
                                        });
                                        moreButton.setPadding(Keyboard.Companion.dpToPx(100),0,Keyboard.Companion.dpToPx(100),0);
                                        more.addView(moreButton);
                                    }

                                    LinearLayout rank = new LinearLayout(context);
                                    listContainer.addView(rank, new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    rank.setPadding(0,Keyboard.Companion.dpToPx(10),0,Keyboard.Companion.dpToPx(10));
                                    // The user's own rank line appears only when their row was not
                                    // among the rows shown.
                                    if (!done) {
                                        TextView userRank;
                                        // Uses the two trailing values: size-2 is the rank and
                                        // size-1 the like count. A chat id of 0 or less, or a rank
                                        // of 0 or less, shows the participation message instead.
                                        if (Keyboard.Companion.getChatId()>0 && Integer.valueOf(list.get(list.size()-2))>0) {
                                            userRank = Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.YourRank) + ": " + list.get(list.size() - 2) + " (" + list.get(list.size() - 1) + " " + Keyboard.Companion.getStringResource(R.string.Likes) + ")", 6.01);
                                        } else {
                                            userRank = Keyboard.Companion.createScaledTextView(context, "Your need at least one song in the charts\n" +
                                            " and one like to participate.", 6.01);
                                            userRank.setGravity(Gravity.CENTER);
                                        }


                                        rank.addView(userRank);
                                    }
                                }
                            }
                            catch (NumberFormatException e) {
                                AppUtils.log("Number format exception: " + e.toString());
                            }
                        }
                    });
                } catch (IOException e) {
                    AppUtils.log("Exception: " + e.toString());
                } catch (NumberFormatException e) {
                    AppUtils.log("Number format exception: " + e.toString());
                } catch (Exception e) {
                    AppUtils.log("General exception: " + e.toString());
                }
            }
        }
        ).start();

    }

    /**
     * Picks an image source in order. albumCover downloads the cover by chatId. Otherwise a
     * positive songId downloads it asynchronously by song. Otherwise, for example with songId 0,
     * the bundled empty-CD drawable is scaled into place. All three use cdempty as the fallback
     * image.
     */
    private void loadCover(final String url, ImageView image, final int songId, final int chatId, boolean albumCover, final int size) {
        if (albumCover) {
            Keyboard.Companion.downloadCoverPicture(context, backStack, image, chatId, size, R.drawable.cdempty);
        } else if (songId > 0) {
            Keyboard.Companion.downloadCoverPictureAsync(context, backStack, image, songId, true, size, R.drawable.cdempty);
        } else {
            Keyboard.Companion.loadScaledImage(context, image, R.drawable.cdempty, size, size);
        }
    }

    /**
     * Uploads the recording named fileName from the external Recordings folder. b decides whether
     * cover.jpg from the app's files directory is sent as well. An empty name only logs.
     */
    private void uploadSong(final String fileName, final boolean b) {
        {
            if (fileName.equals("")) {
                AppUtils.log("chosen was " + 0);
            } else {
                // Returns without any message when Keyboard.Companion.getLayoutIndex() is below
                // uploadCost and ads are not enabled.
                if (Keyboard.Companion.getLayoutIndex() < uploadCost && !Keyboard.Companion.isAdsEnabled()) return;

                AppUtils.log("Chosen: " + fileName);

                Sound.play(songId);

                Thread t = new Thread() {
                    public void run() {
                        try {
                            // The text in commentField becomes the song label; an empty or absent
                            // field gives the default label.
                            String labelString = "shared a song";
                            if (commentField!=null && !commentField.getText().toString().equals("")) {
                                labelString = commentField.getText().toString();
                            }
                            String songLabel = labelString;
                            // Example: a 40-character comment is cut to its first 29 characters.
                            // Newlines are removed after the cut, so the final label can be
                            // shorter still.
                            if (songLabel.length() > 30) songLabel = songLabel.substring(0, 29);
                            songLabel = songLabel.replace("\n", "");
                            AppUtils.log("SERVER UPLOAD...");
                            File file = new File(Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + fileName + ".sav");
                            File coverFile = null;
                            // coverFile stays null when b is false, and it is added to the request
                            // only under the same condition.
                            if (b) {
                                coverFile = new File(context.getFilesDir() + "/cover.jpg");
                            }

                            // The value computed from the recording's path is sent as the
                            // "fingerprint" parameter.
                            String sha1 = formatCount(Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + fileName + ".sav");
                            AppUtils.log("SHA1 was " + sha1);
                            HttpRequest postReq = new HttpRequest("https://musicapp.example/keyboard/chartsupload1928443.php",
                                    "UTF-8");
                            postReq.setHeader("User-Agent", "Music Keyboard");
                            postReq.addParam("user", (Keyboard.Companion.getDeviceSerial()));
                            postReq.addParam("username", (Keyboard.Companion.getUserName()));
                            postReq.addParam("cid", "" + Keyboard.Companion.getChatId());
                            postReq.addParam("ver", "278");
                            postReq.addParam("lang", CountryLookup.getCountryCode(context));
                            AppUtils.log("ChatId is " + Keyboard.Companion.getChatId() + " *******************************************");
                            postReq.addParam("fingerprint", sha1);
                            AppUtils.log("Fingerprint is " + sha1);
                            postReq.addParam("songname", songLabel);
                            postReq.addParam("dp", "" + Keyboard.Companion.getDp());
                            postReq.addParam("lessons", "" + Keyboard.Companion.getSelectedKeyCount());
                            postReq.addParam("ns", "" + Keyboard.Companion.getSubscriptionTime());
                            postReq.addParam("pw", "" + AccountManager2.hashPassword(Keyboard.Companion.getUserName(), Keyboard.Companion.getPassword()));
                            postReq.addParam("npw", AccountManager2.hashPasswordForId(Keyboard.Companion.getChatId(), Keyboard.Companion.getPassword()));
                            postReq.addFile("userfile", file);
                            if (b) {
                                postReq.addParam("cover", "1");
                                AppUtils.log("Cover is " + 1);
                            }
                            if (b) {
                                postReq.addFile("coverfile", coverFile);
                            }
                            postReq.addParam("complete", "yes");
                            final List<String> reply = postReq.send();
                            System.out.println("SERVER REPLIED:");
                            if (Integer.valueOf(reply.get(0)) == -3) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Popup(context, backStack, "The upload failed due to bad connection. Please try again!", Keyboard.Companion.getStringResource(R.string.OK));
                                    }
                                });
                            } else if (Integer.valueOf(reply.get(0)) == -1) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Popup(context, backStack, "This song is already in the charts. You cannot upload it twice.", Keyboard.Companion.getStringResource(R.string.OK));
                                    }
                                });
                            } else if (Integer.valueOf(reply.get(0)) < 0) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Popup(context, backStack, reply.get(1), Keyboard.Companion.getStringResource(R.string.OK));
                                    }
                                });
                            } else {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Coins are charged only when ads are disabled, which
                                        // matches the guard before the upload. Settings are saved
                                        // right after so the new balance is stored.
                                        if (!Keyboard.Companion.isAdsEnabled()) {
                                            Achievements.Companion.spendCoins(context, -uploadCost, headerView, 0);
                                            Keyboard.Companion.saveSettings("");
                                        }
                                        new Popup(context, backStack, Keyboard.Companion.getStringResource(R.string.ChartUploaded), Keyboard.Companion.getStringResource(R.string.OK));
                                        // After success the view switches to the newcomer chart
                                        // with no country filter, where a new upload appears.
                                        buttonLike.setText(R.string.Newcomer);
                                        countryCode = "";
                                        loadChart(CAT_NEWCOMER,"");
                                    }
                                });
                            }
                        }
                        catch (final Exception ex) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Popup(context, backStack, "There was an error uploading your song: " + ex.toString(), Keyboard.Companion.getStringResource(R.string.OK));
                                }
                            });
                            AppUtils.log("Exception uploading charts: " + ex.toString());
                        }
                    }
                };
                // The upload runs in the background, while loadChart(0,0,null) runs at once on the
                // calling thread, before the server has replied.
                t.start();
                loadChart(0,0, null);
            }
        }
    }

    /**
     * Saves a chart song as an mp3 in the music folder and then opens it. A null chartEntry means
     * the entry at selectedIndex is exported.
     */
    private void exportSong(ChartEntry chartEntry) {
        // Request both permissions before proceeding
        if (!AppUtils.requestTwoPermissions((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        if (chartEntry == null && (selectedIndex < 0 || selectedIndex >= songs.size())) return;
        String artist = chartEntry == null ? songs.get(selectedIndex).artist : chartEntry.artist;
        String title = chartEntry == null ? songs.get(selectedIndex).title : chartEntry.title;
        // Removes characters that are not allowed in file names. For example, an artist "AC/DC"
        // with the title "Why?" gives "ACDC - Why".
        String artistClean = artist.replace("?", "").replace(":", "").replace("\"", "").replace("*", "").replace("|", "").replace("\\", "").replace("/", "").replace("<", "").replace(">", "");
        // A blank artist leaves out the " - " separator, so the name is just the cleaned title.
        String combined = (artistClean.trim().length() > 0 ? artistClean + " - " : artistClean) + title.replace("?", "").replace(":", "").replace("\"", "").replace("*", "").replace("|", "").replace("\\", "").replace("/", "").replace("<", "").replace(">", "");
        // Falls back to "download" when both parts are blank after cleaning.
        if (combined.trim().length()==0) combined = "download";
        final String target = AppUtils.musicDirectory() + "/" + combined + ".mp3";
        // downloadChart receives the entry, the progress message, the target path and a callback,
        // which opens the finished file.
        downloadChart(chartEntry, "Exporting "+combined + ".mp3 to  your music folder (" + AppUtils.musicDirectory() + ") This can take several minutes!", target, new Runnable() {
            @Override
            public void run() {
                AppUtils.openFile(context, target);
            }
        });
    }

}
