/*
 * Builds a horizontally scrolling strip of chart preview tiles for a keyboard panel, and keeps a
 * static store of favorite entries. ChartLoader.createFavoritesUi1 either creates the scroll view
 * on its first call or resets or extends the existing strip, then returns fixedRoot at once. Tiles
 * are added 10 ms later on the parent's message queue, followed by a "more" button that grows
 * pageCount by 10 and calls the method again. That deferred step also calls loadChart and
 * re-attaches a scroll listener that calls loadVisibleImages. FavoriteStore keeps six static lists
 * aligned by index, and each of its mutators touches all six so that index i describes one entry
 * everywhere.
 */
package org.obvibex.keyboard;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.util.AppUtils;
import app.util.AutoFitTextView;
import app.util.CountryLookup;
import app.util.ImageSelector;
import app.util.SlidePanel;
import java.util.ArrayList;
import org.obvibex.keyboardpro.R;

// Used here, declared elsewhere in this class: ChartLoader.loadChart(Context, int, ChartsPanel),
// ChartLoader.loadVisibleImages(ChartsPanel) and showRegionPicker(ChartsPanel, ChartLoader).
public class ChartsPanel {

    static RelativeLayout overlayLayout;
    static Handler handler;

    final static ArrayList<Integer> selectedIds = new ArrayList<>();


    static ArrayList<Long> subscriptionIds = new ArrayList<>();

    static boolean enabled = true;

    /**
     * Chart category codes compared with ChartLoader.chartType; a tile shows its rank caption only
     * when chartType is CAT_TOP, CAT_WEEK, CAT_YEAR, CAT_CLASSICS or CAT_TRENDING, so CAT_OTHER
     * and any unlisted code hide it.
     */
    static int CAT_TOP = 1;
    static int CAT_WEEK = 2;
    static int CAT_OTHER = 7;
    static int CAT_YEAR = 11;
    static int CAT_CLASSICS = 12;
    static int CAT_TRENDING = 13;

    TextView titleView;

    EditText searchField2;

    public SlidePanel popin;

    public LinearLayout contentLayout;
    public LinearLayout listLayout;

    int pageIndex2 = 0;

    ImageSelector imageSelector = new ImageSelector(true, 500);

    boolean loading = false;



    /**
     * Alpha 120 of 255 makes this light grey roughly 47% opaque.
     */
    int overlayColor = Color.argb(120, 220, 220, 220);

    int pageSize = 10;

    Context context;

    /**
     * Owns one horizontal strip of chart tiles, built and extended by createFavoritesUi1, plus
     * per-tile state kept in index-aligned lists.
     */
    public static class ChartLoader {

        HorizontalScrollView scrollView;


        LinearLayout fullLayout;
        TextView header;
        TextView more;

        /**
         * Views of each tile, appended in tile order, so index i in these lists and in the item
         * lists below refers to the same tile.
         */
        ArrayList<ImageView> coverLayouts = new ArrayList<>();
        ArrayList<TextView> secondaryLabels = new ArrayList<>();
        ArrayList<TextView> titleLabels = new ArrayList<>();

        /**
         * Per-tile data slots, filled with placeholder values when a tile is created: 0 for ids
         * and positions, false, an empty title, and -1 for itemImageReady.
         */
        ArrayList<Integer> itemPosition = new ArrayList<>();
        ArrayList<Integer> itemId = new ArrayList<>();
        ArrayList<Boolean> itemIsMovie = new ArrayList<>();
        ArrayList<String> itemTitle = new ArrayList<>();

        ArrayList<Integer> itemImageReady = new ArrayList<>();

        /**
         * pageCount is the number of tiles the strip should hold; chartType only decides whether
         * rank captions are visible.
         */
        int pageCount, chartType;
        /**
         * Must already be assigned before the first createFavoritesUi1 call, because the new
         * scroll view is added to it and it is the value returned.
         */
        LinearLayout fixedRoot;

        /**
         * Kept so that each rebuild can unregister the previous listener before adding a new one,
         * leaving one listener on the observer.
         */
        ViewTreeObserver.OnScrollChangedListener scrollListener;

