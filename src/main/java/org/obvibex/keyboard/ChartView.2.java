/*
 * Builds and refreshes a keyboard panel that lists chart entries in a scrollable table. buildChart
 * has two paths. If chartType2 already equals TYPE_CHARTS, it only refreshes the rows. Otherwise
 * it clears the container and builds a header row of controls, then a scroll view holding a hint,
 * the table and a "More" button, and finally loads the chart for the current category. The
 * handlers share the instance state: maxRows sets how many rows a refresh asks for, selectedIndex
 * picks the entry for the comments button, songs holds the listed entries and countryCode chooses
 * the region label.
 */
package org.obvibex.keyboard;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import org.obvibex.keyboardpro.R;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.ResourcesKt;

public class ChartView {

    /**
     * Static, so the one list is shared by every ChartView instance.
     */
    static final ArrayList<Integer> selectedIds = new ArrayList<>();
    static Handler handler;
    /**
     * Category value for which the region button and its "Charts of" label are hidden after the
     * header is built.
     */
    static int CAT_FAVORITES = 5;
    static int CAT_ALL = 7;
    /**
     * Marker stored in chartType2 once the charts panel is built, so that later buildChart calls
     * take the refresh-only path.
     */
    static int TYPE_CHARTS = 3;
    RelativeLayout rootLayout;
    LinearLayout container;
    private TextView chartHint;
    private Button buttonShare;
    private Button buttonPlay;
    private Button buttonSave;
    private ToggleButton favoriteToggle;
    private TextView authorView;
    private ImageView chartIcon;
    private ScrollView chartScroll;
    TableLayout chartTable;
    ImageButton prevButton;
    ImageButton downloadButton;
    RelativeLayout likesBar;
    ImageButton firstButton;
    ImageButton actionButton;
    TextView titleView;
    public LinearLayout container2;
    int pageIndex2 = 0;
    boolean loading = false;
    /**
     * -1 means no entry is selected; the comments button acts only when this is above zero.
     */
    int selectedIndex = -1;
    /**
     * Row limit used by refreshChart calls; each "More" tap adds 20, so it goes 10, 30, 50 and so
     * on.
     */
    int maxRows = 10;
    /**
     * Category handed to loadChart when the panel is first built, and compared with CAT_FAVORITES
     * to hide the region controls.
     */
    int category = 1;
    /**
     * An empty value makes the region button read the "the world" string; any other value is
     * looked up through CountryLookup for a display name.
     */
    String countryCode = "";
    public ArrayList<ChartEntry> songs = new ArrayList<>();
    Context context;
    /**
     * Starts at 0, which differs from TYPE_CHARTS (3), so the first buildChart call always builds
     * the full panel.
     */
    int chartType2;

