package org.obvibex.keyboard;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import org.obvibex.keyboardpro.R;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.ImageSelector;
import app.util.SlidePanel;
import java.util.ArrayList;

/**
 * Chart list panel: builds the chart table rows and their click handlers. Static fields are shared
 * by every instance, including the extra panels created in buildRow.
 */
public class ChartsPanel {

    /**
     * Value holder for one chart row. The no-argument constructor leaves strings empty and numbers
     * zero, so fields are never null unless null is passed in.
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
    static Recorder[] players;
    public static int loggedIn;
    public static int pageIndex;
    public static int selectedTab;
    public static int displayMode;
    public static int chartScope;
    public static int chartIndex;
    public static int chartType;
    static Handler handler;
    static final ArrayList<Integer> selectedIds = new ArrayList<>();
    static boolean autoClicking = false;
    static ArrayList<Long> subscriptionIds = new ArrayList<>();
    static boolean enabled = true;
    /**
     * Category codes run from 1 to 13. buildRow passes the literals 4 and 5 to showCategory, which
     * equal CAT_FILTER and CAT_FAVORITES.
     */
    static int CAT_TOP = 1;
    static int CAT_WEEK = 2;
    static int CAT_NEWCOMER = 3;
    static int CAT_FILTER = 4;
    static int CAT_FAVORITES = 5;
    static int CAT_USER = 6;
    static int CAT_OTHER = 7;
    static int CAT_THEIR_FAVORITES = 8;
    static int CAT_RECOMMENDED = 9;
    static int CAT_GENRE = 10;
    static int CAT_YEAR = 11;
    static int CAT_CLASSICS = 12;
    static int CAT_TRENDING = 13;
    public static ArrayList<ChartLoader> chartList = new ArrayList<>();
    static int defaultCategory = 0;
    public static int sortDirection = 1;
    static int modeNone = 0;
    static int MODE_OVERVIEW = 1;
    static int MODE_SONG = 2;
    static int TYPE_CHARTS = 3;
    RelativeLayout body;
    LinearLayout contentLayout;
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
    int overlayColor = Color.argb(120, 220, 220, 220);
    int pageSize = 10;
    public boolean visible = true;
    public boolean expanded = false;
    public boolean[] loadedPages = {false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false};
    public boolean allowLongPress = true;
    int itemLimit = 150;
    int selectedIndex = -1;
    int previousIndex = -1;
    int visibleRows = 10;
    int category = 1;
    String searchText = "";
    String countryCode = "";
    String filterText = "";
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
            players = new Recorder[]{new Recorder(this.context, Keyboard.companion.recorderSetting(), 100), new Recorder(this.context, Keyboard.companion.recorderSetting(), 200)};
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
        int fontSize = Keyboard.companion.scaledSize(2.9);
        // Pulls oversized fonts halfway back toward pixelSize(18). For example, a scaled 40
        // against a cap of 30 gives 35.
        if (Keyboard.companion.pixelSize(18.0f) < fontSize) {
            fontSize = (fontSize + Keyboard.companion.pixelSize(18.0f)) / 2;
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
            nrText.setText(Keyboard.companion.resString(R.string.ChartNrString));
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
            ((TextView) iconView).setText(Keyboard.companion.resString(R.string.ChartAuthor));
            ((TextView) iconView).setTypeface(null, 1);
            ((TextView) iconView).setSingleLine(true);
        } else {
            ((TextView) iconView).setText(entry.artist);
            ((TextView) iconView).setClickable(true);
            // Small screens truncate the artist name to one ellipsized line. Larger screens let it
            // wrap.
            if (Keyboard.companion.isSmallScreen(this.context)) {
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
                        Chat.ChatManager.openChat(ChartsPanel.this.context, ChartsPanel.this.backStack, entry.artist, -1, entry.genre, "", entry.chatId, -1, entry.likes, null, dummy, dummy2, 0, 0);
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
            ((TextView) iconView).setText(Keyboard.companion.resString(R.string.ChartTitle));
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
                        ChartsPanel.this.showCategory(4, entry.title);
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
                        ChartsPanel.this.showCategory(5, "");
                        return true;
                    }
                });
            }
            heartLayout.addView(heartView);
        }
        return row;
    }
}