        public LinearLayout createFavoritesUi1(int start, ChartsPanel panel, final ViewGroup parent) {

            AppUtils.log("Adding images: we plan it 1!");

            // The header click handler is wired only on a fresh build (start 0), not when a page
            // is appended.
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

            // oldpos records the offset to restore after appending. When reversed, it is scrollX.
            // Otherwise it is the distance from the right end: with content width 1000 and scrollX
            // 300, oldpos is 700.
            if (scrollView != null) {
                if (CountryLookup.reversed)
                    oldpos = scrollView.getScrollX();
                else
                    oldpos = scrollView.getChildAt(0).getWidth() - scrollView.getScrollX();

                // A fresh build removes every tile and clears all per-tile lists, so indexes
                // restart at 0. It also detaches fixedRoot from its parent, which must currently
                // exist and be a LinearLayout or this cast and call fail.
                if (start == 0) {
                    fullLayout.removeAllViews();
                    AppUtils.log("Chart: Creating previews");
                    ((LinearLayout) fixedRoot.getParent()).removeView(fixedRoot);
                    coverLayouts.clear();
                    secondaryLabels.clear();
                    titleLabels.clear();
                    itemIsMovie.clear();
                    itemId.clear();
                    itemPosition.clear();
                    itemImageReady.clear();
                    itemTitle.clear();
                }
                else
                    fullLayout.removeView(more);
            }
            else {
                // First call: nothing has scrolled yet, so oldpos is 0. The scroll view is placed
                // inside fixedRoot only here.
                scrollView = new HorizontalScrollView(panel.context);
                fullLayout = new LinearLayout(panel.context);
                fullLayout.setOrientation(LinearLayout.HORIZONTAL);
                fullLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                fullLayout.setPadding(0, 0, 0, Keyboard.Ui.dp(4.0F));
                scrollView.addView(fullLayout);
                fixedRoot.addView(scrollView);
                AppUtils.log("Chart: Filling FullLayout");
                oldpos = 0;
            }



            // Alias used inside the Runnable, where this would refer to the Runnable.
            final ChartLoader loader = this;

            // Tiles are built after a 10 ms delay, so the returned fixedRoot does not yet contain
            // the tiles of this round.
            parent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For an appended page only the new tiles are built. The more button raises
                    // pageCount from 10 to 20 and passes start 10, so l is 10 and i runs from 10
                    // to 19.
                    int l = 0;
                    if (start > 0)
                        l = pageCount - start;
                    for (int i = l; i < loader.pageCount; i++) {

                        // One placeholder is pushed into every item list per tile, keeping them
                        // the same length as coverLayouts.
                        itemTitle.add("");

                        itemIsMovie.add(false);
                        itemImageReady.add(-1);

                        itemId.add(0);
                        itemPosition.add(0);

                        LinearLayout mainLayout = new LinearLayout(panel.context);

                        mainLayout.setOrientation(LinearLayout.VERTICAL);

                        RelativeLayout coverLayout = new RelativeLayout(panel.context);
                        ImageView cover = new ImageView(panel.context);
                        // Each cover starts with the loadingrect drawable and a transparent
                        // background.
                        cover.setImageResource(R.drawable.loadingrect);
                        cover.setBackgroundColor(Color.TRANSPARENT);
                        boolean rtl = CountryLookup.rightToLeft;
                        cover.setPadding(Keyboard.Ui.dp(2.5F), 0, Keyboard.Ui.dp(2.5F), 0);
                        coverLayouts.add(cover);
                        coverLayout.addView(cover, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                        TextView caption2 = new TextView(panel.context);
                        // Rank text is i+1, so numbering continues across pages: the first
                        // appended tile after ten shows "11.".
                        caption2.setText((i+1) + ".");
                        caption2.setBackgroundColor(Color.argb(100, 255, 255, 255));
                        caption2.setPadding(Keyboard.Ui.dp(3.0F), Keyboard.Ui.dp(1.0F), Keyboard.Ui.dp(3.0F), Keyboard.Ui.dp(1.0F));
                        caption2.setTextColor(Color.argb(200, 0, 0, 0));
                        caption2.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Ui.scale(5.0));
                        // Rank numbers only appear on ranked charts
                        if (chartType != CAT_TOP && chartType != CAT_CLASSICS && chartType != CAT_TRENDING && chartType != CAT_YEAR && chartType != CAT_WEEK)
                            caption2.setVisibility(View.GONE);
                        coverLayout.addView(caption2);

                        // No image is set here; the view is a 7-unit square anchored to the
                        // cover's top-right corner.
                        ImageView circle = new ImageView(panel.context);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Keyboard.Ui.scale(7.0), Keyboard.Ui.scale(7.0));
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.setMargins(Keyboard.Ui.dp(2.5F), Keyboard.Ui.dp(0.0F), Keyboard.Ui.dp(2.5F), 0);
                        circle.setImageAlpha(200);
                        coverLayout.addView(circle, params);

                        // The cover area is a 31 by 31 scale-unit square, with two 5-unit text
                        // rows beneath it.
                        mainLayout.addView(coverLayout, Keyboard.Ui.scale(31.0), Keyboard.Ui.scale(31.0));

                        AutoFitTextView nameView = new AutoFitTextView(panel.context);
                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Ui.scale(4.0));
                        if (CountryLookup.rightToLeft)
                            nameView.setPadding(Keyboard.Ui.dp(5.0F), 0, 0, 0);
                        else
                            nameView.setPadding(0, 0, Keyboard.Ui.dp(5.0F), 0);
                        nameView.setPadding(0, 0, 0, 0);
                        nameView.setGravity(Gravity.CENTER_VERTICAL);
                        nameView.setTextColor(Color.rgb(50, 50, 50));
                        mainLayout.addView(nameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Keyboard.Ui.scale(5.0)));
                        titleLabels.add(nameView);
                        nameView.setSingleLine(true);
                        nameView.setGravity(Gravity.TOP);
                        nameView.setIncludeFontPadding(false);
                        nameView.setLineSpacing(0, 0);
                        nameView.setFocusable(true);
                        nameView.setFocusableInTouchMode(true);


