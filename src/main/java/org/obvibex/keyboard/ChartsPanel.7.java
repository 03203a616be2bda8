/*
 * Builds and drives a charts panel shown inside the keyboard, and acts on single chart entries.
 * refreshChart fills the shared category list and the static chartList once, then rebuilds an
 * overview: a header with an icon, a chart-type menu button and a search bar, one row per
 * ChartLoader, and a toolbar, and finally restores the saved scroll offset. The menu button starts
 * loadChart with a numeric category code. The ringtone and share actions build a cleaned file
 * name, hand the download to downloadChart, and act on the file in its callback.
 * swapChartPositions sends a favorite swap to the server on a worker thread and changes
 * FavoriteStore only when the server confirms it.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.obvibex.keyboardpro.R;

import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.ImageSelector;
import app.util.Popup;
import app.util.PopupMenu;
import app.util.SlidePanel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChartsPanel
{
    static RelativeLayout overlayLayout;

    /**
     * refreshChart leaves out the CAT_USER row while this is 0.
     */
    public static int loggedIn;

    /**
     * Static and shared by all instances, and guarded by synchronizing on the list itself;
     * refreshChart empties it under that lock each time the overview is refreshed.
     */
    static final ArrayList<Integer> selectedIds = new ArrayList<>();

    /**
     * Created lazily by the first refreshChart call with the no-argument Handler constructor, so
     * it is bound to the looper of that calling thread.
     */
    static Handler handler;

    ViewGroup rootView;

    public LinearLayout container2;
    /**
     * Vertical pixel offset that refreshChart scrolls the overview back to, 200 ms after each
     * refresh.
     */
    int pageIndex2 = 0;

    Context context;
    /**
     * Passed to every Popup and PopupMenu this panel opens, as their back stack.
     */
    private ArrayList<Runnable> backStack;
    ImageSelector throttle = new ImageSelector(true, 500);

    TextView titleBar;
    SlidePanel toast;
    private Button buttonLike;
    private ImageView chartIcon;

    boolean loading = false;

    private ScrollView scrollView;
    LinearLayout container; // top level container view

    /**
     * -1 means no selection. The ringtone and share actions fall back to songs.get(selectedIndex)
     * only when no entry is passed, and return early when the index is outside songs.
     */
    int selectedIndex = -1;
    /**
     * The menu tests this field: the empty default is one of the values that adds the yearly chart
     * item.
     */
    String countryCode = "";

    // ---------------- VARIABLES FOR USE IN THIS CLASS -----------
    private float scale;

    // ----------- CHART ENTRIES --------------

    public static class ChartEntry
    {
        /**
         * Defaults keep every string non-null, so the name-cleaning replace chains also work on an
         * entry built with the empty constructor.
         */
        int songId = 0, chatId = 0, likes = 0, likes2 = 0, comments = 0, count = 0;
        String title = "", artist = "", coverUrl = "", genre = "";
        boolean hasCover = false;

        ChartEntry() {}

        /**
         * The argument order (title and artist before coverUrl, genre after comments) differs from
         * the field order, so callers must follow this signature and not the declarations.
         */
        ChartEntry(int songId, int chatId, String title, String artist, String coverUrl, int likes, int likes2, int comments, String genre, int count, boolean hasCover)
        {
            this.songId = songId; this.chatId = chatId; this.title = title; this.artist = artist; this.coverUrl = coverUrl;
            this.likes = likes; this.likes2 = likes2; this.comments = comments; this.genre = genre; this.count = count;
            this.hasCover = hasCover;
        }
    }

    public ArrayList<ChartEntry> songs = new ArrayList<>(); // Holds the chart entries

    /**
     * While this is empty, refreshChart skips the CAT_SUBSCRIPTIONS row.
     */
    static ArrayList<Long> subscriptionIds = new ArrayList<>();

    /**
     * refreshChart sets this to MODE_OVERVIEW after building the overview; any other value makes
     * the next refresh rebuild the views.
     */
    int chartType2;
    /**
     * Category codes stored in each CountryInfo and ChartLoader. The menu passes the same values
     * as literals (2, 3, 5, 7, 9, 11), plus 1, which has no constant here.
     */
    static int CAT_WEEK = 2, CAT_NEWCOMER = 3, CAT_FAVORITES = 5, CAT_USER = 6, CAT_SUBSCRIPTIONS = 7, CAT_RECOMMENDED = 9,
        CAT_YEAR = 11, CAT_CLASSICS = 12;

    /**
     * Static, so rows and their views survive across panel instances; refreshChart fills it only
     * while it is empty or when the categories have just been built.
     */
    public static ArrayList<ChartLoader> chartList = new ArrayList<>();
    static int MODE_OVERVIEW = 1;

    /**
     * Turns a decimal day count into a localized release phrase. For example, "400" gives 35 days
     * past one year, and "1000" gives 2 years and 270 days. Only results of 2 days or more get a
     * leading space. A non-numeric string other than "" makes Integer.valueOf throw
     * NumberFormatException.
     */
    private String formatReleaseAge(String age)
    {
        if (age.equals("-1") || age.equals(""))
            return "";

        if (age.equals("0"))
            return AppUtils.fillDollarTemplate(Keyboard.companion.localize(R.string.Released), Keyboard.companion.localize(R.string.today));

        if (age.equals("1"))
            return AppUtils.fillDollarTemplate(Keyboard.companion.localize(R.string.Released), Keyboard.companion.localize(R.string.yesterday));

        // Covers 2 to 364 days, since "0" and "1" returned above.
        if (Integer.valueOf(age) < 365)
            return " " + AppUtils.fillDollarTemplate(Keyboard.companion.localize(R.string.Released),
                AppUtils.fillDollarTemplate(Keyboard.companion.localize(R.string.daysago), AppUtils.formatNumber(Integer.valueOf(age))));

        if (Integer.valueOf(age) < 730)
        {
            // Covers 365 to 729 days: only the days past the first year are shown, so 365 gives 0.
            int age2 = Integer.valueOf(age) - 365;
            return " " + AppUtils.fillDollarTemplate(Keyboard.companion.localize(R.string.Released),
                AppUtils.fillDollarTemplate(Keyboard.companion.localize(R.string.yearanddaysago), AppUtils.formatNumber(age2)));
        }

        // whole years and the remaining days
        int age2 = Integer.valueOf(age) / 365;
        // Whole years and the remainder, for example 1000 gives 1000 / 365 = 2 and 1000 - 730 =
        // 270.
        int age3 = Integer.valueOf(age) - age2 * 365;

        return " " + AppUtils.fillDollarTemplate(Keyboard.companion.localize(R.string.Released),
            AppUtils.fillTemplate2(Keyboard.companion.localize(R.string.yearsanddaysago), AppUtils.formatNumber(age2), AppUtils.formatNumber(age3)));

    }

    // swaps two favorites on the server, then locally
    private void swapChartPositions(final int index1, final int index2)
    {
        // The network call runs off the caller's thread; the caller gets no result, and failures
        // are only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpRequest req = new HttpRequest("https://musicapp.example/keyboard/favoriteswap153326123.php", "UTF-8");
                    req.addHeader("User-Agent", "Music Keyboard");
                    req.addParam("ver", "278");

                    req.addParam("cid", ""+Keyboard.companion.getUserId());
                    // Sends the ids at both positions, each paired with the other's position, so
                    // the server records them swapped.
                    req.addParam("chid1", ""+FavoriteStore.ids.get(index1));
                    req.addParam("chid2", ""+FavoriteStore.ids.get(index2));
                    req.addParam("pos1", index2 + "");
                    req.addParam("pos2", index1 + "");

                    // Both the user's password and the user id are sent only as salted hashes.
                    req.addParam("pw", AccountManager2.hashPassword(Keyboard.companion.getPassword(), Keyboard.companion.getHashSalt()));
                    req.addParam("npw", AccountManager2.hashPasswordForId(Keyboard.companion.getUserId(), Keyboard.companion.getHashSalt()));

                    List<String> resp = req.send();
                    AppUtils.log("Response was: " + resp.toString());

                    // Only a reply of exactly one line counts as success; otherwise the local
                    // order stays untouched.
                    if (resp.size() != 1)
                    {
                        AppUtils.log("Swap error!");
                        return;
                    }

                    // The local swap happens after the server confirms it, so both sides keep the
                    // same order. The chart is then reloaded to show it.
                    FavoriteStore.swapEntries(index1, index2);

                    reloadChart(0,0, null);
                }
                catch (IOException e)
                {
                    // On an I/O failure nothing is swapped locally.
                    AppUtils.log("IO Exception swapping favorites: " + e.toString());
                }
            }
        }.start();
    }

    // -------------------------------------- HELPER FUNCTIONS -------------------------------------------------------

    private static void onFavoriteClicked(Context context, View view)
    {
        // The view must carry an Integer tag under R.string.ChartID, or this cast fails. The click
        // toggles: a stored favorite is hidden, any other is added.
        int id = (int) view.getTag(R.string.ChartID);
        if (FavoriteStore.containsId(id))
            hideView(context, view);
        else
            addFavorite(context, view);
        Keyboard.companion.updateStatus("");
    }

    /**
     * Downloads the entry as an mp3 into the music directory, registers it in MediaStore and makes
     * it the default ringtone. A null entry means the selected row. It stops when the
     * write-settings request returns false, and context must be an Activity for the cast.
     */
    private void openPostDetails(final Context context, final ChartEntry chartEntry)
    {
        if (!AppUtils.requestWriteSettings((Activity) context))
            return;

        if (chartEntry == null && (selectedIndex < 0 || selectedIndex >= songs.size()))
            return;

        final String artist = chartEntry == null ? songs.get(selectedIndex).artist : chartEntry.artist;
        final String title = chartEntry == null ? songs.get(selectedIndex).title : chartEntry.title;

        // Removes ? : " * | \ / < >, characters many file systems reject in names. For example,
        // artist "AC/DC" and title "What?" give "ACDC - What.mp3".
        String artist2 = artist.replace("?","").replace(":", "").replace("\"","").replace("*", "").
            replace("|","").replace("\\","").replace("/","").replace("<","").replace(">","");

        String title2 = title.replace("?","").replace(":", "").replace("\"","").replace("*", "").replace("|","").replace("\\","").replace("/","").
            replace("<","").replace(">","");

        // The " - " separator is added only when something remains of the artist.
        if (artist2.trim().length() > 0)
            artist2 = artist2 + " - ";

        String filename = artist2 + title2;
        // A name that is empty after cleaning falls back to "download.mp3".
        if (filename.trim().length() == 0)
            filename = "download";

        final String path = AppUtils.musicDirectory() + "/" + filename + ".mp3";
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
                    // The file is flagged as ringtone, notification and alarm, and not as music.
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
                    // Removes any earlier MediaStore row for the same path first, so downloading
                    // the same song again does not add a duplicate.
                    context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { k.getAbsolutePath() });
                    Uri newUri = context.getContentResolver().insert(uri, values);

                    // Rewraps any Throwable, including Errors, into an Exception so the outer
                    // catch shows the error popup; only the message is kept.
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                    } catch (Throwable t) {
                        throw new Exception(t.getLocalizedMessage());
                    }

                    new Popup(ChartsPanel.this.context, ChartsPanel.this.backStack, Keyboard.companion.localize(R.string.NewRingtone), Keyboard.companion.localize(R.string.OK))
                        .addImage(ChartsPanel.this.context, R.drawable.haken, Keyboard.companion.dpToPx(20.0F), Keyboard.companion.dpToPx(20.0F));
                }
                catch (Exception ex)
                {
                    AppUtils.log("Exception caught!!! " + ex.getLocalizedMessage());
                    // The error popup gets no back stack and shows the exception message under the
                    // localized text.
                    new Popup(ChartsPanel.this.context, null, Keyboard.companion.localize(R.string.ErrorRingtone) +
                        "\n\n (" + ex.getLocalizedMessage() + ")", Keyboard.companion.localize(R.string.OK));
                }
            }
        });
    }

    /**
     * Downloads the entry under the same cleaned file name as the ringtone action, then opens the
     * share flow for the file. It needs both storage permissions and stops if the request returns
     * false.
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

        final String path = AppUtils.musicDirectory() + "/" + filename + ".mp3";
        AppUtils.log("Menu: Download To share2!");
        // A final copy of the name, so the callback below can read it.
        final String shareName = filename;
        downloadChart(chartEntry, Keyboard.companion.localize(R.string.PreparingToShare) + " " + filename, path, new Runnable()
        {
            @Override
            public void run()
            {
                AppUtils.shareAudio(context, path,shareName, "mady with Android Music Keyboard");
            }
        });
    }

    /**
     * Returns true when the network is available. Otherwise it shows a popup whose retry button
     * runs the action, which may be null, and whose cancel button does nothing, and it returns
     * false so the caller stops.
     */
    private boolean ensureNetwork(final Runnable action)
    {
        // Network test
        if (!Keyboard.companion.isNetworkAvailable((Activity) context))
        {
            new  Popup(context, backStack, Keyboard.companion.localize(R.string.ChatNoNetwork), Keyboard.companion.localize(R.string.ChatTryAgain), new Runnable() {
                @Override
                public void run() {
                    if (action != null)
                        action.run();
                }
            }, Keyboard.companion.localize(R.string.Cancel), new Runnable() {
                @Override
                public void run() {

                }
            });

            return false;
        }

        return true;
    }

    private Button createChartButton(String menuName)
    {
        // Each call replaces the buttonLike field, so it always refers to the most recent header
        // button.
        buttonLike = new Button(context);
        buttonLike.setBackgroundColor(Color.argb(70, 255, 255, 255));
        buttonLike.setPadding(scaleDp(5), 0, scaleDp(5), 0);
        buttonLike.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDp(18));
        buttonLike.setText(menuName);

        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
        {
            // The menu is built again on every click, so the items reflect the current favorites,
            // login and country.
            PopupMenu pm = new PopupMenu((Activity) context, view, backStack);
            // The same rule (at least 5 favorites and a user id above 0) decides in refreshChart
            // whether the recommended row exists.
            if (FavoriteStore.ids.size() >= 5 && Keyboard.companion.getUserId() > 0)
                pm.addItem(Keyboard.companion.createMenuText(context, Keyboard.companion.localize(R.string.Recommended), 5.9), new Runnable() {
                    @Override
                    public void run() {
                        loadChart(9, "");
                    }
                });

            // The current calendar year fills the label of the yearly chart item.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            // Only an empty code or one of the listed codes gets the yearly item before Top
            // Charts; all other codes get Top Charts alone.
            if (countryCode.equals("") || countryCode.equals("xx") || countryCode.equals("id") || countryCode.equals("in") || countryCode.equals("us") || countryCode.equals("US") ||
                countryCode.equals("iq") || countryCode.equals("id") || countryCode.equals("eg") || countryCode.equals("mm") || countryCode.equals("ae") ||
                countryCode.equals("ng") || countryCode.equals("dz") || countryCode.equals("bd")  || countryCode.equals("pk"))
            {
                pm.addItem(Keyboard.companion.createMenuText(context, AppUtils.fillDollarTemplate(Keyboard.companion.localize(R.string.Top2018), year + ""), 5.9), new Runnable() {
                    @Override
                    public void run() {
                        loadChart(11, "");
                    }
                });
                pm.addItem(Keyboard.companion.createMenuText(context, Keyboard.companion.localize(R.string.TopCharts), 5.9), new Runnable() {
                    @Override
                    public void run() {
                        loadChart(1, "");
                    }
                });
            }
            else
                pm.addItem(Keyboard.companion.createMenuText(context, Keyboard.companion.localize(R.string.TopCharts), 5.9), new Runnable() {
                    @Override
                    public void run() {
                        loadChart(1, "");
                    }
                });
            pm.addItem(Keyboard.companion.createMenuText(context, Keyboard.companion.localize(R.string.WeekCharts), 5.9), new Runnable() {
                @Override
                public void run() {
                    loadChart(2, "");
                }
            });
            pm.addItem(Keyboard.companion.createMenuText(context, Keyboard.companion.localize(R.string.Newcomer), 5.9), new Runnable() {
                @Override
                public void run() {
                    loadChart(3, "");
                }

            });
            pm.addItem(Keyboard.companion.createMenuText(context, Keyboard.companion.localize(R.string.Favorites), 5.9), new Runnable() {
                @Override
                public void run() {
                    loadChart(5, "");
                }
            });
            pm.addItem(Keyboard.companion.createMenuText(context, context.getString(R.string.Subscriptions), 5.9), new Runnable() {
                @Override
                public void run() {
                    loadChart(7, "");
                }
            });
        }});

        return buttonLike;
    }

    /**
     * Refreshes the overview. It clears the shared selection, cancels the handler's pending work,
     * builds the categories and chartList if needed, rebuilds the views only when required, and
     * always scrolls back to pageIndex2.
     */
    private void refreshChart()
    {
        AppUtils.log("XX: Creating Overview Mode!");

        synchronized (selectedIds)
        {
            selectedIds.clear();
            AppUtils.log("Clearing playnext.");
        }

        if (handler == null)
            handler = new Handler();

        // Removes every pending callback and message on the shared handler. The delayed scroll
        // below is posted on the view, so this does not remove it.
        handler.removeCallbacksAndMessages(null); // Stop all other loads

        boolean countriesChanged = false;

        // Categories are built once per companion. Positions 0 to 2 hold subscriptions,
        // recommended and the country row, and later rows take numbers from idx, starting at 3.
        // For example, "de" gives europe at 3, then week at 4, newcomer at 5, favorites at 6 and
        // user at 7.
        if (Keyboard.companion.getChartCategories().size() == 0) // Fill the list of chart categories
        {
            countriesChanged = true; // Force rebuild

            Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(0, CAT_SUBSCRIPTIONS, ""));
            Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(1, CAT_RECOMMENDED, ""));

            int idx = 3, match = 0;

            // 1) The charts based on this country
            String countryCode = CountryLookup.getCountryCode(context);
            // The second CountryInfo argument, read back as getCount(), holds the category
            // constant.
            Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(2, CAT_CLASSICS, countryCode));

            String europe[] = {"al", "ad", "at", "by", "be", "ba", "bg", "hr", "cy", "cz", "dk", "ee", "fo", "fi", "fr", "de", "gi", "gr", "hu", "is", "ie", "im", "it", "xk",
                    "lv", "li", "lt", "lu", "mk", "mt", "md", "mc", "me", "nl", "no", "pl", "pt", "ro", "ru", "sm", "rs", "sk", "si", "es", "se", "ch", "ua", "gb", "va"};
            for (int i = 0; i < europe.length; i++)
                if (countryCode.equals(europe[i])) {
                    Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, "europe"));
                    match++;
                }

            String africa[] = {"dz", "ao", "bj", "bw", "bf", "bi", "cm", "cv", "cf", "km", "cd", "dj", "eg", "gq", "er", "et", "ga", "gm", "gh", "gn", "gw", "ci", "ke", "ls", "lr",
                    "ly", "mg", "mw", "ml", "mr", "mu", "ma", "mz", "na", "ne", "ng", "cg", "re", "rw", "sh", "st", "sn", "sc", "sl", "so", "za", "ss", "sd", "sz", "tz", "tg", "tn",
                    "ug", "eh", "zm", "zw"};

            for (int i = 0; i < africa.length; i++)
                if (countryCode.equals(africa[i])) {
                    Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, "africa"));
                    match++;
                }

            String america[] = {"ai", "ar", "aw", "bs", "bb", "bz", "bm", "bo", "br", "vg", "ca", "ky", "cl", "co", "cr", "cu", "cw", "dm", "do", "ec", "sv", "fk", "gl", "gp", "gt",
                    "gy", "ht", "hn", "jm", "mx", "ms", "ni", "pa", "py", "pe", "pr", "bl", "kn", "lc", "mf", "pm", "vc", "sr", "tt", "us", "uy", "ve"};

            for (int i = 0; i < america.length; i++)
                if (countryCode.equals(america[i])) {
                    Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, "america"));
                    match++;
                }

            String australia[] = {"as", "au", "ck", "tl", "fj", "pf", "gu", "ki", "mh", "fm", "nr", "nc", "nz", "nu", "nf", "mp", "pw", "pg", "pn", "ws", "sb", "tk", "tv", "vu"};
            for (int i = 0; i < australia.length; i++)
                if (countryCode.equals(australia[i])) {
                    Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, "australia"));
                    match++;
                }
            // A code that is in none of the four region lists still gets a yearly row, with an
            // empty region.
            if (match == 0)
                Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_YEAR, ""));

            // 2) Global charts
            Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_WEEK, ""));
            Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_NEWCOMER, ""));
            Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_FAVORITES, ""));
            Keyboard.companion.getChartCategories().add(new Keyboard.CountryInfo(idx++, CAT_USER, ""+ Keyboard.companion.getUserId()));
        }

        // Rows skipped here are left out of chartList until it is empty again or the categories
        // are rebuilt; later changes to favorites, login or subscriptions do not filter it again
        // by themselves.
        if (countriesChanged || chartList.size() == 0) // Fill chartList array with empty chart loaders with defined country code and category
        {
            countriesChanged = true;
            for (Keyboard.CountryInfo info : Keyboard.companion.getChartCategories())
            {
                if (FavoriteStore.ids.size() == 0 && info.getCount() == CAT_FAVORITES) continue;
                if (loggedIn == 0 && info.getCount() == CAT_USER) continue;
                if (subscriptionIds.size() == 0 && info.getCount() == CAT_SUBSCRIPTIONS) continue;
                if ((FavoriteStore.ids.size() < 5 || Keyboard.companion.getUserId() == 0) && info.getCount() == CAT_RECOMMENDED) continue;

                chartList.add(new ChartLoader(context, info.getCode(), info.getCount(), 7, info.getCountry()));
            }
        }

        AppUtils.log("Charts: Showing overview mode!");

        // Rebuilds only when the overview is not already shown or chartList was just built;
        // otherwise the current views stay and only the scroll is restored.
        if (chartType2 != MODE_OVERVIEW || countriesChanged)
        {
            AppUtils.log("Charts: Creating Overview mode!");

            container.removeAllViews();
            chartType2 = MODE_OVERVIEW;

            scrollView = new ScrollView(context);
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setPadding(0, Keyboard.companion.dpToPx(3.0F), 0, 0);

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

            linearLayout.addView(createChartButton(Keyboard.companion.localize(R.string.Overview)));

            TextView t = new TextView(context);
            // A zero-width spacer with weight 1 that pushes the search bar to the end of the
            // header row.
            t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            linearLayout.addView(t);

            linearLayout.addView(createSearchBar());

            view.addView(linearLayout);

            for (int i = 0; i < chartList.size(); i++)
            {
                LinearLayout ll = null;

                // A loader whose scrollContainer is null builds its row now; an existing row is
                // reused instead.
                if (chartList.get(i).scrollContainer == null)
                    ll = chartList.get(i).buildRow(0, this, rootView);
                else
                {
                    // An Android view can have only one parent, so a reused row is removed from
                    // its old parent before it is added here.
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

        // The 200 ms delay gives the new content time to be laid out, so scrollTo has a content
        // height to move within.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, pageIndex2);
            }
        }, 200);
        AppUtils.log("XX: Scrolling to " +pageIndex2);
    }
}
