package org.obvibex.keyboard;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import org.obvibex.keyboardpro.R;
import app.util.AppUtils;
import app.util.AutoFitTextView;
import app.util.CountryLookup;
import app.util.ImageSelector;
import app.util.Popup;
import app.util.PopupMenu;
import app.util.ResourcesKt;
import app.util.SlidePanel;
import app.util.SoundPlayer;
import app.util.Translator;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Chart list panel: builds the chart table rows and their click handlers. Static fields are shared
 * by every instance, including the extra panels created in buildRow.
 * <p>
 * It holds the category, query and filter state, sends song ratings and fills song detail views.
 * Network work runs on plain threads and every view change is posted back through runOnUiThread,
 * so context must be an Activity.
 * <p>
 * It builds the comment list for a chart song and the slide-in panel that shows one chart entry's
 * cover, credits, counts and genre. Rows and panels are built on the UI thread, and `backStack`
 * holds the close actions for the back key.
 * <p>
 * It plays chart songs and shows statistics, country flags and song uploads. players, handler and
 * chartScope are static, so all instances share them. players needs at least two entries, because
 * indices 0, 1 and 1 - activePlayer are all used.
 * <p>
 * It downloads a chart recording and exports it as MP3, auto-clicks a matching playlist cover, and
 * shows the region picker overlay. buildChart builds and refreshes the top-charts panel: a header
 * of filters and row actions above a scrollable table of chart entries.
 */
public class ChartsPanel {

    /**
     * Value holder for one chart row. The no-argument constructor leaves strings empty and numbers
     * zero, so fields are never null unless null is passed in. Negative likes or comments hide the
     * matching parts of the panel. The full constructor takes genre and count before hasCover, unlike
     * the field order.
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

        ChartEntry() {}

        ChartEntry(int id, int chat, String title, String artist, String coverUrl, int likes, int likes2, int comments, String genre, int count, boolean hasCover) {
            this.songId = id;
            this.chatId = chat;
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
    public static int filterMode;
    static RelativeLayout overlayLayout;
    /**
     * One player that actually plays, and one that loads. Indexed by activePlayer and
     * 1 - activePlayer, so it must hold at least two players before any chart dialog is used.
     */
    static Recorder[] players;
    public static int loggedIn;
    public static int pageIndex;
    public static int selectedTab;
    public static int displayMode;
    public static int chartScope = 1;
    public static int chartIndex;
    static Handler handler;
    /**
     * The queue of song ids to play next. It is consumed from the front, and always under its own
     * lock. It is static, so every ChartsPanel instance shares one selection.
     */
    static final ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    /**
     * When true, the next cover click keeps the existing play-next list. Static, so a
     * programmatic click is seen by every ChartsPanel.
     */
    static boolean autoClicking = false;
    static ArrayList<Long> subscriptionIds = new ArrayList<>();
    static boolean enabled = true;
    /**
     * The tag Main sends with the chat line that announces a finished lesson; not null, so that
     * Chat.addMessage sends the line as a lesson.
     */
    public static String lessonTag = "";
    /**
     * Category codes run from 1 to 13. buildRow passes the literals 4 and 5 to setCategory, which
     * equal CAT_FILTER and CAT_FAVORITES. TOP, WEEK, YEAR, CLASSICS and TRENDING are ranked and show a
     * number caption on each tile; any other value, such as CAT_SUBSCRIPTIONS, hides it.
     */
    static int CAT_TOP = 1;
    static int CAT_WEEK = 2;
    static int CAT_NEWCOMER = 3;
    static int CAT_FILTER = 4;
    static int CAT_FAVORITES = 5;
    static int CAT_USER = 6;
    static int CAT_SUBSCRIPTIONS = 7;
    static int CAT_THEIR_FAVORITES = 8;
    static int CAT_RECOMMENDED = 9;
    static int CAT_GENRE = 10;
    static int CAT_YEAR = 11;
    static int CAT_CLASSICS = 12;
    static int CAT_TRENDING = 13;
    /**
     * Static, so all panels share the same chart loaders.
     */
    public static ArrayList<ChartLoader> chartList = new ArrayList<>();
    static int defaultCategory = 0;
    public static int sortDirection = 1;
    /**
     * Named like a constant, but sendRating increments it for each new rating while getUserId()
     * is 0 and compares it with 30 and 31. Being static, it is shared by every panel and starts at 0
     * in each process.
     */
    static int ratedToday = 0;
    static int MODE_OVERVIEW = 1;
    /**
     * chartType2 is compared with this value to enable auto-clicking.
     */
    static int MODE_SONG = 2;
    static int TYPE_CHARTS = 3;
    public LinearLayout body;
    public LinearLayout contentLayout;
    ChartEntry currentEntry;
    ImageView iconView;
    SlidePanel detailPanel;
    private ChartLoader loader;
    private TextView statusText;
    private Button browseTabButton;
    private Button directTabButton;
    private Button genreTabButton;
    private Button yearTabButton;
    private ToggleButton favoriteToggle;
    private TextView hintText;
    private ImageView chartIcon;
    private EditText searchField;
    private RelativeLayout controlBar;
    private int scrollPosition;
    private EditText commentField;
    private ImageView coverImage;
    private ScrollView scrollView;
    private ScrollView detailScrollView;
    private Runnable pendingAction;
    TableLayout chartTable;
    ImageButton prevButton;
    ImageButton nextButton;
    RelativeLayout listBar;
    ImageButton playButton;
    ImageButton stopButton;
    ImageButton uploadButton;
    TextView titleView;
    ImageView headerIcon;
    Runnable onDone;
    EditText inputField;
    public SlidePanel slidePanel;
    public int position;
    public LinearLayout topLayout;
    public LinearLayout bottomLayout;
    int page = 0;
    ImageSelector throttle = new ImageSelector(true, 500);
    boolean loading = false;
    int activeColor = Color.argb(120, 240, 240, 240);
    /**
     * Alpha 120 of 255, a light grey that is a little under half opaque.
     */
    int overlayColor = Color.argb(120, 220, 220, 220);
    int pageSize = 10;
    public boolean visible = true;
    public boolean expanded = false;
    public boolean[] loadedPages = {false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false};
    public boolean allowLongPress = true;
    int itemLimit = 150;
    /**
     * 1-based row of the song in appRatedState, or -1 when no row is selected. buildButtons moves
     * it forward while songs play.
     */
    int selectedIndex = -1;
    int previousIndex = -1;
    int visibleRows = 10;
    int category = 1;
    String searchText = "";
    /**
     * An empty countryCode means all countries. It is sent as "all".
     */
    String countryCode = "";
    String filterText = "";
    /**
     * Table rows in the same order as songs.
     */
    private ArrayList<TableRow> rows = new ArrayList<>();
    private long timestamp = 0L;
    private boolean scrolling = false;
    private ArrayList<ToggleButton> toggleButtons = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private String lastQuery = "";
    ArrayList<Runnable> backRunnables = new ArrayList<>();
    public ArrayList<ChartEntry> entries = new ArrayList<>();
    Runnable onClose;
    private ArrayList<Runnable> backStack;
    KeyboardWidget keyboard;
    Context context;
    private ProgressBar progressBar;
    ViewGroup rootView;
    TextView headerView;
    int viewType;
    private float scale;
    static int rowsPerPage = 7;
    SlidePanel toast;
    private ChartLoader chartLoader;
    private TextView chartHint;
    private Button buttonLike;
    private Button buttonShare;
    private Button buttonPlay;
    private Button buttonSave;
    private TextView authorView;
    private int songId;
    ImageButton actionButton;
    public int tabId;
    public LinearLayout container; // top level container view
    int selectedRow = 0;
    boolean ratingThreadRunning = false;
    int appRatedState = -1;
    /**
     * This is the starting row limit, and the more button raises it.
     */
    int maxRows = 10;
    String chartQuery = "";
    String genreFilter = "";
    public SlidePanel popin;
    public LinearLayout container2;
    public int rowCount;
    /**
     * One flag per category index, set while that category is loading. There are 15 slots, and the
     * categories use 1 to 13.
     */
    public boolean[] achievementFlags = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    public ArrayList<ChartEntry> songs = new ArrayList<>(); // Holds the chart entries
    int pageIndex2 = 0;
    EditText searchField2;
    /**
     * This is the index into players of the player whose state decides whether showChart starts
     * playback.
     */
    static int activePlayer = 0;
    RelativeLayout rootLayout;
    /**
     * Shown in the Send label when the keyboard is hidden.
     */
    int uploadCost = 150; //Coins needed for an upload
    int chartType2;
    ChartEntry chart;
    ImageButton dislikeButton;
    public boolean autoAdvance = true;
    private ImageView             coverView;
    int viewState = 0;
    boolean active = false;
    boolean busy = false;
    private ArrayList<ToggleButton> recordingToggles =new  ArrayList<ToggleButton>();
    private ArrayList<String> recordingNames =new  ArrayList<String>();
    private Runnable callback;
    private long lastUpdateTime = 0;
    SlidePanel secondPopin;
    ImageButton downloadButton;
    RelativeLayout likesBar;
    ImageButton deleteButton;
    static ArrayList<Long> loadTimes = new ArrayList<>();
    static boolean firstLoad = true;
    SlidePanel sidePanel;
    public int count;
    int spacing = 10;
    public LinearLayout listLayout;
    private ScrollView chartScroll;
    ImageButton firstButton;

    public ChartsPanel(Context context, ProgressBar progressBar, KeyboardWidget keyboard, ArrayList<Runnable> backStack, Runnable onClose, TextView headerView) {
        this.onClose = onClose;
        this.backStack = backStack;
        this.keyboard = keyboard;
        this.context = context;
        this.progressBar = progressBar;
        // Casts the context to Activity, so any other Context type throws ClassCastException here.
        this.rootView = (ViewGroup) ((ViewGroup) ((Activity) this.context).findViewById(android.R.id.content)).getChildAt(0);
        this.headerView = headerView;
        this.viewType = TYPE_CHARTS;
        Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Uses the longer screen side, so the scale is the same in portrait and landscape. For
        // example, 1080x1920 gives width 1920 and scale 1920/486 ≈ 3.95.
        if (height > width) {
            width = height;
        }
        this.scale = ((float) width) / 486.0f;
        AppUtils.log("Chart Update: Width is " + width + " and zoom is " + this.scale + "****************************************************************************");
        // The two recorders are static and created only once. Later instances reuse them.
        if (players == null) {
            players = new Recorder[]{new Recorder(this.context, Keyboard.Companion.getSoundThread(), 100), new Recorder(this.context, Keyboard.Companion.getSoundThread(), 200)};
        }
        // startFetch runs before countryCode is assigned, so it sees the previous value.
        startFetch(this.context);
        this.countryCode = CountryLookup.getCountryCode(this.context);
    }

