/*
 * Builds and fills horizontally scrolling song chart rows, and reacts when a song cover is tapped.
 * A ChartLoader builds the header for one chart category. Its loadChart fetches a flat list of
 * song fields on a worker thread, writes them into the loader's parallel per-row lists and views
 * on the UI thread, hides unused rows, then has loadVisibleImages fetch covers near the visible
 * scroll window. Tapping a cover stores a ChartEntry and the song id in the enclosing ChartsPanel
 * and rebuilds the static selectedIds queue from the songs after it in the same chart. The static
 * fields are shared by every panel and loader.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.ResourcesKt;
import app.util.SlidePanel;
import app.util.SoundPlayer;
import app.util.Throttle;
import java.util.ArrayList;
import java.util.Calendar;
import org.obvibex.keyboardpro.R;

/**
 * A panel showing the song charts.
 */
public class ChartsPanel
{
    static RelativeLayout rootLayout;
    /**
     * isFetching reads the playing flag of players[activePlayer], so this array must be filled and
     * activePlayer in range before that call.
     */
    static ChartPlayer[] players;
    /**
     * Created lazily by the first cover click; each click removes all pending callbacks and
     * messages from it before doing anything else.
     */
    static Handler handler;
    // Songs that are played next
    static final ArrayList<Integer> selectedIds = new ArrayList<>();
    /**
     * When true, the next cover click leaves selectedIds untouched and only resets this flag to
     * false, so a programmatic click does not rebuild the play-next queue.
     */
    static boolean autoClicking = false;
    static ArrayList<Long> loadTimes = new ArrayList<>();
    static boolean firstLoad = true;

    // Chart categories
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
     * Index into players used by isFetching.
     */
    static int activePlayer = 0;
    /**
     * Mode value passed to openCharts whenever a chart cover is clicked.
     */
    static int MODE_SONG = 2;

    SlidePanel sidePanel;
    /**
     * Set by a cover click to the loader that owns the clicked cover; the click listener reads the
     * play-next queue from that loader's playlistIds.
     */
    private ChartLoader chartLoader;
    public int count;
    Throttle throttle = new Throttle(true, 500);
    int highlightColor = Color.argb(120, 220, 220, 220);
    int spacing = 10;
    public boolean enabled = true;
    /**
     * Written by loadChart as the 1-based row number at which the song with id appRatedState was
     * read; -1 until such a song is read.
     */
    int selectedIndex = -1;
    /**
     * Holds the id of the last clicked song, or -1 before any click; loadChart compares fetched
     * ids against it and updateTitles forwards it.
     */
    int appRatedState = -1;
    String searchText = "";
    Context context;

