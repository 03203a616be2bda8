/*
 * Presents a song chart and its helpers: downloadChart fetches a recording by id on a worker
 * thread, loads it into a Recorder and passes it to MP3.export, with its failure cases reported
 * through popups posted to the UI thread. clickMatchingKey replays a click on the cover whose
 * playlist id matches a key, and showRegionPicker draws a modal overlay of flag buttons for
 * choosing a region. All three share the instance's context, which is cast to Activity throughout,
 * and its backStack of close actions. downloadChart also reads the loading flag and the optional
 * buttons. A picked region is written either to a loader's country or to the chart's countryCode,
 * which then triggers a chart reload.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import org.obvibex.keyboard.Keyboard.KeyboardHelper;
import org.obvibex.keyboardpro.R;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.Popup;
import app.util.SlidePanel;

public class ChartView {
        static int divisions = 7;
        /**
         * Chart type value compared with chartType2; clickMatchingKey does nothing unless the two
         * are equal.
         */
        static int MODE_SONG = 2;
        static RelativeLayout overlayLayout;

        int chartType2;

        /**
         * Region code used when showRegionPicker gets no loader: it supplies the title shown at
         * first and is overwritten with the picked code just before the chart is reloaded.
         */
        String countryCode = "";

        /**
         * Cast to Activity wherever UI work, panels or popups are created or posted, so it has to
         * be an Activity instance for those casts to succeed.
         */
        Context context;
        public LinearLayout container2;
        int pageIndex2 = 0;

        /**
         * While true, downloadChart holds back its connection and missing-song popups; the
         * corrupted-file and newer-version popups are shown regardless of this flag.
         */
        boolean loading = false;
        ViewGroup rootView;

        /**
         * Non-empty text here makes clickMatchingKey skip its automatic click.
         */
        EditText searchField2;

        /**
         * Optional controls; downloadChart hides each one that is non-null when a recording turns
         * out to need a newer version.
         */
        ImageButton prevButton, downloadButton, actionButton;
        /**
         * Loading panel; downloadChart dismisses the previous one before creating the next, so
         * only the latest panel is tracked.
         */
        SlidePanel toast;
        ImageView iconView;
        TextView titleView;

        static Handler handler;
        static Recorder[] players;

        /**
         * Close actions for open overlays. showRegionPicker pushes its cancel action here and
         * removes it when the overlay closes, and the same list is handed to each Popup and to
         * MP3.export.
         */
        private ArrayList<Runnable> backStack;
        Runnable onDone;

        /**
         * Used with appRatedState when downloadChart gets no entry: a selectedIndex of 0 aborts
         * the download, otherwise appRatedState serves as the song id.
         */
        int selectedIndex = -1;
        int appRatedState = -1;

        /**
         * Set just before clickMatchingKey fires a cover's click, so the click handler can tell a
         * programmatic click from a user tap.
         */
        static boolean autoClicking = false;

        /**
         * Plain holder for one chart row; the no-argument constructor keeps the field defaults of
         * zero, empty strings and false.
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
             * Arguments map in order onto songId, chatId, title, artist, coverUrl, likes, likes2,
             * comments, genre, count and hasCover. The short names do not match the fields: ch
             * fills likes, li fills likes2 and ra fills count.
             */
            ChartEntry(int s, int c, String ti, String ar, String cov, int ch, int li, int co, String ge, int ra, boolean has) {
                songId = s;
                chatId = c;
                title = ti;
                artist = ar;
                coverUrl = cov;
                likes = ch;
                likes2 = li;
                comments = co;

                genre = ge;
                count = ra;
                hasCover = has;
            }
        }

        static final ArrayList<Integer> selectedIds = new ArrayList<Integer>();

        /**
         * Resolves a song id, then on a new thread downloads the recording, parses it and starts
         * the export, passing done through as the export's completion callback. The id is
         * o.songId, or appRatedState when o is null. For example, with o null, selectedIndex 3 and
         * appRatedState 42, id 42 is downloaded. An id of 0 returns without starting a thread.
         * Views are only touched inside runOnUiThread blocks, because the worker thread must not
         * change them.
         */
        private void downloadChart(final ChartEntry o, final String title, final String artist, final Runnable done) {
            // No entry while the selection index is 0 leaves nothing to download.
            if (selectedIndex == 0 && o == null)
                return;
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
                          // A panel still on screen is dismissed first, so repeated downloads do
                          // not stack loading panels.
                          if (toast != null)
                            toast.dismiss((Activity) context);
                          toast = new SlidePanel((Activity) context,
                                          KeyboardHelper.formatMessage(context, KeyboardHelper.getString(R.string.Loading)),
                              10, 14000L, SlidePanel.dp.getValue());
                            toast.getPanel().setBackgroundColor(Color.argb(100, 200, 255, 200));
                        }
                    });

                    try {
                      // Blocks the worker thread until the file is available locally. The per-song
                      // key chart-<id> separates songs in the cache, while every song is written
                      // under the single local name download.sav, which the loader below reads
                      // right after.
                      AppUtils.downloadWithCache(context,
                                "download.sav",
                                "https://songs.example/keyboard/charts/" + id + ".sav",
                                "chart-" + id, 1440);

                      // This inner try covers only parsing and scheduling the export; failures of
                      // the download itself go to the outer catches.
                      try {
                      // Parsing happens on the worker thread, so only the finished Recorder is
                      // handed to the UI thread.
                      final Recorder j1 = new Recorder(context, KeyboardHelper.currentSettings(), 100);
                      j1.loadFromFile(context, "download.sav");
                      ((Activity) context).
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Exceptions thrown by MP3.export occur on the UI
                                            // thread, outside the worker's try blocks, so they
                                            // need their own catch here.
                                            try {
                                              MP3.export((Activity) context,
                                                      backStack, j1, artist, title, new Runnable() {
                                                        public void run() {
                                                            done.run();
                                                        }
                                                    });
                                            } catch (Exception ex) {
                                              new Popup(context, backStack, "Error creating MP3: could not load the file.", "OK");
                                            }
                                        }
                                    });
                      } catch (IllegalArgumentException ex) {
                        // An IllegalArgumentException while loading is treated as a file from a
                        // newer format. The message names Recorder.fileTag when that tag is set
                        // and gives a generic update hint otherwise.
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
                                              // The Later choice only closes the popup.
                                              public void run() {

                                              }
                                          },
                                                  "Update now!", new Runnable() {
                                              public void run() {
                                            // Update now hands off to KeyboardHelper.openStore
                                            // with an empty argument.
                                            KeyboardHelper.openStore((Activity) context, "");
                                          }
                                          })
                                                  .addImage(context,R.drawable.info, KeyboardHelper.dp(20.0F), KeyboardHelper.dp(20.0F));
                                          // The recording cannot be used, so the previous, action
                                          // and download buttons are hidden; each is null-checked
                                          // because all three are optional.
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
                                          // Any other failure while parsing the file or creating
                                          // the Recorder is reported as a corrupted recording.
                                          new Popup(context,backStack,"The recording is corrupted.", KeyboardHelper.getString(R.string.OK))
                                                  .addImage(context,R.drawable.info, KeyboardHelper.dp(20.0F), KeyboardHelper.dp(20.0F));
                                      }
                                  });
                      }
                    }
                    catch (MalformedURLException ex) {
                      // MalformedURLException extends IOException, so this catch must stay ahead
                      // of the IOException one, or it would never be reached.
                      AppUtils.log("Malformed URL" + ex.getMessage());
                        ((Activity) context).
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (!loading)
                                            new Popup(context,backStack,"There was an error with your internet connection. Check your WiFi and try again.", KeyboardHelper.getString(R.string.OK))
                                                .addImage(context,R.drawable.info, KeyboardHelper.dp(20.0F), KeyboardHelper.dp(20.0F));
                                    }
                                });
                    } catch (IOException ex) {
                        // An IOException whose message begins with the song server's URL prefix is
                        // taken to mean the file is missing on the server. Any other message,
                        // including a null one, is treated as a connection problem.
                        if (ex.getMessage() != null && ex.getMessage().startsWith("https://songs.example/"))
                        {
                          AppUtils.log("File missing");
                            ((Activity) context).
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (!loading)
                                                new Popup(context,backStack,
                                                        "Sorry, but there is a problem with this song. Please try another!", KeyboardHelper.getString(R.string.OK), new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                })
                                                        .addImage(context,R.drawable.info, 60,60);
                                            // The report is sent even while loading is true,
                                            // because the flag guards only the popup.
                                            KeyboardHelper.report("e", "Song " + id + " seems missing!");
                                        }
                                    });
                        }
                        else {
                            ((Activity) context).
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (!loading)
                                                new Popup(context,backStack, "There was an error with your internet connection. Check your WiFi and try again.", KeyboardHelper.getString(R.string.OK))
                                                        .addImage(context,R.drawable.info, KeyboardHelper.dp(20.0F), KeyboardHelper.dp(20.0F));
                                        }
                                    });
                          // Logged on the worker thread, independent of when the posted popup
                          // actually runs.
                          AppUtils.log("IO Exception : " + ex.getMessage());
                        }
                    }
                  }
            }).start();

        }

        /**
         * Selects the song whose playlist id equals selKey by clicking its cover view. It acts
         * only for song charts, with a loader and with no active search text. It relies on
         * playlistIds and coverViews being parallel lists, so that index i in one belongs to index
         * i in the other. Only the first match is clicked.
         */
        private void clickMatchingKey(ChartLoader loader, int selKey)
        {
            if (chartType2 != MODE_SONG)
                return;

            if (loader == null)
                return;
            ((Activity)context).runOnUiThread(new Runnable() { public void run()  {
                // Keep-screen-on is requested before the search check, so it applies even when no
                // click follows; it is posted so it runs on the UI thread whichever thread calls
                // this method.
                rootView.setKeepScreenOn(true);
            }});

            if (searchField2 != null && searchField2.getText().length() > 0)
                return;

            for (int i = 0; i < loader.playlistIds.size(); i++) {
                if (loader.playlistIds.get(i) == selKey) {
                    // The flag is set before the click so the click handler can already read it.
                    autoClicking = true;
                    loader.coverViews.get(i).callOnClick();
                    break;
                }
            }
        }

        /**
         * Builds a modal region chooser over the activity's content: a dimmed full-screen overlay
         * with a centred panel holding a title row and a scrolling list of flag rows. With a
         * loader, the result goes to the loader's country; without one, it goes to the chart's
         * countryCode and the chart is reloaded. Closing by any path in this method clears the
         * overlay's children and hides it.
         */
        public static void showRegionPicker(final ChartView chart, final ChartLoader loader)
        {
            // Start drawing
            final RelativeLayout overlayLayout = new RelativeLayout(chart.context);
            // Clickable so that touches on the dimmed area are consumed instead of reaching the
            // views underneath.
            overlayLayout.setClickable(true);
            overlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
            overlayLayout.setBackgroundColor(Color.argb(150,50,50,50));

            ViewGroup parent = (ViewGroup) ((Activity)chart.context).findViewById(android.R.id.content);
            // The overlay goes into the first child of the content frame, not the frame itself, so
            // that child has to be a ViewGroup able to hold a full-size overlay.
            ViewGroup content = (ViewGroup)parent.getChildAt(0);
            content.addView(overlayLayout);

            // Popup container
            final LinearLayout outer = new LinearLayout(chart.context);
            outer.setGravity(Gravity.CENTER);
            outer.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams sl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            sl.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The top margin is larger than the other three, which keeps the panel lower and clear
            // of the top edge.
            sl.setMargins(KeyboardHelper.dp(18), KeyboardHelper.dp(38), KeyboardHelper.dp(18), KeyboardHelper
                .dp(18));
            outer.setPadding(KeyboardHelper.dp (20), KeyboardHelper.dp (20), KeyboardHelper.dp (20), KeyboardHelper
                .dp (20));
            outer.setLayoutParams(sl);
            outer.setBackgroundColor(Color.argb(200, 220, 220, 220));
            overlayLayout.addView(outer);

            final TextView regionNameView = new TextView(chart.context);

            // Title area
            final LinearLayout titleLayout = new LinearLayout(chart.context);
            outer.addView(titleLayout);

            // The title starts with the display name of the region in effect: the loader's country
            // if a loader is given, otherwise the chart's own code.
            final String name = CountryLookup.find(loader == null ? chart.countryCode : loader.country).displayName;
            regionNameView.setText(name);
            regionNameView.setPadding(KeyboardHelper.dp (5), KeyboardHelper.dp (3), KeyboardHelper.dp (5), KeyboardHelper.dp (3));
            regionNameView.setMinWidth(KeyboardHelper.dp (350));
            regionNameView.setBackgroundColor(Color.argb(100, 255,255,255));
            regionNameView.setTextColor(Color.rgb(30,30,30));
            regionNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KeyboardHelper.scaledSize(4));
            titleLayout.addView(regionNameView);

            regionNameView.setClickable(true);
            // Tapping the name confirms the region it currently shows. The code is looked up again
            // from that display text, so CountryLookup.find is called here with a display name,
            // while elsewhere it is called with codes.
            regionNameView.setOnClickListener(new View.OnClickListener()
            { public void onClick(View v) {
                if (loader == null) {
                    chart.countryCode = CountryLookup.find(regionNameView.getText().toString()).code;
                    // Only the path without a loader reloads the chart; with a loader, only its
                    // country changes.
                    chart.loadChart(0, 0, null);
                }
                else
                    loader.country = CountryLookup.find(regionNameView.getText().toString()).code;

                overlayLayout.setVisibility(View.GONE);
                overlayLayout.removeAllViews();
            }});

            TextView sv = new TextView(chart.context);
            // Zero width with weight 1 makes this empty view take all spare width, which pushes
            // the close icon to the right end of the title row.
            sv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            titleLayout.addView(sv);

            // Registered on backStack so a back action can close the overlay; it removes itself
            // when run, so the stack keeps no entry for a closed overlay.
            final Runnable cancelAction = new Runnable() { public void run() {
                overlayLayout.removeAllViews();
                overlayLayout.setVisibility(View.GONE);
                if (chart.backStack != null) chart.backStack.remove(this);
            }};

            chart.backStack.add(cancelAction);

            final ImageView cancelIcon = new ImageView(chart.context);
            cancelIcon.setImageResource(R.drawable.close);
            cancelIcon.setLayoutParams(new LinearLayout.LayoutParams(
                KeyboardHelper.scaledSize(7),
                KeyboardHelper.scaledSize(7)));
            cancelIcon.setClickable(true);
            // Does the same work as cancelAction and unregisters that same action from backStack.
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
            // First row: the first entry of CountryLookup.flags, followed by the five continent
            // entries, all at size 59 on a tinted background.
            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.flags.get(0), special, 59, cancelAction);

            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("europe"), special, 59, cancelAction);

            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("america"), special, 59, cancelAction);
            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("asia"), special, 59, cancelAction);
            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("africa"), special, 59, cancelAction);
            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find("australia"), special, 59, cancelAction);

                LinearLayout common = new LinearLayout(chart.context);
                common.setGravity(Gravity.CENTER_VERTICAL);
                flags.addView(common);

            // The second row starts with the detected country, followed by the five fixed
            // countries.
            String currentCountry =  CountryLookup.detectCountry(chart.context);

            addFlagButton(overlayLayout, regionNameView, chart, loader, CountryLookup.find(currentCountry), common, 59, cancelAction);
            AppUtils.log("User is " + currentCountry + " ****************************************");

                // Each of these flags turns false when its country is the detected one, and the
                // duplicate button is skipped. Then za is added, so the row still holds six flags.
                // For example, detected us gives us, de, in, id, br, za; detected fr gives fr, de,
                // us, in, id, br.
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

                // Grid rows for the remaining flags; the current row is filled until it holds 12
                // buttons.
                LinearLayout row = new LinearLayout(chart.context);

                // Increment only for actually shown flags
                int fNum = -1;
                // Only flags in CountryLookup.currentGroup are laid out; flags of other groups are
                // just logged.
                String group = CountryLookup.currentGroup;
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

                            // fNum starts at -1, so the first shown flag makes it 0. Flags 1 to 12
                            // get 0 to 11, and the 13th reaches 12: that adds the full row of 12
                            // to the list and resets fNum to 0 for the 13th flag in a new row.
                            fNum++;
                            if (fNum == 12) {
                            flags.addView(row);
                            row = new LinearLayout(chart.context);
                            fNum = 0;
                        }
                          // Grid buttons use size 30, smaller than the 59 of the two top rows.
                          addFlagButton(overlayLayout, regionNameView, chart, loader, inFlag, row, 30, cancelAction);
                    } else AppUtils.log("Cannot add flag: *" + inFlag.group + "* vs *" + group + "*");
                }

            // The last row is added after the loop whether it is full, partial or empty; for
            // example, 30 shown flags give rows of 12, 12 and 6.
            flags.addView(row);
        }
        }