    // Builds the charts panel (header bar with region picker and action buttons, and the
    // scrollable table of chart rows), or only refreshes it when it is already shown.
    private void buildChart(boolean preservePosition) {
        AppUtils.log("Chart: Creating with " + preservePosition);
        // Refresh-only path: the views already exist, so only the rows are redrawn. With
        // preservePosition false the root layout is also made visible; with true its visibility is
        // left unchanged.
        if (this.chartType2 == TYPE_CHARTS) {
            this.refreshChart(0, 0, null);
            if (!preservePosition) {
                this.rootLayout.setVisibility(View.VISIBLE);
            }
            AppUtils.log("Charts Type was already " + this.chartType2);
        } else {
            // Old views are cleared first, and chartType2 is set before the build, so a repeated
            // call never stacks a second header and table in the container.
            this.container.removeAllViews();
            this.chartType2 = TYPE_CHARTS;
            AppUtils.log("Charts Type is now " + this.chartType2);
            LinearLayout layoutCharts = new LinearLayout(this.context);
            // Gravity 17 is CENTER and orientation 0 is horizontal; -1 and -2 in the layout params
            // are MATCH_PARENT and WRAP_CONTENT, so the header row spans the full width and wraps
            // its height.
            layoutCharts.setGravity(17);
            layoutCharts.setOrientation(0);
            RelativeLayout.LayoutParams lpCharts = new RelativeLayout.LayoutParams(-1, -2);
            lpCharts.setMargins(0, 0, 0, 0);
            layoutCharts.setLayoutParams(lpCharts);
            this.container.addView(layoutCharts);

            this.chartIcon = new ImageView(this.context);
            this.chartIcon.setImageResource(R.drawable.chartsicon);
            // The icon is a 25dp square, converted through scaleDp, with a 5dp gap on its right.
            LayoutParams iconParams = new LayoutParams(
                    this.scaleDp(25), this.scaleDp(25));
            iconParams.setMargins(0, 0, this.scaleDp(5), 0);
            this.chartIcon.setLayoutParams(iconParams);
            layoutCharts.addView(this.chartIcon);
            Button buttonCharts = this.createChartButton(Keyboard.instance.localize(R.string.TopCharts) + " ▾");
            layoutCharts.addView(buttonCharts);

            this.authorView = new TextView(this.context);
            this.authorView.setText(R.string.ChartsOf);
            this.authorView.setPadding(Keyboard.instance.dpToPx(5.0F), 0, Keyboard.instance.dpToPx(5.0F), 0);
            this.authorView.setTextColor(Color.rgb(30, 30, 30));
            this.authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.scaleDp(15));
            layoutCharts.addView(this.authorView);
            this.buttonShare = new Button(this.context);
            this.buttonShare.setBackgroundColor(Color.argb(70, 255, 255, 255));
            this.buttonShare.setPadding(this.scaleDp(5), 0, this.scaleDp(5), 0);
            // The label reflects countryCode at build time, with " ▾" appended to show it opens a
            // picker; the refresh-only path does not rebuild this text.
            String region = this.countryCode.equals("") ? ResourcesKt.getStringRes(R.string.theworld) : CountryLookup.find(this.countryCode).getName();
            region += " ▾";
            this.buttonShare.setText(region);
            this.buttonShare.setTextColor(Color.rgb(30, 30, 30));
            this.buttonShare.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.scaleDp(18));
            // Holds the instance in a local so the anonymous listener can pass it to the static
            // showRegionPicker.
            ChartView chart = this;
            this.buttonShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChartView.showRegionPicker(chart, null);
                }
            });
            layoutCharts.addView(this.buttonShare);
            // An empty zero-width view with layout weight 0.4 takes a share of the row's leftover
            // width, pushing the views added after it to the right.
            View spaceCharts = new TextView(this.context);
            spaceCharts.setLayoutParams(new LayoutParams(0, -2, 0.4F));
            layoutCharts.addView(spaceCharts);
            layoutCharts.addView(this.createSearchBar());
            // The check runs after the region button and label are added, so in the favorites
            // category they stay in the row but take no space.
            if (this.category == CAT_FAVORITES) {
                this.buttonShare.setVisibility(View.GONE);
                this.authorView.setVisibility(View.GONE);
            }
            // The text is the same whether checked or not, so only the toggle's checked state
            // changes; each change is passed straight to setPlayAll.
            this.favoriteToggle = new ToggleButton(this.context);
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
                    ChartView.this.setPlayAll(ChartView.this.context, isChecked);
                }
            });
            layoutCharts.addView(this.favoriteToggle);
            // Created hidden, like the rating and move controls below; nothing in buildChart makes
            // them visible. A tap opens the song menu with a null entry, anchored to this button.
            this.downloadButton = new ImageButton(this.context);
            this.downloadButton.setImageResource(R.drawable.download);
            this.downloadButton.setScaleType(ScaleType.FIT_CENTER);
            LayoutParams downloadParams = new LayoutParams(
                    this.scaleDp(36), this.scaleDp(33));
            this.downloadButton.setLayoutParams(downloadParams);
            this.downloadButton.setVisibility(View.GONE);
            this.downloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChartView.this.showSongMenu(ChartView.this.context, null, ChartView.this.downloadButton);
                }
            });
            layoutCharts.addView(this.downloadButton);
            // A fixed-size 36x33dp box that layers the comments button with a text view centered
            // vertically on top of it.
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
                    // songs.get throws if selectedIndex is not below songs.size(), so any code
                    // that sets selectedIndex must keep it within the list.
                    if (ChartView.this.selectedIndex > 0) {
                        ChartView.this.showComments((Activity) ChartView.this.context, ChartView.this.songs.get(ChartView.this.selectedIndex));
                    }
                }
            });
            this.likesBar.addView(this.firstButton);
            this.titleView = Keyboard.instance.createTextView(this.context, "22", 13);
            this.titleView.setPadding(0, 0, 0, this.scaleDp(6));
            this.titleView.setGravity(17);
            RelativeLayout.LayoutParams centerLayoutParams =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            centerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            this.likesBar.addView(this.titleView, centerLayoutParams);
            // The thumb-up button calls onRatePlusClicked and the thumb-down button calls
            // updateTitles; both pass nulls for their three TextView arguments.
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
                    ChartView.this.onRatePlusClicked((TextView) null, (TextView) null, (TextView) null);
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
                    ChartView.this.updateTitles(null, null, null);
                }
            });
            layoutCharts.addView(this.actionButton);
            // The arrow buttons call moveUp and moveDown; they start hidden.
            this.buttonPlay = new Button(this.context);
            this.buttonPlay.setText(" ⬆ ");
            this.buttonPlay.setTypeface(null, Typeface.BOLD);
            this.buttonPlay.setVisibility(View.GONE);
            this.buttonPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChartView.this.moveUp();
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
                    ChartView.this.moveDown();
                }
            });
            layoutCharts.addView(this.buttonSave);
            // The scroll view is added to the container after the header row, so the header stays
            // outside the scrolled area.
            this.chartScroll = new ScrollView(this.context);
            this.container.addView(this.chartScroll);
            LinearLayout chartContainer = new LinearLayout(this.context);
            chartContainer.setOrientation(1);
            chartContainer.setPadding(0, Keyboard.instance.dpToPx(3.0F), 0, 0);
            AppUtils.log("Setting charthint.");
            // The hint starts empty and hidden, above the table in the same scrolled column.
            this.chartHint = Keyboard.instance.createHintView(this.context, "", 5.0);
            this.chartHint.setVisibility(View.GONE);
            chartContainer.addView(this.chartHint);
            this.chartTable = this.createRecordingTable();
            chartContainer.addView(this.chartTable);
            this.chartScroll.addView(chartContainer);
            // The button row is appended inside the scrolled column after the table, so "More" is
            // reached by scrolling to the end of the rows.
            LinearLayout chartButtonsLayout = new LinearLayout(this.context);
            chartButtonsLayout.setPadding(0, Keyboard.instance.dpToPx(5.0F), 0, 0);
            chartButtonsLayout.setLayoutParams(
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            chartContainer.addView(chartButtonsLayout);
            Button moreButton = new Button(this.context);
            moreButton.setText(Keyboard.instance.localize(R.string.ChatMore) + "...");
            moreButton.setPadding(Keyboard.instance.dpToPx(25.0F), 0, Keyboard.instance.dpToPx(25.0F), 0);
            moreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A tap raises the row limit before refreshing. For example, 10 becomes 30,
                    // and refreshChart(0, 0, null) then asks for up to 30 rows.
                    ChartView.this.maxRows += 20;
                    ChartView.this.refreshChart(0, 0, null);
                }
            });
            moreButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.scaleDp(11));
            chartButtonsLayout.addView(moreButton, new LinearLayout.LayoutParams(-2, -1));
            this.addToolbarButtons(chartButtonsLayout);
            // Called last, after the hint, table and buttons all exist, using the category that
            // was current when the panel was built.
            this.loadChart(this.category, "");
        }
    }

}