    // Hex-encodes the bytes, two lower-case digits per byte.
    public static String bytesToString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking turns the signed byte into 0..255, for example -1 becomes 255, which prints
            // as "ff".
            int v = b[i] & 255;
            // Pads values below 16 to two digits, for example 10 becomes "0a", so every byte takes
            // exactly two characters.
            if (v < 16) {
                sb.append("0");
            }
            sb.append(Long.toString((long) v, 16));
        }
        return sb.toString();
    }

    // Adds one row to the chart table; index 0 builds the header row.
    private TableRow buildRow(final ChartEntry entry, int index, String likes, String listName) {
        int fontSize = Keyboard.Companion.computeBalancedSize(2.9);
        // Pulls oversized fonts halfway back toward dpToPx(18). For example, a scaled 40
        // against a cap of 30 gives 35.
        if (Keyboard.Companion.dpToPx(18.0f) < fontSize) {
            fontSize = (fontSize + Keyboard.Companion.dpToPx(18.0f)) / 2;
        }
        final TableRow row = new TableRow(this.context);
        // The row is recorded and attached to the table before its cells are added.
        this.rows.add(row);
        this.chartTable.addView(row);
        // The selected row is dark grey. Other rows alternate colour by index parity, and the
        // header (index 0) counts as even.
        row.setBackgroundColor(index == this.selectedIndex ? Color.rgb(100, 100, 100) : AppUtils.mod(index, 2) == 0 ? this.activeColor : this.overlayColor);
        row.setClickable(true);
        // The row carries its index and entry as tags. The flag, artist and title listeners pass
        // the row rather than themselves, so onChartClicked always receives the row.
        row.setTag(R.string.ChartNrString, Integer.valueOf(index));
        row.setTag(R.string.ChartID, entry);
        // The header row gets no click handler.
        if (index > 0) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChartsPanel.this.onChartClicked(v);
                }
            });
        }
        TextView nrText = new TextView(this.context);
        if (index == 0) {
            nrText.setText(Keyboard.Companion.getStringResource(R.string.ChartNrString));
            nrText.setTypeface(null, 1);
        } else {
            nrText.setText("" + AppUtils.formatNumber((double) index));
        }
        nrText.setTextColor(Color.rgb(30, 30, 30));
        nrText.setGravity(1);
        nrText.setTextSize(0, (float) fontSize);
        row.addView(nrText);
        View iconView;
        // The header gets an empty text cell in the flag column so that TableLayout's columns line
        // up with the data rows.
        if (index == 0) {
            iconView = new TextView(this.context);
            ((TextView) iconView).setGravity(1);
            ((TextView) iconView).setText("");
            ((TextView) iconView).setTypeface(null, 1);
            ((TextView) iconView).setTextColor(Color.rgb(30, 30, 30));
            ((TextView) iconView).setTextSize(0, (float) fontSize);
            row.addView(iconView);
        } else {
            LinearLayout iconLayout = new LinearLayout(this.context);
            iconLayout.setGravity(17);
            row.addView(iconLayout);
            ImageView iconView2 = new ImageView(this.context);
            // The flag is 2x the font size wide and 1.37x high, truncated. For example, font size
            // 20 gives 40x27.
            iconView2.setLayoutParams(new LinearLayout.LayoutParams(fontSize * 2, (int) (((double) fontSize) * 1.37d)));
            iconView2.setImageResource(CountryLookup.find(entry.genre).getFlagResource(this.context));
            iconLayout.addView(iconView2);
            // Flags do nothing in the filter and favorites categories.
            if (this.category != CAT_FILTER && this.category != CAT_FAVORITES) {
                iconView2.setClickable(true);
                iconView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChartsPanel.this.onChartClicked(row);
                    }
                });
                if (this.allowLongPress) {
                    iconView2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press on the flag switches countryCode to the country of the
                            // entry's genre and reloads the chart.
                            ChartsPanel.this.countryCode = CountryLookup.find(entry.genre).code;
                            ChartsPanel.this.loadChart(0, 0, null);
                            return true;
                        }
                    });
                }
            }
        }
        LinearLayout nameLayout = new LinearLayout(this.context);
        row.addView(nameLayout);
        // iconView is reused from here on, and it is always a TextView.
        iconView = new TextView(this.context);
        if (index == 0) {
            ((TextView) iconView).setText(Keyboard.Companion.getStringResource(R.string.ChartAuthor));
            ((TextView) iconView).setTypeface(null, 1);
            ((TextView) iconView).setSingleLine(true);
        } else {
            ((TextView) iconView).setText(entry.artist);
            ((TextView) iconView).setClickable(true);
            // Small screens truncate the artist name to one ellipsized line. Larger screens let it
            // wrap.
            if (Keyboard.Companion.isSmallScreen(this.context)) {
                ((TextView) iconView).setEllipsize(TextUtils.TruncateAt.END);
                ((TextView) iconView).setSingleLine(true);
            } else {
                ((TextView) iconView).setSingleLine(false);
            }
            if (this.allowLongPress) {
                ((TextView) iconView).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Each new panel runs the full constructor, so it measures the display and
                        // calls startFetch again. The static recorders already exist and are
                        // reused.
                        ChartsPanel dummy = new ChartsPanel(ChartsPanel.this.context, ChartsPanel.this.progressBar, ChartsPanel.this.keyboard, ChartsPanel.this.backStack, null, null);
                        ChartsPanel dummy2 = new ChartsPanel(ChartsPanel.this.context, ChartsPanel.this.progressBar, ChartsPanel.this.keyboard, ChartsPanel.this.backStack, null, null);
                        Chat.helper.showProfile(ChartsPanel.this.context, ChartsPanel.this.backStack, entry.artist, -1, entry.genre, "", entry.chatId, -1, entry.likes, null, dummy, dummy2, 0, 0);
                        return true;
                    }
                });
            }
            ((TextView) iconView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChartsPanel.this.onChartClicked(row);
                }
            });
        }
        ((TextView) iconView).setTextColor(Color.rgb(30, 30, 30));
        ((TextView) iconView).setTextSize(0, (float) fontSize);
        nameLayout.addView(iconView);
        LinearLayout titleLayout = new LinearLayout(this.context);
        row.addView(titleLayout);
        iconView = new TextView(this.context);
        if (index == 0) {
            ((TextView) iconView).setText(Keyboard.Companion.getStringResource(R.string.ChartTitle));
            ((TextView) iconView).setTypeface(null, 1);
            ((TextView) iconView).setSingleLine(true);
        } else {
            ((TextView) iconView).setText(entry.title);
            ((TextView) iconView).setClickable(true);
            if (this.allowLongPress) {
                ((TextView) iconView).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long-pressing the title opens the filter category (4) with the title as
                        // the search text.
                        ChartsPanel.this.setCategory(4, entry.title);
                        return true;
                    }
                });
            }
            ((TextView) iconView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChartsPanel.this.onChartClicked(row);
                }
            });
        }
        ((TextView) iconView).setTextColor(Color.rgb(30, 30, 30));
        ((TextView) iconView).setTextSize(0, (float) fontSize);
        titleLayout.addView(iconView);
        // Favorites lists drop the likes column. The header and data rows test the same name, so
        // their columns still match. listName must be non-null.
        if (!listName.equals("favorites")) {
            iconView = new TextView(this.context);
            ((TextView) iconView).setGravity(1);
            if (index == 0) {
                ((TextView) iconView).setText(R.string.Likes);
                ((TextView) iconView).setTypeface(null, 1);
            } else {
                ((TextView) iconView).setText("" + likes);
            }
            ((TextView) iconView).setTextColor(Color.rgb(30, 30, 30));
            ((TextView) iconView).setTextSize(0, (float) fontSize);
            row.addView(iconView);
        }
        // The header has no heart cell, so the header row has one cell fewer than the data rows.
        if (index != 0) {
            LinearLayout heartLayout = new LinearLayout(this.context);
            heartLayout.setGravity(17);
            row.addView(heartLayout);
            ImageView heartView = new ImageView(this.context);
            heartView.setImageResource(R.drawable.herz);
            // Songs not yet in FavoriteStore show a faded heart at 30% opacity.
            if (!FavoriteStore.containsId(entry.songId)) {
                heartView.setAlpha(0.3f);
            }
            // The heart is a square of 1.1x the font size, for example 22 for font size 20.
            int heartSize = (int) (((double) fontSize) * 1.1d);
            LinearLayout.LayoutParams heartParams = new LinearLayout.LayoutParams(heartSize, heartSize);
            heartParams.gravity = 16;
            heartView.setLayoutParams(heartParams);
            heartView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            heartView.setClickable(true);
            // The heart view carries the entry's data as tags because onFavoriteClicked receives
            // only this view. The cover flag is stored as Integer 1 or 0.
            heartView.setTag(R.string.ChartID, Integer.valueOf(entry.songId));
            heartView.setTag(R.string.TagAuthor, entry.artist);
            heartView.setTag(R.string.TagTitle, entry.title);
            heartView.setTag(R.string.TagLanguage, entry.genre);
            heartView.setTag(R.string.TagChatID, Integer.valueOf(entry.chatId));
            heartView.setTag(R.string.TagCover, entry.hasCover ? Integer.valueOf(1) : Integer.valueOf(0));
            if (index > 0) {
                heartView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChartsPanel.onFavoriteClicked(ChartsPanel.this.context, v);
                    }
                });
            }
            if (this.allowLongPress) {
                heartView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long-pressing the heart opens the favorites category (5).
                        ChartsPanel.this.setCategory(5, "");
                        return true;
                    }
                });
            }
            heartLayout.addView(heartView);
        }
        return row;
    }

  /**
   * Sends a rating for songId and updates the given counters from the server reply. likes,
   * dislikes and percent may each be null, and each update checks the ones it touches. A songId of
   * 0 or less returns without effect. Replies handled: "-1" followed by a message, "already",
   * "new" followed by a daily count, and "ok1".
   */
  private void sendRating(final int songId, final int rating,
      final TextView likes, final TextView dislikes, final TextView percent) {
    if (songId <= 0) return;
    // The song is recorded locally before the request is sent, so it stays recorded even if the
    // request fails.
    Keyboard.Companion.getListened().add(songId);
    SoundPlayer.playWithVolume(this.songId, 0.25f);
    final ChartsPanel panel = this;
    // The HTTP call runs off the UI thread, and panel is captured for chartLoader below.
    new Thread() {
      public void run() {
        try {
          AppUtils.log("Thread: Sending Rating..");

          HttpRequest request = new HttpRequest("https://keyboard-app.example/keyboard/chartsrating1928443.php", "UTF-8");
          request.addHeaderField("User-Agent", "CodeJava");
          request.addHeaderField("Test-Header", "Header-Value");
          request.addFormField("user", Keyboard.Companion.getDeviceSerial());
          request.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
          request.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(),
              Keyboard.Companion.getAccountEmail()));
          request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(),
              Keyboard.Companion.getAccountEmail()));
          request.addFormField("extra", Build.HARDWARE + "*" + Keyboard.Companion.getScreenWidth() + "x" + Keyboard.Companion.getScreenHeight());
          request.addFormField("f", Build.FINGERPRINT);
          request.addFormField("gog", AppUtils.getAccountName(context, Keyboard.Companion.getStreakDays()));
          request.addFormField("ver", "278");
          request.addFormField("lang", CountryLookup.getCountryCode(context));
          request.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());
          request.addFormField("id", "" + songId);
          request.addFormField("r", "" + rating);

          final List<String> response = request.finish();

          AppUtils.log("Thread: Response is coming... : " + response);
          // An empty reply ends the thread with no message and no chart refresh.
          if (response.size() == 0) return;
          if (response.get(0).equals("-1")) { // Error!
            ((Activity) context)
                .runOnUiThread(new Runnable() { // Show Error!
                  public void run() {
                    // For an error reply, the second line is the text shown.
                    new Popup(context, backStack, response.get(1),
                        Keyboard.Companion.getStringResource(R.string.OK));
                  }
                });
          } else if (response.get(0).equals("already")) {
            ((Activity) context)
                .runOnUiThread(
                    new Runnable() { // The song was already rated by this user
                      public void run() {
                        final LinearLayout body = new LinearLayout(context);
                        body.setBackgroundColor(Color.argb(240, 200, 200, 200));
                        ImageView icon = new ImageView(context);
                        icon.setImageResource(R.drawable.info);
                        body.addView(
                            icon,
                            new LinearLayout.LayoutParams(
                                Keyboard.Companion.dpToPx(30.0F), Keyboard.Companion.dpToPx(30.0F)));
                        TextView labelView = Keyboard.Companion.createTextView(context, "You already rated for this song!");
                        labelView.setGravity(Gravity.CENTER);
                        labelView.setPadding(Keyboard.Companion.dpToPx(20.0F), 0, 0, 0);
                        body.addView(labelView, new LinearLayout.LayoutParams(-2, -1));
                        body.setPadding(
                            Keyboard.Companion.dpToPx(20.0F),
                            Keyboard.Companion.dpToPx(20.0F),
                            Keyboard.Companion.dpToPx(20.0F),
                            Keyboard.Companion.dpToPx(20.0F));
                        // Only body's near-opaque grey (alpha 240) shows, because the panel's own
                        // background is set to alpha 0 below.
                        SlidePanel toast =
                            new SlidePanel(
                                (Activity) context,
                                body,
                                10,
                                3000L,
                                SlidePanel.POSITION_TOP);
                        LinearLayout panel = toast.getPanel();
                        panel.setBackgroundColor(Color.argb(0, 0, 0, 0));
                      }
                    });
          } else { // SUCCESS!
            AppUtils.log("Songs liked: Server response was: " + response);

            if (response.get(0).equals("new")) {

              // A missing or non-numeric second line throws here. The outer catch then shows the
              // error popup and the chart is not refreshed.
              final int serverCount = Integer.valueOf(response.get(1));
              // ratedToday counts new ratings locally, only while getUserId() is 0. Together
              // with serverCount it gates the daily points below.
              if (Keyboard.Companion.getLastAdTime() == 0L)
                synchronized (ChartsPanel.class) {
                  ratedToday++;
                }
              // Only a like (rating 1) advances the counter read back by getSongsLiked. The
              // rate-the-app prompt checks that counter at 15 and 100.
              if (rating == 1)
                Keyboard.Companion.setSongsLiked(Keyboard.Companion.getSongsLiked() + 1);

              AppUtils.log(
                  "Songs liked: "
                      + Keyboard.Companion.getSongsLiked()
                      + " apprated: "
                      + Keyboard.Companion.getRateState());

              AppUtils.log("Chart: RatedToday was " + ratedToday + " and server was " + serverCount);
              ((Activity) context)
                  .runOnUiThread(
                      new Runnable() { // Revalue locally
                        public void run() {
                          try {
                            // A positive rating raises likes and a negative one raises dislikes:
                            // rating -1 gives dislikes - (-1), which is one more.
                            if (likes != null && rating > 0)
                              likes.setText(
                                  AppUtils.formatNumber(Integer.valueOf(likes.getText().toString()) + rating) + "");
                            if (dislikes != null && rating < 0) dislikes.setText(AppUtils.formatNumber(Integer.valueOf(dislikes.getText().toString())
                                - rating)
                                + "");
                            // p = (2l + 1) * 50 / (l + d + 1). With l=3, d=1 this is 7*50/5 = 70.
                            // With no ratings it is 50. With l=3, d=0 it is 87, and with l=0, d=3
                            // it is 12, so p stays strictly between 0 and 100. The divisor is at
                            // least 1 for non-negative counts.
                            if (likes != null && dislikes != null && percent != null) {
                              int l = Integer.valueOf(likes.getText().toString());
                              int d = Integer.valueOf(dislikes.getText().toString());
                              int o = l + d;
                              int p = (int) ((l - d + o + 1) * 50.0 / (o + 1));
                              percent.setText(" (" + AppUtils.formatNumber(p) + "%)");
                            }
                          } catch (Exception e) {
                            AppUtils.log("Exception increasing likes text");
                          }

                          // The prompt appears exactly at the 15th and 100th like, and only while
                          // getRateState() is 0.
                          if ((Keyboard.Companion.getSongsLiked() == 15
                              || Keyboard.Companion.getSongsLiked() == 100)
                              && Keyboard.Companion.getRateState() == 0) {
                            AppUtils.log("Songs liked: showing popup");
                            Popup newRate;
                            // The Indonesian text is written inline; every other country gets the
                            // string resources.
                            if (CountryLookup.getCountryCode(context).equals("id")) { //Popup for Indonesia
                              newRate =
                                  new Popup(
                                      context,
                                      backStack,
                                      "Apakah kamu menyukai applikasi ini? Apakah "
                                          + "kamu bersedia memberikan bintang 5"
                                          + " untuk aplikasi ini?",
                                      "Ya, tentu saja!",
                                      new Runnable() {
                                        @Override
                                        public void run() {
                                          Keyboard.Companion.openAppStore((Activity) context, "");
                                          AppUtils.log("Rating app!");
                                          Keyboard.Companion.setRateState(1);
                                          Keyboard.Companion.sendEvent("RatedYes",
                                              "" + Keyboard.Companion.getVolumeLevel());
                                        }
                                      },
                                      "Mungkin nanti",
                                      new Runnable() {
                                        @Override
                                        public void run() {
                                          Keyboard.Companion.sendEvent("RatedLater",
                                              "" + Keyboard.Companion.getVolumeLevel());
                                        }
                                      });
                            } else { // Popup for other Country
                              newRate =
                                  new Popup(
                                      context,
                                      backStack,
                                      "<b>"
                                          + Keyboard.Companion.getStringResource(R.string.RateAppFromChartsHeadline)
                                          + "</b><br><br>"
                                          + Keyboard.Companion.getStringResource(R.string.RateAppFromCharts)
                                          + "<br>",
                                      Keyboard.Companion.getStringResource(R.string.RateAppYes),
                                      new Runnable() {
                                        @Override
                                        public void run() {
                                          Keyboard.Companion.openAppStore((Activity) context, "");
                                          AppUtils.log("Rating app!");
                                          Keyboard.Companion.setRateState(1);
                                          Keyboard.Companion.sendEvent("RatedYes",
                                              "" + Keyboard.Companion.getVolumeLevel());
                                        }
                                      },
                                      Keyboard.Companion.getStringResource(R.string.RateAppLater),
                                      new Runnable() {
                                        @Override
                                        public void run() {
                                          Keyboard.Companion.sendEvent("RatedLater",
                                              "" + Keyboard.Companion.getVolumeLevel());
                                        }
                                      });
                            }
                            newRate.addImage(
                                context,
                                R.drawable.iconnew,
                                Keyboard.Companion.dpToPx(40.0F),
                                Keyboard.Companion.dpToPx(40.0F));
                          }

                          // Points are granted while both the server's daily count and the local
                          // count are at most 30. The notice appears when either one is exactly
                          // 31, and above that nothing is shown.
                          if (serverCount <= 30 && ratedToday <= 30) { // Award for rating first 30 songs
                            // per day
                            Achievements.Companion.animateLevelPoints(
                                context,
                                backStack,
                                1,
                                (int) Room2.Companion.getScaledBaseWidth(),
                                null,
                                null,
                                null,
                                0);
                          } else if (serverCount == 31 || ratedToday == 31)
                            new SlidePanel(
                                (Activity) context,
                                Keyboard.Companion.createTextView(context,
                                    "Only the 30 first ratings per day grant level points."),
                                10,
                                5000L,
                                SlidePanel.POSITION_TOP);
                        }
                      });
            } else if (response.get(0).equals("ok1")) { // UPDATE EXISTING
              // For ok1, likes gain rating and dislikes lose it, so their total stays the same.
              // The second line, when present, is only logged.
              if (response.size() >= 2)
                AppUtils.log("Execution time: " + response.get(1));
              ((Activity) context)
                  .runOnUiThread(
                      new Runnable() { // Revalue locally
                        public void run() {
                          // This branch needs both count views, while percent stays optional. Both
                          // values are parsed before any setText, so a parse failure leaves both
                          // counts unchanged.
                          if (dislikes != null && likes != null)
                            try {
                              int l =
                                  Integer.valueOf(likes.getText().toString())
                                      + rating;
                              int d =
                                  Integer.valueOf(dislikes.getText().toString())
                                      - rating;
                              likes.setText(AppUtils.formatNumber(l) + "");
                              dislikes.setText(AppUtils.formatNumber(d) + "");
                              int o = l + d;
                              int p = (int) ((l - d + o + 1) * 50.0 / (o + 1));
                              if (percent != null) {
                                percent.setText(" (" + AppUtils.formatNumber(p) + "%)");
                              }
                            } catch (NumberFormatException e) {
                            }
                        }
                      });
            }

            // Reached for every reply except an empty one, "-1" and "already", including replies
            // not recognised above.
            AppUtils.log("SERVER said: " + response.get(0) + " on type " + chartType2);
            showRatingThanks(context);
            if (chartType2 == TYPE_CHARTS) {
              AppUtils.log("Send Rating: Updating charts.");
              // Math.max keeps the first argument at 800 or more; maxRows*5 only exceeds 800 once
              // maxRows passes 160.
              loadChart(Math.max(800, maxRows * 5), 0, null);
            } else if (chartType2 == MODE_SONG) {
              AppUtils.log("Send Rating: Updating charts for TYPE_SONG.");
              // When chartLoader is null, a song panel is not refreshed.
              if (chartLoader != null) {
                chartLoader.loadChart(context, 800, panel);
              }
            }
          }
        } catch (final Exception e) { // Exception thrown while sending rating
          ((Activity) context)
              .runOnUiThread(
                  new Runnable() { // Exception http request
                    public void run() {
                      AppUtils.logException(e);
                      new Popup(
                          context,
                          backStack,
                          "There was an error rating the song: " + e.getMessage(),
                          Keyboard.Companion.getStringResource(R.string.OK));
                    }
                  });
          AppUtils.log("Exception sending rating: " + e.toString());
        }
      }
    }.start();
  }

  /**
   * Fetches one song's row and fills the given views. Most views are null-checked.
   * profileImageView and releaseDate are not, so a null there ends the update at that step through
   * the catch below.
   */
  private void bindCommentViews(
      final int songId,
      final ImageView profileImageView,
      ImageView imageButton,
      final TextView playsCountText,
      final TextView artistTextView,
      final TextView authorTextView,
      final TextView likeTextView,
      final TextView dislikeTextView,
      final TextView percentTextView,
      final TextView releaseDate) {

    new Thread(
            new Runnable() {
              // Loads the song's data and fills the given views
              public void run() {

                // The reply is a flat list of 12 fields per row, and only the first row is read.
                final ArrayList<String> s = Keyboard.Companion.loadChartList("song", 1, "", songId + "");
                AppUtils.log("UpdateSong: Received " + s.size() / 12 + " lines!");

                // No view is updated while isQuitting() returns true.
                if (!Keyboard.Companion.isQuitting())
                  ((Activity) context)
                      .runOnUiThread(
                          new Runnable() { // Update the views on the UI thread
                            public void run() {
                              // Fewer than 12 fields means no usable row, and the views keep their
                              // contents.
                              if (s.size() >= 12) {
                                try {
                                  String user = s.get(1);
                                  String artist = s.get(2);
                                  Float percentFloat = Float.valueOf(s.get(3));
                                  String createdTimestamp = s.get(4);
                                  int plays = Integer.valueOf(s.get(5));
                                  int likeInt = Integer.valueOf(s.get(6));
                                  int dislikeInt = Integer.valueOf(s.get(7));
                                  String country = String.valueOf(s.get(8));
                                  int chatId = Integer.valueOf(s.get(9));
                                  // Field 11 equal to 1 means a cover exists; any other number
                                  // means none.
                                  boolean hasCover =
                                      Integer.valueOf(s.get(11)) == 1 ? true : false;
                                  AppUtils.log("Cover was " + Integer.valueOf(s.get(11)));
                                  if (artistTextView != null)
                                    artistTextView.setText(AppUtils.toSpannable(artist));
                                  if (authorTextView != null)
                                    authorTextView.setText(Keyboard.Companion.getStringResource(R.string.von)
                                        + " "
                                        + user);
                                  if (likeTextView != null)
                                    likeTextView.setText(AppUtils.formatNumber(likeInt) + "");
                                  if (dislikeTextView != null)
                                    dislikeTextView.setText(AppUtils.formatNumber(dislikeInt) + "");
                                  AppUtils.log(
                                      "Update: Playscounttext was "
                                          + String.valueOf(playsCountText));
                                  if (percentTextView != null) {
                                    percentTextView.setText(" (" + AppUtils.formatNumber(percentFloat.intValue()) + "%)");
                                    if (dislikeInt + likeInt
                                        < 5) // The percentage is shown from 5 ratings on
                                      percentTextView.setVisibility(View.INVISIBLE);
                                    else percentTextView.setVisibility(View.VISIBLE);
                                  }
                                  if (playsCountText != null) {
                                    playsCountText.setText("\u25B6 " + AppUtils.formatNumber(plays));
                                    // Plays are hidden when negative or below the like count, for
                                    // example 3 plays with 5 likes.
                                    if (plays < 0 || plays < likeInt)
                                      playsCountText.setVisibility(View.GONE);
                                    else playsCountText.setVisibility(View.VISIBLE);
                                  }
                                  // "-1" means no creation time, and the old date text then stays.
                                  if (!createdTimestamp.equals("-1"))
                                    releaseDate.setText(formatReleaseAge(createdTimestamp));
                                  profileImageView.setImageResource(
                                      CountryLookup.find(country)
                                          .getFlagResource(context));
                                  AppUtils.log("Downloading cover for bigprofile");
                                  loadCover(
                                      country, imageButton, chatId, songId, hasCover, throttle.size);
                                } catch (Exception e) {
                                  Keyboard.Companion.sendEvent("e", "Exception in UpdateSong: "
                                      + e.getMessage());
                                  AppUtils.log("Chart: Exception: " + AppUtils.stackTraceString(e));
                                }
                              } else {
                                AppUtils.log("Update Song: content size was " + s.size());
                              }
                            }
                          });
              }
            })
        .start();
  }

  /**
   * Switches the chart to category cat with query and reloads it. Categories 1, 2, 3, 4, 5, 7, 9,
   * 10 and 11 set their own labels and buttons. Any other value still changes the state and
   * reloads, but only hides the hint.
   */
  private void setCategory(final int cat, final String query) {

    // When ensureNetwork returns false this call stops here; the runnable given to it repeats the
    // call with the same arguments.
    if (!ensureNetwork(
        new Runnable() {
          @Override
          public void run() {
            setCategory(cat, query);
          }
        })) return;
    AppUtils.log("Setting category!");

    // category is stored before openCharts, so it stays changed even if opening the charts fails
    // and this method returns.
    category = cat;

    // Outside the charts view, the panel must first switch to TYPE_CHARTS, and a false result
    // aborts.
    if (chartType2 != TYPE_CHARTS && !openCharts(false, TYPE_CHARTS, false)) return;

    // Only the search category (4) keeps the typed text. The genre filter is cleared for every
    // category and set again only for 10.
    if (cat != 4) searchField.setText("");
    genreFilter = "";
    searchField.clearFocus();

    AppUtils.log("Charthint is :" + chartHint);
    // The hint is hidden by default and shown only for category 1 with country "xx", and for 9 and
    // 11.
    chartHint.setVisibility(View.GONE);
    if (cat == 1) {
      buttonLike.setText(Keyboard.Companion.getStringResource(R.string.TopCharts) + " ▾");
      buttonShare.setVisibility(View.VISIBLE);
      authorView.setVisibility(View.VISIBLE);
      chartHint.setText(Keyboard.Companion.getStringResource(R.string.ChartWorldHint));
      if (countryCode.equals("xx")) chartHint.setVisibility(View.VISIBLE);
    } else if (cat == 2) {
      buttonLike.setText(Keyboard.Companion.getStringResource(R.string.WeekCharts) + " ▾");
      buttonShare.setVisibility(View.VISIBLE);
      authorView.setVisibility(View.VISIBLE);
    } else if (cat == 3) {
      buttonLike.setText(Keyboard.Companion.getStringResource(R.string.Newcomer) + " ▾");
      buttonShare.setVisibility(View.VISIBLE);
      authorView.setVisibility(View.VISIBLE);
    } else if (cat == 4) {
      buttonLike.setText(Keyboard.Companion.getStringResource(R.string.ChartsSearch) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
    } else if (cat == 5) {
      buttonLike.setText(Keyboard.Companion.getStringResource(R.string.Favorites) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
    } else if (cat == 7) {
      buttonLike.setText(Keyboard.Companion.getStringResource(R.string.Subscriptions) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
    } else if (cat == 9) {
      buttonLike.setText(Keyboard.Companion.getStringResource(R.string.Recommended) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
      buttonPlay.setVisibility(View.GONE);
      buttonSave.setVisibility(View.GONE);
      this.chartHint.setText(Keyboard.Companion.getStringResource(R.string.RecommendedHint));
      this.chartHint.setVisibility(View.VISIBLE);
    } else if (cat == 10) {
      buttonLike.setText(Keyboard.Companion.getStringResource(R.string.ChartsGenre) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
      buttonPlay.setVisibility(View.GONE);
      buttonSave.setVisibility(View.GONE);
      genreFilter = query;
    } else if (cat == 11) {
      // The year comes from the device clock at call time and is filled into the string's
      // template.
      buttonLike.setText(
          AppUtils.fillTemplate1(
                  Keyboard.Companion.getStringResource(R.string.Top2018),
                  "" + Calendar.getInstance().get(Calendar.YEAR)) + " ▾");
      buttonShare.setVisibility(View.VISIBLE);
      authorView.setVisibility(View.VISIBLE);
      chartHint.setText(
          Keyboard.Companion.getStringResource(R.string.ChartTopThisYearHint)
              + Calendar.getInstance().get(Calendar.YEAR)
              + "!");
      chartHint.setVisibility(View.VISIBLE);
    }
    // Categories that show their own buttons leave play and save hidden
    if (cat == 1 || cat == 2 || cat == 3 || cat == 4 || cat == 5 || cat == 7 || cat == 11) {
      buttonPlay.setVisibility(View.GONE);
      buttonSave.setVisibility(View.GONE);
    }

    chartQuery = query;
    // Every category change resets maxRows to 10. Favourites (5) load with 150 as the first
    // argument, all other categories with 0.
    maxRows = 10;
    if (cat != 5) {
      loadChart(0, 0, null);
    } else {
      loadChart(150, 0, null);
    }
  }

    /**
     * Builds one comment row and inserts it at the top of `container`. When `removedCount` is
     * above zero, the row shows only a removed-comments notice and not `contentString`.
     */
    private void addCommentRow(final Activity c, final LinearLayout container, String totalPostsString, final String postId, final String dateString, String timeString, final String nameString, String avatar, final int recType, final int sentById, final String contentString, final long msgId, int height, int rankValueInput, int commentCountInput, int removedCount, int rankColorInput) {
        // Comments of listed users are not shown
        for (Chat.DeviceInfo itrDi : Chat.helper.getIgnoredUsers()) {
            // The row is skipped when a blocked entry's device id equals `avatar` or its timestamp
            // equals `recType`. Either match is enough.
            if ((itrDi.getDeviceId().equals(avatar)) || (itrDi.getTimestamp() == recType))
                return;
        }

        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The tinted background and padding mark rows where `recType` equals `sentById`.
        if (recType == sentById) {
            ll.setBackgroundColor(Color.argb(80, 255, 255, 225));
            ll.setPadding(Keyboard.Companion.dpToPx(5), Keyboard.Companion.dpToPx(5), Keyboard.Companion.dpToPx(5), Keyboard.Companion.dpToPx(5));
        }
        // Index 0 puts each new row above the earlier ones, so rows appear in the reverse of the
        // order they are added.
        container.addView(ll, 0);
        final TextView tv = new TextView(context);
        tv.setSingleLine(false);
        tv.setTextSize(20);
        tv.setTextColor(Color.rgb(0, 0, 0));
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click creates two new panels for the profile view, so nothing is shared
                // between profile views.
                final ChartsPanel pa3 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                final ChartsPanel pa4 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                Chat.helper.showProfile(context, backStack, nameString, height, "", avatar, recType, -1, -1, null, pa3, pa4, 0, 0);
            }
        });
        tv.setTypeface(Keyboard.Companion.getRegularFont());
        ll.addView(tv);
        String doppelpunkt = "";
        String name = "";
        // An empty name drops both the name and the ": " separator, leaving only the content.
        if (!nameString.equals("")) {
            doppelpunkt = ": ";
            name = nameString;
        }
        ForegroundColorSpan rankText;
        // A non-negative `rankColorInput` is packed RGB, red*65536 + green*256 + blue. For
        // example, 1193046 (0x123456) gives red 18, green 52 and blue 86. A negative value falls
        // back to the rank's own colour.
        if (rankColorInput >= 0) {
            int color = Color.rgb((rankColorInput / 256 / 256), ((rankColorInput - (rankColorInput % 256)) / 256 % 256), (rankColorInput % 256));
            rankText = new ForegroundColorSpan(color);
        } else
            rankText = new ForegroundColorSpan(Achievements.Rank.Companion.rankColor(rankValueInput, height, false));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // Turning off the underline keeps the clickable name looking like plain coloured
                // text.
                ds.setUnderlineText(false);
            }

            public void onClick(View v) {
                final ChartsPanel pa3 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                final ChartsPanel pa4 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                Chat.helper.showProfile(context, backStack, nameString, height, "", avatar, recType, -1, -1, null, pa3, pa4, 0, 0);
            }
        };
        if (removedCount > 0) {
            // Singular wording is used for exactly one removed comment and plural wording
            // otherwise.
            SpannableString text = (removedCount == 1) ? new SpannableString("(1 removed comment)") : new SpannableString("(" + removedCount + " removed comments)");
            text.setSpan(new ForegroundColorSpan(Color.rgb(150, 0, 0)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tv.setText(text);
        } else {
            // The Unicode isolate marks keep a name in another writing direction from reordering
            // the ": " and the content around it.
            String cstr = "\u2068" + name + "\u2069" + doppelpunkt + contentString;
            SpannableString ss = new SpannableString(cstr);
            if (!name.equals("")) {
                // The span runs from 1 to name length + 3 and covers the name, the closing isolate
                // mark and the colon. For the name "Ann" it is 1 to 6. The opening mark at 0 is
                // left out.
                ss.setSpan(clickableSpan, 1, name.length() + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(rankText, 1, name.length() + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            tv.setText(AppUtils.boldPunctuation(ss, 1, name.length() + 3));
        }
        // The remove menu is offered only when `sentById` is the logged-in user's id and the row
        // is a real comment, not a removed-comments notice.
        if ((sentById == Keyboard.Companion.getLastAdTime()) && (removedCount == 0)) {
            final ImageView more = new ImageView(context);
            more.setLayoutParams(new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx(60), Keyboard.Companion.dpToPx(20)));
            more.setClickable(true);
            more.setImageResource(R.drawable.more);
            more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final PopupMenu menu = new PopupMenu((Activity) context, more, backStack);
                    menu.addItem(Keyboard.Companion.createTextView(context, "remove comment"), new Runnable() {
                        @Override
                        public void run() {
                            new Popup(context, backStack, "Do you really want to remove this comment from " + nameString + "?", Keyboard.Companion.getStringResource(R.string.OK), new Runnable() {
                                public void run() {
                                    deleteComment(msgId, tv);
                                }
                            }, "Cancel", null);
                        }
                    });
                }
            });
            ll.addView(more);
        }

        tv.setLongClickable(true);
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Translation runs on its own thread, and the text is changed only through
                // `runOnUiThread`. A failure is only logged and leaves the text as it was. Every
                // long press appends one more translation in brackets.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        String res = "";
                        try {
                            res = Translator.openTranslator(context, contentString, CountryLookup.getLanguage(context));
                            final String s4 = res;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv.append(" (" + s4 + ")");
                                }
                            });
                        } catch (Exception e) {
                            AppUtils.log("Exception translating: " + e.toString());
                        }

                    }
                });
                thread.start();
                return true;
            }
        });
    }

    // Add Comments to the Charts panel
    private void addCommentsTo(final Activity c, final LinearLayout container, final ChartEntry song) {
        // `finish()` waits for the response, so this method has to run off the UI thread. All view
        // changes are posted with `runOnUiThread`.
        try {
            HttpRequest mfr = new HttpRequest("https://charts.example/keyboard/chartmessagereceive153326123.php", "UTF-8");
            mfr.addHeaderField("User-Agent", "Music Keyboard");
            mfr.addFormField("data1", Keyboard.Companion.getDeviceSerial());
            mfr.addFormField("n", Keyboard.Companion.getLastSongTitle());
            mfr.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
            mfr.addFormField("chid", "" + song.songId);
            mfr.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
            mfr.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));
            mfr.addFormField("ver", "278");
            mfr.addFormField("count", "10000");
            mfr.addFormField("lang", CountryLookup.getLanguage(context));
            List items = mfr.finish();
            c.runOnUiThread(new Runnable() {
                public void run() {
                    long line = 0;
                    // A response with no records becomes a single placeholder row. Two items mean
                    // the second one is a message that replaces the list.
                    if ((items.size() == 0) || (items.size() == 1)) {
                        container.removeAllViews();
                        addCommentRow(c, container, "", "", "", "", "", "", 0, 0, c.getString(R.string.ChatEmptyCharts), 0, 0, -1, 0, 0, -1);
                        return;
                    } else if (items.size() == 2) {
                        container.removeAllViews();
                        addCommentRow(c, container, "", "", "", "", "", "", 0, 0, (String) items.get((1) + 0), 0, 0, -1, 0, 0, -1);
                        return;
                    }
                    // A value that does not parse ends the loop. Rows already added stay on
                    // screen, and `line` tells the log how far the record got.
                    try {
                        container.removeAllViews();
                        long lastMsgId = 0;
                        String previousDateString = "";
                        String previousTimeString = "";
                        int postsSinceLast = 0;
                        // Each comment takes ten fields of the response
                        for (int i = 0; i + 9 < items.size(); i += 9 + 1) {
                            line = 1;
                            final long msgId = Long.valueOf((String) items.get(i));
                            if (lastMsgId == 0)
                                lastMsgId = msgId;
                            // The first record's id is stored as the last message id.
                            if (i == 0) {
                                Chat.helper.setLastMessageId(msgId);
                                AppUtils.log("Private chat: Set Last Message ID to " + Chat.helper.getLastMessageId());
                            }
                            line = 2;
                            final String dateString = (String) items.get(i + 1);
                            line = 3;
                            final String timeString = (String) items.get(i + 2);
                            line = 4;
                            final String nameString = (String) items.get(i + 3);
                            line = 5;
                            final String contentString = (String) items.get(i + 4);
                            line = 6;
                            final int timestamp = Integer.valueOf((String) items.get(i + 5));
                            line = 9;
                            final int rank = Integer.valueOf((String) items.get(i + 6));
                            final int recType = Integer.valueOf((String) items.get(i + 7));
                            if (i == 0) {
                                previousDateString = dateString;
                                previousTimeString = timeString;
                            }
                            final int removedFlag = Integer.valueOf((String) items.get(i + 8));
                            final int rankColor = Integer.valueOf((String) items.get(i + 9));
                            // Removed comments are counted rather than shown. A run of them
                            // becomes one notice row placed with the next visible comment. A run
                            // at the end of the list gets no row.
                            if (removedFlag > 0) {
                                postsSinceLast++;
                            } else {
                                // Row for the removed comments before this one, then the comment itself
                                if (postsSinceLast > 0) {
                                    addCommentRow(c, container, dateString, previousDateString, timeString, previousTimeString, nameString, "", timestamp, song.chatId, contentString, msgId, rank, recType, song.songId, postsSinceLast, rankColor);
                                    // The counter is reset before the visible comment is added, so
                                    // that comment's row shows its content and not a second
                                    // notice.
                                    postsSinceLast = 0;
                                }
                                addCommentRow(c, container, dateString, previousDateString, timeString, previousTimeString, nameString, "", timestamp, song.chatId, contentString, msgId, rank, recType, song.songId, postsSinceLast, rankColor);
                            }
                            line = 9;
                            previousDateString = dateString;
                            previousTimeString = timeString;
                        }
                    } catch (Exception ex) {
                        AppUtils.log("Error in Chat in Line " + line + ":" + ex.getMessage());
                    }
                }
            });

        } catch (IOException ex) {
            c.runOnUiThread(new Runnable() {
                public void run() {
                    addCommentRow(c, container, "", "", "", "", "", "", 0, 0, "Error: Could not load the chat.", 0, 0, -1, 0, 0, -1);
                }
            });
            AppUtils.log("***** IO Error while loading private chat. Not updating!! *****");
        }
    }

    /**
     * Builds and shows the slide-in panel for `entry`. All sizes are fractions of the screen
     * width. At 1080 px wide, the header is 864 × 129 px, the cover is 129 px square and the text
     * block is 540 px wide.
     */
    private void openComments(final Context context, final ChartEntry entry) {
        String releaseHuman = formatReleaseAge(entry.coverUrl);

        Activity parent = (Activity) context;
        int swidth = parent.getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout popinRoot = new RelativeLayout(context);

        container2 = new LinearLayout(context);
        container2.setBackgroundColor(Color.argb(255, 250, 170, 140));
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams((int) (swidth * 0.8), (int) (swidth * .12));
        llp.setMargins(0, (int) (swidth * .02), 0, 0);
        container2.setLayoutParams(llp);
        popinRoot.addView(container2);

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        popinRoot.addView(body);
        LinearLayout body_inner, commentButton2;

        body_inner = new LinearLayout(context);
        body_inner.setPadding((int) (swidth * .02), 0, 0, 0);
        body_inner.setOrientation(LinearLayout.HORIZONTAL);
        body_inner.setLayoutParams(new RelativeLayout.LayoutParams((int) (swidth * .8), (int) (swidth * .14)));
        body.addView(body_inner);
        ImageView musicCover = new ImageView(context);
        musicCover.setImageResource(R.drawable.cdempty);
        musicCover.setClickable(true);
        int size = (int) (swidth * .12);
        body_inner.addView(musicCover, new LinearLayout.LayoutParams(size, size));
        // A song cover is preferred. The chat image is used only when there is no cover and
        // `chatId` is positive.
        if (entry.hasCover)
            Keyboard.Companion.loadSongCover(context, backStack, musicCover, entry.songId, swidth * .12, R.drawable.cdempty);
        else if (entry.chatId > 0)
            Keyboard.Companion.loadUserImage(context, backStack, musicCover, entry.chatId, swidth * .12, R.drawable.cdempty);

        LinearLayout cc3 = new LinearLayout(context);
        size = (int) (swidth * .5);
        int ssmall = (int) (swidth * .02);
        cc3.setPadding(ssmall, ssmall, (int) (swidth * .013), 0);
        cc3.setOrientation(LinearLayout.VERTICAL);
        body_inner.addView(cc3, new LinearLayout.LayoutParams(size, (int) (swidth * .14)));
        TextView songName = Keyboard.Companion.createTextView(context, AppUtils.escapeHtml(entry.title));
        songName.setSingleLine(true);
        songName.setEllipsize(TextUtils.TruncateAt.END);
        songName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .04F));
        songName.setTypeface(Keyboard.Companion.getBoldFont());
        cc3.addView(songName);
        final TextView songCredits = Keyboard.Companion.createTextView(context, Keyboard.Companion.getStringResource(R.string.von) + " " + AppUtils.escapeHtml(entry.artist));
        songCredits.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .03F));
        songCredits.setSingleLine(true);
        songCredits.setEllipsize(TextUtils.TruncateAt.END);
        cc3.addView(songCredits);

        // A negative like count hides the release age as well as the like counter.
        if (entry.likes >= 0) {
            TextView songReleaseDate = Keyboard.Companion.createTextView(context, releaseHuman);
            songReleaseDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .024F));
            cc3.addView(songReleaseDate);
        }

        commentButton2 = new LinearLayout(context);
        commentButton2.setBackgroundColor(Color.argb(200, 235, 200, 200));
        int ssm = (int) (swidth * 0.01);
        commentButton2.setPadding(ssm, ssm, ssm, ssm);
        commentButton2.setOrientation(LinearLayout.VERTICAL);
        body_inner.addView(commentButton2, new RelativeLayout.LayoutParams((int) (swidth * 0.15), RelativeLayout.LayoutParams.WRAP_CONTENT));

        if (entry.comments >= 0) {
            // The comment count is shown only when it is non-negative and larger than the like
            // count.
            if (entry.comments > entry.likes) {
                LinearLayout c3b = new LinearLayout(context);
                commentButton2.addView(c3b, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                c3b.setGravity(Gravity.END);

                TextView commentsWithoutImage = Keyboard.Companion.createTextView(context, "\u25b6 " + AppUtils.formatInteger(entry.comments));
                commentsWithoutImage.setSingleLine(true);
                commentsWithoutImage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .03F));
                c3b.addView(commentsWithoutImage);

            }
        }
        if (entry.likes >= 0) {
            LinearLayout c3 = new LinearLayout(context);
            commentButton2.addView(c3, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            c3.setGravity(Gravity.END);
            ImageView thumbsup = new ImageView(context);
            thumbsup.setImageResource(R.drawable.thumbup);
            c3.addView(thumbsup, new ViewGroup.LayoutParams((int) (swidth * .03F), (int) (swidth * .03F)));
            TextView likeCount = Keyboard.Companion.createTextView(context, " " + AppUtils.formatInteger(entry.likes));
            likeCount.setSingleLine(true);
            likeCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .03F));
            c3.addView(likeCount);
        }

        TextView genre = Keyboard.Companion.createTextView(context, CountryLookup.find(entry.genre).name);
        genre.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .025F));
        genre.setSingleLine(true);
        genre.setEllipsize(TextUtils.TruncateAt.END);
        genre.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        genre.setGravity(Gravity.END);

        commentButton2.addView(genre);

        // A still-open earlier panel is dismissed first, so only one is attached at a time.
        if ((popin != null) && (!popin.isRemoved())) {
            popin.setDismissed(false);
            popin.dismiss((Activity) context);
        }
        final int materialDesignPadding = SlidePanel.POSITION_TOP;

        popin = new SlidePanel(parent, popinRoot, 4, 10000L, materialDesignPadding);
        popin.getPanel().setBackgroundColor(Color.argb(0, 0, 0, 0));

        AppUtils.log("Closelist: adding new Popin here");
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                popin.setDismissed(false);
                popin.dismiss((Activity) context);
            }
        };
        // The back key closes the panel through this action. Removing it on close keeps a later
        // back press from acting on a panel that is already gone.
        backStack.add(runnable);
        popin.setOnDismiss(new Runnable() {
            public void run() {
                backStack.remove(runnable);
            }
        });

        rowCount = entry.songId;

        musicCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ChartsPanel pa3 = new ChartsPanel(context, progressBar, keyboard, backStack, onClose, null);
                final ChartsPanel pa4 = new ChartsPanel(context, progressBar, keyboard, backStack, onClose, null);
                Popup popup = Chat.helper.showProfile(context, backStack, entry.artist, -1, entry.genre, "", entry.chatId, -1, -1, null, pa3, pa4, 0, 0);
                // `showProfile` may return null, and then there is no dismiss hook to set.
                if (popup != null)
                    popup.onDismiss = new Runnable() {
                        public void run() {
                            if (onClose != null)
                                onClose.run();
                        }
                    };
            }
        });
    }

    /**
     * Runs on a new thread so the download and the wait for playback to end never block the UI
     * thread. All UI work goes through runOnUiThread. Failures are reported through the three
     * callbacks; any of them may be null.
     */
    private void playChart(final Context context, final ChartEntry entry, final long chatId, final Runnable loadFailed, final Runnable loadError, final Runnable loadMissing, final Runnable onFinished, final KeyboardWidget playerKeyboard, final boolean isOpeningCommentsPanel ) {
        Thread songThread = new Thread() {
            public void run() {
                // Ties the player to the category that was active when the song was requested.
                chartIndex = category;  //Link the player with the category
                // Both players are stopped before the download starts, so nothing keeps playing
                // while the new song loads.
                players[1 - activePlayer].stopAll();
                players[activePlayer].stopAll();
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Only one loading panel at a time: any earlier one is dismissed before
                        // the new one is created.
                        if (toast != null) {
                            toast.dismiss((Activity) context);
                        }
                        toast = new SlidePanel((Activity) context, Keyboard.Companion.createTextView(context, Keyboard.Companion.getStringResource(R.string.Loading)), 10, 14000, SlidePanel.POSITION_TOP);
                        toast.getPanel().setBackgroundColor(Color.argb(100, 200, 255, 200));
                    }
                });

                try {
                    // The file is fetched with the cache key "chart-" plus the chat id, and always
                    // written to the same temp.sav that is loaded below. 60 * 24 = 1440.
                    AppUtils.downloadWithCache(context, "temp.sav", "https://charts-host.example/keyboard/charts/" + chatId + ".sav", "chart-" + chatId, 60 * 24);
                    try {
                        // Flips to the other player before loading, so the song loads into the
                        // player that was not in use. activePlayer stays flipped even when
                        // loadFromFile fails, and the wait loop below then watches that
                        // player.
                        activePlayer = 1 - activePlayer;
                        //Fire up The New Big Player:
                        if (players[activePlayer].loadFromFile(context, "temp.sav")) {
                            players[1 - activePlayer].stopAll();
                            players[activePlayer].startPlayback(onFinished, null, false, rootLayout);
                            // While loading is set the song is only being preloaded, so it plays
                            // quietly at 0.1 volume and no comments panel opens.
                            if (loading) {
                                players[activePlayer].volume = 0.1f;
                                AppUtils.log("Chart: turned down volume");
                            } else {
                                players[activePlayer].volume = 1.0f;
                            }
                            AppUtils.log("Chart: Starting to Playback on nr " + activePlayer);

                            // chartId is only set when the song belongs to someone other than the
                            // current user.
                            if (entry.chatId != Keyboard.Companion.getLastAdTime()) {
                                players[activePlayer].chartId = chatId;
                            }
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
                    // An IOException whose message starts with the chart host URL is treated as a
                    // song missing on the server: the user gets a popup and an error event is
                    // sent. Any other IO error runs loadMissing instead.
                    if (e.getMessage() != null && e.getMessage().startsWith("https://charts-host.example/")) {
                        AppUtils.log("File missing");
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new Popup(context, backStack, "Sorry, but there is a problem with this song. Please try another!", Keyboard.Companion.getStringResource(R.string.OK), new Runnable() {
                                    public void run() {
                                    }
                                }).addImage(context, R.drawable.info, 60, 60);
                                Keyboard.Companion.sendEvent("e", "Song " + chatId + " seems missing!");
                            }
                        });
                    } else {
                        if (loadMissing != null) loadMissing.run();
                        AppUtils.log("IO Exception : " + e.getMessage());
                    }
                    //Failed at download
                }
                // Captured here because activePlayer is static and another playChart call can flip
                // it while this thread waits. The loop keeps watching the player this call
                // started.
                int index = activePlayer; //This is the index we play on
                final float length = players[index].getLength();   //Store this variable for later

                final long startTime = AppUtils.uptime();

                // Preloaded songs do not update the chart time.
                if (!loading) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            setUpdateTime(players[index].chartId);
                        }
                    });
                }

                // loading only affects one playChart call; every later call plays at full volume
                // unless it is set again.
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
                                // Progress is elapsed uptime over the song length, scaled to
                                // 0..1000. For example, 15000 elapsed of a 60000 length gives 250.
                                // With a length of 0 the float division gives Infinity, which the
                                // int cast turns into Integer.MAX_VALUE.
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
                    // Runs once playback has ended, whether it ended normally or nothing was
                    // loaded. It clears busy and resets the chart icon.
                    public void run() {
                        hideSongProgress(chatId);
                        busy = false;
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
     * Toolbar order: statistics, highscore, a flexible gap, then the upload button at the far end.
     */
    private void addToolbarButtons(LinearLayout toolbar) {
        ImageButton scores = new ImageButton(context);
        scores.setImageResource(R.drawable.statistics);
        scores.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Popup popup = new Popup(context, backStack, "", Keyboard.Companion.getStringResource(R.string.OK));
                LinearLayout titleLayout = new LinearLayout(context);
                ImageView icon = new ImageView(context);
                icon.setImageResource(R.drawable.statistics);
                titleLayout.addView(icon, new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx(32), Keyboard.Companion.dpToPx(32)));
                TextView title = Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.ChartsWorldStatistics), 10.6);
                title.setPadding(Keyboard.Companion.dpToPx(28), 0, 0, Keyboard.Companion.dpToPx(20));
                titleLayout.addView(title);
                popup.messageLayout.addView(titleLayout);
                final TextView loadingText = Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Loading), 8);
                loadingText.setGravity(Gravity.CENTER);
                popup.messageLayout.addView(loadingText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The statistics request runs off the UI thread because Android forbids network
                // access on the main thread.
                Thread thread = new Thread(new Runnable() {
                    public void run() {

                        try {
                            HttpRequest req = new HttpRequest("https://charts-host.example/keyboard/chartstatistics153326123.php", "UTF-8");
                            req.addHeaderField("User-Agent", "Music Keyboard");
                            req.addFormField("user", Keyboard.Companion.getDeviceSerial());
                            req.addFormField("username", Keyboard.Companion.getLastSongTitle());
                            req.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
                            req.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
                            req.addFormField("npw", "" + AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));
                            req.addFormField("ver", "278");
                            req.addFormField("country", CountryLookup.getCountryCode(context));
                            req.addFormField("dp", "" + Keyboard.Companion.getSessionEnd());

                            List<String> upload = req.finish();
                            AppUtils.log("Chatcontent was " + upload);

                            //Show on UI what happened:
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    loadingText.setVisibility(View.GONE);

                                    // The reply needs at least 6 lines. Indices: 0 artists, 1
                                    // songs, 2 played, 3 liked, 4 messages, 5 subscriptions. With
                                    // fewer lines only the loading text is hidden and the popup
                                    // stays empty.
                                    if (upload.size() >= 6) {
                                        try {
                                            GridLayout grid = new GridLayout(context);
                                            // Each row is three cells: icon, label, value. Every
                                            // row must add exactly three views, or all later rows
                                            // shift by a cell.
                                            grid.setColumnCount(3);
                                            popup.messageLayout.addView(grid);

                                            //Fill out values in the grid:
                                            LinearLayout subLayout = new LinearLayout(context);
                                            grid.addView(subLayout);
                                            subLayout.setPadding(0, 0, Keyboard.Companion.dpToPx(10), 0);
                                            //Artists
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Artists) + ":", 7));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(0))), 8));

                                            //Subscribers
                                            subLayout = new LinearLayout(context);
                                            grid.addView(subLayout);
                                            subLayout.setPadding(0, 0, Keyboard.Companion.dpToPx(10), 0);
                                            ImageView abo1 = new ImageView(context);
                                            abo1.setImageResource(R.drawable.abo);
                                            subLayout.addView(abo1, new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx(25), Keyboard.Companion.dpToPx(25)));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Subscriptions) + ":", 7));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(5))), 8));

                                            //Songs
                                            //The next view must be an empty text view since we skip a line
                                            grid.addView(new TextView(context));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.songs) + ":", 7));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(1))), 8));

                                            //Messages
                                            subLayout = new LinearLayout(context);
                                            grid.addView(subLayout);
                                            ImageView messages = new ImageView(context);
                                            messages.setImageResource(R.drawable.chatbubble);
                                            subLayout.addView(messages, new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx(25), Keyboard.Companion.dpToPx(25)));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.messages) + ":", 7));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(4))), 8));

                                            //Liked
                                            subLayout = new LinearLayout(context);
                                            grid.addView(subLayout);
                                            ImageView liked = new ImageView(context);
                                            liked.setImageResource(R.drawable.herz);
                                            subLayout.addView(liked, new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx(25), Keyboard.Companion.dpToPx(25)));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.liked) + ":", 7));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(3))), 8));

                                            //Played
                                            grid.addView(Keyboard.Companion.createTextView(context, "\u25B6"));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.played) + ":", 7));
                                            grid.addView(Keyboard.Companion.createScaledTextView(context, "" + AppUtils.formatInteger(Integer.valueOf(upload.get(2))), 8));

                                        } catch (NumberFormatException e) {
                                            AppUtils.log("Exception: " + e.toString());
                                            Keyboard.Companion.sendEvent("e", "Number format exception in statistics: we got " + upload);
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
        toolbar.addView(scores, new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx(48), LinearLayout.LayoutParams.MATCH_PARENT));

        ImageButton highscore = new ImageButton(context);
        highscore.setImageResource(R.drawable.trophygold);
        highscore.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        highscore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHighscore((Runnable) null);
            }
        });
        toolbar.addView(highscore, new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx(48), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout gap = new LinearLayout(context);
        // Weight 1 with zero width makes this gap take all spare width, pushing the upload button
        // to the end.
        gap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        toolbar.addView(gap);

        Button upload = AppUtils.createButton(context, Keyboard.Companion.getStringResource(R.string.UploadASong), R.drawable.upload, scaleDp(18), scaleDp(18), scaleDp(11));
        upload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChatDialog();
            }
        });
        toolbar.addView(upload);
    }

    //Adds a country flag: the first click shows its name, a second click selects the country.
    public static void addFlagButton(final RelativeLayout loadingProgress, final TextView nameView, final ChartsPanel backupPanel, final ChartLoader panelLoader, final CountryLookup.FlagInfo flag, LinearLayout flagLayout, int dpFlagSize, final Runnable onDone) {
        // An OutOfMemoryError while building this flag leaves it out of the row; the other flags
        // are unaffected.
        try {
            final Context context = backupPanel.context;
            ImageView countryView = new ImageView(context);
            LinearLayout.LayoutParams flagLayoutParams;

            if (backupPanel != null) {
                flagLayoutParams = new LinearLayout.LayoutParams(backupPanel.scaleDp(dpFlagSize), backupPanel.scaleDp(dpFlagSize));
            } else {
                flagLayoutParams = new LinearLayout.LayoutParams(Keyboard.Companion.percentOfHeight((double) dpFlagSize / 4.2), Keyboard.Companion.percentOfHeight((double) dpFlagSize / 4.2));
            }

            countryView.setLayoutParams(flagLayoutParams);
            countryView.setImageResource(flag.getFlagResource(context));
            countryView.setPadding(Keyboard.Companion.dpToPx(5), 0, Keyboard.Companion.dpToPx(5), 0);
            countryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            countryView.setAdjustViewBounds(true);
            // The tag holds the country code so the view can be matched to its country later.
            countryView.setTag((flag.code));
            countryView.setClickable(true);
            countryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String nameToShow = flag.name; //For display
                    if (!nameView.getText().equals(nameToShow)) {
                        nameView.setText(nameToShow);
                    } else {
                        if (panelLoader == null) {
                            // A null countryCode aborts the selection and only sends an error
                            // event.
                            if (backupPanel.countryCode == null) {
                                Keyboard.Companion.sendEvent("e", "Clicking a flag when there is no Country Layout.");
                                return;
                            } else { //Normal case
                                backupPanel.countryCode = flag.code;

                                // The special code "xx" shows the chart hint; every other country
                                // hides it.
                                if (backupPanel.countryCode.equals("xx")) {
                                    backupPanel.chartHint.setVisibility(View.VISIBLE);
                                } else {
                                    backupPanel.chartHint.setVisibility(View.GONE);
                                }

                                backupPanel.loadChart(0, 0, null);
                                // Once the chart reloads, the panel's onDone is dropped from the
                                // back stack so back no longer runs it.
                                if (backupPanel.backStack != null && backupPanel.onDone != null) {
                                    backupPanel.backStack.remove(backupPanel.onDone);
                                }
                            }
                        }
                        else {
                            panelLoader.header.setText(flag.name + " \u25BE");
                            panelLoader.country = flag.code;

                            for (Keyboard.CountryInfo countryInfo : Keyboard.Companion.getChartCategories()) {
                                // Only country entries whose code equals the loader's rowCount get
                                // the new country.
                                if (countryInfo.getCode() == panelLoader.rowCount) {
                                    countryInfo.setCountry(panelLoader.country);
                                }
                            }

                            // Pads the loader up to 7 pages. For example, pageCount 3 gives index
                            // 4 and leaves pageCount at 7. At 7 or more the chart is simply
                            // reloaded.
                            if (panelLoader.pageCount < 7) {
                                int index = 7 - panelLoader.pageCount;
                                ViewGroup rootView = (ViewGroup) ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).getChildAt(0);
                                panelLoader.pageCount = panelLoader.pageCount + index;
                                panelLoader.createFavoritesUi1(index, backupPanel, rootView);
                            } else {
                                panelLoader.loadChart(context, 0, backupPanel);
                            }
                        }
                        // Both selection paths end by clearing and hiding the loading progress and
                        // removing onDone from the back stack.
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
     * The checks run in order and the first failing one sets a red message and disables OK. The
     * order is: coins, song chosen, song name, then throttle.changed.
     */
    private void updateUploadStatus(TextView toast, Popup popup) {
        String result;
        // Coins are only checked when ads are not enabled. For example, a layout index of 100
        // against a cost of 150 asks for 50 more coins.
        if (!Keyboard.Companion.isAdsEnabled() && Keyboard.Companion.getScore() < uploadCost) {
            result = "You need " + (uploadCost - Keyboard.Companion.getScore()) + " more coins to pay for the upload.";
        } else if (searchText.equals("")) {
            result = "Please choose a song to upload!";
        } else if (commentField.getText().toString().length() == 0) {
            result = "Please choose a song name!";
        } else if (throttle.changed) {
            // The passing case returns early, so the red text and the disabled button below are
            // never applied to it.
            toast.setText("The upload will cost " + uploadCost + " coins.");
            toast.setTextColor(Color.rgb(50, 50, 50));
            popup.button2.setEnabled(true);
            popup.button2.setAlpha(1.0F);
            return;
        } else {
            result = "Please select a song cover image!";
        }

        toast.setText(result);
        toast.setTextColor(Color.rgb(130, 0, 0));
        popup.button2.setEnabled(false);
        // The half alpha shows the disabled OK button as dimmed.
        popup.button2.setAlpha(0.5F);
    }

    /**
     * Fetches up to count ranking rows and rebuilds listContainer as a five-column grid with a
     * header, an optional more button and the user's rank line.
     */
    private void loadHighscores(final TextView loadingView, final LinearLayout listContainer, final int count) {
        // The request runs off the UI thread, and every view change is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.log("Loading highscore 1...");

                    HttpRequest postReq = new HttpRequest("https://musicapp.example/keyboard/charthighscore153326123.php",
                            "UTF-8");
                    postReq.addHeaderField("User-Agent", "Music Keyboard");
                    postReq.addFormField("user", (Keyboard.Companion.getDeviceSerial()));
                    postReq.addFormField("username", (Keyboard.Companion.getLastSongTitle()));
                    postReq.addFormField("cid",  "" + Keyboard.Companion.getLastAdTime());
                    postReq.addFormField("count",  "" + count);
                    postReq.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
                    postReq.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));
                    postReq.addFormField("ver", "278");
                    postReq.addFormField("country", CountryLookup.getCountryCode(context));
                    // Scope 1 also sends the device's country as the selection. Other scopes send
                    // only the country field.
                    if (chartScope == 1) {
                        postReq.addFormField("selected", CountryLookup.getCountryCode(context));
                    }
                    postReq.addFormField("dp", "" + Keyboard.Companion.getSessionEnd());

                    final List<String> list = postReq.finish();
                    AppUtils.log("Loading highscore 2...");
                    // The context must be an Activity. Any other context throws here, the outer
                    // catch only logs it, and nothing on screen changes.
                    Activity a = (Activity) context;
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The loading view is hidden before parsing, so it goes away even
                                // if the reply is empty or a bad number stops the build part way.
                                loadingView.setVisibility(View.GONE);
                                AppUtils.log("Chatcontent was " + list.size());

                                // An empty reply leaves the container as it was; only the loading
                                // view is hidden.
                                if (list.size() > 0) {
                                    // Every load, including the one from the more button, rebuilds
                                    // the list from scratch, so a larger request replaces the old
                                    // rows instead of appending to them.
                                    listContainer.removeAllViews();

                                    GridLayout l = new GridLayout(context);
                                    listContainer.addView(l, new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    listContainer.setGravity(Gravity.CENTER);
                                    l.setColumnCount(5);
                                    GridLayout.LayoutParams pa = new GridLayout.LayoutParams();
                                    pa.setGravity(Gravity.FILL);
                                    TextView title0 = Keyboard.Companion.createScaledTextView(context, "#", 6.01);
                                    title0.setBackgroundColor(Color.rgb(180,180,180));
                                    // The header adds five cells to match the five cells of each
                                    // row.
                                    l.addView(title0, pa);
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
                                    TextView title4 = Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Subscribers).substring(0,5)+".", 6.01);
                                    title4.setBackgroundColor(Color.rgb(180,180,180));
                                    title4.setPadding(Keyboard.Companion.dpToPx(10),0,0,0);
                                    l.addView(title4, pasa4);

                                    // The reply holds five values per row, followed by two trailing values
                                    boolean done = false;
                                    // Each row takes five consecutive values in this order: chat
                                    // id, country, name, likes, subscribers. Integer division
                                    // drops leftovers, so a reply of 12 values gives (12 - 2) / 5
                                    // = 2 rows, and 14 values still gives 2 rows.
                                    for (int i = 0; i < (int) ((list.size() - 2) / 5); i++) {
                                        AppUtils.log("Loading highscore " + i);
                                        final int chatId = Integer.valueOf(list.get(i * 5));
                                        final String chatName = list.get(i * 5 + 2);
                                        final String chatCountry = list.get(i * 5 + 1);
                                        int color = Color.argb(0, 0, 0, 0);
                                        // The user's own row is tinted and sets done, which
                                        // suppresses the separate rank line below the list.
                                        if ((chatId) == Keyboard.Companion.getLastAdTime()) {
                                            color = Color.argb(150, 255, 220, 180);
                                            done = true;
                                        }

                                        // The grid has five columns, so every row must add exactly
                                        // five cells in this order. Adding or skipping one cell
                                        // shifts all later cells into the wrong columns.
                                        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                                        params.setGravity(Gravity.FILL);
                                        TextView entry = Keyboard.Companion.createScaledTextView(context, AppUtils.formatNumber(i + 1d) + " ", 6.01);
                                        entry.setBackgroundColor(color);
                                        l.addView(entry, params);
                                        entry.setPadding(Keyboard.Companion.dpToPx(8),0,0,0);
                                        final String songTitle = chatCountry;
                                        ImageView flag = new ImageView(context);
                                        int res = CountryLookup.find(songTitle).getFlagResource(context);
                                        flag.setImageResource(res);
                                        flag.setBackgroundColor(color);
                                        LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(Keyboard.Companion.percentOfHeight(10.08f), Keyboard.Companion.percentOfHeight(6.72f));
                                        b.gravity = Gravity.FILL;
                                        l.addView(flag, b);
                                        LinearLayout bb = new LinearLayout(context);
                                        bb.setBackgroundColor(color);
                                        bb.setClickable(true);
                                        bb.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ChartsPanel onBack2 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                                                ChartsPanel onBack3 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);

                                                // The country code held in songTitle is passed along
                                                // with the row's chat id and name. Both back panels
                                                // are fresh ChartsPanel instances built with null
                                                // last arguments.
                                                Chat.helper.showProfile(context, backStack, chatName, -1, songTitle, "", chatId, -1, -1, null, onBack2, onBack3, 0,0);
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
                                        bbb.addView(thumbsUp, new LinearLayout.LayoutParams(Keyboard.Companion.percentOfHeight(6), Keyboard.Companion.percentOfHeight(6)));
                                        bbb.setPadding(Keyboard.Companion.dpToPx(7),0,0,0);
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
                                        if (subscribers>0) {
                                            ba.addView(abo, new LinearLayout.LayoutParams(Keyboard.Companion.percentOfHeight(6), Keyboard.Companion.percentOfHeight(6)));
                                            ba.addView(subScount);
                                        }
                                        // This cell is added even when it stays empty for zero
                                        // subscribers, so the row still fills all five columns.
                                        GridLayout.LayoutParams pars = new GridLayout.LayoutParams();
                                        pars.setGravity(Gravity.FILL);
                                        l.addView(ba, pars);
                                    }
                                    // MORE BUTTON
                                    LinearLayout more = new LinearLayout(context);
                                    listContainer.addView(more, new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    if ((list.size() - 2)/5 >= count) {
                                        Button moreButton = new Button(context);
                                        moreButton.setTextSize(0, Keyboard.Companion.percentOfHeight(5));
                                        moreButton.setText(AppUtils.formatNumber(50) + " " + Keyboard.Companion.getStringResource(R.string.ChatMore) + "...");
                                        moreButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // This asks for 50 more rows than the current
                                                // request, the same step shown in the button text.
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
                                    // The rank line is shown only when the user's chat id was not
                                    // among the listed rows.
                                    if (!done) {
                                        TextView userRank;
                                        // The rank line needs a positive chat id and a positive
                                        // second-to-last reply value. The last reply value is
                                        // shown as the like count.
                                        if (Keyboard.Companion.getLastAdTime()>0 && Integer.valueOf(list.get(list.size()-2))>0) {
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
     * A song with its own cover shows it, fetched by song id; any other song shows its artist's
     * picture, fetched by chat id. Without a positive chat id, the empty-CD image is drawn at the
     * requested size.
     */
    private void loadCover(final String url, ImageView image, final int chatId, final int songId, boolean hasCover, final int size) {
        if (hasCover) {
            Keyboard.Companion.loadSongCover(context, backStack, image, songId, size, R.drawable.cdempty);
        } else if (chatId > 0) {
            Keyboard.Companion.loadUserImage(context, backStack, image, chatId, size, R.drawable.cdempty);
        } else {
            Keyboard.Companion.loadScaledImage(context, image, R.drawable.cdempty, size, size);
        }
    }

    /**
     * Uploads the recording named fileName, and when b is true also attaches cover.jpg from the
     * app's files directory. An empty name only logs.
     */
    private void uploadSong(final String fileName, final boolean b) {
        {
            if (fileName.equals("")) {
                AppUtils.log("chosen was " + 0);
            } else {
                // Returns without any message when getLayoutIndex() is below uploadCost and ads
                // are disabled. The cost is charged only in that same no-ads case, and only after
                // success.
                if (Keyboard.Companion.getScore() < uploadCost && !Keyboard.Companion.isAdsEnabled()) return;

                AppUtils.log("Chosen: " + fileName);

                SoundPlayer.play(songId);

                Thread t = new Thread() {
                    public void run() {
                        try {
                            String labelString = "shared a song";
                            // Without a typed comment the label defaults to "shared a song".
                            if (commentField!=null && !commentField.getText().toString().equals("")) {
                                labelString = commentField.getText().toString();
                            }
                            String songLabel = labelString;
                            // Longer labels are cut to 29 characters, so a 40-character comment
                            // keeps its first 29, while a label of exactly 30 stays whole.
                            // Newlines are removed after the cut, so the sent label can be shorter
                            // still.
                            if (songLabel.length() > 30) songLabel = songLabel.substring(0, 29);
                            songLabel = songLabel.replace("\n", "");
                            AppUtils.log("SERVER UPLOAD...");
                            // The recording is read from MusicKeyboard/Recordings/<fileName>.sav
                            // under the external storage directory.
                            File file = new File(Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + fileName + ".sav");
                            File coverFile = null;
                            if (b) {
                                coverFile = new File(context.getFilesDir() + "/cover.jpg");
                            }

                            // The fileSha1 value of the same recording path is sent below as
                            // the fingerprint.
                            String sha1 = fileSha1(Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + fileName + ".sav");
                            AppUtils.log("SHA1 was " + sha1);
                            HttpRequest postReq = new HttpRequest("https://musicapp.example/keyboard/chartsupload1928443.php",
                                    "UTF-8");
                            postReq.addHeaderField("User-Agent", "Music Keyboard");
                            postReq.addFormField("user", (Keyboard.Companion.getDeviceSerial()));
                            postReq.addFormField("username", (Keyboard.Companion.getLastSongTitle()));
                            postReq.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
                            postReq.addFormField("ver", "278");
                            postReq.addFormField("lang", CountryLookup.getCountryCode(context));
                            AppUtils.log("ChatId is " + Keyboard.Companion.getLastAdTime() + " *******************************************");
                            postReq.addFormField("fingerprint", sha1);
                            AppUtils.log("Fingerprint is " + sha1);
                            postReq.addFormField("songname", songLabel);
                            postReq.addFormField("dp", "" + Keyboard.Companion.getSessionEnd());
                            postReq.addFormField("lessons", "" + Keyboard.Companion.getLessonsFinished());
                            postReq.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());
                            postReq.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
                            postReq.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));
                            postReq.addFilePart("userfile", file);
                            // The cover flag and the cover file are sent only together, when b is
                            // true; otherwise coverFile stays null and is never attached.
                            if (b) {
                                postReq.addFormField("cover", "1");
                                AppUtils.log("Cover is " + 1);
                            }
                            if (b) {
                                postReq.addFilePart("coverfile", coverFile);
                            }
                            postReq.addFormField("complete", "yes");
                            final List<String> reply = postReq.finish();
                            System.out.println("SERVER REPLIED:");
                            // The first reply value is a status code. -3 means a connection
                            // failure, -1 a duplicate, any other negative value brings its message
                            // as the second value, and zero or more is success. A non-numeric
                            // status throws and ends in the catch below, which shows the error.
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
                                        if (!Keyboard.Companion.isAdsEnabled()) {
                                            // Coins are spent only here, after a non-negative
                                            // status, and the settings are saved right after.
                                            Achievements.Companion.animateCoins(context, -uploadCost, headerView, 0);
                                            Keyboard.Companion.saveSettings("");
                                        }
                                        new Popup(context, backStack, Keyboard.Companion.getStringResource(R.string.ChartUploaded), Keyboard.Companion.getStringResource(R.string.OK));
                                        buttonLike.setText(R.string.Newcomer);
                                        // After a successful upload the country filter is cleared
                                        // and the newcomer chart is loaded.
                                        countryCode = "";
                                        setCategory(CAT_NEWCOMER,"");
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
                t.start();
                // This runs at once on the calling thread, without waiting for the upload thread.
                loadChart(0,0, null);
            }
        }
    }

    private void exportSong(ChartEntry chartEntry) {
        // Request both permissions before proceeding
        if (!AppUtils.requestTwoPermissions((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        // With no entry given, the selected song is used, and nothing happens when no valid row is
        // selected.
        if (chartEntry == null && (selectedIndex < 0 || selectedIndex >= songs.size())) return;
        String artist = chartEntry == null ? songs.get(selectedIndex).artist : chartEntry.artist;
        String title = chartEntry == null ? songs.get(selectedIndex).title : chartEntry.title;
        // The characters ? : " * | \ / < > are stripped from the artist and the title. For
        // example, artist "A/C" and title "Hi?" give "AC - Hi.mp3".
        String artistClean = artist.replace("?", "").replace(":", "").replace("\"", "").replace("*", "").replace("|", "").replace("\\", "").replace("/", "").replace("<", "").replace(">", "");
        // The " - " separator is used only when the cleaned artist is not blank, so a blank artist
        // leaves just the title.
        String combined = (artistClean.trim().length() > 0 ? artistClean + " - " : artistClean) + title.replace("?", "").replace(":", "").replace("\"", "").replace("*", "").replace("|", "").replace("\\", "").replace("/", "").replace("<", "").replace(">", "");
        // When both parts are blank, the file is named download.mp3.
        if (combined.trim().length()==0) combined = "download";
        final String target = AppUtils.getMusicDirPath() + "/" + combined + ".mp3";
        // The exported file is opened only by the callback passed to downloadChart.
        downloadChart(chartEntry, "Exporting "+combined + ".mp3 to  your music folder (" + AppUtils.getMusicDirPath() + ") This can take several minutes!", target, new Runnable() {
            @Override
            public void run() {
                AppUtils.openFile(context, target);
            }
        });
    }

	//shows the details of one chart song with its comments
	private void showChart(boolean recursive, final boolean force) {
		// Listeners capture this local copy, so they keep this entry even if the chart field
		// changes later.
		final ChartEntry item = chart;
		container.removeAllViews();
		String date = "";
		chartType2 = MODE_SONG;
        // The container is already cleared, so a null chart leaves an empty panel in song mode.
        if (item == null) {
	        return;
        }
        date = formatReleaseAge(item.coverUrl);
        
    	Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); 
    	int width = display.getWidth();
    	int height = display.getHeight();
        ScrollView scroll = new ScrollView(context);
    	LinearLayout list = new LinearLayout(context);
    	list.setOrientation(LinearLayout.VERTICAL);

    	LinearLayout panelRoot2 = new LinearLayout(context);
    	panelRoot2.setOrientation(LinearLayout.HORIZONTAL);
		panelRoot2.setPadding(0, 0, 0, Keyboard.Companion.dpToPx(15));
    	
    	LinearLayout panelRoot = new LinearLayout(context);
    	panelRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panelRoot.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout icon = new RelativeLayout(context);
		ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.cdempty);
        imageView.setClickable(true);
        if (item.hasCover) {
	        Keyboard.Companion.loadSongCover(
	        	context,
	        	backStack,
	        	imageView,
	        	item.songId,
	        	throttle.size,
	        	R.drawable.cdempty
	        );
        } else if (item.chatId > 0) {
	        Keyboard.Companion.loadUserImage(
	        	context,
	        	backStack,
	        	imageView,
	        	item.chatId,
	        	Keyboard.Companion.computeBalancedSize(45),
	        	R.drawable.cdempty
	        );
        }
        icon.addView(imageView, new LinearLayout.LayoutParams(
            Keyboard.Companion.computeBalancedSize(45),
            Keyboard.Companion.computeBalancedSize(45)
        ));
		ImageView play = new ImageView(context);
		int rated = appRatedState;

		Runnable later = new Runnable() {
			@Override
			public void run() {
				// The click handler below receives this same runnable, so that a manually started
				// replay still ends with this completion step.
				final Runnable self = this;
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppUtils.log("After Playback!");
						play.setVisibility(View.VISIBLE);
						if (!autoAdvance) {
							return;
						}
						final Runnable changeImage = new Runnable() {
							@Override
							public void run() {
								if (play != null) {
									play.setImageAlpha(0);
								}
								if (chartLoader != null) {
									// The play-next queue is shared by all panels, so the head is
									// read and removed under its lock. When the queue is empty
									// nothing is played and NoOpHelper.attachContext is called
									// instead.
									synchronized (selectedIds) {
										if (selectedIds.size() >= 1) {
											int songID = selectedIds.get(0);
											selectedIds.remove(0);
											AppUtils.log("Removing 1 of playnext.");
											clickMatchingKey(chartLoader, songID);
										} else {
											NoOpHelper.attachContext(context);
										}
									}
								}
							}
						};
						AppUtils.log("Playall: setting Image Resource to mic");
						play.setImageResource(R.drawable.playnext);
						play.setImageAlpha(255);
						play.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//cancel scheduled update
								if (handler != null) {
									// This cancels the pending auto-advance. It works only because
									// the same changeImage instance was posted.
									handler.removeCallbacks(changeImage);
								}
								setupPlayButton(play, self);
								play.setImageAlpha(255);
							}
						});
						// The handler is created lazily inside runOnUiThread, so it binds to the
						// main looper. It is static and shared by every panel.
						if (handler == null) {
							handler = new Handler();
						}
						//advance to the next queued song after 5 seconds
						handler.postDelayed(changeImage, 5000);
					}
				});
			}
		};
        setupPlayButton(play, later);
		//LONG-PRESS to see the icon BIGGER!
		play.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// This assumes the first child of the activity content view is a RelativeLayout.
				// Any other layout makes this cast throw.
				RelativeLayout contentView = (RelativeLayout)((ViewGroup)((Activity) context).findViewById(android.R.id.content)).getChildAt(0);
				Runnable reloadContentView = new Runnable() {
					@Override
					public void run() {
						// The close action removes itself from the back stack so that it runs only
						// once, whether it is triggered by back or by a tap. overlayLayout is
						// static, so it is cleared to null.
						backStack.remove(this);
						if (overlayLayout != null) {
							overlayLayout.removeAllViews();
							contentView.removeView(overlayLayout);
							overlayLayout.setVisibility(View.GONE);
							overlayLayout = null;
						}
					}
				};
				// Registering on the back stack lets the back key close the enlarged picture.
				backStack.add(reloadContentView);

				overlayLayout = new RelativeLayout(context);
				overlayLayout.setClickable(true);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
				overlayLayout.setLayoutParams(params);
				overlayLayout.setBackgroundColor(Color.argb(240, 50, 50, 50));
				overlayLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reloadContentView.run();
					}
				});
				contentView.addView(overlayLayout);
				
				iconView = new ImageView(context);
				// The overlay shows the drawable already loaded into the small cover. If that
				// fails, a popup is shown, but the empty overlay is still added and closes on tap.
				try {
					iconView.setImageDrawable(imageView.getDrawable());
				} catch (Exception e) {
					Popup popup = new Popup(context, backStack, "Cannot load the picture: not enough memory.", Keyboard.Companion.getStringResource(R.string.OK));
				}
				RelativeLayout.LayoutParams pictui = new RelativeLayout.LayoutParams(Keyboard.Companion.dpToPx(250), Keyboard.Companion.dpToPx(250));
				pictui.addRule(RelativeLayout.CENTER_IN_PARENT);
				iconView.setLayoutParams(pictui);
				overlayLayout.addView(iconView);
				return true;
			}
		});
        icon.addView(play, new LinearLayout.LayoutParams(
            Keyboard.Companion.computeBalancedSize(45),
            Keyboard.Companion.computeBalancedSize(45)
        ));
        panel.addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LinearLayout rightSide = new LinearLayout(context);
		// Padding is a fraction of the screen width. A width of 1080 px gives left 21, top 10 and
		// right 14 px.
		rightSide.setPadding((int) (((double) width) * 0.02), (int) (((double) width) * 0.01), (int) (((double) width) * 0.013), 0);
		rightSide.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout titleLine = new LinearLayout(context);
		titleLine.setOrientation(LinearLayout.HORIZONTAL);
	    ImageView flag = new ImageView(context);
		//flag of the song's country
	    flag.setImageResource(CountryLookup.find(item.genre).getFlagResource(context));
    	LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(
    		Keyboard.Companion.percentOfHeight(5),
    		Keyboard.Companion.percentOfHeight(4)
    	);
		flagParams.setMargins(0, 0, 0, 0);
		flag.setClickable(true);

		flag.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Tapping the flag opens the top charts filtered to this song's country.
        		category = CAT_TOP;
        		countryCode = item.genre;
        		openCharts(false, TYPE_CHARTS, false);
        	}
        });
		flag.setScaleType(ScaleType.CENTER_CROP);
		titleLine.addView(flag, flagParams);
		
		TextView title = Keyboard.Companion.createTextView(context, "");
		title.setText(AppUtils.toSpannable(item.title));
		title.setPadding(Keyboard.Companion.dpToPx(10), 0, 0, 0);
	    title.setSingleLine(true);
	    title.setEllipsize(TextUtils.TruncateAt.END);
	    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(7));
		titleLine.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		rightSide.addView(titleLine);

		LinearLayout artistLine = new LinearLayout(context);
		artistLine.setOrientation(LinearLayout.HORIZONTAL);

		TextView artist = Keyboard.Companion.createTextView(context, Keyboard.Companion.getStringResource(R.string.von)+" "+item.artist);
	    artist.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(7));
	    artist.setSingleLine(true);
	    artist.setEllipsize(TextUtils.TruncateAt.END);
	    artist.setTextColor(Color.rgb(100, 0, 0));
	    artist.setClickable(true);
		artist.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
		    	// showArtist takes two separate panels, which share this panel's context, progress
		    	// bar, keyboard and back stack.
		    	ChartsPanel panel = new ChartsPanel(
		    		context,
		    		progressBar,
		    		keyboard,
		    		backStack,
		    		null,
		    		null
		    	);
		    	ChartsPanel panel2 = new ChartsPanel(
		    		context,
		    		progressBar,
		    		keyboard,
		    		backStack,
		    		null,
		    		null
		    	);
		    	Chat.helper.showProfile(
		    	    context,
		    	    backStack,
					item.artist,
					-1,
					"",
					"",
					item.chatId,
					-1,
					-1,
					null,
					panel,
					panel2,
		    	    0,
		    	    0
		    	);
        	}
        });
		artistLine.addView(artist, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		rightSide.addView(artistLine);

		TextView dateView = Keyboard.Companion.createScaledTextView(
			context,
			date,
			4
		);
		rightSide.addView(dateView);
		LinearLayout bottomBox = new LinearLayout(context);
		bottomBox.setOrientation(LinearLayout.VERTICAL);
		bottomBox.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout likes = new LinearLayout(context);
		likes.setOrientation(LinearLayout.HORIZONTAL);
		TextView likesView;
		TextView dislikesView;
		TextView percentView;
		// A negative like count hides the whole rating row. The like, dislike and percent views
		// then stay null for bindCommentViews.
		if (item.likes >= 0) {
			prevButton = new ImageButton(context);
			prevButton.setImageResource(R.drawable.thumbup);
			prevButton.setScaleType(ScaleType.FIT_CENTER);
	    	LinearLayout.LayoutParams iconParams2 = new LinearLayout.LayoutParams(
		        Keyboard.Companion.computeBalancedSize(11),
		        Keyboard.Companion.computeBalancedSize(10)
		    );
	    	iconParams2.setMargins(0, 0, 0, 0);
			prevButton.setLayoutParams(iconParams2);
			likes.addView(prevButton);
			final TextView likesText = Keyboard.Companion.createTextView(context, " "+AppUtils.formatInteger(item.likes));
			likesText.setSingleLine(true);
			likesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(8));
			likes.addView(likesText);
			
			dislikeButton = new ImageButton(context);
			dislikeButton.setImageResource(R.drawable.thumbdown);
			dislikeButton.setScaleType(ScaleType.FIT_CENTER);
	    	LinearLayout.LayoutParams iconParams3 = new LinearLayout.LayoutParams(
		        Keyboard.Companion.computeBalancedSize(11),
		        Keyboard.Companion.computeBalancedSize(10)
		    );
			dislikeButton.setLayoutParams(iconParams3);
			likes.addView(dislikeButton);
			
			final TextView dislikesText = Keyboard.Companion.createTextView(context, " "+AppUtils.formatInteger(item.likes2));
			dislikesText.setSingleLine(true);
			
			dislikesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(8));
			likes.addView(dislikesText);
			
			// This equals (2*likes+1)*50/(likes+dislikes+1), which is the like share with one half
			// vote added to each side. For example, 30 likes and 10 dislikes give 61*50/41 =
			// 74.39, shown as 74%. With no votes at all the result is 50%. The cast to int
			// truncates the value.
			double updatedpercentage = (double)((item.likes - item.likes2) + (item.likes + item.likes2) + 1) * 50.0 / (double)(item.likes + item.likes2 + 1);
			final TextView percentage = Keyboard.Companion.createTextView(context, "("+(int) updatedpercentage+"%)");
			percentage.setSingleLine(true);
			percentage.setPadding(Keyboard.Companion.dpToPx(10), 0, 0, 0);
			percentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(8));
			//hide the percentage until at least 10 votes
			if (item.likes+item.likes2 < 10) {
				percentage.setVisibility(View.INVISIBLE);
			}
			
			likes.addView(percentage);
			prevButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		onRatePlusClicked(
						likesText,
						dislikesText,
						percentage
					);
	        	}
	        });
			dislikeButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	  public void onClick(View v) {
	        		updateTitles(likesText, dislikesText, percentage);
	        	}
	        });
			likesView = likesText;
			dislikesView = dislikesText;
			percentView = percentage;
		} else {
			likesView = null;
			dislikesView = null;
			percentView = null;
		}
		bottomBox.addView(likes);
		
		//line with the play count
		LinearLayout playsLine = new LinearLayout(context);
		playsLine.setOrientation(LinearLayout.HORIZONTAL);
		TextView plays = Keyboard.Companion.createTextView(context, "\u25b6 "+AppUtils.formatNumber((double) item.comments));
		plays.setSingleLine(true);
		plays.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(8));
		playsLine.addView(plays);
		// The comments field is shown as the play count. It is hidden when negative or smaller
		// than the like count.
		if (item.comments < 0 || item.comments < item.likes) {
			plays.setVisibility(View.GONE);
		}
		bottomBox.addView(playsLine);
		
		LinearLayout.LayoutParams premiumParams = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT
        );
		premiumParams.gravity = Gravity.START | Gravity.BOTTOM;
		bottomBox.setGravity(Gravity.START | Gravity.BOTTOM);
    	rightSide.addView(bottomBox, premiumParams);
	    panel.addView(rightSide, new LinearLayout.LayoutParams(
	        0,
	        ViewGroup.LayoutParams.MATCH_PARENT,
	        20
	    ));
		
		//column with the heart, subscribe and share icons
		LinearLayout linkIcons = new LinearLayout(context);
		linkIcons.setOrientation(LinearLayout.VERTICAL);
		ImageView link1 = new ImageView(context);
		link1.setImageResource(R.drawable.herz);
		if (!FavoriteStore.containsId(chart.songId)) {
			//dim the heart for songs that are not favourites
			link1.setAlpha(0.3f);
		}
    	LinearLayout.LayoutParams link1Params = new LinearLayout.LayoutParams(
		    Keyboard.Companion.computeBalancedSize(12),
		    Keyboard.Companion.computeBalancedSize(12)
		);
    	link1Params.gravity = Gravity.END;
		link1Params.setMargins(0, Keyboard.Companion.dpToPx(5), 0, Keyboard.Companion.dpToPx(5));
		// flagParams is the same object already given to the flag, so this margin applies at the
		// next layout. The 10dp gap goes on the side facing the title.
		if (CountryLookup.rightToLeft) {
    		flagParams.setMargins(0, 0, Keyboard.Companion.dpToPx(10), 0);
		} else {
    		flagParams.setMargins(Keyboard.Companion.dpToPx(10), 0, 0, 0);
		}
		link1.setLayoutParams(link1Params);
    	link1.setScaleType(ScaleType.FIT_END);
		link1.setClickable(true);
		link1.setTag(R.string.ChartID, chart.songId);
		link1.setTag(R.string.TagAuthor, chart.artist);
		link1.setTag(R.string.TagTitle, chart.title);
		link1.setTag(R.string.TagLanguage, chart.genre);
		link1.setTag(R.string.TagChatID, chart.chatId);
		link1.setTag(R.string.TagCover, chart.hasCover ? 1 : 0);

		link1.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	onFavoriteClicked(context, v);
	    	    }
		});
		linkIcons.addView(link1);
		if (item.chatId > 0) {
			//show abo-here
			AppUtils.log("2 Subs: Our abos: "+subscriptionIds.toString());
			Integer found = -1;
			for (int i = 0; i < subscriptionIds.size(); i++) {
				// subscriptionIds holds Long values. Comparing with the int chatId unboxes the
				// Long, so the match is by numeric value.
				if (subscriptionIds.get(i) == item.chatId) {
					found = i;
					break;
				}
			}
			ImageView abo = new ImageView(context);

			if (found == -1) {
				abo.setImageResource(R.drawable.abo);
				abo.setImageAlpha(100);
			} else {
				abo.setImageResource(R.drawable.unabo);
				abo.setImageAlpha(255);
				AppUtils.log("Found "+item.chatId+" in abos:"+subscriptionIds.size());
			}
			abo.setOnClickListener(
				new View.OnClickListener() {
			    	    @Override
			    	    public void onClick(View v) {
			    	    	// The lookup runs again at click time because subscriptions may have
			    	    	// changed since the icon was drawn.
			    	    	Integer found = -1;
			    	    	for (int i = 0; i < subscriptionIds.size(); i++) {
			    	    		if (subscriptionIds.get(i) == item.chatId) {
			    	    			found = i;
			    	    			break;
			    	    		}
			    	    	}
			    	    	Popup popup;
			    	    	if (found == -1) {
					    		popup = new Popup(
					    			context,
					    			backStack,
					    			"<b>Subscribe to '"+item.artist+"'</b>?<br>All of their songs will be added to your 'subscriptions' in the charts, and you will get notifications each time they upload a new song!",
					    			Keyboard.Companion.getStringResource(R.string.Yes),
				    				new Runnable() {
				    					@Override
				    					public void run() {
				    						Chat.helper.subscribe(
				    							item.chatId,
				    							(Activity)context,
				    							backStack,
				    							item.artist,
				    							0,
				    							"",
				    							"",
				    							-1,
				    							-1,
				    							null,
				    							null,
				    							null,
				    							null,
				    							abo
				    						);
				    					}
				    				},
			    					Keyboard.Companion.getStringResource(R.string.No),
			    					new Runnable() {
			    						@Override
			    						public void run() {
			    						}
			    					}
				    			);
					    		popup.addImage(context, R.drawable.abo, 60, 60);
			    	    	} else {
			    	    		
					    		popup = new Popup(
					    			context,
					    			backStack,
					    			"<b>Unsubscribe from '"+item.artist+"'</b>?<br>All songs of them will be removed from your 'subscriptions' in the charts, and you will get no more notifications when they upload a new song.",
					    			Keyboard.Companion.getStringResource(R.string.Yes),
					    			new Runnable() {
				    					@Override
				    					public void run() {
				    						Chat.helper.unsubscribe(
				    							item.chatId,
				    							(Activity)context,
				    							backStack,
				    							item.artist,
				    							0,
				    							"",
				    							"",
				    							-1,
				    							-1,
				    							null,
				    							null,
				    							null,
				    							null,
				    							abo
				    						);
				    					}
				    				},
			    					Keyboard.Companion.getStringResource(R.string.No),
			    					new Runnable() {
			    						@Override
			    						public void run() {
			    						}
			    					}
				    			);
					    		popup.addImage(context, R.drawable.unabo, 60, 60);
			    	    	}
			    	    }
				}
			);
			// The subscribe icon reuses the heart's size, end gravity and margins.
			linkIcons.addView(abo, link1Params);
		}
		ImageView link3 = new ImageView(context);
    	link3.setImageResource(R.drawable.share);
    	link3.setScaleType(ScaleType.FIT_CENTER);
    	LinearLayout.LayoutParams link3Params = new LinearLayout.LayoutParams(
	        Keyboard.Companion.computeBalancedSize(12),
	        Keyboard.Companion.computeBalancedSize(12)
	    );
		link3Params.setMargins(0, Keyboard.Companion.dpToPx(5), 0, Keyboard.Companion.dpToPx(5));
    	link3.setLayoutParams(link3Params);
		link3.setClickable(true);
		link3.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	        showSongMenu(context, item, link3);
	    	    }
		});
		linkIcons.addView(link3);
		panel.addView(linkIcons);
		panelRoot.addView(panel);

        TextView t = Keyboard.Companion.createScaledTextView(
		    context,
		    Keyboard.Companion.getStringResource(R.string.Comments)+":",
		    8
		);
        t.setTypeface(Keyboard.Companion.getBoldFont());
        t.setSingleLine(true);
        t.setPadding(0, Keyboard.Companion.dpToPx(7), 0, 0);
        panelRoot.addView(t);
        
        final LinearLayout commentPanel = new LinearLayout(context);
		commentPanel.setBackgroundColor(Color.argb(40, 100, 100, 100));
		commentPanel.setPadding(5, 5, 5, 5);
		commentPanel.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout panel2 = new LinearLayout(context);
		panel2.setBackgroundColor(Color.argb(50, 180, 180, 180));
		panel2.setPadding(5, 5, 5, 5);
		panel2.setOrientation(LinearLayout.VERTICAL);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Comments are loaded off the UI thread into content, which is already placed in the
        // layout.
        Thread thread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    addCommentsTo( (Activity)context, content, item);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        );
        thread.start ();
        panel2.addView(content);

        LinearLayout panel3 = new LinearLayout(context);
        searchField2 = new EditText(context);
        searchField2.setSingleLine(true);
        // Comment input is capped at 300 characters.
        searchField2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(300)});
        panel3.addView(searchField2, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        
        final Button searchButton = new Button(context);
        searchButton.setText(Keyboard.Companion.getStringResource(R.string.Send));
        panel3.addView(searchButton);
        // Send stays disabled until the field holds at least one character. The watcher below
        // re-enables it.
        searchButton.setEnabled(false);
        
        searchField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                searchButton.setEnabled(searchField2.getText().length() > 0);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
        });
        
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment((Activity) context, searchField2, item, content, "");
            }
        });
        
        panel2.addView(panel3);
        
        commentPanel.addView(panel2);
        
        panelRoot.addView(commentPanel);
		
		panelRoot2.addView(panelRoot);
    	list.addView(panelRoot2);

	   	// A view can have only one parent, so the loader's list is detached from its current
	   	// LinearLayout parent before it is appended below the song details. Adding it without
	   	// detaching would throw.
	   	if (chartLoader != null && chartLoader.container != null && chartLoader.container.getParent() != null) {
	   		((LinearLayout)chartLoader.container.getParent()).removeView(chartLoader.container);
	   		list.addView(chartLoader.container);
	   	}

        //finish stuff
        scroll.addView(list);
        container.addView(scroll);
        // Playback starts only when the active player holds another song or has stopped, so
        // rebuilding this view never restarts the song that is already playing.
        // players[activePlayer] must already exist here.
        if (players[activePlayer].songId != chart.songId || !players[activePlayer].playing.get()) {
	        playChart(
	        	context,
	        	chart,
	        	chart.songId,
				null,
				null,
				null,
				later,
				keyboard,
		        false
	        );
        }
	    // The loaded views are bound to the song's data only when force is set.
	    if (force) {
		    bindCommentViews(chart.songId, flag, imageView, plays, title, artist, likesView, dislikesView, percentView, dateView);
	    }
    }

    /**
     * Turns an age in days, given as text, into a localized "released ..." phrase. "-1" or empty
     * gives an empty string, and any other non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    private String formatReleaseAge(String age)
    {
        if (age.equals("-1") || age.equals(""))
            return "";

        if (age.equals("0"))
            return AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.Released), Keyboard.Companion.getStringResource(R.string.today));

        if (age.equals("1"))
            return AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.Released), Keyboard.Companion.getStringResource(R.string.yesterday));

        if (Integer.valueOf(age) < 365)
            return " " + AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.Released),
                AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.daysago), AppUtils.formatNumber(Integer.valueOf(age))));

        if (Integer.valueOf(age) < 730)
        {
            // Ages from 365 to 729 are shown as one year plus the remainder, e.g. 400 days gives
            // 35 days.
            int age2 = Integer.valueOf(age) - 365;
            return " " + AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.Released),
                AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.yearanddaysago), AppUtils.formatNumber(age2)));
        }

        // whole years and the remaining days
        int age2 = Integer.valueOf(age) / 365;
        // e.g. 800 days gives 800 / 365 = 2 years and 800 - 730 = 70 days.
        int age3 = Integer.valueOf(age) - age2 * 365;

        return " " + AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.Released),
            AppUtils.fillTemplate2(Keyboard.Companion.getStringResource(R.string.yearsanddaysago), AppUtils.formatNumber(age2), AppUtils.formatNumber(age3)));

    }

    // swaps two favorites on the server, then locally
    private void swapChartPositions(final int index1, final int index2)
    {
        // The request blocks, so it runs on its own thread. Both indices must be valid positions
        // in FavoriteStore.ids, and only IOException is caught here.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpRequest req = new HttpRequest("https://musicapp.example/keyboard/favoriteswap153326123.php", "UTF-8");
                    req.addHeaderField("User-Agent", "Music Keyboard");
                    req.addFormField("ver", "278");

                    req.addFormField("cid", ""+Keyboard.Companion.getLastAdTime());
                    req.addFormField("chid1", ""+FavoriteStore.ids.get(index1));
                    req.addFormField("chid2", ""+FavoriteStore.ids.get(index2));
                    // Each id is sent with the position it will hold after the swap, so chid1 goes
                    // to index2 and chid2 goes to index1.
                    req.addFormField("pos1", index2 + "");
                    req.addFormField("pos2", index1 + "");

                    req.addFormField("pw", AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
                    req.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));

                    List<String> resp = req.finish();
                    AppUtils.log("Response was: " + resp.toString());

                    // Only a single-line reply counts as success. Any other reply leaves the local
                    // favorites order untouched.
                    if (resp.size() != 1)
                    {
                        AppUtils.log("Swap error!");
                        return;
                    }

                    // The local swap happens only after the server has accepted it, so the local
                    // order follows the server.
                    FavoriteStore.swapEntries(index1, index2);

                    loadChart(0,0, null);
                }
                catch (IOException e)
                {
                    AppUtils.log("IO Exception swapping favorites: " + e.toString());
                }
            }
        }.start();
    }

    // -------------------------------------- HELPER FUNCTIONS -------------------------------------------------------

    private static void onFavoriteClicked(Context context, View view)
    {
        int id = (int) view.getTag(R.string.ChartID);
        if (FavoriteStore.containsId(id))
            hideView(context, view);
        else
            addFavorite(context, view);
        Keyboard.Companion.saveSettings("");
    }

    /**
     * Sets the chosen song as the default ringtone. With a null entry it uses songs[selectedIndex]
     * and returns quietly when that index is out of range. It also returns when write-settings
     * permission is not yet granted.
     */
    private void openPostDetails(final Context context, final ChartEntry chartEntry)
    {
        if (!AppUtils.requestWriteSettings((Activity) context))
            return;

        if (chartEntry == null && (selectedIndex < 0 || selectedIndex >= songs.size()))
            return;

        final String artist = chartEntry == null ? songs.get(selectedIndex).artist : chartEntry.artist;
        final String title = chartEntry == null ? songs.get(selectedIndex).title : chartEntry.title;

        // Characters that are not allowed in file names on common file systems are dropped, e.g.
        // artist "AC/DC" and title "Back?" become "ACDC - Back.mp3".
        String artist2 = artist.replace("?","").replace(":", "").replace("\"","").replace("*", "").
            replace("|","").replace("\\","").replace("/","").replace("<","").replace(">","");

        String title2 = title.replace("?","").replace(":", "").replace("\"","").replace("*", "").replace("|","").replace("\\","").replace("/","").
            replace("<","").replace(">","");

        if (artist2.trim().length() > 0)
            artist2 = artist2 + " - ";

        String filename = artist2 + title2;
        // With both parts blank the file is named "download.mp3".
        if (filename.trim().length() == 0)
            filename = "download";

        final String path = AppUtils.getMusicDirPath() + "/" + filename + ".mp3";
        downloadChart(chartEntry, "Creating ringtone...", path, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                    File k = new File(path);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, title);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg3");
                    values.put(MediaStore.MediaColumns.SIZE, k.length());

                    values.put(MediaStore.Audio.Media.ARTIST, artist);
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
                    // Any existing media row for the same path is removed first, so the insert
                    // does not leave a second entry for one file.
                    context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { k.getAbsolutePath() });
                    Uri newUri = context.getContentResolver().insert(uri, values);

                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                    } catch (Throwable t) {
                        // Errors from setting the default ringtone may be a Throwable other than
                        // Exception, so they are rewrapped for the catch below to report in the
                        // error popup.
                        throw new Exception(t.getLocalizedMessage());
                    }

                    new Popup(ChartsPanel.this.context, ChartsPanel.this.backStack, Keyboard.Companion.getStringResource(R.string.NewRingtone), Keyboard.Companion.getStringResource(R.string.OK))
                        .addImage(ChartsPanel.this.context, R.drawable.haken, Keyboard.Companion.dpToPx(20.0F), Keyboard.Companion.dpToPx(20.0F));
                }
                catch (Exception ex)
                {
                    AppUtils.log("Exception caught!!! " + ex.getLocalizedMessage());
                    new Popup(ChartsPanel.this.context, null, Keyboard.Companion.getStringResource(R.string.ErrorRingtone) +
                        "\n\n (" + ex.getLocalizedMessage() + ")", Keyboard.Companion.getStringResource(R.string.OK));
                }
            }
        });
    }

    /**
     * Downloads the song to the music folder and opens the share sheet for it. It needs both
     * storage permissions and uses the same entry-or-selection and file-name rules as
     * openPostDetails.
     */
    private void reportComment(final ChartEntry chartEntry)
    {
        if (!AppUtils.requestTwoPermissions((Activity) context, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"))
            return;

        if (chartEntry == null && (selectedIndex < 0 || selectedIndex >= songs.size()))
            return;

        final String artist = chartEntry == null ? songs.get(selectedIndex).artist : chartEntry.artist;
        final String title = chartEntry == null ? songs.get(selectedIndex).title : chartEntry.title;

        AppUtils.log("Menu: Download To share 1!");
        String artist2 = artist.replace("?", "").replace(":", "").replace("\"", "").replace("*", "").
            replace("|", "").replace("\\", "").replace("/", "").replace("<", "").replace(">", "");

        String title2 = title.replace("?", "").replace(":", "").replace("\"", "").replace("*", "").replace("|", "").replace("\\", "").replace("/", "").
            replace("<", "").replace(">", "");

        if (artist2.trim().length() > 0)
            artist2 = artist2 + " - ";

        String filename = artist2 + title2;
        if (filename.trim().length() == 0)
            filename = "download";

        final String path = AppUtils.getMusicDirPath() + "/" + filename + ".mp3";
        AppUtils.log("Menu: Download To share2!");
        // shareName is the file name without the ".mp3" extension.
        final String shareName = filename;
        downloadChart(chartEntry, Keyboard.Companion.getStringResource(R.string.PreparingToShare) + " " + filename, path, new Runnable()
        {
            @Override
            public void run()
            {
                AppUtils.shareAudio(context, path,shareName, "mady with Android Music Keyboard");
            }
        });
    }

    /**
     * Returns false when there is no network and shows a popup whose retry button runs action
     * again if it is not null. Cancel does nothing, so callers must stop on false.
     */
    private boolean ensureNetwork(final Runnable action)
    {
        // Network test
        if (!Keyboard.Companion.isNetworkConnected((Activity) context))
        {
            new  Popup(context, backStack, Keyboard.Companion.getStringResource(R.string.ChatNoNetwork), Keyboard.Companion.getStringResource(R.string.ChatTryAgain), new Runnable() {
                @Override
                public void run() {
                    if (action != null)
                        action.run();
                }
            }, Keyboard.Companion.getStringResource(R.string.Cancel), new Runnable() {
                @Override
                public void run() {

                }
            });

            return false;
        }

        return true;
    }

    /**
     * Each call creates a new button and replaces the buttonLike field with it.
     */
    private Button createChartButton(String menuName)
    {
        buttonLike = new Button(context);
        buttonLike.setBackgroundColor(Color.argb(70, 255, 255, 255));
        buttonLike.setPadding(scaleDp(5), 0, scaleDp(5), 0);
        buttonLike.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDp(18));
        buttonLike.setText(menuName);

        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
        {
            PopupMenu pm = new PopupMenu((Activity) context, view, backStack);
            // This is the same rule as for the Recommended row in refreshChart: at least five
            // favorites and a user id above zero.
            if (FavoriteStore.ids.size() >= 5 && Keyboard.Companion.getLastAdTime() > 0)
                pm.addItem(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Recommended), 5.9), new Runnable() {
                    @Override
                    public void run() {
                        // The setCategory numbers match the CAT_ constants: 9 recommended, 11 year,
                        // 2 week, 3 newcomer, 5 favorites, 7 subscriptions.
                        setCategory(9, "");
                    }
                });

            int year = Calendar.getInstance().get(Calendar.YEAR);
            // The year chart is offered only for these codes, including an empty code. Every other
            // country gets only Top charts at this point. This compares the countryCode field, not
            // the code looked up in refreshChart.
            if (countryCode.equals("") || countryCode.equals("xx") || countryCode.equals("id") || countryCode.equals("in") || countryCode.equals("us") || countryCode.equals("US") ||
                countryCode.equals("iq") || countryCode.equals("id") || countryCode.equals("eg") || countryCode.equals("mm") || countryCode.equals("ae") ||
                countryCode.equals("ng") || countryCode.equals("dz") || countryCode.equals("bd")  || countryCode.equals("pk"))
            {
                // The label is filled with the current calendar year.
                pm.addItem(Keyboard.Companion.createScaledTextView(context, AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.Top2018), year + ""), 5.9), new Runnable() {
                    @Override
                    public void run() {
                        setCategory(11, "");
                    }
                });
                pm.addItem(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.TopCharts), 5.9), new Runnable() {
                    @Override
                    public void run() {
                        setCategory(1, "");
                    }
                });
            }
            else
                pm.addItem(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.TopCharts), 5.9), new Runnable() {
                    @Override
                    public void run() {
                        setCategory(1, "");
                    }
                });
            pm.addItem(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.WeekCharts), 5.9), new Runnable() {
                @Override
                public void run() {
                    setCategory(2, "");
                }
            });
            pm.addItem(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Newcomer), 5.9), new Runnable() {
                @Override
                public void run() {
                    setCategory(3, "");
                }

            });
            pm.addItem(Keyboard.Companion.createScaledTextView(context, Keyboard.Companion.getStringResource(R.string.Favorites), 5.9), new Runnable() {
                @Override
                public void run() {
                    setCategory(5, "");
                }
            });
            pm.addItem(Keyboard.Companion.createScaledTextView(context, context.getString(R.string.Subscriptions), 5.9), new Runnable() {
                @Override
                public void run() {
                    setCategory(7, "");
                }
            });
        }});

        return buttonLike;
    }

    private void refreshChart()
    {
        AppUtils.log("XX: Creating Overview Mode!");

        // selectedIds is static and shared, so it is cleared under its own lock.
        synchronized (selectedIds)
        {
            selectedIds.clear();
            AppUtils.log("Clearing playnext.");
        }

        // The handler is created on the first call and is bound to the Looper of the thread that
        // made that call.
        if (handler == null)
            handler = new Handler();

        // Passing null removes every pending callback and message on this handler, so no earlier
        // load can still post into the new view.
        handler.removeCallbacksAndMessages(null); // Stop all other loads

        boolean countriesChanged = false;

        // The category list is built only once, and its order fixes the row order: subscriptions,
        // recommended, classics for the device country, one year chart per matched region (or one
        // with an empty region), then week, newcomer, favorites and the user's own chart.
        if (Keyboard.Companion.getChartCategories().size() == 0) // Fill the list of chart categories
        {
            countriesChanged = true; // Force rebuild

            Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(0, CAT_SUBSCRIPTIONS, ""));
            Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(1, CAT_RECOMMENDED, ""));

            int idx = 3, match = 0;

            // 1) The charts based on this country
            String countryCode = CountryLookup.getCountryCode(context);
            // The countryCode used here is the local looked up just above, which hides the field
            // of the same name. The field is not changed.
            Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(2, CAT_CLASSICS, countryCode));

            String europe[] = {"al", "ad", "at", "by", "be", "ba", "bg", "hr", "cy", "cz", "dk", "ee", "fo", "fi", "fr", "de", "gi", "gr", "hu", "is", "ie", "im", "it", "xk",
                    "lv", "li", "lt", "lu", "mk", "mt", "md", "mc", "me", "nl", "no", "pl", "pt", "ro", "ru", "sm", "rs", "sk", "si", "es", "se", "ch", "ua", "gb", "va"};
            for (int i = 0; i < europe.length; i++)
                if (countryCode.equals(europe[i])) {
                    Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, "europe"));
                    match++;
                }

            String africa[] = {"dz", "ao", "bj", "bw", "bf", "bi", "cm", "cv", "cf", "km", "cd", "dj", "eg", "gq", "er", "et", "ga", "gm", "gh", "gn", "gw", "ci", "ke", "ls", "lr",
                    "ly", "mg", "mw", "ml", "mr", "mu", "ma", "mz", "na", "ne", "ng", "cg", "re", "rw", "sh", "st", "sn", "sc", "sl", "so", "za", "ss", "sd", "sz", "tz", "tg", "tn",
                    "ug", "eh", "zm", "zw"};

            for (int i = 0; i < africa.length; i++)
                if (countryCode.equals(africa[i])) {
                    Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, "africa"));
                    match++;
                }

            String america[] = {"ai", "ar", "aw", "bs", "bb", "bz", "bm", "bo", "br", "vg", "ca", "ky", "cl", "co", "cr", "cu", "cw", "dm", "do", "ec", "sv", "fk", "gl", "gp", "gt",
                    "gy", "ht", "hn", "jm", "mx", "ms", "ni", "pa", "py", "pe", "pr", "bl", "kn", "lc", "mf", "pm", "vc", "sr", "tt", "us", "uy", "ve"};

            for (int i = 0; i < america.length; i++)
                if (countryCode.equals(america[i])) {
                    Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, "america"));
                    match++;
                }

            String australia[] = {"as", "au", "ck", "tl", "fj", "pf", "gu", "ki", "mh", "fm", "nr", "nc", "nz", "nu", "nf", "mp", "pw", "pg", "pn", "ws", "sb", "tk", "tv", "vu"};
            for (int i = 0; i < australia.length; i++)
                if (countryCode.equals(australia[i])) {
                    Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, "australia"));
                    match++;
                }
            // With no region match a single year chart with an empty region is added, so the year
            // row is always present.
            if (match == 0)
                Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, ""));

            // 2) Global charts
            Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_WEEK, ""));
            Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_NEWCOMER, ""));
            Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_FAVORITES, ""));
            Keyboard.Companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_USER, ""+ Keyboard.Companion.getLastAdTime()));
        }

        // chartList is static, so its loaders survive between calls. It is filled only when empty
        // or when the categories were just built.
        if (countriesChanged || chartList.size() == 0) // Fill chartList array with empty chart loaders with defined country code and category
        {
            countriesChanged = true;
            for (Keyboard.CountryInfo info : Keyboard.Companion.getChartCategories())
            {
                // Rows without content are skipped: favorites when none exist, the user's chart
                // when not logged in, subscriptions when there are none, and recommended unless
                // there are at least five favorites and a user id.
                if (FavoriteStore.ids.size() == 0 && info.getCount() == CAT_FAVORITES) continue;
                if (loggedIn == 0 && info.getCount() == CAT_USER) continue;
                if (subscriptionIds.size() == 0 && info.getCount() == CAT_SUBSCRIPTIONS) continue;
                if ((FavoriteStore.ids.size() < 5 || Keyboard.Companion.getLastAdTime() == 0) && info.getCount() == CAT_RECOMMENDED) continue;

                chartList.add(new ChartLoader(context, info.getCode(), info.getCount(), 7, info.getCountry()));
            }
        }

        AppUtils.log("Charts: Showing overview mode!");

        // The overview is rebuilt only when coming from another mode or after the loaders were
        // rebuilt. Otherwise the existing scrollView is kept and only the scroll position is
        // restored.
        if (chartType2 != MODE_OVERVIEW || countriesChanged)
        {
            AppUtils.log("Charts: Creating Overview mode!");

            container.removeAllViews();
            chartType2 = MODE_OVERVIEW;

            scrollView = new ScrollView(context);
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setPadding(0, Keyboard.Companion.dpToPx(3.0F), 0, 0);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setGravity(Gravity.START);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            linearLayout.setLayoutParams(layoutParams);

            chartIcon = new ImageView(context);
            chartIcon.setImageResource(R.drawable.chartsicon);
            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(scaleDp(25), scaleDp(25));
            layoutParams4.setMargins(0, 0, scaleDp(5), 0);
            chartIcon.setLayoutParams(layoutParams4);
            linearLayout.addView(chartIcon);

            linearLayout.addView(createChartButton(Keyboard.Companion.getStringResource(R.string.Overview)));

            TextView t = new TextView(context);
            // Zero width with weight 1 makes this empty view take the free space, which pushes the
            // search bar to the right end.
            t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            linearLayout.addView(t);

            linearLayout.addView(createSearchBar());

            view.addView(linearLayout);

            for (int i = 0; i < chartList.size(); i++)
            {
                LinearLayout ll = null;

                // Loaders without a scrollContainer have never been built, so they get a fresh
                // row.
                if (chartList.get(i).scrollContainer == null)
                    ll = chartList.get(i).createFavoritesUi1(0, this, rootView);
                else
                {
                    // A row built on an earlier pass still sits in the old layout. It has to be
                    // detached first, because Android lets a view have only one parent and addView
                    // would throw otherwise.
                    LinearLayout container = (LinearLayout) chartList.get(i).container.getParent();
                    container.removeView(chartList.get(i).container);
                    ll = chartList.get(i).container;
                }

                view.addView(ll);
            }

                LinearLayout linearLayout12 = new LinearLayout(context);
                linearLayout12.setOrientation(LinearLayout.HORIZONTAL);

                // Action bar
                addToolbarButtons(linearLayout12);

                view.addView(linearLayout12);

                scrollView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                container.addView(scrollView);

        }

        // The scroll is posted with a delay so the new content has been laid out first. Scrolling
        // before layout has no content height to move into, so the position saved in pageIndex2
        // would be lost.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, pageIndex2);
            }
        }, 200);
        AppUtils.log("XX: Scrolling to " +pageIndex2);
    }

    private void showRatingThanks(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // Each call builds a new view for the thank-you message.
                final LinearLayout body = new LinearLayout(context);
                body.setBackgroundColor(Color.argb(240, 200, 200, 200));
                ImageView check = new ImageView(context);
                check.setImageResource(R.drawable.haken);
                body.addView(check, new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx(30), Keyboard.Companion.dpToPx(30)));
                TextView message = Keyboard.Companion.createTextView(context, Keyboard.Companion.getStringResource(R.string.ThankYouForRating));
                message.setGravity(Gravity.CENTER);
                message.setPadding(Keyboard.Companion.dpToPx(20), 0, 0, 0);
                body.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                body.setPadding(Keyboard.Companion.dpToPx(20), Keyboard.Companion.dpToPx(20), Keyboard.Companion.dpToPx(20), Keyboard.Companion.dpToPx(20));
                // The SlidePanel shows the thank-you view for 3000 ms. Its own background is made
                // fully transparent so only the grey body (alpha 240) shows.
                new SlidePanel((Activity) context, body, 10, 3000L, SlidePanel.POSITION_TOP).getPanel()
                        .setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
        });
    }

    private void deleteChart(final Context activityContext, final int chartId) {
        // Network work runs off the UI thread. Every view change is posted back through
        // runOnUiThread.
        Thread deleteThread = new Thread() {
            public void run() {
                try {
                    HttpRequest post = new HttpRequest("https://charts.example/keyboard/chartdelete153326123.php", "UTF-8");

                    post.addHeaderField("User-Agent", "Music Keyboard");
                    post.addFormField("user", Keyboard.Companion.getDeviceSerial());
                    post.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
                    post.addFormField("chid", "" + chartId);
                    post.addFormField("pw", AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
                    post.addFormField("npw", "" + AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));
                    post.addFormField("ver", "278");
                    post.addFormField("country", CountryLookup.getCountryCode(context));
                    // The device fingerprint, the hardware name and the screen size as width x
                    // height are joined with '*', for example fingerprint*hardware*1080x1920.
                    post.addFormField("extra", Build.FINGERPRINT + "*" + Build.HARDWARE + "*"
                            + Keyboard.Companion.getScreenWidth() + "x" + Keyboard.Companion.getScreenHeight());
                    post.addFormField("gog", AppUtils.getAccountName(context, Keyboard.Companion.getStreakDays()));
                    post.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());
                    final List<String> res = post.finish();
                    AppUtils.log("Delete: Response: " + res.toString());
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            AppUtils.log("Response: " + res.toString());
                            // Success only when the response is exactly one line "1". A two-line
                            // response shows its second line as the message. Anything else shows
                            // the generic delete error.
                            if (res.toString().equals("[1]")) {
                                loadChart(0, 0, null);
                                // This panel is built with activityContext, while the popups use
                                // the context field.
                                new SlidePanel((Activity) activityContext, Keyboard.Companion.createTextView(context, "Song deleted!"), 10, 4000L,
                                        SlidePanel.POSITION_TOP);
                            } else {
                                (res.size() == 2
                                        ? new Popup(context, backStack, res.get(1),
                                        Keyboard.Companion.getStringResource(R.string.OK))
                                        : new Popup(context, backStack,
                                        Keyboard.Companion.getStringResource(R.string.ErrorSongDelete),
                                        Keyboard.Companion.getStringResource(R.string.OK)))
                                        .addImage(context, R.drawable.info, Keyboard.Companion.dpToPx(20), Keyboard.Companion.dpToPx(23));
                            }
                        }
                    });
                } catch (Exception e) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            new Popup(context, backStack,
                                    Keyboard.Companion.getStringResource(R.string.ErrorSongDelete),
                                    Keyboard.Companion.getStringResource(R.string.OK))
                                    .addImage(context, R.drawable.info, Keyboard.Companion.dpToPx(20), Keyboard.Companion.dpToPx(23));
                            AppUtils.log(e.getMessage());
                        }
                    });
                }
            }
        };
        deleteThread.start();
    }

    private void addSectionTitle(String title) {
        TableRow row = new TableRow(context);
        // The row joins the table before its text view is added, so each title is appended below
        // the rows already there.
        chartTable.addView(row);
        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.rgb(30, 30, 30));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        // Text size is given in pixels, using the scaled value from Keyboard.Companion.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(2.9));
        tv.setPadding(0, Keyboard.Companion.dpToPx(20), 0, Keyboard.Companion.dpToPx(20));
        row.addView(tv);
    }

    // SHA-1 of a file's contents, or null on failure
    private static String fileSha1(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The file is read in 64 KiB chunks.
            byte[] buffer = new byte[65536];
            try (InputStream stream = new FileInputStream(new File(path))) {
                int read = 0;
                // read returns -1 at end of file. Only positive counts are passed to the digest,
                // so a zero-length read adds nothing.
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
            Keyboard.Companion.sendEvent("e", "Exception getting SHA1: " + e.getMessage());
            return null;
        }
    }

    private void moveUp() {
        // Does nothing when the first row is selected.
        if (selectedIndex > 1) {
            swapChartPositions(selectedIndex - 1, selectedIndex - 2);
        }
    }

    private void moveDown() {
        // Does nothing when the last song is selected.
        if (selectedIndex < songs.size() - 1) {
            swapChartPositions(selectedIndex, selectedIndex - 1);

        }
    }

    private void hideWithAnimation() {
        // Fades the panel from opaque to transparent over 150 ms. The listener is added after
        // start, but onAnimationEnd still arrives when the fade finishes.
        ObjectAnimator anim = ObjectAnimator.ofFloat(rootLayout, View.ALPHA, new float[]{1f, 0f}).setDuration(150);
        anim.start();
        anim.addListener(
                new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        rootLayout.setVisibility(TextView.GONE);
                        // chartList is static, so clearing it affects every panel.
                        chartList.clear();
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

                    post.addHeaderField("User-Agent", "Music Keyboard");
                    post.addFormField("ver", "278");
                    post.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
                    // toHide must carry an Integer tag under R.string.ChartID.
                    post.addFormField("chid", "" + (Integer) toHide.getTag(R.string.ChartID));
                    post.addFormField("pw", AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
                    post.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));
                    post.addFormField("country", CountryLookup.getCountryCode(context));
                    post.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());
                    final List<String> res = post.finish();
                    AppUtils.log("Response was: " + res.toString());
                    // Two lines mean the server sent a message to show, and zero lines mean a
                    // failure. Every other line count is treated as success: the favorite is
                    // removed locally and the view is dimmed to 0.3.
                    if (res.size() == 2) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new SlidePanel((Activity) context, Keyboard.Companion.createTextView(context, res.get(1)), 10, 6000L,
                                        SlidePanel.POSITION_TOP);

                            }
                        });
                    } else if (res.size() == 0) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new SlidePanel((Activity) context, Keyboard.Companion.createTextView(context, "There was an error removing the favorite. Please try again."), 10, 6000L,
                                        SlidePanel.POSITION_TOP);
                            }
                        });
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                FavoriteStore.removeById((Integer) toHide.getTag(R.string.ChartID));
                                Toast toast = Toast.makeText(context, Keyboard.Companion.getStringResource(R.string.FavoriteRemoved), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
                                toast.show();
                                toHide.setAlpha(.3f);
                                Keyboard.Companion.saveSettings("");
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

    private static void addFavorite(Context context, View toShow) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    HttpRequest post = new HttpRequest("https://charts.example/keyboard/favoriteadd153326123.php", "UTF-8");

                    post.addHeaderField("User-Agent", "Music Keyboard");
                    post.addFormField("ver", "278");
                    post.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
                    post.addFormField("chid", "" + (Integer) toShow.getTag(R.string.ChartID));
                    post.addFormField("pw", AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
                    post.addFormField("npw", "" + AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));
                    post.addFormField("country", CountryLookup.getCountryCode(context));
                    post.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());

                    final List<String> res = post.finish();
                    AppUtils.log("Response was: " + res.toString());

                    if (res.size() == 2) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new SlidePanel((Activity) context, Keyboard.Companion.createTextView(context, res.get(1)), 10, 6000L,
                                        SlidePanel.POSITION_TOP);

                            }
                        });
                    } else if (res.size() == 0) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                new SlidePanel((Activity) context, Keyboard.Companion.createTextView(context, "There was an error adding the favorite. Please try again."), 10, 6000L,
                                        SlidePanel.POSITION_TOP);
                            }
                        });
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                // The store is updated on the UI thread, as in hideView.
                                FavoriteStore.addEntry(
                                        (Integer) toShow.getTag(R.string.ChartID),
                                        (String) toShow.getTag(R.string.TagAuthor),
                                        (String) toShow.getTag(R.string.TagTitle),
                                        (String) toShow.getTag(R.string.TagLanguage),
                                        (Integer) toShow.getTag(R.string.TagChatID),
                                        (Integer) toShow.getTag(R.string.TagCover));

                                Toast toast = Toast.makeText(context, Keyboard.Companion.getStringResource(R.string.FavoriteAdded), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
                                toast.show();
                                // Full opacity marks the view as a favorite again, reversing the
                                // 0.3 dim in hideView.
                                toShow.setAlpha(1f);

                                Keyboard.Companion.saveSettings("");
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

    private View createSearchBar() {
        controlBar = new RelativeLayout(context);

        // Width 0 with weight 1 lets the bar take the space left in its row.
        controlBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        controlBar.setAlpha(0.6f);

        searchField = new EditText((Context) context);

        searchField.setSingleLine();
        InputFilter[] FilterArray = new InputFilter[1];
        // Search text is capped at 20 characters.
        FilterArray[0] = new InputFilter.LengthFilter(20);
        searchField.setFilters(FilterArray);

        RelativeLayout.LayoutParams layoutLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        searchField.setLayoutParams(layoutLp);
        controlBar.addView(searchField);

        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search (loadChart mode 4), and returning
                // true consumes it. The key-up returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    setCategory(4, searchField.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // The left padding of 30 leaves room for the icon, which is 25 wide with a 5 margin: 5 +
        // 25 = 30.
        searchField.setPadding(scaleDp(30), 0, 6, 0);

        coverView = new ImageView(context);
        coverView.setImageResource(org.obvibex.keyboardpro.R.drawable.search);
        RelativeLayout.LayoutParams coverLp = new RelativeLayout.LayoutParams(scaleDp(25), scaleDp(25));
        coverLp.setMargins(scaleDp(5), 0, scaleDp(5), 0);
        // -1 is the RelativeLayout value for true and centres the icon vertically.
        coverLp.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        coverView.setLayoutParams(coverLp);
        coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The icon is added after the field, so it is drawn on top of the field's left padding.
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

        // Auto-advance chains itself: playChart receives a callback that calls buildButtons again,
        // so songs keep playing one after another until the list ends, autoAdvance is false, or
        // popin has been dismissed.
        boolean doPlayNextSong = true;
        if (popin != null) {
            if (popin.isDismissed()) {
                // A dismissed popin stops the chain. The screen-off post is queued after the
                // screen-on post above, so the screen ends up off.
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

                // With a single song, or with the last song already selected, the chain ends and
                // the screen-off post below runs.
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

                // appRatedState holds the song id of the entry that is about to play, not a row
                // index.
                appRatedState = songs.get(selectedIndex).songId;
                AppUtils.log("Selectedrow is now " + selectedIndex);

                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Row 0 is never recoloured. Other rows get back their stripe: even rows
                        // grey 240 and odd rows grey 220, both at alpha 120. For example, moving
                        // to index 3 restores row 2 to grey 240.
                        if (selectedIndex - 1 > 0) {
                            int g = 240;
                            if(AppUtils.mod(selectedIndex - 1, 2) == 0) {
                                rows.get(selectedIndex - 1).setBackgroundColor(Color.argb(120, g, g, g));
                            } else {
                                g = 220;
                                rows.get(selectedIndex - 1).setBackgroundColor(Color.argb(120, g, g, g));
                            }
                        }
                        // rows must line up index for index with songs, because the same
                        // selectedIndex is used for both lists.
                        rows.get(selectedIndex).setBackgroundColor(Color.rgb(100, 100, 100));
                    }
                });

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

    /**
     * Truncates toward zero, so with scale 2.5 a value of 3 gives 7.
     */
    public int scaleDp(int x) {
        return (int)(x* scale);
    }

    private void showChatDialog() {
        throttle.changed = false;

        final TextView t2 = new TextView(context);
        AppUtils.log("ChatId is "+ Keyboard.Companion.getLastAdTime()+" *******************************************");

        // Upload is locked below 5 finished lessons; after 3 the message gets "2" as the remaining count.
        if (Keyboard.Companion.getLessonsFinished()<5) {
            Popup p = new Popup(context, backStack, AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.ChartsNoUploadYet),""+ (5- Keyboard.Companion.getLessonsFinished())), Keyboard.Companion.getStringResource(R.string.OK));
            p.addImage(context, R.drawable.teacher, 100, 100);
            return;
        }
        if (Keyboard.Companion.getLastSongTitle().equals("")||Keyboard.Companion.getLastAdTime()==0||Keyboard.Companion.getAccountEmail().equals(""))
        {
            // Only re-enters this dialog when a user name now exists; cancelling does nothing.
            AccountManager2.showUsernameDialog((Activity)context, new Runnable() {
                @Override
                public void run() {
                    if (!Keyboard.Companion.getLastSongTitle().equals("")) {//we have a user name, we can proceed
                        showChatDialog();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {

                }
            }, Keyboard.Companion.getLastSongTitle(),backStack);

            return;
        }
        String okString = Keyboard.Companion.getStringResource(R.string.SendFor) +" "+uploadCost+" ";
        // For Pro (isAdsEnabled) the label has no price and no coin icon; otherwise it reads
        // "SendFor 150" with a 20 dp coin.
        if (Keyboard.Companion.isAdsEnabled()) {
            okString = "✉ "+Keyboard.Companion.getStringResource(R.string.Send);
        }
        else {
            okString="✉ "+okString;
        }
        final Popup p2 = new Popup(context, backStack, Keyboard.Companion.getStringResource(R.string.ChooseSong),Keyboard.Companion.getStringResource(R.string.Cancel),new Runnable() {
            @Override
            public void run() {
                players[activePlayer].stopAll();
            }
        },okString, new Runnable() {//Send Action
            @Override
            public void run() {
                players[activePlayer].stopAll();//Send button is pressed
                Bitmap sentImage = ((BitmapDrawable) throttle.changeButton.getDrawable()).getBitmap();
                boolean includeImage=false;
                if (sentImage==null) {
                    AppUtils.log("Cover: Image was null");
                }
                else {
                    FileOutputStream out = null;
                    try {
                        // Overwrites the same cover.jpg on every send; includeImage becomes true
                        // only when compression finishes without throwing.
                        out = new FileOutputStream(context.getFilesDir()+"/"+"cover.jpg");
                        sentImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        includeImage=true;
                    } catch (Exception e) {
                        AppUtils.log("Cover: error:"+e.toString());
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                AppUtils.log("Uploading with cover? "+includeImage);
                uploadSong(searchText,includeImage);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadChart(0,0,null);

                    }
                });
            }
        });
        // Send starts disabled; updateUploadStatus is called again on every selection, title edit
        // and cover change.
        p2.button2.setEnabled(false);
        p2.button2.setAlpha(0.5f);
        if (!Keyboard.Companion.isAdsEnabled()) {
            context.getResources().getDrawable(R.drawable.coin);
            Bitmap b2 = BitmapFactory.decodeResource(context.getResources(),R.drawable.coin);
            BitmapDrawable bd = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(b2, Keyboard.Companion.dpToPx(20.0f), Keyboard.Companion.dpToPx(20.0f), true));
            p2.button2.setCompoundDrawablesWithIntrinsicBounds(null,null,bd,null);
        }

        //Display recordings and let the user choose one

        HorizontalScrollView hscroll = new HorizontalScrollView(context);
        p2.messageLayout.addView(hscroll);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        hscroll.addView(ll);

        //loading recordings
        File recFolder = new File(Environment.getExternalStorageDirectory().toString()+"/MusicKeyboard/Recordings");
        recordingNames.clear();
        // list() returns null when the folder is missing or unreadable, which leaves the recording
        // list empty.
        if (recFolder.list()!=null) {
            for(String file : recFolder.list())
            {
                // Drops the last four characters, the ".sav" extension that playback adds back, so
                // "Song1.sav" becomes "Song1".
                recordingNames.add(file.substring(0,file.length()-4));
            }
        }
        recordingToggles.clear();
        int count = 0;
        for(int i=0;i<recordingNames.size();i++) {
            recordingToggles.add(new ToggleButton(context));
            count++;
            recordingToggles.get(i).setTextOff((String)recordingToggles.get(i).getTag());
            recordingToggles.get(i).setTextOn((String)recordingToggles.get(i).getTag());
            recordingToggles.get(i).setText(recordingNames.get(i));
            // The tag holds the recording name and is what selection, exclusive checking and the
            // file path compare against.
            recordingToggles.get(i).setTag(recordingNames.get(i));
            recordingToggles.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    players[activePlayer].stopAll();
                    if (b) {
                        searchText = (String)compoundButton.getTag();
                        // commentField is assigned in the else branch below, before any toggle can
                        // be pressed.
                        commentField.setText(searchText);
                        // A name of "R" followed only by digits, such as "R12", is kept as
                        // searchText but leaves the title field empty for the user to fill in.
                        if (searchText.substring(0,1).equals("R")) {
                            String n = searchText.substring(1);
                            try {
                                Integer.parseInt(n);
                                commentField.setText("");
                            }
                            catch (NumberFormatException ex) {
                                AppUtils.log("Exception changing the chosen one: "+ex.toString());
                            }
                        }
                        updateUploadStatus(t2,p2);
                        //Depress all others
                        for (int i =0;i<recordingToggles.size();i++) {
                            // Unchecking another toggle fires its listener with false, but its tag
                            // differs from searchText, so the current selection is kept.
                            if (!recordingToggles.get(i).getTag().equals(searchText)) {
                                recordingToggles.get(i).setChecked(false);
                                AppUtils.log("Depressing"+i);
                            }
                        }
                        //Load and play
                        activePlayer = 1- activePlayer;//alternate between 1 and 0
                        // Load or playback failures are ignored; the selection and upload status
                        // stay as they are.
                        try {
                            players[activePlayer].loadFromFile(context,Environment.getExternalStorageDirectory().toString()+ "/MusicKeyboard/Recordings/"+searchText+".sav",-1);
                            players[activePlayer].startPlayback(new Runnable() {
                                @Override
                                public void run() {

                                }
                            },null,true,rootLayout);
                        }
                        catch (Exception e ) {

                        }
                    }
                    else if (compoundButton.getTag().equals(searchText)) {
                        // only clear the selection when the selected recording itself is released
                        searchText = "";
                        updateUploadStatus(t2,p2);
                    }

                }
            });
            ll.addView(recordingToggles.get(i));
        }
        // count always equals recordingNames.size(); with no recordings only a hint is shown and
        // no title or cover row is added.
        if (count==0) {
            TextView emptyView = new TextView(context);
            emptyView.setText(R.string.ChatNeedRecord);
            emptyView.setTextColor(Color.rgb(0, 0, 0));
            ll.addView(emptyView);
            AppUtils.log("Added Textview 2");
        }
        else {
            LinearLayout titlePrompt = new LinearLayout(context);
            titlePrompt.setOrientation(LinearLayout.HORIZONTAL);
            titlePrompt.addView(Keyboard.Companion.createScaledTextView(context,Keyboard.Companion.getStringResource(R.string.ChartTitle) +":    ",3.22));
            commentField = new EditText(context);
            commentField.setSingleLine();
            commentField.setText("");
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            commentField.setLayoutParams(textParams);
            InputFilter[] fArray = new InputFilter[1];
            // Titles are capped at 30 characters.
            fArray[0] = new InputFilter.LengthFilter(30);
            commentField.setFilters(fArray);
            commentField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateUploadStatus(t2,p2);
                }
            });
            titlePrompt.addView(commentField);
            p2.messageLayout.addView(titlePrompt);

            LinearLayout cover = new LinearLayout(context);
            cover.setOrientation(LinearLayout.HORIZONTAL);
            cover.addView(Keyboard.Companion.createScaledTextView(context,"Cover:",3.22));
            throttle.addChangeButton((Activity)context,cover,"Set this image as cover image for your song?",new Runnable() {
                @Override
                public void run() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUploadStatus(t2,p2);
                        }
                    });
                }
            });
            // If no other image is chosen, this placeholder's bitmap is what the Send action
            // writes to cover.jpg.
            throttle.changeButton.setImageResource(R.drawable.cdempty);

            p2.messageLayout.addView(cover);

            t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(3.22));
            t2.setGravity(Gravity.CENTER_HORIZONTAL);

            updateUploadStatus(t2,p2);
            p2.messageLayout.addView(t2);
        }
        AppUtils.log("Count was "+count);
    }

    /**
     * Width and height -2 are WRAP_CONTENT; columns 2 to 5 stretch to fill, while only 2 and 3 may
     * shrink.
     */
    public TableLayout createTable() {
        TableLayout table = new TableLayout(context);
        table.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0f));
        table.setDividerPadding(10);
        table.setColumnStretchable(2, true);
        table.setColumnStretchable(3, true);
        table.setColumnStretchable(4, true);
        table.setColumnStretchable(5, true);
        table.setColumnShrinkable(2, true);
        table.setColumnShrinkable(3, true);
        return table;
    }

    public void setColors(int activeColor, int overlayColor) {
        this.activeColor = activeColor;
        this.overlayColor = overlayColor;
    }

    /**
     * Loads the current category's chart on a background thread and rebuilds the table on the UI
     * thread. It selects the row with selectedId, or the first row when selectedId is -1.
     */
    public void loadChart(final int delay, final int selectedId, final Button button) {
        // The busy flag is keyed by the category at call time. The request type below reads the
        // category field after the delay.
        final int cat = category;
        AppUtils.log("Updating charts with category " + category);
        // One busy flag per category index stops a second load of the same category while one is
        // pending. The flag is cleared in the UI callback's finally block, or in the quitting
        // branch, so every path that set it resets it.
        if (achievementFlags[cat]) {
            AppUtils.log("Chart: not updating twice!");
            return;
        }
        AppUtils.log("Updating chart ***********************************************************************************************************");
        achievementFlags[cat] = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                    }
                }

                // Categories without their own type, CAT_TOP among them, fall back to "topcharts".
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
                } else if (category == CAT_SUBSCRIPTIONS) {
                    type = "abos";
                } else if (category == CAT_THEIR_FAVORITES) {
                    type = "theirfavorites";
                } else if (category == CAT_RECOMMENDED) {
                    type = "recommended";
                } else if (category == CAT_GENRE) {
                    type = "genre";
                } else if (category == CAT_YEAR) {
                    Calendar cal = Calendar.getInstance();
                    // The year chart is requested by the current calendar year as its type string.
                    type = "" + cal.get(Calendar.YEAR);
                }

                AppUtils.log("Updating charts with category " + category + " and type " + type);
                AppUtils.log("We have " + FavoriteStore.size2() + " favorites!");

                String countryString = "all";
                if (!countryCode.equals("")) {
                    countryString = countryCode;
                }

                ArrayList<String> result;
                // Favorites come from the local store rather than a chart request.
                if (type.equals("favorites")) {
                    result = FavoriteStore.toList();
                } else if (category == CAT_GENRE) {
                    result = Keyboard.Companion.loadChartList(type, maxRows, countryString, genreFilter);
                } else {
                    // Ask for one row more than is shown. If that extra row arrives, position
                    // passes maxRows below and the "more" button is made visible. With maxRows 10
                    // and 11 entries returned, rows 1 to 10 are drawn and the 11th only reveals
                    // the button.
                    result = Keyboard.Companion.loadChartList(type, (maxRows + 1), countryString, chartQuery);
                }

                if (!Keyboard.Companion.isQuitting()) {
                    final String chartType = type;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (button != null) {
                                    button.setVisibility(View.GONE);
                                }
                                if (buttonShare != null) {
                                    buttonShare.setText(CountryLookup.find(countryCode).name + " \u25be");
                                }
                                chartTable.removeAllViews();
                                rows.clear();
                                songs.clear();
                                // Placeholder at index 0, so that songs.get(position) matches the
                                // 1-based row position used below.
                                songs.add(new ChartEntry());
                                // When the result has data, a header row takes position 0 ahead of
                                // the entries.
                                if (result.size() > 0) {
                                    buildRow(new ChartEntry(0, 0, "", "", "", 0, 0, 0, "", 0, false), 0, "", chartType);
                                } else {
                                    if (category == CAT_TOP) {
                                        addSectionTitle("No internet connection. Please try again!");
                                    }
                                    if (category == CAT_TRENDING) {
                                        addSectionTitle("No internet connection. Please try again!");
                                    }
                                    if (category == CAT_CLASSICS) {
                                        addSectionTitle("No internet connection. Please try again!");
                                    }
                                    if (category == CAT_WEEK) {
                                        addSectionTitle("There is nothing in the week charts of "
                                                + CountryLookup.find(countryCode).name + " at the moment.");
                                    }
                                    if (category == CAT_NEWCOMER) {
                                        addSectionTitle("There are no newcomers in "
                                                + CountryLookup.find(countryCode).name + " yet.");
                                    }
                                    if (category == CAT_FAVORITES) {
                                        addSectionTitle("You have no favorites yet. Select your favorite songs by clicking on the heart icon!");
                                    }
                                    if (category == CAT_SUBSCRIPTIONS) {
                                        addSectionTitle("You have no abos yet. Click 'Abo' on an artists profile to see their songs on this page!");
                                    }
                                    if (category == CAT_THEIR_FAVORITES) {
                                        addSectionTitle(Keyboard.Companion.getStringResource(R.string.TheyDontHaveFavoritesYet));
                                    }
                                    if (category == CAT_RECOMMENDED) {
                                        addSectionTitle("We currently have no recommendations for you.\n Add more songs to your favorites!");
                                    }
                                    if (category == CAT_GENRE) {
                                        addSectionTitle("No internet connection. Please try again!");
                                    }
                                    if (category == CAT_YEAR) {
                                        addSectionTitle("No internet connection or no songs found. Please try again!");
                                    }
                                }
                                selectedIndex = -1;

                                int autoplayNr;
                                if (!loading) {
                                    autoplayNr = 0;
                                } else {
                                    // Only while loading, pick a random row from 1 to
                                    // result.size()/12, the number of entries. 120
                                    // fields give 1 to 10. When not loading, 0 never matches a
                                    // position, because positions start at 1.
                                    autoplayNr = (int) (Math.random() * (double) (result.size() / 12)) + 1;
                                }
                                AppUtils.log("Charts: Autoplaynr is " + autoplayNr);

                                // each chart entry spans 12 consecutive fields of the result list
                                int index = 0;
                                int position = 1;
                                while (true) {
                                    int last = index + 11;
                                    // Stop once the group's last field lies past the list. With 30
                                    // fields, groups start at 0 and 12, and the group at 24 would
                                    // need field 35, so only two entries are read.
                                    if (last >= result.size()) {
                                        break;
                                    }
                                    // A non-numeric field throws here. The outer catch logs it,
                                    // leaves the rows built so far, and the finally block still
                                    // clears the busy flag.
                                    int id = Integer.valueOf(result.get(index));
                                    // For the abos list, remember the highest song id seen so far.
                                    if (id > Keyboard.Companion.getLastAboId() && category == CAT_SUBSCRIPTIONS) {
                                        Keyboard.Companion.setLastAboId(id);
                                    }
                                    // selectedIndex records the position the entry with this id
                                    // would take, even if the entry is hidden below.
                                    if (id == appRatedState) {
                                        selectedIndex = position;
                                    }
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
                                    boolean hasCover = coverFlag == 1;

                                    // recommendations skip songs that are already favorites
                                    boolean show = true;
                                    if (category == CAT_RECOMMENDED) {
                                        Iterator<Integer> iterator = FavoriteStore.ids.iterator();
                                        while (iterator.hasNext()) {
                                            if (iterator.next().intValue() == id) {
                                                show = false;
                                            }
                                        }
                                    }

                                    if (show) {
                                        ChartEntry entry = new ChartEntry(id, chatId, title, artist, coverUrl, likes, likes2, comments, genre, count, hasCover);
                                        songs.add(entry);
                                        TableRow row = buildRow(entry, position, "" + likes, chartType);
                                        if (selectedId == id) {
                                            onChartClicked((View) row);
                                        }
                                        // With no requested id, the first group in the result is
                                        // selected. If that group is hidden, nothing is selected
                                        // by this rule.
                                        if (selectedId == -1 && index == 0) {
                                            onChartClicked((View) row);
                                        }
                                        if (autoplayNr == position) {
                                            AppUtils.log("Chart: clicking chartline");
                                            onChartClicked((View) row);
                                        }
                                        position++;
                                    }
                                    // Recommendations end at maxRows without showing the "more"
                                    // button.
                                    if (category == CAT_RECOMMENDED && position > maxRows) {
                                        break;
                                    }
                                    if (position > maxRows) {
                                        if (button != null) {
                                            button.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                    }
                                    // Advance one whole group, also past entries that were hidden.
                                    index += 12;
                                }
                            } catch (Exception ex) {
                                AppUtils.log("Chart Exception: " + ex.getMessage());
                            } finally {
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
     * Hides the song progress bar, but only for the id that was last recorded.
     */
    public void hideSongProgress(long id) {
        AppUtils.log("Hiding Song Progress for chartid " + id + " while songprogress is " + lastUpdateTime);
        if (progressBar != null) {
            // Only the progress that matches the last recorded id is hidden, so calls that refer
            // to an older id leave the bar alone.
            if (lastUpdateTime == id) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes a comment on a background thread. The text view is updated on the UI thread once the
     * reply arrives.
     */
    public void deleteComment(final long commentId, final TextView textView) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://musicapp.example/keyboard/chartmessagedelete153326123.php";
                    String charset = "UTF-8";

                    HttpRequest request = new HttpRequest(url, charset);
                    request.addHeaderField("User-Agent", "Music Keyboard");
                    request.addFormField("user", Keyboard.Companion.getDeviceSerial());
                    request.addFormField("username", Keyboard.Companion.getLastSongTitle());
                    request.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
                    request.addFormField("mid", "" + commentId);
                    request.addFormField("pwd", "" + AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
                    request.addFormField("npw", "" + AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));
                    request.addFormField("ver", "278");
                    request.addFormField("country", CountryLookup.getCountryCode(context));
                    request.addFormField("dp", "" + Keyboard.Companion.getSessionEnd());

                    final List response = request.finish();

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A single-field response means the comment was removed. With two
                            // fields, the second holds the error text. Any other size changes
                            // nothing on screen.
                            if (response.size() == 1) {
                                textView.setText(" (comment removed!) ");
                                textView.setTextColor(Color.rgb(150, 0, 0));
                            } else if (response.size() == 2) {
                                new SlidePanel((Activity) context, Keyboard.Companion.createTextView(context, "There was an error removing the comment: " + (String) response.get(1)), 10, 4000L, SlidePanel.POSITION_TOP);
                            }
                        }
                    });

                } catch (IOException ex) {

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new SlidePanel((Activity) context, Keyboard.Companion.createTextView(context, "Internet error: could not remove the comment."), 10, 4000L, SlidePanel.POSITION_TOP);
                        }
                    });
                } catch (NumberFormatException ex) {

                    AppUtils.log("Exception: " + ex.toString());
                    new SlidePanel((Activity) context, Keyboard.Companion.createTextView(context, "Internet error: could not remove the comment."), 10, 4000L, SlidePanel.POSITION_TOP);
                }
            }
        }).start();
    }

    /**
     * Sends a comment for the entry. Checks the connection and credentials first, then posts the
     * message on a background thread and reloads the comment list into the layout.
     */
    public void sendComment(final Activity activity, final EditText input, final ChartEntry entry, final LinearLayout layout, final String text) {

        // When offline, a popup offers a retry that calls this method again with the same
        // arguments.
        if (!Keyboard.Companion.isNetworkConnected(activity)) {

            new Popup(activity, backStack, Keyboard.Companion.getStringResource(R.string.ChatNoNetwork), Keyboard.Companion.getStringResource(R.string.ChatTryAgain), new Runnable() {
                @Override
                public void run() {
                    sendComment(activity, input, entry, layout, text);
                }
            }, Keyboard.Companion.getStringResource(R.string.Cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            return; //No action needed
                        }
                    });

        } else {

            // All three credentials are needed before sending. Otherwise the username dialog runs
            // first and the send is retried from its confirm callback.
            if (Keyboard.Companion.getLastSongTitle().equals("") || Keyboard.Companion.getLastAdTime() == 0L || Keyboard.Companion.getAccountEmail().equals("")) {

                // The input cannot take focus while the dialog is open. Both dialog callbacks make
                // it focusable again.
                input.setFocusableInTouchMode(false);
                AccountManager2.showUsernameDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        input.setFocusableInTouchMode(true);
                        input.setEnabled(true);
                        // Retry only if the dialog left a username behind. Otherwise this would
                        // reopen the dialog again and again.
                        if (!Keyboard.Companion.getLastSongTitle().equals("")) {
                            sendComment(activity, input, entry, layout, text);
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        input.setFocusableInTouchMode(true);
                    }
                }, Keyboard.Companion.getLastSongTitle(), backStack);

            } else {

                String message = text;
                // An empty text means the message is taken from the input field, which is then
                // cleared. Retries pass finalString, so a retry does not read the now empty field,
                // unless the message itself was empty.
                if (text.equals("")) {
                    message = input.getText().toString();
                    input.setText("");
                }

                SoundPlayer.playWithVolume(songId, 0.49f);

                // Line breaks are stripped before sending.
                String finalText = message.replace("\r", "").replace("\n", "");
                // Messages over 300 characters are cut to 299. A 300-character message is sent
                // whole, and a 301-character one becomes 299.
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
                            request.addHeaderField("User-Agent", "Music Keyboard");
                            request.addFormField("user", Keyboard.Companion.getDeviceSerial());
                            request.addFormField("username", Keyboard.Companion.getLastSongTitle());
                            request.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
                            request.addFormField("chid", "" + entry.songId);
                            request.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.Companion.getLastSongTitle(), Keyboard.Companion.getAccountEmail()));
                            request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail()));
                            request.addFormField("ver", "278");
                            request.addFormField("country", CountryLookup.getCountryCode(context));
                            request.addFormField("dp", "" + Keyboard.Companion.getSessionEnd());
                            request.addFormField("message", finalString);
                            request.addFormField("col", "" + Keyboard.Companion.getNameColor());

                            final List response = request.finish();

                            // The comment count goes up on the worker thread, and only on a
                            // single-field reply.
                            if (response.size() == 1) {
                                entry.count++;
                                AppUtils.log("Text: going up to " + entry.count);
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    boolean success = false;
                                    // An empty reply counts as a failure and shows the retry
                                    // popup. A reply of more than two fields does the same.
                                    if (response.size() == 0) {
                                        AppUtils.log("Text: no answer!");
                                    } else if (response.size() == 1) {
                                        success = true;
                                    } else if (response.size() == 2) {
                                        new SlidePanel((Activity) context, Keyboard.Companion.createTextView(context, (String) response.get(1)), 10, 10000L, SlidePanel.POSITION_TOP);

                                        layout.removeAllViews();
                                        AppUtils.log("Text: Error: " + (String) response.get(1));
                                        // Error code "-2" still counts as success: its message is
                                        // shown and the comment list is cleared, but no retry
                                        // popup follows.
                                        if (((String) response.get(0)).equals("-2")) {
                                            success = true;
                                        }
                                    }

                                    if (!success) {
                                        new Popup(context, backStack, Keyboard.Companion.getStringResource(R.string.ErrorUploadFailedTryAgain) + "\n\n", Keyboard.Companion.getStringResource(R.string.ChatTryAgain), new Runnable() {
                                            @Override
                                            public void run() {
                                                sendComment(activity, input, entry, layout, finalString);
                                            }
                                        }, Keyboard.Companion.getStringResource(R.string.Cancel),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        return; //No action needed
                                                    }
                                                });
                                    }
                                }
                            });
                            // The comment list is reloaded after every reply, whatever its result.
                            // After an IOException it is not reloaded.
                            addCommentsTo(activity, layout, entry);
                        } catch (IOException ex) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Popup(context, backStack, Keyboard.Companion.getStringResource(R.string.ErrorUploadFailedTryAgain) + "\n\n", Keyboard.Companion.getStringResource(R.string.ChatTryAgain), new Runnable() {
                                        @Override
                                        public void run() {
                                            sendComment(activity, input, entry, layout, finalString);
                                        }
                                    }, Keyboard.Companion.getStringResource(R.string.Cancel),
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

  /**
   * Reuses the popin only when it was opened for this same song id (rowCount) and has not been
   * removed; otherwise openComments makes a new one. The slide-in below runs in both cases, but
   * a scroll list is added to body only when body holds none yet (only the header that
   * openComments put there).
   */
  public void showComments(final Activity activity, final ChartEntry entry) {
    String msg = "Popin was destroyed - creating new!";
    boolean reused = false;
    if (rowCount == entry.songId && popin != null) {
      if (!popin.isRemoved()) {
        AppUtils.log("Popin  " + rowCount + " is correct!");
        reused = true;
      } else {
        msg = "Popin was destroyed - creating new!";
        AppUtils.log(msg);
        openComments(activity, entry);
      }
    } else {
      msg =
        "Closing Popin because old id is " +
        rowCount +
        " new id is " +
        entry.songId;
      AppUtils.log(msg);
      openComments(activity, entry);
    }
    final int screenWidth = ((Activity) context)
      .getWindowManager()
      .getDefaultDisplay()
      .getWidth();
    final int screenHeight = ((Activity) context)
      .getWindowManager()
      .getDefaultDisplay()
      .getHeight();
    TranslateAnimation slide;
    // The root takes taps. Each tap clears the dismissed flag set here and then dismisses the
    // popin.
    popin.setDismissed(true);
    popin.setDismissing(false);
    popin.getRootLayout().setClickable(true);
    popin
      .getRootLayout()
      .setOnClickListener(
        new View.OnClickListener() {

          public void onClick(View arg0) {
            popin.setDismissed(false);
            popin.dismiss(activity);
          }
        }
      );
    // If the panel already sits lower than 1px, it slides from there; otherwise it slides in from
    // the bottom edge of the screen.
    if (popin.getPanel().getY() > 1.0f) {
      slide =
        new TranslateAnimation(
          0.0f,
          0.0f,
          (float) popin.getPanel().getY(),
          0.0f
        );
    } else {
      slide =
        new TranslateAnimation(
          0.0f,
          0.0f,
          (float) activity
            .getWindowManager()
            .getDefaultDisplay()
            .getHeight(),
          0.0f
        );
    }
    AppUtils
      .log("Popin animation from " + popin.getPanel().getY());
    slide.setFillAfter(true);
    slide.setFillEnabled(true);
    slide.setDuration(600);
    popin.getPanel().startAnimation(slide);
    // The panel is 80% of the screen width and the full screen height, e.g. a 1080 x 1920 screen
    // gives 864 x 1920.
    ViewGroup.LayoutParams params = container2.getLayoutParams();
    params.width = (int) (screenWidth * 0.8d);
    params.height = screenHeight;
    container2.setLayoutParams(params);
    if (reused && body.getChildCount() > 1) {
      return;
    }
    final ScrollView scroll = new ScrollView(context);
    body.addView(scroll);
    LinearLayout rows = new LinearLayout(context);
    rows.setOrientation(1);
    scroll.addView(rows);
    // Side and bottom padding is 4% of the width, e.g. 43px on a 1080px-wide screen.
    int full = (int) (screenWidth * 0.04f);
    rows.setPadding(full, 0, full, full);
    final LinearLayout commentsList = new LinearLayout(activity);
    commentsList.setOrientation(1);
    rows.addView(commentsList);
    // Comments load in the background, then the list scrolls to its end
    new Thread(
      new Runnable() {

        public void run() {
          addCommentsTo(activity, commentsList, entry);
          activity.runOnUiThread(
            new Runnable() {

              public void run() {
                // 130 is View.FOCUS_DOWN. This has to run on the UI thread because it touches
                // views.
                scroll.fullScroll(130);
              }
            }
          );
        }
      }
    )
      .start();
    LinearLayout mainLine = new LinearLayout(context);
    rows.addView(mainLine);
    final EditText tvTitle = new EditText(context);
    tvTitle.setSingleLine(true);
    // Comments are single-line and capped at 300 characters.
    tvTitle.setFilters(
      new InputFilter[] { new InputFilter.LengthFilter(300) }
    );
    mainLine.addView(
      tvTitle,
      new LinearLayout.LayoutParams(0, -2, 1.0f)
    );
    final Button button = new Button(context);
    button.setText(
      Keyboard.Companion.getStringResource(
        org.obvibex.keyboardpro.R.string.Send
      )
    );
    mainLine.addView(button);
    // Send starts disabled and is enabled only while the field holds at least one character, so an
    // empty comment cannot be sent from this button.
    button.setEnabled(false);
    tvTitle.addTextChangedListener(
      new TextWatcher() {

        public void afterTextChanged(Editable s) {
          Button button1;
          boolean enabled;
          if (tvTitle.getText().length() > 0) {
            button1 = button;
            enabled = true;
          } else {
            button1 = button;
            enabled = false;
          }
          button1.setEnabled(enabled);
        }

        public void beforeTextChanged(
          CharSequence s,
          int start,
          int count,
          int after
        ) {}

        public void onTextChanged(
          CharSequence s,
          int start,
          int before,
          int count
        ) {}
      }
    );
    final EditText editText = tvTitle;
    button.setOnClickListener(
      new View.OnClickListener() {

        public void onClick(View view) {
          sendComment(
            activity,
            editText,
            entry,
            commentsList,
            ""
          );
        }
      }
    );
  }

  /**
   * Reads selectedIndex, so a row must be selected (0 to songs.size() - 1) before this runs.
   * Deleting takes two dialogs: this one shows the title and the like count, then
   * confirmDeleteSong asks again.
   */
  public void onDeleteClicked(final Context context) {
    AppUtils.log("Delete clicked!");
    String name = this.songs.get(this.selectedIndex).artist;
    String title = this.songs.get(this.selectedIndex).title;
    final int dsong = this.songs.get(this.selectedIndex).songId;
    int i = this.songs.get(this.selectedIndex).likes;
    final int delindex = this.selectedIndex;
    AppUtils.log(
      "Opening Popup on appcontext " +
      this.context +
      " and closelist " +
      this.backStack
    );
    Popup popup = new Popup(
      this.context,
      this.backStack,
      "Do you really want to <b>delete</b> '" +
      title +
      "'? This song will no longer be in the charts, and you will loose " +
      i +
      " likes.",
      "Delete",
      new Runnable() {

        public void run() {
          confirmDeleteSong(context, delindex);
        }
      },
      "Cancel",
      null
    );
    popup.addImage(
      context,
      org.obvibex.keyboardpro.R.drawable.icondelete,
      90,
      90
    );
  }

  /**
   * Only the index is carried here. It is turned into a song id when Confirm runs, so songs must
   * still be in the same order at that moment.
   */
  public void confirmDeleteSong(final Context context, final int delindex) {
    Popup popup = new Popup(
      this.context,
      this.backStack,
      "Press <b>'Confirm'</b> to delete the song now." + "<br>" + " This step cannot be undone!",
      "Confirm",
      new Runnable() {

        public void run() {
          deleteChart(
            context,
            ChartsPanel.this.songs.get(delindex).songId
          );
        }
      },
      "Cancel",
      null
    );
    popup.addImage(
      context,
      org.obvibex.keyboardpro.R.drawable.icondelete,
      90,
      90
    );
  }

  public void showSongMenu(
    final Context context,
    final ChartEntry entry,
    View view
  ) {
    PopupMenu menu = new PopupMenu(
      (Activity) context,
      view,
      this.backStack
    );
    menu.addItem(
      org.obvibex.keyboardpro.R.drawable.share,
      5,
      Keyboard.Companion.createScaledTextView(context, "Share", 5.0d),
      new Runnable() {

        public void run() {
          reportComment(entry);
        }
      }
    );
    menu.addItem(
      org.obvibex.keyboardpro.R.drawable.ringtone,
      5,
      Keyboard.Companion.createScaledTextView(context, "Set as Ringtone", 5.0d),
      new Runnable() {

        public void run() {
          openPostDetails(ChartsPanel.this.context, entry);
        }
      }
    );
    menu.addItem(
      org.obvibex.keyboardpro.R.drawable.downloadgreen,
      5,
      Keyboard.Companion.createScaledTextView(context, "Download", 5.0d),
      new Runnable() {

        public void run() {
          exportSong(entry);
        }
      }
    );
    menu.addItem(
      org.obvibex.keyboardpro.R.drawable.musickeyboardicon,
      5,
      Keyboard.Companion.createScaledTextView(context, "Play along", 5.0d),
      new Runnable() {

        public void run() {
          // With no entry, this plays along with the selected song and also stops the active
          // player. With an entry, the player is left running.
          if (entry == null) {
            openMain(
              context,
              ChartsPanel.this.songs.get(
                ChartsPanel.this.selectedIndex
              ).songId
            );
            players[activePlayer].stopAll();
            return;
          }
          openMain(context, entry.songId);
        }
      }
    );
  }

  /**
   * Turning play-all on moves selectedIndex back by one. This happens only when there are songs
   * and the selection is not already the last one; e.g. with 5 songs and index 4, only the flag
   * changes. Buttons are rebuilt only if the active player is idle.
   */
  public void setPlayAll(Context context, boolean yes) {
    this.autoAdvance = yes;
    if (
      this.autoAdvance &&
      this.songs.size() > 0 &&
      this.selectedIndex < this.songs.size() - 1
    ) {
      Toast toast = Toast.makeText(context, "Playing all songs", 0);
      // 81 is bottom plus center-horizontal, 10px above the edge.
      toast.setGravity(81, 0, 10);
      toast.show();
      this.selectedIndex--;
      if (!players[activePlayer].playing.get()) {
        buildButtons(context);
      }
    }
  }

  /**
   * Row click handler. Tag ChartNrString holds the row index into rows and songs, and tag ChartID
   * holds the ChartEntry. A click starts a new song, or restarts one that is stopped or
   * interrupted. A click on the song already playing stops it and swaps the song controls for the
   * overview controls.
   */
  public void onChartClicked(final View view) {
    if (this.rows.size() == 0) {
      AppUtils.log("Chart: Impossible click!");
      return;
    }
    // Restore the striped background of the previously selected row
    if (this.selectedIndex > 0) {
      // Rows alternate: even indices use activeColor and odd indices use overlayColor.
      if (AppUtils.mod(this.selectedIndex, 2) == 0) {
        this.rows.get(this.selectedIndex).setBackgroundColor(
            this.activeColor
          );
      } else {
        this.rows
          .get(this.selectedIndex)
          .setBackgroundColor(this.overlayColor);
      }
    }
    // The previous song id, used below to tell a new pick from a repeated click.
    final int oldrated = this.appRatedState;
    this.selectedIndex =
      ((Integer) view.getTag(
        org.obvibex.keyboardpro.R.string.ChartNrString
      )).intValue();
    AppUtils.log(
      "Chart: Playing " +
      this.songs.get(this.selectedIndex).songId +
      " (" +
      this.songs.get(this.selectedIndex).title +
      ")"
    );
    // appRatedState now holds the song id of the clicked row. A value of 0 or below never starts
    // playback.
    this.appRatedState =
      ((ChartEntry) view.getTag(
          org.obvibex.keyboardpro.R.string.ChartID
        )).songId;
    this.rows.get(this.selectedIndex).setBackgroundColor(
        Color.rgb(100, 100, 100)
      );
    // Favorites show the play and save buttons; every other category shows prev and action.
    if (this.category != CAT_FAVORITES) {
      if (this.prevButton != null) {
        this.prevButton.setVisibility(0);
      }
      if (this.actionButton != null) {
        this.actionButton.setVisibility(0);
      }
    } else {
      if (this.buttonPlay != null) {
        this.buttonPlay.setVisibility(0);
      }
      if (this.buttonSave != null) {
        this.buttonSave.setVisibility(0);
      }
    }
    if (this.deleteButton != null) {
      // Delete is offered only for songs whose chatId equals Keyboard.Companion.getLastAdTime().
      if (this.songs.get(this.selectedIndex).chatId == Keyboard.Companion.getLastAdTime()) {
        this.deleteButton.setVisibility(0);
      } else {
        this.deleteButton.setVisibility(8);
      }
    }
    if (Keyboard.Companion.isHapticsEnabled() && this.downloadButton != null) {
      this.downloadButton.setVisibility(0);
    }
    String countString = "";
    // The count label stays empty when count is 0 or negative.
    if (this.likesBar != null) {
      this.likesBar.setVisibility(0);
      if (
        ((ChartEntry) view.getTag(
            org.obvibex.keyboardpro.R.string.ChartID
          ))
          .count >
        0
      ) {
        countString =
          countString +
          ((ChartEntry) view.getTag(
              org.obvibex.keyboardpro.R.string.ChartID
            ))
            .count;
      }
      if (this.titleView != null) {
        this.titleView.setText(countString);
      }
    }
    if (this.favoriteToggle != null) {
      this.favoriteToggle.setVisibility(8);
    }
    // The control bar stays visible only in CAT_FILTER.
    if (this.controlBar != null && this.category != CAT_FILTER) {
      this.controlBar.setVisibility(8);
    }
    // Playback starts when the id is positive and either differs from the last click or the player
    // is idle. An interrupted player always restarts. Any other case falls through to the stop
    // branch.
    if (
      (this.appRatedState > 0 &&
        (this.appRatedState != oldrated ||
          !players[activePlayer].playing.get())) ||
      players[activePlayer].interrupted
    ) {
      // The screen is kept on during playback and is released in the stop branch below.
      this.rootView.setKeepScreenOn(true);
      AppUtils.log("Room: KeepScreenOn on.");
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(
        "Chart: Starting new song because id was "
      );
      stringBuilder.append(this.appRatedState);
      stringBuilder.append(" and old was ");
      stringBuilder.append(oldrated);
      stringBuilder.append(" and playingback of ");
      stringBuilder.append(activePlayer);
      stringBuilder.append(" was ");
      stringBuilder.append(
        players[activePlayer].playing.get()
      );
      AppUtils.log(stringBuilder.toString());
      final Context context = this.context;
      final int i = appRatedState;
      // The callbacks after the entry are, in order: the newer-version prompt, corrupted file,
      // network error, and buildButtons. The first three wrap their popups in runOnUiThread, so
      // they may be called from another thread.
      playChart(
      context,
      songs.get(selectedIndex),
      i,
      new Runnable() {

        public void run() {
          ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
              String note = "Please get an update in Play Store.";
              // When Recorder.fileTag is non-empty, the message names the version to install.
              if (!Recorder.fileTag.equals("")) {
                note =
                  "Please update to version " + Recorder.fileTag;
              }
              new Popup(
                context,
                backStack,
                "The recording was made with a newer version of Music Keyboard. " +
                note,
                "Later",
                new Runnable() {

                  public void run() {}
                },
                "Update now!",
                new Runnable() {

                  public void run() {
                    Keyboard.Companion
                      .openAppStore(
                        (Activity) context,
                        ""
                      );
                  }
                }
              )
              .addImage(
                context,
                org.obvibex.keyboardpro.R.drawable.info,
                Keyboard.Companion.dpToPx(20.0f),
                Keyboard.Companion.dpToPx(20.0f)
              );
              // These three buttons are used here without null checks, so they must exist by the
              // time this callback runs.
              prevButton.setVisibility(8);
              actionButton.setVisibility(8);
              downloadButton.setVisibility(8);
            }
          });
        }
      },
      new Runnable() {

        public void run() {
          ((Activity) context).runOnUiThread(
            new Runnable() {

              public void run() {
                new Popup(
                      context,
                      backStack,
                      "The recording is corrupted.",
                      Keyboard.Companion.getStringResource(
                        org.obvibex.keyboardpro.R.string.OK
                      )
                    )
                    .addImage(
                      context,
                      org.obvibex.keyboardpro.R.drawable.info,
                      Keyboard.Companion.dpToPx(20.0f),
                      Keyboard.Companion.dpToPx(20.0f)
                    );
              }
            }
          );
        }
      },
      new Runnable() {

        public void run() {
          ((Activity) context).runOnUiThread(
            new Runnable() {

              public void run() {
                new Popup(
                      context,
                      backStack,
                      "There was an error with your internet connection. Check your WiFi and try again.",
                      Keyboard.Companion.getStringResource(
                        org.obvibex.keyboardpro.R.string.OK
                      )
                    )
                    .addImage(
                      context,
                      org.obvibex.keyboardpro.R.drawable.info,
                      Keyboard.Companion.dpToPx(20.0f),
                      Keyboard.Companion.dpToPx(20.0f)
                    );
              }
            }
          );
        }
      },
      new Runnable() {

        public void run() {
          buildButtons(context);
        }
      },
      keyboard,
      true
    );
      // Returning here keeps the stop branch below from undoing the controls just shown.
      return;
    }
    if (this.controlBar != null) {
      this.controlBar.setVisibility(0);
    }
    if (this.favoriteToggle != null) {
      this.favoriteToggle.setVisibility(0);
    }
    if (this.likesBar != null) {
      this.likesBar.setVisibility(8);
    }
    if (this.downloadButton != null) {
      this.downloadButton.setVisibility(8);
    }
    if (this.prevButton != null) {
      this.prevButton.setVisibility(8);
    }
    if (this.actionButton != null) {
      this.actionButton.setVisibility(8);
    }
    if (this.deleteButton != null) {
      this.deleteButton.setVisibility(8);
    }
    this.rootView.setKeepScreenOn(false);
    AppUtils.log("Room: KeepScreenOn off.");
    // Reached when the song already playing is clicked again, or when the id is not positive.
    players[activePlayer].stopAll();
  }

  /**
   * Image alpha doubles as state: alpha 0 means playing. A click while playing stops both players
   * on a worker thread and then restores full alpha on the UI thread. Any other click plays chart
   * and sets alpha to 0. The image starts at alpha 0, so the first click is treated as a stop.
   */
  void setupPlayButton(final ImageView me, final Runnable update) {
    // A fully transparent image marks the playing state
    View.OnClickListener pb = new View.OnClickListener() {

      public void onClick(View v) {
        if (me.getImageAlpha() < 1) {
          AppUtils.log("Got a click! Stopping");
          new Thread(
            new Runnable() {

              public void run() {
                players[1 - activePlayer].stopAll();
                players[activePlayer].stopAll();
                ((Activity) context).runOnUiThread(
                  new Runnable() {

                    public void run() {
                      me.setImageAlpha(255);
                    }
                  }
                );
              }
            }
          )
            .start();
          return;
        }
        AppUtils.log(
          "Got a click! Starting with " + me.getImageAlpha()
        );
        Context context = ChartsPanel.this.context;
        // chart must be non-null here. No error callbacks are passed, only update.
        playChart(
              context,
              chart,
              chart.songId,
              null,
              null,
              null,
              update,
              keyboard,
              false
            );
        me.setImageAlpha(0);
      }
    };
    me.setImageResource(
      org.obvibex.keyboardpro.R.drawable.playmovie
    );
    me.setImageAlpha(0);
    me.setClickable(true);
    me.setOnClickListener(pb);
  }

  public void onRatePlusClicked(
    TextView playsView,
    TextView likesView,
    TextView yearView
  ) {
    // Sends +1 for the song in appRatedState, which is the last clicked row.
    sendRating(this.appRatedState, 1, playsView, likesView, yearView);
    AppUtils
      .log("RatePlusClicked: Updating charts now!");
  }

  /**
   * Builds the highscore popup with a scope selector and a Loading line. loadHighscores receives
   * that line along with the list container.
   */
  public void showHighscore(final Runnable runnable) {
    final Popup popup = new Popup(
      this.context,
      this.backStack,
      "",
      Keyboard.Companion.getStringResource(
        org.obvibex.keyboardpro.R.string.OK
      )
    );
    popup.setDismissOnTouch(this.context);
    LinearLayout row = new LinearLayout(this.context);
    ImageView trophy = new ImageView(this.context);
    trophy.setImageResource(
      org.obvibex.keyboardpro.R.drawable.trophygold
    );
    row.addView(trophy, new LinearLayout.LayoutParams(Keyboard.Companion.dpToPx(32.0f), Keyboard.Companion.dpToPx(32.0f)));
    TextView tv = Keyboard.Companion.createScaledTextView(this.context,
      Keyboard.Companion.getStringResource(
        org.obvibex.keyboardpro.R.string.ArtistHighscore
      ) +
      " ",
      29
    );
    tv.setPadding(Keyboard.Companion.dpToPx(28.0f), 0, 0, Keyboard.Companion.dpToPx(20.0f));
    row.addView(tv);
    String s2 =
      Keyboard.Companion.getStringResource(
        org.obvibex.keyboardpro.R.string.World
      ) +
      " \u25be";
    // Scope 1 shows the name of the device's country; any other value shows World.
    if (chartScope == 1) {
      s2 =
        CountryLookup
          .find(CountryLookup.getCountryCode(this.context))
          .name +
        " \u25be";
    }
    TextView scopeView = Keyboard.Companion.createScaledTextView(this.context, s2, 29);
    tv.setPadding(Keyboard.Companion.dpToPx(28.0f), 0, 0, Keyboard.Companion.dpToPx(20.0f));
    row.addView(scopeView);
    final Runnable r = runnable;
    scopeView.setBackgroundColor(Color.argb(50, 50, 50, 50));
    scopeView.setPadding(Keyboard.Companion.dpToPx(7.0f), 0, Keyboard.Companion.dpToPx(7.0f), 0);
    scopeView.setClickable(true);
    // Toggles between the two highscore scopes and reopens the popup
    scopeView.setOnClickListener(
      new View.OnClickListener() {

        public void onClick(View arg0) {
          // 3 - chartScope flips between 1 and 2. Closing the popup and calling showHighscore
          // again rebuilds it with the new scope. r is passed through but is not run here.
          chartScope = 3 - chartScope;
          popup.close(context, true);
          showHighscore(r);
        }
      }
    );
    popup.messageLayout.addView(row);
    TextView messageView = Keyboard.Companion.createScaledTextView(this.context,
      Keyboard.Companion.getStringResource(
        org.obvibex.keyboardpro.R.string.Loading
      ),
      24
    );
    // 17 is Gravity.CENTER.
    messageView.setGravity(17);
    popup.messageLayout.addView(
      messageView,
      new LinearLayout.LayoutParams(-1, -2)
    );
    LinearLayout highscoreList = new LinearLayout(this.context);
    highscoreList.setOrientation(1);
    popup.messageLayout.addView(highscoreList);
    AppUtils.log("Loading highscore 0...");
    loadHighscores(messageView, highscoreList, 10);
  }

  /**
   * Opens or refreshes the charts overlay. chartSelected picks the view: MODE_OVERVIEW refreshes,
   * MODE_SONG shows a song chart, and any other value builds the chart. Returns false only when
   * the network check fails; ensureNetwork gets a runnable that retries this call with open set to
   * false.
   */
  public boolean openCharts(
    final boolean animation,
    int chartSelected,
    boolean open
  ) {
    AppUtils.log(
      "Opening charts. Backrunnables is " + this.backRunnables.size()
    );
    AppUtils
      .log(
        ResourcesKt.getStringRes(
          org.obvibex.keyboardpro.R.string.WeekCharts
        )
      );
    this.loading = animation;
    boolean animated = false;
    Runnable allClose;
    // Non-animated opens check the network, register a hide on Back, and reset both player volumes
    // to 1.
    if (!animation) {
      final boolean z = animation;
      final int i = chartSelected;
      if (
        !ensureNetwork(
          new Runnable() {

            public void run() {
              openCharts(z, i, false);
            }
          }
        )
      ) {
        return false;
      }
      // The hide runnable is added only when the overlay is new or GONE, so reopening an overlay
      // that is already visible does not stack a second one.
      if (this.rootLayout == null) {
        AppUtils.log("Adding hide to Back list.");
        allClose = new Runnable() {

          public void run() {
            hideWithAnimation();
          }
        };
        this.pendingAction = allClose;
        this.backStack.add(this.pendingAction);
      } else if (this.rootLayout.getVisibility() == 8) {
        AppUtils.log("Adding hide to Back list.");
        allClose = new Runnable() {

          public void run() {
            hideWithAnimation();
          }
        };
        this.pendingAction = allClose;
        this.backStack.add(this.pendingAction);
      }
      players[0].volume = 1.0f;
      players[1].volume = 1.0f;
    }
    if (this.rootLayout == null) {
      // A fresh layout drops back runnables left over from the previous one, so Back does not act
      // on stale views.
      this.backStack.removeAll(this.backRunnables);
      this.backRunnables.clear();
      AppUtils.log("Creating Charts Layout");
      this.rootLayout = new RelativeLayout(this.context);
      this.rootLayout.setClickable(true);
      RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(-1, -1);
      this.rootLayout.setLayoutParams(param);
      int c = Color.argb(150, 50, 50, 50);
      this.rootLayout.setBackgroundColor(c);
      // An animated open builds the overlay hidden. The fade-in runs only for non-animated opens.
      if (animation) {
        this.rootLayout.setVisibility(8);
      }
      this.rootView.addView(this.rootLayout);
      this.container = new LinearLayout(this.context);
      this.container.setFocusableInTouchMode(true);
      this.container.setFocusable(true);
      this.container.setGravity(17);
      this.container.setOrientation(1);
      RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(-1, -2);
      // 13 is CENTER_IN_PARENT.
      containerParams.addRule(13);
      containerParams.setMargins(
        Keyboard.Companion.dpToPx(2),
        Keyboard.Companion.dpToPx(2),
        Keyboard.Companion.dpToPx(2),
        Keyboard.Companion.dpToPx(2)
      );
      this.container.setPadding(
        Keyboard.Companion.dpToPx(2),
        Keyboard.Companion.dpToPx(2),
        Keyboard.Companion.dpToPx(2),
        Keyboard.Companion.dpToPx(2)
      );
      this.container.setLayoutParams(containerParams);
      c = Color.argb(200, 220, 220, 220);
      this.container.setBackgroundColor(c);
      this.rootLayout.addView(this.container);
      if (!animation) {
        ObjectAnimator
          .ofFloat(
            this.rootLayout,
            View.ALPHA,
            new float[] { 0.0f, 1.0f }
          )
          .setDuration(300)
          .start();
      }
      ImageView closeBtn = new ImageView(this.context);
      closeBtn.setImageResource(
        org.obvibex.keyboardpro.R.drawable.close
      );
      closeBtn.setClickable(true);
      closeBtn.setOnClickListener(
        new View.OnClickListener() {

          public void onClick(View v) {
            hideWithAnimation();
          }
        }
      );
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        scaleDp(24),
        scaleDp(24)
      );
      // The close button sits top-right, or top-left when CountryLookup.rightToLeft is set (10 is top, 9
      // is left, 11 is right).
      params.addRule(10);
      params.addRule(CountryLookup.rightToLeft ? 9 : 11);
      closeBtn.setPadding(
        0,
        Keyboard.Companion.dpToPx(4.0f),
        Keyboard.Companion.dpToPx(4.0f),
        0
      );
      this.rootLayout.addView(closeBtn, params);
    } else if (this.rootLayout.getAlpha() == 0.0f) {
      // An overlay faded to alpha 0 is made visible again and faded back in.
      this.rootLayout.setVisibility(0);
      if (!animation) {
        ObjectAnimator
          .ofFloat(
            this.rootLayout,
            View.ALPHA,
            new float[] { 0.0f, 1.0f }
          )
          .setDuration(300)
          .start();
      }
    } else {
      // Here, animated means the overlay was already on screen; no animation is started.
      animated = true;
    }
    AppUtils.log("Creating Charts Back Button");
    Runnable backEvent;
    // Back runnables are only registered while the charts are already showing
    if (
      chartSelected != this.chartType2 &&
      this.chartType2 == MODE_OVERVIEW
    ) {
      // Each back runnable removes itself from backStack after it runs, so it fires only once.
      backEvent = new Runnable() {

        public void run() {
          AppUtils
            .log(
              "BackRunnable: Charts: Back pressed! Going to overview mode."
            );
          refreshChart();
          if (backStack != null) {
            backStack.remove(this);
          }
        }
      };
      if (animated) {
        this.backRunnables.add(backEvent);
        AppUtils
          .log(
            "Creating BackRunnable for overview!"
          );
        this.backStack.add(backEvent);
      }
    } else if (
      chartSelected != this.chartType2 &&
      this.chartType2 == MODE_SONG
    ) {
      backEvent = new Runnable() {

        public void run() {
          AppUtils
            .log(
              "BackRunnable: Charts: Back pressed! Going to songmode."
            );
          showChart(animation, false);
          if (backStack != null) {
            backStack.remove(this);
          }
        }
      };
      if (animated) {
        this.backRunnables.add(backEvent);
        AppUtils.log(
          "Creating BackRunnable for songmode!"
        );
        this.backStack.add(backEvent);
      }
    }
    if (chartSelected == MODE_OVERVIEW) {
      refreshChart();
    } else if (chartSelected == MODE_SONG) {
      showChart(animation, open);
    } else {
      buildChart(animation);
    }
    return true;
  }

    public void startFetch(final Context context)
    {
        // Loads the sound off the calling thread. songId is assigned when loading finishes.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                songId = SoundPlayer.load(context, R.raw.sent);
            }
        }).start();
    }

    public void openMain(Context context, int chartId)
    {
        Keyboard.Companion.setPlayAlongSong(chartId);
        context.startActivity(new Intent(context,Main.class));
    }

    public void updateTitles(TextView t,TextView t2,TextView t3)
    {
        // Passes the current song id with -1 as the second value.
        sendRating(appRatedState,-1,t,t2,t3);
    }

    public boolean isFetching()
    {
        // Reports whether the active player is currently playing.
        return players[activePlayer].playing.get();
    }

    public void setUpdateTime(long time)
    {
        // Does nothing until a progress bar exists, and then the time is not stored either.
        if(progressBar==null) return;
        lastUpdateTime = time;
        progressBar.setVisibility(View.VISIBLE);
    }

        /**
         * Downloads the recording for one entry, loads it into a Recorder and exports it as MP3
         * to path, showing message while it works, then runs done. Network and file work run on a
         * worker thread, and every popup and view change is posted back with runOnUiThread.
         */
        private void downloadChart(final ChartEntry o, final String message, final String path, final Runnable done) {
            if (selectedIndex == 0 && o == null)
                return;
            // With no entry, the id comes from appRatedState. An id of 0 means there is nothing to
            // fetch.
            final int id = (o == null)
                    ? appRatedState : o.songId;
            if (id == 0)
                return;

            /* Fetch file */

                new Thread(new Runnable() {
                    public void run() {
                          AppUtils.log("Downloading now!");

                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                          // Any panel still showing is dismissed first, so only one loading panel
                          // is on screen.
                          if (toast != null)
                            toast.dismiss((Activity) context);
                          toast = new SlidePanel((Activity) context,
                                          Keyboard.Companion.createTextView(context, Keyboard.Companion.getStringResource(R.string.Loading)),
                              10, 14000L, SlidePanel.POSITION_TOP);
                            toast.getPanel().setBackgroundColor(Color.argb(100, 200, 255, 200));
                        }
                    });

                    try {
                      AppUtils.downloadWithCache(context,
                                "download.sav",
                                "https://songs.example/keyboard/charts/" + id + ".sav",
                                "chart-" + id, 1440);

                      try {
                          final Recorder recorder = new Recorder(context, Keyboard.Companion.getSoundThread(), 100);
                          // This name must match the file name passed to
                          // downloadWithCache above, since the download writes
                          // there and this load reads it back.
                          recorder.loadFromFile(context, "download.sav");
                      ((Activity) context).
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                              MP3.exportMp3((Activity) context,
                                                      backStack, recorder, path, message, new Runnable() {
                                                        public void run() {
                                                            // done runs only from the export callback; none of
                                                            // the failure paths below call it.
                                                            done.run();
                                                        }
                                                    });
                                            } catch (Exception ex) {
                                              new Popup(context, backStack, "Error creating MP3: could not load the file.", "OK");
                                            }
                                        }
                                    });
                      } catch (IllegalArgumentException ex) {
                        // Shows an update prompt naming Recorder.fileTag when it is not empty,
                        // otherwise pointing to the store. It also hides the three buttons, each
                        // null-checked.
                        AppUtils.log(ex.toString());
                          ((Activity) context).
                                  runOnUiThread(new Runnable() {
                                      public void run() {
                                          String ver = "";
                                          if (!Recorder.fileTag.equals(""))
                                              ver = "Please update to version " + Recorder.fileTag;
                                          else ver = "Please get an update in Play Store.";

                                          new Popup(context,backStack,
                                                  "The recording was made with a newer version of Music Keyboard. " + ver,
                                                  "Later", new Runnable() {
                                              public void run() {

                                              }
                                          },
                                                  "Update now!", new Runnable() {
                                              public void run() {
                                            Keyboard.Companion.openAppStore((Activity) context, "");
                                          }
                                          })
                                                  .addImage(context,R.drawable.info, Keyboard.Companion.dpToPx(20.0F), Keyboard.Companion.dpToPx(20.0F));
                                          if (prevButton != null)
                                              prevButton.setVisibility(View.GONE);
                                          if (actionButton != null)
                                              actionButton.setVisibility(View.GONE);
                                          if (downloadButton != null)
                                              downloadButton.setVisibility(View.GONE);
                                      }
                                  });
                      } catch (Exception ex) {
                          ((Activity) context).
                                  runOnUiThread(new Runnable() {
                                      public void run() {
                                          new Popup(context,backStack,"The recording is corrupted.", Keyboard.Companion.getStringResource(R.string.OK))
                                                  .addImage(context,R.drawable.info, Keyboard.Companion.dpToPx(20.0F), Keyboard.Companion.dpToPx(20.0F));
                                      }
                                  });
                      }
                    }
                    catch (MalformedURLException ex) {
                      AppUtils.log("Malformed URL" + ex.getMessage());
                        ((Activity) context).
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Error popups are suppressed while loading is true, here
                                        // and in the branches below.
                                        if (!loading)
                                            new Popup(context,backStack,"There was an error with your internet connection. Check your WiFi and try again.", Keyboard.Companion.getStringResource(R.string.OK))
                                                .addImage(context,R.drawable.info, Keyboard.Companion.dpToPx(20.0F), Keyboard.Companion.dpToPx(20.0F));
                                    }
                                });
                    } catch (IOException ex) {
                        // A message starting with the chart host is taken as a song missing on the
                        // server and is reported with its id. Any other I/O error is shown as a
                        // connection problem.
                        if (ex.getMessage() != null && ex.getMessage().startsWith("https://songs.example/"))
                        {
                          AppUtils.log("File missing");
                            ((Activity) context).
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (!loading)
                                                new Popup(context,backStack,
                                                        "Sorry, but there is a problem with this song. Please try another!", Keyboard.Companion.getStringResource(R.string.OK), new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                })
                                                        .addImage(context,R.drawable.info, 60,60);
                                            // The missing-song report is sent even when loading
                                            // suppresses the popup.
                                            Keyboard.Companion.sendEvent("e", "Song " + id + " seems missing!");
                                        }
                                    });
                        }
                        else {
                            ((Activity) context).
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (!loading)
                                                new Popup(context,backStack, "There was an error with your internet connection. Check your WiFi and try again.", Keyboard.Companion.getStringResource(R.string.OK))
                                                        .addImage(context,R.drawable.info, Keyboard.Companion.dpToPx(20.0F), Keyboard.Companion.dpToPx(20.0F));
                                        }
                                    });
                          AppUtils.log("IO Exception : " + ex.getMessage());
                        }
                    }
                  }
            }).start();

        }

        private void clickMatchingKey(ChartLoader loader, int selKey)
        {
            // Auto-clicking only applies when chartType2 is MODE_SONG.
            if (chartType2 != MODE_SONG)
                return;

            if (loader == null)
                return;
            ((Activity)context).runOnUiThread(new Runnable() { public void run()  {
                // This is posted to the UI thread before the search check, so the screen stays on
                // even when no click follows.
                rootView.setKeepScreenOn(true);
            }});

            // No auto-click is made while the search field holds text.
            if (searchField2 != null && searchField2.getText().length() > 0)
                return;

            for (int i = 0; i < loader.playlistIds.size(); i++) {
                // Only the first cover whose playlist id matches is clicked. coverViews must stay
                // index-aligned with playlistIds.
                if (loader.playlistIds.get(i) == selKey) {
                    // The flag is raised before callOnClick so code run by the click can tell it
                    // from a user tap. It is not reset here.
                    autoClicking = true;
                    loader.coverViews.get(i).callOnClick();
                    break;
                }
            }
        }

        /**
         * Shows a full-screen dim overlay with the current region name, a close icon and scrolling
         * rows of flag buttons: continents, common countries, then a grid for
         * CountryLookup.currentGroup. With no loader, a choice sets chart.countryCode and reloads
         * the chart. With a loader, only loader.country is set.
         */
        public static void showRegionPicker(final ChartsPanel chart, final ChartLoader loader)
        {
            // Start drawing
            final RelativeLayout overlayLayout = new RelativeLayout(chart.context);
            // This local shadows the static overlayLayout field, which this method leaves
            // unchanged. Clickable, so taps on the dim area are consumed and don't reach the views
            // below.
            overlayLayout.setClickable(true);
            overlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
            overlayLayout.setBackgroundColor(Color.argb(150,50,50,50));

            // The overlay is added as the last child of the first view in the activity's content
            // frame, so it draws over the existing layout.
            ViewGroup parent = (ViewGroup) ((Activity)chart.context).findViewById(android.R.id.content);
            ViewGroup content = (ViewGroup)parent.getChildAt(0);
            content.addView(overlayLayout);

            // Popup container
            final LinearLayout outer = new LinearLayout(chart.context);
            outer.setGravity(Gravity.CENTER);
            outer.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams sl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            sl.addRule(RelativeLayout.CENTER_IN_PARENT);
            sl.setMargins(Keyboard.Companion.dpToPx(18), Keyboard.Companion.dpToPx(38), Keyboard.Companion.dpToPx(18), Keyboard.Companion
                .dpToPx(18));
            outer.setPadding(Keyboard.Companion.dpToPx (20), Keyboard.Companion.dpToPx (20), Keyboard.Companion.dpToPx (20), Keyboard.Companion
                .dpToPx (20));
            outer.setLayoutParams(sl);
            outer.setBackgroundColor(Color.argb(200, 220, 220, 220));
            overlayLayout.addView(outer);

            final TextView regionNameView = new TextView(chart.context);

            // Title area
            final LinearLayout titleLayout = new LinearLayout(chart.context);
            outer.addView(titleLayout);

            // find is called here with a code and below with the shown name, so it has to resolve
            // both.
            final String name = CountryLookup.find(loader == null ? chart.countryCode : loader.country).name;
            regionNameView.setText(name);
            regionNameView.setPadding(Keyboard.Companion.dpToPx (5), Keyboard.Companion.dpToPx (3), Keyboard.Companion.dpToPx (5), Keyboard.Companion.dpToPx (3));
            regionNameView.setMinWidth(Keyboard.Companion.dpToPx (350));
            regionNameView.setBackgroundColor(Color.argb(100, 255,255,255));
            regionNameView.setTextColor(Color.rgb(30,30,30));
            regionNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(4));
            titleLayout.addView(regionNameView);

            regionNameView.setClickable(true);
            regionNameView.setOnClickListener(new View.OnClickListener()
            { public void onClick(View v) {
                if (loader == null) {
                    // The code is looked up again from the shown name. The chart reloads from page
                    // 0 only when no loader is given.
                    chart.countryCode = CountryLookup.find(regionNameView.getText().toString()).code;
                    chart.loadChart(0, 0, null);
                }
                else
                    loader.country = CountryLookup.find(regionNameView.getText().toString()).code;

                overlayLayout.setVisibility(View.GONE);
                overlayLayout.removeAllViews();
            }});

            TextView sv = new TextView(chart.context);
            // Zero width with weight 1 takes the free space and pushes the close icon to the right
            // edge.
            sv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            titleLayout.addView(sv);

            // Removes itself from the back stack when run, so the same entry is not run again.
            final Runnable cancelAction = new Runnable() { public void run() {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.GONE);
                if (chart.backStack != null) chart.backStack.remove(this);
            }};

            // Registered on the back stack so the picker can be closed from there. Every flag
            // button below also receives it.
            chart.backStack.add(cancelAction);

            final ImageView cancelIcon = new ImageView(chart.context);
            cancelIcon.setImageResource(R.drawable.close);
            cancelIcon.setLayoutParams(new LinearLayout.LayoutParams(
                Keyboard.Companion.computeBalancedSize(7),
                Keyboard.Companion.computeBalancedSize(7)));
            cancelIcon.setClickable(true);
            cancelIcon.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.GONE);
                if (chart != null)
                    chart.backStack.remove(cancelAction);
            }});

            titleLayout.addView(cancelIcon);

            ScrollView scroll = new ScrollView(chart.context);
            outer.addView(scroll);

            LinearLayout flags = new LinearLayout(chart.context);
            flags.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(flags);

            LinearLayout special = new LinearLayout(chart.context);
            special.setGravity(Gravity.CENTER_VERTICAL);
            special.setBackgroundColor(Color.argb(50,100,100,200));
            flags.addView(special);
            // Special row: the first entry of CountryLookup.flags, then the five continents, all
            // at size 59.
            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.flags.get(0), special, 59, cancelAction);

            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("europe"), special, 59, cancelAction);

            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("america"), special, 59, cancelAction);
            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("asia"), special, 59, cancelAction);
            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("africa"), special, 59, cancelAction);
            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("australia"), special, 59, cancelAction);

                LinearLayout common = new LinearLayout(chart.context);
                common.setGravity(Gravity.CENTER_VERTICAL);
                flags.addView(common);

            // The detected country leads the common row. The entries after it skip whichever of
            // the five fixed codes it matches.
            String currentCountry =  CountryLookup.getCountryCode(chart.context);

            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find(currentCountry), common, 59, cancelAction);
            AppUtils.log("User is " + currentCountry + " ****************************************");

                boolean de = true;
                if (!currentCountry.equals("de"))
                    addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("de"), common, 59, cancelAction);
                else de = false;

                boolean us = true;
                if (!currentCountry.equals("us"))
                    addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("us"), common, 59, cancelAction);
                else us = false;

                boolean in = true;
                if (!currentCountry.equals("in"))
                    addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("in"), common, 59, cancelAction);
                else in = false;

                boolean id = true;
                if (!currentCountry.equals("id"))
                    addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("id"), common, 59, cancelAction);
                else id = false;

                boolean br = true;
                if (!currentCountry.equals("br"))
                    addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("br"), common, 59, cancelAction);
                else br = false;

                // The user's own country took one of the slots above
                if (!de || !us || !in || !id || !br)
                    addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("za"), common, 59, cancelAction);

                LinearLayout row = new LinearLayout(chart.context);

                // Increment only for actually shown flags
                int fNum = -1;
                String group = CountryLookup.currentGroup;
                // Only flags in the current group go into the grid. Flags from other groups are
                // logged and skipped.
                for (CountryLookup.FlagInfo inFlag: CountryLookup.flags) {
                    if (inFlag.group.equals(group)) {

                      // These flags are left out of the grid
                      if (inFlag.code.equals("xx") ||
                            inFlag.code.equals("de") ||
                            inFlag.code.equals("us") ||
                            inFlag.code.equals("in") ||
                            inFlag.code.equals("id") ||
                            inFlag.code.equals("br") ||
                            inFlag.code.equals("europe") ||
                            inFlag.code.equals("america") ||
                            inFlag.code.equals("asia") ||
                            inFlag.code.equals("africa") ||
                            inFlag.code.equals("australia") ||
                            inFlag.code.equals("ax") ||
                            inFlag.code.equals("as") ||
                            inFlag.code.equals("ad") ||
                            inFlag.code.equals("ao") ||
                            inFlag.code.equals("ai") ||
                            inFlag.code.equals("aq") ||
                            inFlag.code.equals("ag") ||
                            inFlag.code.equals("aw") ||
                            inFlag.code.equals("bb") ||
                            inFlag.code.equals("bm") ||
                            inFlag.code.equals("bv") ||
                            inFlag.code.equals("vg") ||
                            inFlag.code.equals("io") ||
                            inFlag.code.equals("cv") ||
                            inFlag.code.equals("ky") ||
                            inFlag.code.equals("cf") ||
                            inFlag.code.equals("td") ||
                            inFlag.code.equals("mo") ||
                            inFlag.code.equals("cx") ||
                            inFlag.code.equals("cc") ||
                            inFlag.code.equals("km") ||
                            inFlag.code.equals("ck") ||
                            inFlag.code.equals("cu") ||
                            inFlag.code.equals("cy") ||
                            inFlag.code.equals("dj") ||
                            inFlag.code.equals("dm") ||
                            inFlag.code.equals("gq") ||
                            inFlag.code.equals("er") ||
                            inFlag.code.equals("fk") ||
                            inFlag.code.equals("fo") ||
                            inFlag.code.equals("fi") ||
                            inFlag.code.equals("gf") ||
                            inFlag.code.equals("pf") ||
                            inFlag.code.equals("tf") ||
                            inFlag.code.equals("gi") ||
                            inFlag.code.equals("gl") ||
                            inFlag.code.equals("gu") ||
                            inFlag.code.equals("gg") ||
                            inFlag.code.equals("gw") ||
                            inFlag.code.equals("hm") ||
                            inFlag.code.equals("va") ||
                            inFlag.code.equals("hn") ||
                            inFlag.code.equals("is") ||
                            inFlag.code.equals("ie") ||
                            inFlag.code.equals("im") ||
                            inFlag.code.equals("je") ||
                            inFlag.code.equals("ki") ||
                            inFlag.code.equals("kp") ||
                            inFlag.code.equals("kg") ||
                            inFlag.code.equals("lr") ||
                            inFlag.code.equals("li") ||
                            inFlag.code.equals("lu") ||
                            inFlag.code.equals("mk") ||
                            inFlag.code.equals("mg") ||
                            inFlag.code.equals("mt") ||
                            inFlag.code.equals("mh") ||
                            inFlag.code.equals("mq") ||
                            inFlag.code.equals("yt") ||
                            inFlag.code.equals("fm") ||
                            inFlag.code.equals("ms") ||
                            inFlag.code.equals("nr") ||
                            inFlag.code.equals("an") ||
                            inFlag.code.equals("nc") ||
                            inFlag.code.equals("ni") ||
                            inFlag.code.equals("ne") ||
                            inFlag.code.equals("nu") ||
                            inFlag.code.equals("nf") ||
                            inFlag.code.equals("mp") ||
                            inFlag.code.equals("no") ||
                            inFlag.code.equals("pw") ||
                            inFlag.code.equals("ps") ||
                            inFlag.code.equals("pa") ||
                            inFlag.code.equals("pn") ||
                            inFlag.code.equals("pr") ||
                            inFlag.code.equals("re") ||
                            inFlag.code.equals("bl") ||
                            inFlag.code.equals("sh") ||
                            inFlag.code.equals("kn") ||
                            inFlag.code.equals("lc") ||
                            inFlag.code.equals("mf") ||
                            inFlag.code.equals("pm") ||
                            inFlag.code.equals("vc") ||
                            inFlag.code.equals("sm") ||
                            inFlag.code.equals("sc") ||
                            inFlag.code.equals("si") ||
                            inFlag.code.equals("sb") ||
                            inFlag.code.equals("gs") ||
                            inFlag.code.equals("ss") ||
                            inFlag.code.equals("sr") ||
                            inFlag.code.equals("sj") ||
                            inFlag.code.equals("sz") ||
                            inFlag.code.equals("se") ||
                            inFlag.code.equals("ch") ||
                            inFlag.code.equals("tk") ||
                            inFlag.code.equals("to") ||
                            inFlag.code.equals("tm") ||
                            inFlag.code.equals("tv") ||
                            inFlag.code.equals("um") ||
                            inFlag.code.equals("uy") ||
                            inFlag.code.equals("vu") ||
                            inFlag.code.equals("vi") ||
                            inFlag.code.equals("wf") ||
                            inFlag.code.equals("eh"))

                                continue;

                            // fNum starts at -1, so the first shown flag makes it 0. It reaches 12
                            // on the 13th shown flag, which adds the full row and starts a new
                            // one, giving 12 flags per row. Skipped flags and flags from other
                            // groups never count.
                            fNum++;
                            if (fNum == 12) {
                            flags.addView(row);
                            row = new LinearLayout(chart.context);
                            fNum = 0;
                        }
                          addFlagButton(overlayLayout, regionNameView, chart, loader, inFlag, row, 30, cancelAction);
                    } else AppUtils.log("Cannot add flag: *" + inFlag.group + "* vs *" + group + "*");
                }

            // The last row is added after the loop even when partly filled. It is added empty when
            // the group has no shown flags.
            flags.addView(row);
        }

    // Builds the charts panel (header bar with region picker and action buttons, and the
    // scrollable table of chart rows), or only refreshes it when it is already shown.
    private void buildChart(boolean preservePosition) {
        AppUtils.log("Chart: Creating with " + preservePosition);
        // The panel is built only once per switch to the charts type; while it is already showing
        // charts, a call just refreshes the rows, so the header and table are never added twice to
        // the container.
        if (this.chartType2 == TYPE_CHARTS) {
            this.loadChart(0, 0, null);
            // When preservePosition is true, the root layout's visibility is left as it was;
            // otherwise the refreshed panel is forced visible.
            if (!preservePosition) {
                this.rootLayout.setVisibility(View.VISIBLE);
            }
            AppUtils.log("Charts Type was already " + this.chartType2);
        } else {
            // The container may still hold another panel's views, and the new header and scroll
            // view are appended to it, so it is emptied first.
            this.container.removeAllViews();
            // The type is set before any view is built, so any later call made while charts are
            // showing takes the refresh branch.
            this.chartType2 = TYPE_CHARTS;
            AppUtils.log("Charts Type is now " + this.chartType2);
            LinearLayout layoutCharts = new LinearLayout(this.context);
            // A gravity of 17 is CENTER and an orientation of 0 is horizontal. In the layout
            // params, -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            layoutCharts.setGravity(17);
            layoutCharts.setOrientation(0);
            RelativeLayout.LayoutParams lpCharts = new RelativeLayout.LayoutParams(-1, -2);
            lpCharts.setMargins(0, 0, 0, 0);
            layoutCharts.setLayoutParams(lpCharts);
            this.container.addView(layoutCharts);

            this.chartIcon = new ImageView(this.context);
            this.chartIcon.setImageResource(R.drawable.chartsicon);
            LayoutParams iconParams = new LayoutParams(
                    this.scaleDp(25), this.scaleDp(25));
            iconParams.setMargins(0, 0, this.scaleDp(5), 0);
            this.chartIcon.setLayoutParams(iconParams);
            layoutCharts.addView(this.chartIcon);
            Button buttonCharts = this.createChartButton(Keyboard.Companion.getStringResource(R.string.TopCharts) + " ▾");
            layoutCharts.addView(buttonCharts);

            this.authorView = new TextView(this.context);
            this.authorView.setText(R.string.ChartsOf);
            this.authorView.setPadding(Keyboard.Companion.dpToPx(5.0F), 0, Keyboard.Companion.dpToPx(5.0F), 0);
            this.authorView.setTextColor(Color.rgb(30, 30, 30));
            // The size is given in pixels because scaleDp already returns a scaled pixel value,
            // and passing it as sp would scale it a second time.
            this.authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.scaleDp(15));
            layoutCharts.addView(this.authorView);
            this.buttonShare = new Button(this.context);
            this.buttonShare.setBackgroundColor(Color.argb(70, 255, 255, 255));
            this.buttonShare.setPadding(this.scaleDp(5), 0, this.scaleDp(5), 0);
            // An empty country code labels the picker with the whole-world string; any other code
            // is shown by the name CountryLookup finds for it.
            String region = this.countryCode.equals("") ? ResourcesKt.getStringRes(R.string.theworld) : CountryLookup.find(this.countryCode).name;
            region += " ▾";
            this.buttonShare.setText(region);
            this.buttonShare.setTextColor(Color.rgb(30, 30, 30));
            this.buttonShare.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.scaleDp(18));
            // The region picker is static, so this instance is passed to it explicitly.
            ChartsPanel chart = this;
            this.buttonShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChartsPanel.showRegionPicker(chart, null);
                }
            });
            layoutCharts.addView(this.buttonShare);
            View spaceCharts = new TextView(this.context);
            // This zero-width spacer has weight 0.4, so it takes the row's spare width and pushes
            // the search bar and the buttons after it to the right.
            spaceCharts.setLayoutParams(new LayoutParams(0, -2, 0.4F));
            layoutCharts.addView(spaceCharts);
            layoutCharts.addView(this.createSearchBar());
            // The favorites category has no region, so the region picker and its "charts of" label
            // are removed from the layout.
            if (this.category == CAT_FAVORITES) {
                this.buttonShare.setVisibility(View.GONE);
                this.authorView.setVisibility(View.GONE);
            }
            this.favoriteToggle = new ToggleButton(this.context);
            // The same text is used for both the on and off states, so only the button's checked
            // look shows the play-all setting.
            this.favoriteToggle.setText("123...");
            this.favoriteToggle.setTextOn("123...");
            this.favoriteToggle.setTextOff("123...");
            this.favoriteToggle.setTypeface(null, Typeface.BOLD);
            LayoutParams toggleParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            toggleParams.setMargins(0, 0, 0, 0);
            this.favoriteToggle.setLayoutParams(toggleParams);
            this.favoriteToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ChartsPanel.this.setPlayAll(ChartsPanel.this.context, isChecked);
                }
            });
            layoutCharts.addView(this.favoriteToggle);
            this.downloadButton = new ImageButton(this.context);
            this.downloadButton.setImageResource(R.drawable.download);
            this.downloadButton.setScaleType(ScaleType.FIT_CENTER);
            LayoutParams downloadParams = new LayoutParams(
                    this.scaleDp(36), this.scaleDp(33));
            this.downloadButton.setLayoutParams(downloadParams);
            // The download button, the likes bar, the thumb buttons and the move buttons all start
            // hidden. This method never makes them visible.
            this.downloadButton.setVisibility(View.GONE);
            this.downloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChartsPanel.this.showSongMenu(ChartsPanel.this.context, null, ChartsPanel.this.downloadButton);
                }
            });
            layoutCharts.addView(this.downloadButton);
            this.likesBar = new RelativeLayout(this.context);
            this.likesBar.setVisibility(View.GONE);
            layoutCharts.addView(this.likesBar, new LayoutParams(
                    this.scaleDp(36), this.scaleDp(33)));
            this.firstButton = new ImageButton(this.context);
            this.firstButton.setImageResource(R.drawable.chatbubbleblack);
            this.firstButton.setScaleType(ScaleType.FIT_CENTER);
            LayoutParams firstParams = new LayoutParams(
                    this.scaleDp(36), this.scaleDp(33));
            this.firstButton.setLayoutParams(firstParams);
            this.firstButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Comments open only when selectedIndex is above zero. The initial -1 means no
                    // row is selected, and it guards the songs lookup.
                    if (ChartsPanel.this.selectedIndex > 0) {
                        ChartsPanel.this.showComments((Activity) ChartsPanel.this.context, ChartsPanel.this.songs.get(ChartsPanel.this.selectedIndex));
                    }
                }
            });
            this.likesBar.addView(this.firstButton);
            this.titleView = Keyboard.Companion.createScaledTextView(this.context, "22", 13);
            this.titleView.setPadding(0, 0, 0, this.scaleDp(6));
            this.titleView.setGravity(17);
            RelativeLayout.LayoutParams centerLayoutParams =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            centerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            this.likesBar.addView(this.titleView, centerLayoutParams);
            this.prevButton = new ImageButton(this.context);
            this.prevButton.setImageResource(R.drawable.thumbup);
            this.prevButton.setScaleType(ScaleType.FIT_CENTER);
            LayoutParams upLayoutParams =
                    new LayoutParams(this.scaleDp(36), this.scaleDp(33));
            upLayoutParams.setMargins(0, 0, 0, 0);
            this.prevButton.setLayoutParams(upLayoutParams);
            this.prevButton.setVisibility(View.GONE);
            this.prevButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChartsPanel.this.onRatePlusClicked((TextView) null, (TextView) null, (TextView) null);
                }
            });
            layoutCharts.addView(this.prevButton);
            this.actionButton = new ImageButton(this.context);
            this.actionButton.setImageResource(R.drawable.thumbdown);
            this.actionButton.setScaleType(ScaleType.FIT_CENTER);
            LayoutParams downLayoutParams = new LayoutParams(
                    this.scaleDp(36), this.scaleDp(33));
            this.actionButton.setLayoutParams(downLayoutParams);
            this.actionButton.setVisibility(View.GONE);
            this.actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChartsPanel.this.updateTitles(null, null, null);
                }
            });
            layoutCharts.addView(this.actionButton);
            this.buttonPlay = new Button(this.context);
            this.buttonPlay.setText(" ⬆ ");
            this.buttonPlay.setTypeface(null, Typeface.BOLD);
            this.buttonPlay.setVisibility(View.GONE);
            this.buttonPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChartsPanel.this.moveUp();
                }
            });
            layoutCharts.addView(this.buttonPlay);
            this.buttonSave = new Button(this.context);
            this.buttonSave.setText(" ⬇ ");
            this.buttonSave.setTypeface(null, Typeface.BOLD);
            this.buttonSave.setVisibility(View.GONE);
            this.buttonSave.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChartsPanel.this.moveDown();
                }
            });
            layoutCharts.addView(this.buttonSave);
            this.deleteButton = new ImageButton(this.context);
            this.deleteButton.setImageResource(R.drawable.trashcan);
            this.deleteButton.setScaleType(ScaleType.FIT_CENTER);
            this.deleteButton.setLayoutParams(new LayoutParams(this.scaleDp(36), this.scaleDp(33)));
            this.deleteButton.setVisibility(View.GONE);
            this.deleteButton.setOnClickListener(new ChatDialogShowClickListener(this, this.context));
            layoutCharts.addView(this.deleteButton);
            this.chartScroll = new ScrollView(this.context);
            this.container.addView(this.chartScroll);
            LinearLayout chartContainer = new LinearLayout(this.context);
            // An orientation of 1 stacks the hint, the table and the more-button row vertically.
            chartContainer.setOrientation(1);
            chartContainer.setPadding(0, Keyboard.Companion.dpToPx(3.0F), 0, 0);
            AppUtils.log("Setting charthint.");
            // The hint starts empty and hidden, above the table.
            this.chartHint = Keyboard.Companion.createScaledTextView(this.context, "", 5.0);
            this.chartHint.setVisibility(View.GONE);
            chartContainer.addView(this.chartHint);
            this.chartTable = this.createTable();
            chartContainer.addView(this.chartTable);
            this.chartScroll.addView(chartContainer);
            LinearLayout chartButtonsLayout = new LinearLayout(this.context);
            chartButtonsLayout.setPadding(0, Keyboard.Companion.dpToPx(5.0F), 0, 0);
            chartButtonsLayout.setLayoutParams(
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            chartContainer.addView(chartButtonsLayout);
            Button moreButton = new Button(this.context);
            moreButton.setText(Keyboard.Companion.getStringResource(R.string.ChatMore) + "...");
            moreButton.setPadding(Keyboard.Companion.dpToPx(25.0F), 0, Keyboard.Companion.dpToPx(25.0F), 0);
            moreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Each press widens the row limit by 20 before refreshing: 10, then 30, then
                    // 50, and so on. The limit is never reset here.
                    ChartsPanel.this.maxRows += 20;
                    ChartsPanel.this.loadChart(0, 0, null);
                }
            });
            moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.scaleDp(11));
            chartButtonsLayout.addView(moreButton, new LinearLayout.LayoutParams(-2, -1));
            this.addToolbarButtons(chartButtonsLayout);
            // Loading runs last, once the table, the hint and the header buttons it may touch
            // already exist.
            this.setCategory(this.category, "");
        }
    }

    /**
     * Handles rendering of a single chart
     */
    public static class ChartLoader
    {
        TextView moreButton;
        LinearLayout container, contentLayout;
        TextView header;
        HorizontalScrollView scrollContainer;

        int pageCount, rowCount;
        int chartType;
        String country;

        final int pageSize = 31;

        ArrayList<ImageView> coverViews = new ArrayList<>();
        ArrayList<TextView> secondaryLabels = new ArrayList<>();
        ArrayList<TextView> authorViews = new ArrayList<>();
        /**
         * Per-tile lists parallel to coverViews. They are filled together in createFavoritesUi1 and
         * in loadChart, and cleared together on a rebuild.
         */
        ArrayList<Integer> pageNumbers = new ArrayList<>(), playlistIds = new ArrayList<>();
        ArrayList<Boolean> coverFlags = new ArrayList<>();
        ArrayList<String> captions=new ArrayList<>();
        ArrayList<Integer> coverLoaded = new ArrayList<>();
        boolean updating = false;
        ViewTreeObserver.OnScrollChangedListener scrollListener;
        int backgroundColor = Color.argb(0, 200, 200, 200);

        ChartLoader(Context context, int rows, int category, int pages,String country)
        {
            rowCount = rows;
            this.chartType = category;
            this.pageCount = pages;
            this.country = country;
            // For a user chart with code "0", the current user's id is compared below to choose
            // the "My songs" heading.
            if(chartType==CAT_USER && country.equals("0"))country =Keyboard.Companion.getLastAdTime()+"";

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            LinearLayout headLayout = new LinearLayout(context);
            headLayout.setBackgroundColor(backgroundColor);
            headLayout.setOrientation(LinearLayout.HORIZONTAL);
            headLayout.setPadding(0, Keyboard.Companion.dpToPx(2.0), 0, 0);

            String headLabel = "";

            if (chartType == CAT_SUBSCRIPTIONS) headLabel = Keyboard.Companion.getStringResource(R.string.Subscriptions);
            else if (chartType == CAT_RECOMMENDED) headLabel = Keyboard.Companion.getStringResource(R.string.Recommended);
            else if (chartType == CAT_YEAR)
                headLabel = AppUtils.fillTemplate1(Keyboard.Companion.getStringResource(R.string.Top2018),
                        Calendar.getInstance().get(Calendar.YEAR)+"");
            else if (chartType == CAT_NEWCOMER) headLabel = ResourcesKt.getStringRes(R.string.LatestUploads);
            else if (chartType == CAT_FAVORITES) headLabel = Keyboard.Companion.getStringResource(R.string.Favorites);
            else if (chartType == CAT_WEEK) headLabel = Keyboard.Companion.getStringResource(R.string.WeekCharts);
            else if (chartType == CAT_TOP) headLabel = Keyboard.Companion.getStringResource(R.string.TopCharts);
            else if (chartType == CAT_CLASSICS) headLabel = Keyboard.Companion.getStringResource(R.string.Classics);
            else if (chartType == CAT_TRENDING) headLabel = Keyboard.Companion.getStringResource(R.string.Trending);
            else if(chartType==CAT_USER && country.equals(Keyboard.Companion.getLastAdTime()+""))
            headLabel = Keyboard.Companion.getStringResource(R.string.MySongs);

            // Personal and filtered charts get no "charts of" suffix and no country selector.
            if (chartType != CAT_RECOMMENDED && chartType != CAT_FILTER && chartType != CAT_FAVORITES && chartType != CAT_SUBSCRIPTIONS && chartType!=CAT_USER)
            {
                headLabel = headLabel + " " + ResourcesKt.getStringRes(R.string.ChartsOf) + " ";
            }
            TextView headTxt = Keyboard.Companion.createScaledTextView(context, headLabel, 5.9);
            headLayout.addView(headTxt);
            if (chartType != CAT_RECOMMENDED && chartType != CAT_FILTER && chartType != CAT_FAVORITES && chartType != CAT_SUBSCRIPTIONS && chartType!=CAT_USER)
            {
                // header stays null for charts without a country selector.
                header = Keyboard.Companion.createScaledTextView(context, CountryLookup.find(country).name + " \u25be", 5.9);
                header.setClickable(true);
                header.setBackgroundColor(Color.argb(80, 220, 220, 220));
                header.setPadding(Keyboard.Companion.dpToPx(1.0), 0, Keyboard.Companion.dpToPx(1.0), 0);
                headLayout.addView(header);
            }
            container.addView(headLayout);
        }

        public LinearLayout createFavoritesUi1(int start, ChartsPanel panel, final ViewGroup parent) {

            AppUtils.log("Adding images: we plan it 1!");

            // The region picker is wired only when building from the start.
            if (start == 0 && header != null) {
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       showRegionPicker(panel, ChartLoader.this);
                    }
                });
            }

            // Scroll offset measured from the start of the reading direction
            final int oldpos;

            if (scrollContainer != null) {
                if (!CountryLookup.rightToLeft)
                    oldpos = scrollContainer.getScrollX();
                else
                    oldpos = scrollContainer.getChildAt(0).getWidth() - scrollContainer.getScrollX();

                if (start == 0) {
                    contentLayout.removeAllViews();
                    AppUtils.log("Chart: Creating previews");
                    ((LinearLayout) container.getParent()).removeView(container);
                    coverViews.clear();
                    secondaryLabels.clear();
                    authorViews.clear();
                    coverFlags.clear();
                    playlistIds.clear();
                    pageNumbers.clear();
                    coverLoaded.clear();
                    captions.clear();
                }
                else
                    contentLayout.removeView(moreButton);
            }
            else {
                // On the first build there is no earlier scroll position to keep, so oldpos is 0
                // and container must already exist.
                scrollContainer = new HorizontalScrollView(panel.context);
                contentLayout = new LinearLayout(panel.context);
                contentLayout.setOrientation(LinearLayout.HORIZONTAL);
                contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                contentLayout.setPadding(0, 0, 0, Keyboard.Companion.dpToPx(4.0F));
                scrollContainer.addView(contentLayout);
                container.addView(scrollContainer);
                AppUtils.log("Chart: Filling FullLayout");
                oldpos = 0;
            }

            final ChartLoader loader = this;

            // Tiles are built 10 ms later on the parent's handler, so container is returned before
            // any new tile exists.
            parent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int l = 0;
                    // Only the newly added page is built. After a "more" click with pageCount 20
                    // and start 10, the loop runs i = 10..19, and rank captions continue at 11 to
                    // 20.
                    if (start > 0)
                        l = pageCount - start;
                    for (int i = l; i < loader.pageCount; i++) {

                        // Placeholders keep every per-tile list the same length as coverViews,
                        // so index i means the same tile in all of them. A coverLoaded of -1
                        // marks a cover that is not loaded yet.
                        captions.add("");

                        coverFlags.add(false);
                        coverLoaded.add(-1);

                        playlistIds.add(0);
                        pageNumbers.add(0);

                        LinearLayout mainLayout = new LinearLayout(panel.context);

                        mainLayout.setOrientation(LinearLayout.VERTICAL);

                        RelativeLayout coverLayout = new RelativeLayout(panel.context);
                        ImageView cover = new ImageView(panel.context);
                        cover.setImageResource(R.drawable.loadingrect);
                        cover.setBackgroundColor(Color.TRANSPARENT);
                        boolean rtl = CountryLookup.rightToLeft;
                        cover.setPadding(Keyboard.Companion.dpToPx(2.5F), 0, Keyboard.Companion.dpToPx(2.5F), 0);
                        coverViews.add(cover);
                        coverLayout.addView(cover, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                        TextView caption2 = new TextView(panel.context);
                        caption2.setText((i+1) + ".");
                        caption2.setBackgroundColor(Color.argb(100, 255, 255, 255));
                        caption2.setPadding(Keyboard.Companion.dpToPx(3.0F), Keyboard.Companion.dpToPx(1.0F), Keyboard.Companion.dpToPx(3.0F), Keyboard.Companion.dpToPx(1.0F));
                        caption2.setTextColor(Color.argb(200, 0, 0, 0));
                        caption2.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(5.0));
                        // Rank numbers only appear on ranked charts
                        if (chartType != CAT_TOP && chartType != CAT_CLASSICS && chartType != CAT_TRENDING && chartType != CAT_YEAR && chartType != CAT_WEEK)
                            caption2.setVisibility(View.GONE);
                        coverLayout.addView(caption2);

                        ImageView circle = new ImageView(panel.context);
                        // The circle is pinned to the top-right corner of the cover.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Keyboard.Companion.computeBalancedSize(7.0), Keyboard.Companion.computeBalancedSize(7.0));
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.setMargins(Keyboard.Companion.dpToPx(2.5F), Keyboard.Companion.dpToPx(0.0F), Keyboard.Companion.dpToPx(2.5F), 0);
                        circle.setImageAlpha(200);
                        coverLayout.addView(circle, params);

                        mainLayout.addView(coverLayout, Keyboard.Companion.computeBalancedSize(31.0), Keyboard.Companion.computeBalancedSize(31.0));

                        AutoFitTextView nameView = new AutoFitTextView(panel.context);
                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(4.0));
                        if (CountryLookup.rightToLeft)
                            nameView.setPadding(Keyboard.Companion.dpToPx(5.0F), 0, 0, 0);
                        else
                            nameView.setPadding(0, 0, Keyboard.Companion.dpToPx(5.0F), 0);
                        nameView.setPadding(0, 0, 0, 0);
                        nameView.setGravity(Gravity.CENTER_VERTICAL);
                        nameView.setTextColor(Color.rgb(50, 50, 50));
                        mainLayout.addView(nameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Keyboard.Companion.computeBalancedSize(5.0)));
                        authorViews.add(nameView);
                        nameView.setSingleLine(true);
                        nameView.setGravity(Gravity.TOP);
                        nameView.setIncludeFontPadding(false);
                        nameView.setLineSpacing(0, 0);
                        nameView.setFocusable(true);
                        nameView.setFocusableInTouchMode(true);

                        final AutoFitTextView artistView = new AutoFitTextView(panel.context);
                        artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.computeBalancedSize(4.0));
                        artistView.setTextColor(Color.rgb(50, 50, 50));
                        if (CountryLookup.rightToLeft)
                            artistView.setPadding(Keyboard.Companion.dpToPx(5.0F), 0, 0, 0);
                        else
                            artistView.setPadding(0, 0, Keyboard.Companion.dpToPx(5.0F), 0);
                        mainLayout.addView(artistView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Keyboard.Companion.computeBalancedSize(5.0)));
                        secondaryLabels.add(artistView);
                        artistView.setSingleLine(true);
                        artistView.setGravity(Gravity.CENTER_VERTICAL);
                        artistView.setIncludeFontPadding(false);
                        artistView.setLineSpacing(0, 0);

                        contentLayout.addView(mainLayout);
                    }

                    moreButton = Keyboard.Companion.createTextView(panel.context, Keyboard.Companion.getStringResource(R.string.ChatMoreReal) + "...");
                    moreButton.setGravity(Gravity.CENTER);
                    moreButton.setTextColor(Color.rgb(200, 200, 200));
                    moreButton.setBackgroundColor(Color.rgb(90, 90, 90));
                    moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // pageCount must grow before the call, because the loop bound and l =
                            // pageCount - start both read it.
                            pageCount += 10;
                            createFavoritesUi1(10, panel, parent);
                        }
                    });

                    // Height computeBalancedSize(31) minus 2 dp, plus the 2 dp top margin, equals
                    // the computeBalancedSize(31) cover height, so the "more" tile lines up with the
                    // covers.
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(Keyboard.Companion.computeBalancedSize(29.0), Keyboard.Companion.computeBalancedSize(31.0) - Keyboard.Companion.dpToPx(2.0F));
                    params3.setMargins(Keyboard.Companion.computeBalancedSize(0.0), Keyboard.Companion.dpToPx(2.0F), Keyboard.Companion.dpToPx(0.0F), Keyboard.Companion.dpToPx(0.0F));

                    contentLayout.addView(moreButton, params3);

                    loadChart(panel.context, 0, panel);

                    if (start > 0)
                        scrollContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                scrollContainer.removeOnLayoutChangeListener(this);

                                if (!CountryLookup.rightToLeft)
                                    scrollContainer.scrollTo(oldpos + 30, 0);
                                else
                                    scrollContainer.scrollTo(scrollContainer.getChildAt(0).getWidth() - oldpos - 30, 0);
                            }
                        });

                    if (scrollListener != null)
                        scrollContainer.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                    scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            loadVisibleImages(panel);
                        }
                    };
                    scrollContainer.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
                }
            }, 10L);

            return container;
        }

        /**
         * Fetches the chart contents in the background and fills the existing rows with them
         */
        private void loadChart(final Context context, final int delay,final ChartsPanel panel)
        {
            // The number of rows already built decides how many entries are requested.
            final int rowTotal = coverViews.size();
            AppUtils.log("Chart: Updating previews with type " + chartType + " and country " + country + " authors is " + authorViews.size() + " and titles is " + secondaryLabels.size());
            AppUtils.log("URL: Rows is " + rowTotal);
            String type = "topcharts";
            if (chartType == CAT_CLASSICS)
            {
                type = "classics";
            }
            else if (chartType == CAT_TRENDING)
            {
                type = "trending";
            }
            else if (chartType == CAT_WEEK)
            {
                type = "weekcharts";
            }
            else if (chartType == CAT_NEWCOMER)
            {
                type = "newcomer";
            }
            else if (chartType == CAT_FILTER)
            {
                type = "filter";
            }
            else if (chartType == CAT_FAVORITES)
            {
                type = "favorites";
            }
            else if (chartType == CAT_USER)
            {
                type = "user";
            }
            else if (chartType == CAT_SUBSCRIPTIONS)
            {
                type = "abos";
            }
            else if (chartType == CAT_THEIR_FAVORITES)
            {
                type = "theirfavorites";
            }
            else if (chartType == CAT_RECOMMENDED)
            {
                type = "recommended";
            }
            else if (chartType == CAT_GENRE)
            {
                type = "genre";
            }
            else if (chartType == CAT_YEAR)
            {
                // The year chart is requested by the current year, such as "2024".
                type = Calendar.getInstance().get(Calendar.YEAR)+"";
            }
            final String itemId = type;
            // Only one load runs per chart at a time. The flag is set here and cleared on the UI
            // thread once the rows are updated, or when the update is skipped.
            if(updating)
            {
                AppUtils.log( "Chart: not Updating twice!");
                return;
            }
            updating = true;
            final ChartLoader loader = this;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // An interrupted sleep is ignored and the fetch goes ahead.
                    if (delay > 0)
                        try
                        {
                            Thread.sleep(delay);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    String currentCountry;
                    // An empty country means all countries.
                    if(country.equals("")) currentCountry = "all";else currentCountry =country;
                    final ArrayList<String> items;
                    if (chartType == CAT_FAVORITES)
                        items = FavoriteStore.toList();
                    else
                    {
                        if (chartType == CAT_GENRE)
                            items = Keyboard.Companion.loadChartList(itemId, rowTotal, "all", currentCountry);
                        else
                            if(chartType==CAT_USER)
                            items = Keyboard.Companion.loadChartList(itemId, rowTotal, "all", Keyboard.Companion.getLastAdTime()+"");
                        else items = Keyboard.Companion.loadChartList(itemId, rowTotal, currentCountry, "");
                        // Twelve strings make up one record, so this logs the record count.
                        AppUtils.log("Chart: Received " + (items.size() / 12) + " lines! For " + itemId);
                    }

                    // Runs only when the context is an Activity, because of the cast.
                    if(!Keyboard.Companion.isQuitting())
                        ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try {
                                AppUtils.log("Updating NOW! Got " + items.size() + " rows!");
                                int nr = 1;
                                // Each chart entry is a record of 12 consecutive strings. The
                                // bound skips an incomplete trailing record: 30 items give records
                                // at 0 and 12, and the last 6 strings are ignored.
                                for (int i = 0; i + 11 < items.size(); i += 12) {
                                    final int id = Integer.valueOf(items.get(i));
                                    // Tracks the highest subscription song id seen so far.
                                    if (id > Keyboard.Companion.getLastAboId() && chartType == CAT_SUBSCRIPTIONS) {
                                        Keyboard.Companion.setLastAboId(id);
                                    }
                                    // Remembers the 1-based row of the song last opened from this
                                    // panel.
                                    if (panel != null && id == panel.appRatedState)
                                        panel.selectedIndex = nr;
                                    final String author = items.get(i + 1);
                                    final String title = items.get(i + 2);
                                    Float.valueOf(items.get(i + 3));
                                    final String coverUrl = items.get(i + 4);
                                    final int comments = Integer.valueOf(items.get(i + 5));
                                    final int likes = Integer.valueOf(items.get(i + 6));
                                    final int likes2 = Integer.valueOf(items.get(i + 7));
                                    final String genre = String.valueOf((Object) items.get(i + 8));
                                    final int chatId = Integer.valueOf(items.get(i + 9));
                                    final int count = Integer.valueOf(items.get(i + 10));

                                    int cover = Integer.valueOf(items.get(i + 11));
                                    AppUtils.log("Cover was " + cover);
                                    // A value of 1 marks a song that has its own cover.
                                    boolean found = cover == 1;
                                    boolean hasCover = found;
                                    boolean votedId = true;

                                    // Recommended songs are hidden when already a favorite, the
                                    // user's own, or already listened to.
                                    if (chartType == CAT_RECOMMENDED) {
                                        votedId = true;
                                        for (int f : FavoriteStore.ids) {
                                            if (f == id) {
                                                votedId = false;
                                            }
                                        }
                                    }

                                    // The user's own songs are not recommended to them
                                    if (chartType == CAT_RECOMMENDED && chatId == Keyboard.Companion.getLastAdTime() && Keyboard.Companion.getLastAdTime() > 0L) {
                                        votedId = false;
                                    }

                                    if (chartType == CAT_RECOMMENDED && Keyboard.Companion.getListened().contains(id)) {
                                        AppUtils.log("Listened: Not showing " + title + " because we listened to " + id);
                                        votedId = false;
                                    }

                                    // nr only advances for songs that pass the filters above, so
                                    // kept songs fill rows 0, 1, 2… without gaps. Row nr-1 must
                                    // exist in every parallel list.
                                    if (votedId) {
                                        secondaryLabels.get(nr - 1).setText(title);
                                        AppUtils.log("Chart: found title: *" + title + "*");
                                        authorViews.get(nr - 1).setText(author);
                                        coverFlags.set(nr - 1, hasCover);
                                        playlistIds.set(nr - 1, id);
                                        pageNumbers.set(nr - 1, chatId);
                                        coverLoaded.set(nr - 1, 0);
                                        coverViews.get(nr - 1).setClickable(true);
                                        captions.set(nr-1,genre);

                                        // The cover's parent layout is expected to hold the flag
                                        // image as its third child.
                                        RelativeLayout cnt = (RelativeLayout) coverViews.get(nr - 1).getParent();
                                        ImageView flag = (ImageView) cnt.getChildAt(2);
                                        // The genre field is used as the country code for the
                                        // flag.
                                        flag.setImageResource(CountryLookup.find(genre).getFlagResource(context));

                                        final ImageView cover2 = coverViews.get(nr - 1);

                                        final boolean hasCover2 = found;
                                        coverViews.get(nr - 1).setOnClickListener(new View.OnClickListener()
                                        {
                                            public void onClick(View clicked)
                                            {
                                                // Saves the scroll position before the song view
                                                // opens.
                                                panel.pageIndex2 = panel.scrollView.getScrollY();
                                                panel.appRatedState = id;
                                                panel.chart = new ChartEntry(id, chatId, title, author, coverUrl, likes, likes2, comments, genre, count,hasCover2);
                                                if (panel.coverImage != null) panel.coverImage.setBackgroundColor(0);
                                                panel.coverImage = cover2;
                                                panel.coverImage.setBackgroundColor(Color.argb(200, 255, 255, 255));

                                                panel.chartLoader = loader;

                                                if (handler == null) handler = new Handler();

                                                // Drops callbacks still pending from earlier clicks.
                                                handler.removeCallbacksAndMessages(null);
                                                // A programmatic click sets autoClicking. It keeps
                                                // the current play-next list and uses up the flag,
                                                // so the next real click rebuilds the list.
                                                if (!autoClicking)
                                                {
                                                    // selectedIds is shared static state, so it is
                                                    // cleared and refilled under its own lock.
                                                    synchronized (selectedIds)
                                                    {
                                                        selectedIds.clear();
                                                        //Only add following songs:
                                                        AppUtils.log( "Clearing playnext.");
                                                        boolean found=false;
                                                        // The play-next list holds only the songs after the
                                                        // clicked one, in chart order. For ids 5, 8, 3, 9,
                                                        // clicking 8 gives 3, 9.
                                                        for (int followingId : panel.chartLoader.playlistIds)
                                                        {
                                                            if(found) {selectedIds.add(followingId);AppUtils.log("Adding " + followingId + " to playnext.");}
                                                            if(!found && followingId==id)found=true;

                                                        }
                                                    }
                                                }
                                                else autoClicking = false;
                                                panel.openCharts(false, MODE_SONG,true);
                                            }
                                        });
                                        nr++;
                                    }

                                    // Recommended charts stop once every row is filled, so further
                                    // records never index past the row lists.
                                    if (chartType == CAT_RECOMMENDED && nr-1 >= rowTotal)
                                    {
                                        AppUtils.log("Chart: Aborting because nr was " + nr + " while rows was " + rowTotal + "!");
                                        break;
                                    }
                                }

                                loadVisibleImages(panel);
                                // Fewer songs were shown than rows exist. The surplus rows are
                                // hidden and dropped from every parallel list, walking from the
                                // end so earlier indices don't shift. With pageCount 31 and nr 21,
                                // indices 30 down to 20 go and pageCount becomes 20. This relies
                                // on pageCount matching the list sizes.
                                if (nr - 1 < rowTotal) {
                                    // Less results then expected!
                                    for (int t2 = pageCount - 1; t2 >= nr-1; t2--) {
                                        AppUtils.log("Nr was " + nr);
                                        coverViews.get(t2).setImageResource(R.drawable.bassbutton);
                                        ((LinearLayout) coverViews.get(t2).getParent().getParent()).setVisibility(View.GONE);
                                        AppUtils.log("Chart: Hiding Nr " + t2 + " becuase nr was " + nr + " while rows was " + rowTotal);
                                        coverViews.remove(t2);
                                        secondaryLabels.remove(t2);
                                        authorViews.remove(t2);
                                        pageNumbers.remove(t2);
                                        playlistIds.remove(t2);
                                        coverFlags.remove(t2);
                                        coverLoaded.remove(t2);
                                        captions.remove(t2);
                                    }
                                    pageCount = nr-1;
                                }

                            } catch (Exception e1) {
                                AppUtils.log("Chart: Exception: " + AppUtils.stackTraceString(e1));
                            } finally {
                                // Cleared in finally so a failed update never blocks later loads.
                                updating = false;
                            }
                        }
                    });
                    else {
                                        AppUtils.log("Chart: Keyboard quitting - not doing the update!");
                                // The UI update is skipped while quitting, but the flag must still
                                // be cleared.
                                updating = false;
                    }
                }
            }).start();
        }

        /**
         * Loads covers near the visible area and unloads those far away.
         */
        private void loadVisibleImages(final ChartsPanel panel)
        {
            AppUtils.log("Updating: Loading visible images!");
            int scrollX = scrollContainer.getScrollX();
            for(int i = 0; i < coverViews.size(); ++i)
            {

                LinearLayout layout = (LinearLayout)coverViews.get(i).getParent().getParent();
                float xPos = layout.getX();
                float width = coverViews.get(i).getWidth();
                // Covers count as visible within seven cover widths of the viewport on either
                // side. With width 100, scrollX 0 and a 1080 wide view, a cover whose x exceeds
                // 1780 is out of view.
                if(scrollX > width + xPos + width * 7.0F || scrollContainer.getWidth() + scrollX + width * 7.0F < xPos)
                {
                    // This cover is out of view
                    if (coverViews.get(i).getDrawable() != null) {
                        // Off-screen covers release their image and reset the loaded mark, so
                        // scrolling back loads them again.
                        coverViews.get(i).setImageDrawable(null);
                        coverLoaded.set(i, 0);
                    } continue;}
                // This cover should be shown
                if (coverLoaded.get(i) == 0) {
                    coverLoaded.set(i, 1);
                    final int i2 = i;
                    ((Activity) panel.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            panel.loadCover(captions.get(i2),coverViews.get(i2),pageNumbers.get(i2),playlistIds.get(i2),coverFlags.get(i2),Keyboard.Companion.computeBalancedSize(31.0));
                        }
                    });
                    AppUtils.log("Updating: Loading cover for " + pageNumbers.get(i) + " and " + playlistIds.get(i));
                }

            }
        }

    }

    /**
     * Six static lists kept parallel: index i in each belongs to one entry, so every change must
     * touch all six in the same way.
     */
    static class FavoriteStore {

        static ArrayList<Integer> ids = new ArrayList<>();
        static ArrayList<String> names = new ArrayList<>();
        static ArrayList<String> subtitles = new ArrayList<>();
        static ArrayList<String> details = new ArrayList<>();
        static ArrayList<Integer> kinds = new ArrayList<>();
        static ArrayList<Integer> orders = new ArrayList<>();

        public static void clear() {
            ids.clear();
            names.clear();
            subtitles.clear();
            details.clear();
            kinds.clear();
            orders.clear();
        }

        /**
         * Only the first match is removed. addEntry rejects duplicates, so there is at most one.
         * An unknown id changes nothing.
         */
        public static void removeById(int id) {
            for (int i = 0; i < ids.size(); i++) {
                // Comparing an int with an Integer unboxes, so this compares values, not
                // references.
                if (id == ids.get(i)) {
                    ids.remove(i);
                    names.remove(i);
                    subtitles.remove(i);
                    details.remove(i);
                    kinds.remove(i);
                    orders.remove(i);
                    break;
                }
            }
        }

        public static void swapEntries(int a, int b) {
            // Indices out of range are ignored without error. When a equals b, nothing changes.
            if (a >= 0 && b >= 0 && a < ids.size() && b < ids.size()) {
                int i = ids.get(a);
                ids.set(a, ids.get(b));
                ids.set(b, i);

                String s = names.get(a);
                names.set(a, names.get(b));
                names.set(b, s);

                s = subtitles.get(a);
                subtitles.set(a, subtitles.get(b));
                subtitles.set(b, s);

                s = details.get(a);
                details.set(a, details.get(b));
                details.set(b, s);

                i = kinds.get(a);
                kinds.set(a, kinds.get(b));
                kinds.set(b, i);

                i = orders.get(a);
                orders.set(a, orders.get(b));
                orders.set(b, i);
            }
        }

        public static void addEntry(int id, String name, String subName, String details2, int subscriptions, int order) {
            // An id already present is ignored, and the stored values are kept rather than
            // replaced.
            for (int i : ids)
                if (id == i)
                    return;

            // New entries go to the front, so the newest comes first and every existing index
            // shifts up by one.
            ids.add(0, id);
            names.add(0, name);
            subtitles.add(0, subName);
            details.add(0, details2);
            kinds.add(0, subscriptions);
            orders.add(0, order);
            AppUtils.log("Favorites: Added " + subscriptions);
        }

        public static ArrayList<String> toList() {
            ArrayList<String> strings = new ArrayList<>();

            // Each entry becomes 12 strings in a fixed order: id, name, subtitle, "0", four "-1",
            // detail, kind, "-1", order. Two entries give 24 strings.
            for (int i = 0; i < ids.size(); i++) {
                strings.add("" + ids.get(i));
                strings.add(names.get(i));
                strings.add(subtitles.get(i));
                strings.add("" + 0);
                strings.add("" + -1);
                strings.add("" + -1);
                strings.add("" + -1);
                strings.add("" + -1);
                strings.add(details.get(i));
                strings.add("" + kinds.get(i));
                strings.add("" + -1);
                strings.add("" + orders.get(i));
            }

            AppUtils.log("favorite list: " + strings.toString());

            return strings;
        }

        public static boolean containsId(int id) {
            for (Integer i : ids)
                if (id == i)
                    return true;
            return false;
        }

        public static int size2() {
            return ids.size();
        }

        /**
         * The indexed getters throw IndexOutOfBoundsException when i is outside 0..size2()-1.
         */
        public static int idAt(int i) {
            return ids.get(i);
        }

        public static String nameAt(int i) {
            return names.get(i);
        }

        public static String subtitleAt(int i) {
            return subtitles.get(i);
        }

        public static String detailAt(int i) {
            return details.get(i);
        }

        public static int kindAt(int i) {
            return kinds.get(i);
        }

        public static int orderAt(int i) {
            return orders.get(i);
        }
    }
}