                        // Second text row of each tile, with its padding on the side chosen by the
                        // rightToLeft flag.
                        final AutoFitTextView artistView = new AutoFitTextView(panel.context);
                        artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Ui.scale(4.0));
                        artistView.setTextColor(Color.rgb(50, 50, 50));
                        if (CountryLookup.rightToLeft)
                            artistView.setPadding(Keyboard.Ui.dp(5.0F), 0, 0, 0);
                        else
                            artistView.setPadding(0, 0, Keyboard.Ui.dp(5.0F), 0);
                        mainLayout.addView(artistView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Keyboard.Ui.scale(5.0)));
                        secondaryLabels.add(artistView);
                        artistView.setSingleLine(true);
                        artistView.setGravity(Gravity.CENTER_VERTICAL);
                        artistView.setIncludeFontPadding(false);
                        artistView.setLineSpacing(0, 0);

                        fullLayout.addView(mainLayout);
                    }

                    // A new more button is built on every round; the else branch above removes the
                    // previous one first, so only one stays at the end of the strip.
                    more = Keyboard.Ui.createTextView(panel.context, Keyboard.Ui.getString(R.string.ChatMoreReal) + "...");
                    more.setGravity(Gravity.CENTER);
                    more.setTextColor(Color.rgb(200, 200, 200));
                    more.setBackgroundColor(Color.rgb(90, 90, 90));
                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // pageCount is raised before the call so that the deferred step
                            // computes l = pageCount - 10 and builds just the ten new tiles.
                            pageCount += 10;
                            createFavoritesUi1(10, panel, parent);
                        }
                    });

                    // Height is 31 units minus 2 dp with a 2 dp top margin, so the button's bottom
                    // lines up with the 31-unit covers.
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(Keyboard.Ui.scale(29.0), Keyboard.Ui.scale(31.0) - Keyboard.Ui.dp(2.0F));
                    params3.setMargins(Keyboard.Ui.scale(0.0), Keyboard.Ui.dp(2.0F), Keyboard.Ui.dp(0.0F), Keyboard.Ui.dp(0.0F));

                    fullLayout.addView(more, params3);


                    // Called only after every tile and list slot for this round exists.
                    loadChart(panel.context, 0, panel);

                    // Only when appending, a one-shot layout listener restores the position once
                    // the wider content has been measured. It removes itself first so later
                    // layouts do not scroll again. In the non-reversed case, with new width 1500
                    // and oldpos 700, it scrolls to 1500 - 700 - 30 = 770.
                    if (start > 0)
                        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                scrollView.removeOnLayoutChangeListener(this);

                                if (CountryLookup.reversed)
                                    scrollView.scrollTo(oldpos + 30, 0);
                                else
                                    scrollView.scrollTo(scrollView.getChildAt(0).getWidth() - oldpos - 30, 0);
                            }
                        });

                    // Replacing rather than adding avoids stacking one scroll listener per round,
                    // each of which would call loadVisibleImages.
                    if (scrollListener != null)
                        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                    scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            loadVisibleImages(panel);
                        }
                    };
                    scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
                }
            }, 10L);

            return fixedRoot;
        }
    }






    /**
     * Favorites held in six static lists aligned by index, with the newest entry at index 0.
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
         * Removes the first entry whose id matches from all six lists. addEntry never inserts a
         * duplicate id, so at most one entry added through it matches. An unknown id changes
         * nothing.
         */
        public static void removeById(int id) {
            for (int i = 0; i < ids.size(); i++) {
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

        /**
         * Swaps two entries field by field across all lists. If either index is out of range,
         * nothing happens; equal indexes leave the data unchanged.
         */
        public static void swapEntries(int a, int b) {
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

        /**
         * An id already present is ignored, and the existing entry keeps its old fields. The
         * subscriptions argument is stored in kinds.
         */
        public static void addEntry(int id, String name, String subName, String details2, int subscriptions, int order) {
            for (int i : ids)
                if (id == i)
                    return;

            ids.add(0, id);
            names.add(0, name);
            subtitles.add(0, subName);
            details.add(0, details2);
            kinds.add(0, subscriptions);
            orders.add(0, order);
            AppUtils.log("Favorites: Added " + subscriptions);
        }

        /**
         * Flattens each entry into 12 strings: id, name, subtitle, "0", four "-1", detail, kind,
         * "-1" and order. Three entries give 36 strings; an empty store gives an empty list.
         */
        public static ArrayList<String> toList() {
            ArrayList<String> strings = new ArrayList<>();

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

        /**
         * Linear scan comparing each stored id with the argument.
         */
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
         * These accessors share one index space; an index outside 0 to size2()-1 makes
         * ArrayList.get throw IndexOutOfBoundsException.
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