    /**
     * Loads the R.raw.sent sound through SoundPlayer on a new thread and stores the returned id in
     * songId, so the caller is not blocked; songId stays 0 until that thread finishes.
     */
    public void startFetch(final Context context)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                songId = SoundPlayer.load(context, R.raw.sent);
            }
        }).start();
    }

    /**
     * The playback speed is set on the keyboard companion before Main is started, so the new
     * activity can read it.
     */
    public void openMain(Context context, int speed)
    {
        Keyboard.companion.setPlaybackSpeed(speed);
        context.startActivity(new Intent(context,Main.class));
    }

    /**
     * Forwards the current appRatedState with -1 as the second argument to sendRating, together
     * with the three labels.
     */
    public void updateTitles(TextView t,TextView t2,TextView t3)
    {
        sendRating(appRatedState,-1,t,t2,t3);
    }

    public boolean isFetching()
    {
        return players[activePlayer].playing.get();
    }

    private ProgressBar progressBar;
    private int songId;

    /**
     * Without a progress bar nothing is recorded; otherwise the time is stored in lastUpdateTime
     * and the bar is made visible.
     */
    public void setUpdateTime(long time)
    {
        if(progressBar==null) return;
        lastUpdateTime = time;
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Handles rendering of a single chart
     */
    public static class ChartLoader
    {
        /**
         * Builds and fills one chart: a header row plus rows whose views and data sit in parallel
         * lists, where index i of every list describes row i.
         */
        TextView moreButton;
        LinearLayout container, contentLayout;
        TextView header;
        HorizontalScrollView scrollContainer;

        /**
         * pageCount is the upper end of the row range that loadChart hides when fewer songs arrive
         * than rows exist, and is lowered to the filled count after that.
         */
        int pageCount, rowCount;
        int chartType;
        String country;

        final int pageSize = 31;

        /**
         * The lists below must hold one entry per row before loadChart runs, because it writes
         * with set and get at index nr - 1 rather than adding.
         */
        ArrayList<ImageView> coverViews = new ArrayList<>();
        ArrayList<TextView> secondaryLabels = new ArrayList<>();
        ArrayList<TextView> authorViews = new ArrayList<>();
        /**
         * pageNumbers receives each song's chatId field and playlistIds its song id; the click
         * listener builds the play-next queue from playlistIds in row order.
         */
        ArrayList<Integer> pageNumbers = new ArrayList<>(), playlistIds = new ArrayList<>();
        ArrayList<Boolean> coverFlags = new ArrayList<>();
        ArrayList<String> captions=new ArrayList<>();
        /**
         * Per row, 1 once a cover load has been posted and 0 when the image is cleared or the row
         * gets new data, so loadVisibleImages posts each load only once while it stays in range.
         */
        ArrayList<Integer> coverLoaded = new ArrayList<>();
        /**
         * Set while a fetch is in flight so a second loadChart call returns at once; cleared in
         * the UI step's finally block, or directly when the keyboard is quitting.
         */
        boolean updating = false;
        int backgroundColor = Color.argb(0, 200, 200, 200);

        /**
         * The country parameter is replaced by the user id when a user chart asks for "0", so the
         * My Songs label check below matches that case.
         */
        ChartLoader(Context context, int rows, int category, int pages,String country)
        {
            rowCount = rows;
            this.chartType = category;
            this.pageCount = pages;
            this.country = country;
            if(chartType==CAT_USER && country.equals("0"))country =Keyboard.companion.getUserId()+"";

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            LinearLayout headLayout = new LinearLayout(context);
            headLayout.setBackgroundColor(backgroundColor);
            headLayout.setOrientation(LinearLayout.HORIZONTAL);
            headLayout.setPadding(0, Keyboard.companion.dp(2.0), 0, 0);

            String headLabel = "";

            // Picks the header text per category; the year chart fills the current year into its
            // template, and categories not listed here keep the empty label.
            if (chartType == CAT_SUBSCRIPTIONS) headLabel = Keyboard.companion.getString(R.string.Subscriptions);
            else if (chartType == CAT_RECOMMENDED) headLabel = Keyboard.companion.getString(R.string.Recommended);
            else if (chartType == CAT_YEAR)
                headLabel = AppUtils.fillDollarTemplate(Keyboard.companion.getString(R.string.Top2018),
                        Calendar.getInstance().get(Calendar.YEAR)+"");
            else if (chartType == CAT_NEWCOMER) headLabel = ResourcesKt.getStringRes(R.string.LatestUploads);
            else if (chartType == CAT_FAVORITES) headLabel = Keyboard.companion.getString(R.string.Favorites);
            else if (chartType == CAT_WEEK) headLabel = Keyboard.companion.getString(R.string.WeekCharts);
            else if (chartType == CAT_TOP) headLabel = Keyboard.companion.getString(R.string.TopCharts);
            else if (chartType == CAT_CLASSICS) headLabel = Keyboard.companion.getString(R.string.Classics);
            else if (chartType == CAT_TRENDING) headLabel = Keyboard.companion.getString(R.string.Trending);
            else if(chartType==CAT_USER && country.equals(Keyboard.companion.getUserId()+""))
            headLabel = Keyboard.companion.getString(R.string.MySongs);

            // Ranking categories get the "charts of" suffix plus a clickable country selector
            // showing the country name and a down triangle; the recommended, filter, favorites,
            // subscription and user charts show only the plain label.
            if (chartType != CAT_RECOMMENDED && chartType != CAT_FILTER && chartType != CAT_FAVORITES && chartType != CAT_SUBSCRIPTIONS && chartType!=CAT_USER)
            {
                headLabel = headLabel + " " + ResourcesKt.getStringRes(R.string.ChartsOf) + " ";
            }
            TextView headTxt = Keyboard.companion.makeLabel(context, headLabel, 5.9);
            headLayout.addView(headTxt);
            if (chartType != CAT_RECOMMENDED && chartType != CAT_FILTER && chartType != CAT_FAVORITES && chartType != CAT_SUBSCRIPTIONS && chartType!=CAT_USER)
            {
                header = Keyboard.companion.makeLabel(context, CountryLookup.forCode(country).name + " \u25be", 5.9);
                header.setClickable(true);
                header.setBackgroundColor(Color.argb(80, 220, 220, 220));
                header.setPadding(Keyboard.companion.dp(1.0), 0, Keyboard.companion.dp(1.0), 0);
                headLayout.addView(header);
            }
            container.addView(headLayout);
        }

        /**
         * Fetches the chart contents in the background and fills the existing rows with them
         */
        private void loadChart(final Context context, final int delay,final ChartsPanel panel)
        {
            // The number of existing rows sets how many songs are requested from the server.
            final int rowTotal = coverViews.size();
            AppUtils.log("Chart: Updating previews with type " + chartType + " and country " + country + " authors is " + authorViews.size() + " and titles is " + secondaryLabels.size());
            AppUtils.log("URL: Rows is " + rowTotal);
            // Maps the category to the chart name sent to fetchChart; any category not listed,
            // CAT_TOP among them, falls back to "topcharts", and the year chart sends the current
            // year as its name.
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
                type = Calendar.getInstance().get(Calendar.YEAR)+"";
            }
            final String itemId = type;
            // The type is worked out before this check, but nothing is fetched while an earlier
            // fetch is still running.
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
                    // An interrupted sleep is ignored and the fetch goes ahead at once.
                    if (delay > 0)
                        try
                        {
                            Thread.sleep(delay);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    String currentCountry;
                    // An empty country is sent as "all".
                    if(country.equals("")) currentCountry = "all";else currentCountry =country;
                    final ArrayList<String> items;
                    // Favorites come from the local FavoriteStore, not the server; the genre and
                    // user charts send "all" as the country and put the country or user id in the
                    // fourth argument instead.
                    if (chartType == CAT_FAVORITES)
                        items = FavoriteStore.toList();
                    else
                    {
                        if (chartType == CAT_GENRE)
                            items = Keyboard.companion.fetchChart(itemId, rowTotal, "all", currentCountry);
                        else
                            if(chartType==CAT_USER)
                            items = Keyboard.companion.fetchChart(itemId, rowTotal, "all", Keyboard.companion.getUserId()+"");
                        else items = Keyboard.companion.fetchChart(itemId, rowTotal, currentCountry, "");
                        // Each song takes 12 consecutive strings, so the logged line count is the
                        // list size divided by 12.
                        AppUtils.log("Chart: Received " + (items.size() / 12) + " lines! For " + itemId);
                    }

                    // The UI update is posted only while the keyboard is not quitting, and casts
                    // the context to Activity to reach its UI thread.
                    if(!Keyboard.companion.isQuitting())
                        ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try {
                                AppUtils.log("Updating NOW! Got " + items.size() + " rows!");
                                int nr = 1;
                                // Reads one 12-field record per step and ignores a trailing
                                // partial one: for 40 strings it reads at 0, 12 and 24, then stops
                                // because 36 + 11 is not below 40.
                                for (int i = 0; i + 11 < items.size(); i += 12) {
                                    // Field 0 is the song id; for the subscription chart the
                                    // highest id seen is stored through setLastAboId.
                                    final int id = Integer.valueOf(items.get(i));
                                    if (id > Keyboard.companion.getLastAboId() && chartType == CAT_SUBSCRIPTIONS) {
                                        Keyboard.companion.setLastAboId(id);
                                    }
                                    // Compares before the filters below and uses the current nr,
                                    // which is the row this song takes if it passes them.
                                    if (panel != null && id == panel.appRatedState)
                                        panel.selectedIndex = nr;
                                    final String author = items.get(i + 1);
                                    final String title = items.get(i + 2);
                                    // Field 3 is parsed and thrown away, so a non-numeric value
                                    // raises an exception that ends the whole update in the catch
                                    // block below.
                                    Float.valueOf(items.get(i + 3));
                                    final String coverUrl = items.get(i + 4);
                                    final int comments = Integer.valueOf(items.get(i + 5));
                                    final int likes = Integer.valueOf(items.get(i + 6));
                                    final int likes2 = Integer.valueOf(items.get(i + 7));
                                    // Field 8 is kept as the caption and used as the country code
                                    // for the row's flag; field 11 equal to 1 marks that the song
                                    // has a cover.
                                    final String genre = String.valueOf((Object) items.get(i + 8));
                                    final int chatId = Integer.valueOf(items.get(i + 9));
                                    final int count = Integer.valueOf(items.get(i + 10));


                                    int cover = Integer.valueOf(items.get(i + 11));
                                    AppUtils.log("Cover was " + cover);
                                    boolean found = cover == 1;
                                    boolean hasCover = found;
                                    boolean votedId = true;

                                    // For the recommended chart a song is skipped when it is a
                                    // favorite, belongs to the logged-in user (only if the user id
                                    // is positive), or was already listened to; every other chart
                                    // shows every record.
                                    if (chartType == CAT_RECOMMENDED) {
                                        votedId = true;
                                        for (int f : FavoriteStore.ids) {
                                            if (f == id) {
                                                votedId = false;
                                            }
                                        }
                                    }

                                    // The user's own songs are not recommended to them
                                    if (chartType == CAT_RECOMMENDED && chatId == Keyboard.companion.getUserId() && Keyboard.companion.getUserId() > 0L) {
                                        votedId = false;
                                    }

                                    if (chartType == CAT_RECOMMENDED && Keyboard.companion.getListened().contains(id)) {
                                        AppUtils.log("Listened: Not showing " + title + " because we listened to " + id);
                                        votedId = false;
                                    }

                                    // Only shown songs advance nr, so skipped records leave no
                                    // gaps: if the second of three records is skipped, the third
                                    // fills row 2.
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

                                        // Each cover sits in a RelativeLayout whose third child is
                                        // the flag image, and that layout's parent is the row cell
                                        // that gets hidden later.
                                        RelativeLayout cnt = (RelativeLayout) coverViews.get(nr - 1).getParent();
                                        ImageView flag = (ImageView) cnt.getChildAt(2);
                                        flag.setImageResource(CountryLookup.forCode(genre).flagResource(context));

                                        final ImageView cover2 = coverViews.get(nr - 1);

                                        final boolean hasCover2 = found;
                                        // The listener captures this record's fields, so a click
                                        // describes the song as it was when the row was filled.
                                        coverViews.get(nr - 1).setOnClickListener(new View.OnClickListener()
                                        {
                                            public void onClick(View clicked)
                                            {
                                                // Saves the vertical scroll position, records the
                                                // song as current and moves the highlight from the
                                                // previously clicked cover to this one.
                                                panel.pageIndex2 = panel.scrollView.getScrollY();
                                                panel.appRatedState = id;
                                                panel.chart = new ChartEntry(id, chatId, title, author, coverUrl, likes, likes2, comments, genre, count,hasCover2);
                                                if (panel.coverImage != null) panel.coverImage.setBackgroundColor(0);
                                                panel.coverImage = cover2;
                                                panel.coverImage.setBackgroundColor(Color.argb(200, 255, 255, 255));

                                                panel.chartLoader = loader;

                                                if (handler == null) handler = new Handler();

                                                // Pending callbacks are dropped before a new song is
                                                // chosen.
                                                handler.removeCallbacksAndMessages(null);
                                                if (!autoClicking)
                                                {
                                                    // Locked because selectedIds is static and shared
                                                    // with other code; the queue becomes the ids after
                                                    // the clicked one in chart order, e.g. playlistIds
                                                    // 5, 8, 3, 9 and a click on 8 give 3, 9.
                                                    synchronized (selectedIds)
                                                    {
                                                        selectedIds.clear();
                                                        //Only add following songs:
                                                        AppUtils.log( "Clearing playnext.");
                                                        boolean found=false;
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

                                    // The recommended chart fetches and filters records, so it
                                    // stops as soon as every existing row has been filled.
                                    if (chartType == CAT_RECOMMENDED && nr-1 >= rowTotal)
                                    {
                                        AppUtils.log("Chart: Aborting because nr was " + nr + " while rows was " + rowTotal + "!");
                                        break;
                                    }
                                }

                                // Covers are requested only after the rows hold their new ids and
                                // flags, since loadCover reads them from the lists.
                                loadVisibleImages(panel);
                                // With 31 rows and pageCount 31 but only 25 filled (nr is 26),
                                // rows 30 down to 25 are hidden and removed from every list, and
                                // pageCount becomes 25; going from the end keeps lower indices
                                // valid while removing.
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
                                // Any parse or view error is only logged; the rows filled before
                                // it keep their new data.
                                AppUtils.log("Chart: Exception: " + AppUtils.stackTraceString(e1));
                            } finally {
                                updating = false;
                            }
                        }
                    });
                    else {
                                        // The update is dropped, but updating is still reset so a
                                        // later loadChart call is not blocked.
                                        AppUtils.log("Chart: Keyboard quitting - not doing the update!");
                                updating = false;
                    }
                }
            }).start();
        }

        private void loadVisibleImages(final ChartsPanel panel)
        {
            AppUtils.log("Updating: Loading visible images!");
            // Covers are loaded only within about seven cover widths either side of the visible
            // horizontal window: with width 100, scroll 0 and a 1000 wide view, a cell at x 1800
            // is out of range and its image is cleared.
            int scrollX = scrollContainer.getScrollX();
            for(int i = 0; i < coverViews.size(); ++i)
            {


                LinearLayout layout = (LinearLayout)coverViews.get(i).getParent().getParent();
                float xPos = layout.getX();
                float width = coverViews.get(i).getWidth();
                if(scrollX > width + xPos + width * 7.0F || scrollContainer.getWidth() + scrollX + width * 7.0F < xPos)
                {
                    // This cover is out of view
                    if (coverViews.get(i).getDrawable() != null) {
                        coverViews.get(i).setImageDrawable(null);
                        coverLoaded.set(i, 0);
                    } continue;}
                // This cover should be shown
                if (coverLoaded.get(i) == 0) {
                    // Marked before the load is posted, so repeated scroll updates do not start a
                    // second load for the same row.
                    coverLoaded.set(i, 1);
                    final int i2 = i;
                    ((Activity) panel.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the row's caption, view, chatId, song id and cover flag to
                            // the panel's loadCover, with a 31 dp size.
                            panel.loadCover(captions.get(i2),coverViews.get(i2),pageNumbers.get(i2),playlistIds.get(i2),coverFlags.get(i2),Keyboard.companion.dp(31.0));
                        }
                    });
                    AppUtils.log("Updating: Loading cover for " + pageNumbers.get(i) + " and " + playlistIds.get(i));
                }

            }
        }

    }

    private ScrollView scrollView;
    public LinearLayout container2;
    public SlidePanel popin;
    TextView titleView;
    EditText searchField2;
    ImageView coverImage;
    int pageIndex2 = 0;

    private long lastUpdateTime = 0;

    boolean loading = false;

    /**
     * Holds the fields of the last clicked song, copied from one fetched chart record; the field
     * names follow the constructor's parameters.
     */
    public static class ChartEntry
    {
        /**
         * The no-argument form leaves every field at zero, empty text or false.
         */
        ChartEntry() {}
        ChartEntry(int songId,int chatId,String title, String artist, String coverUrl, int likes,int likes2, int comments,String genre,int count,boolean hasCover)
        {
            this.songId = songId;
            this.chatId=chatId;
            this.title=title;
            this.artist=artist;
            this.coverUrl=coverUrl;
            this.likes=likes;
            this.likes2=likes2;
            this.comments=comments;
            this.genre=genre;
            this.count=count;
            this.hasCover = hasCover;
        }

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

    }

    /**
     * Replaced by a new entry on each cover click.
     */
    ChartEntry chart;

}
