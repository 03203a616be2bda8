/*
 * Backs the charts view of the keyboard app: static settings shared by every panel, per-panel
 * views and filters, and ChartEntry rows. sendRating posts a song rating on a background thread
 * and acts on the first line the server returns. It shows an error popup, shows an "already rated"
 * notice, or adjusts the like, dislike and percent texts and awards points; then it rebuilds the
 * header and reloads the chart or song. bindCommentViews fetches one song record off the UI thread
 * and fills the given views. setCategory relabels the buttons for a category and reloads the list.
 * Every UI change goes through runOnUiThread on context cast to Activity, so context must be an
 * Activity.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.obvibex.keyboardpro.R;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.Popup;
import app.util.SlidePanel;
import app.util.SoundPlayer;
import util.Throttle;

public class ChartsPanel {

  /**
   * Static, so this layout and the handler below are shared by every ChartsPanel instance.
   */
  static RelativeLayout overlayLayout;
  static Handler handler;
  /**
   * Static and final: one list shared by all panels; the reference never changes, only its
   * contents.
   */
  static final ArrayList<Integer> selectedIds = new ArrayList<>();
  /**
   * Value 4 is the category setCategory treats as search: it keeps the search text and labels the
   * button ChartsSearch.
   */
  static int CAT_FILTER = 4;
  static int rowsPerPage = 7;
  /**
   * Static counter of new ratings, shared by all panels and rating threads; it is incremented
   * under the ChartsPanel.class lock and checked against the 30/31 limits in sendRating.
   */
  static int ratedToday = 0;
  /**
   * sendRating compares type with these two values to pick how it reloads; setCategory opens the
   * charts view whenever type is not TYPE_CHARTS.
   */
  static int TYPE_SONG = 2;
  static int TYPE_CHARTS = 3;
  SlidePanel toast;
  /**
   * Used only to reload a single song after rating when type is TYPE_SONG; it is null-checked
   * there.
   */
  private ChartLoader chartLoader;
  /**
   * setCategory calls methods on this and the button, label and search fields below without null
   * checks, so they must be set before it runs.
   */
  private TextView chartHint;
  private Button buttonLike;
  private Button buttonShare;
  private Button buttonPlay;
  private Button buttonSave;
  private TextView authorView;
  private EditText searchField;
  private int songId;
  private ImageView chartIcon;
  ImageButton actionButton;
  TextView titleView;
  /**
   * bindCommentViews passes this view, not its imageButton argument, to loadCover.
   */
  ImageView iconView;
  public int tabId;
  public LinearLayout container;
  /**
   * Replaced with a new layout each time sendRating receives an "already" response.
   */
  public LinearLayout body;
  int selectedRow = 0;
  /**
   * Its size is passed to loadCover as the cover size.
   */
  Throttle throttle = new Throttle(true, 500);
  boolean ratingThreadRunning = false;
  int appRatedState = -1;
  /**
   * setCategory resets this to 10; sendRating reloads charts with Math.max(800, maxLines * 5)
   * rows.
   */
  int maxLines = 10;
  /**
   * Set by setCategory after the network check and before the charts view is opened, so it holds
   * the new value even if opening fails.
   */
  int category = 1;
  String chartQuery = "";
  /**
   * The value "xx" makes category 1 show the world hint.
   */
  String country = "";
  /**
   * Cleared on every setCategory call and set to the query only for category 10.
   */
  String genreFilter = "";
  public ArrayList<ChartEntry> entries = new ArrayList<>();
  /**
   * Passed to each Popup, SlidePanel and points award the panel creates.
   */
  private ArrayList<Runnable> backStack;
  Context context;
  int type;
  private float density;

  /**
   * One chart row. The no-argument constructor leaves every number 0, every string empty and
   * hasCover false.
   */
  public static class ChartEntry {
    int id = 0;
    int rank = 0;
    String user = "";
    String title = "";
    String created = "";
    int plays = 0;
    int likes = 0;
    int dislikes = 0;
    boolean hasCover = false;
    String country = "";
    int coverId = 0;

    ChartEntry() {}

    /**
     * Arguments are stored exactly as given; note that country, coverId and hasCover come last in
     * this order, unlike the field order.
     */
    ChartEntry(int id, int rank, String user, String title, String created, int plays, int likes,
        int dislikes, String country, int coverId, boolean hasCover) {
      this.id = id;
      this.rank = rank;
      this.user = user;
      this.title = title;
      this.created = created;
      this.plays = plays;
      this.likes = likes;
      this.dislikes = dislikes;
      this.country = country;
      this.coverId = coverId;
      this.hasCover = hasCover;
    }
  }

  /**
   * Needs songId > 0. The id is added to the unlocked set before any network call, so it stays
   * there even if the request fails. The reply is read by its first line. "-1" shows the second
   * line in a popup and "already" slides in a notice, with no reload in either case. "new" and
   * "ok1" revalue the passed views. Any other reply skips revaluing but still rebuilds the header
   * and reloads. likes, dislikes and percent may be null.
   */
  private void sendRating(final int songId, final int rating,
      final TextView likes, final TextView dislikes, final TextView percent) {
    // Ids of zero or below return at once: no sound, no request, no UI change.
    if (songId <= 0) return;
    Keyboard.companion.getUnlockedLevels().add(songId);
    // The sound is played with the field songId, not the rated id given as the parameter.
    SoundPlayer.playWithVolume(this.songId, 0.25f);
    // Inside the anonymous Thread, "this" is the Thread, so the panel is captured here for the
    // chartLoader call.
    final ChartsPanel panel = this;
    new Thread() {
      public void run() {
        try {
          AppUtils.log("Thread: Sending Rating..");

          // The rating is sent as form fields; finish() blocks this background thread until the
          // reply lines arrive.
          HttpRequest request = new HttpRequest("https://keyboard-app.example/keyboard/chartsrating1928443.php", "UTF-8");
          request.addHeader("User-Agent", "CodeJava");
          request.addHeader("Test-Header", "Header-Value");
          request.addFormField("user", Keyboard.companion.getDeviceSerial());
          request.addFormField("cid", "" + Keyboard.companion.getLastAdTime());
          request.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.companion.getLastSongTitle(),
              Keyboard.companion.getAccountEmail()));
          request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.companion.getLastAdTime(),
              Keyboard.companion.getAccountEmail()));
          request.addFormField("extra", Build.HARDWARE + "*" + Keyboard.companion.getScreenWidth() + "x" + Keyboard.companion.getScreenHeight2());
          request.addFormField("f", Build.FINGERPRINT);
          request.addFormField("gog", AppUtils.getAccountName(context, Keyboard.companion.getStreakDays()));
          request.addFormField("ver", "278");
          request.addFormField("lang", CountryLookup.getCountry(context));
          request.addFormField("ns", "" + Keyboard.companion.getSubscriptionTime());
          request.addFormField("id", "" + songId);
          request.addFormField("r", "" + rating);

          final List<String> response = request.finish();

          AppUtils.log("Thread: Response is coming... : " + response);
          // An empty reply ends the thread quietly: no popup, no view change and no reload.
          if (response.size() == 0) return;
          if (response.get(0).equals("-1")) { // Error!
            ((Activity) context)
                .runOnUiThread(new Runnable() { // Show Error!
                  public void run() {
                    new Popup(context, backStack, response.get(1),
                        Keyboard.companion.getStringResource(R.string.OK));
                  }
                });
          } else if (response.get(0).equals("already")) {
            ((Activity) context)
                .runOnUiThread(
                    new Runnable() { // The song was already rated by this user
                      public void run() {
                        // Assigns the panel's body field, so any body built earlier is replaced.
                        body = new LinearLayout(context);
                        body.setBackgroundColor(Color.argb(240, 200, 200, 200));
                        ImageView icon = new ImageView(context);
                        icon.setImageResource(R.drawable.info);
                        body.addView(
                            icon,
                            new LinearLayout.LayoutParams(
                                Keyboard.companion.dpToPx(30.0F), Keyboard.companion.dpToPx(30.0F)));
                        TextView labelView = Keyboard.companion.createTextView(context, "You already rated for this song!");
                        labelView.setGravity(Gravity.CENTER);
                        labelView.setPadding(Keyboard.companion.dpToPx(20.0F), 0, 0, 0);
                        body.addView(labelView, new LinearLayout.LayoutParams(-2, -1));
                        body.setPadding(
                            Keyboard.companion.dpToPx(20.0F),
                            Keyboard.companion.dpToPx(20.0F),
                            Keyboard.companion.dpToPx(20.0F),
                            Keyboard.companion.dpToPx(20.0F));
                        // This local toast shadows the field of the same name; the field is left
                        // unchanged.
                        SlidePanel toast =
                            new SlidePanel(
                                (Activity) context,
                                body,
                                10,
                                3000L,
                                SlidePanel.dp.getValue());
                        RelativeLayout panel = toast.getPanel();
                        // Alpha 0 makes the panel transparent, so only the gray body with the icon
                        // and text shows.
                        panel.setBackgroundColor(Color.argb(0, 0, 0, 0));
                      }
                    });
          } else { // SUCCESS!
            AppUtils.log("Songs liked: Server response was: " + response);

            // "new" means a first rating of this song by this user; its second line is the
            // server's count of ratings.
            if (response.get(0).equals("new")) {

              // A missing or non-numeric second line throws here; the outer catch then shows the
              // error popup, and nothing below runs.
              final int serverCount = Integer.valueOf(response.get(1));
              // ratedToday counts new ratings locally, only while getLastAdTime() is 0. Together
              // with serverCount it gates the daily points below.
              if (Keyboard.companion.getLastAdTime() == 0L)
                synchronized (ChartsPanel.class) {
                  ratedToday++;
                }
              // A like (rating 1) stores the count read by getKeyPressDuration plus one; the logs
              // call this value songs liked.
              if (rating == 1)
                Keyboard.companion.setOrientation(Keyboard.companion.getKeyPressDuration() + 1);

              AppUtils.log(
                  "Songs liked: "
                      + Keyboard.companion.getKeyPressDuration()
                      + " apprated: "
                      + Keyboard.companion.getDownloadCount());

              AppUtils.log("Chart: RatedToday was " + ratedToday + " and server was " + serverCount);
              ((Activity) context)
                  .runOnUiThread(
                      new Runnable() { // Revalue locally
                        public void run() {
                          try {
                            // A like adds rating to the likes text. A dislike subtracts a negative
                            // rating from the dislikes text, so rating -1 adds 1. A text that
                            // fails to parse is logged by the catch, and the popup and points
                            // steps below still run.
                            if (likes != null && rating > 0)
                              likes.setText(
                                  AppUtils.formatNumber(Integer.valueOf(likes.getText().toString()) + rating) + "");
                            if (dislikes != null && rating < 0) dislikes.setText(AppUtils.formatNumber(Integer.valueOf(dislikes.getText().toString())
                                - rating)
                                + "");
                            if (likes != null && dislikes != null && percent != null) {
                              int l = Integer.valueOf(likes.getText().toString());
                              int d = Integer.valueOf(dislikes.getText().toString());
                              int o = l + d;
                              // Percent of likes, smoothed toward 50. With 3 likes and 1 dislike,
                              // o = 4 and (3 - 1 + 4 + 1) * 50 / 5 = 70. With no votes, (0 + 1) *
                              // 50 / 1 = 50; the +1 also keeps the divisor above zero.
                              int p = (int) ((l - d + o + 1) * 50.0 / (o + 1));
                              percent.setText(" (" + AppUtils.formatNumber(p) + "%)");
                            }
                          } catch (Exception e) {
                            AppUtils.log("Exception increasing likes text");
                          }

                          // The rate-the-app popup appears only when the liked count is exactly 15
                          // or 100 and getDownloadCount() is 0.
                          if ((Keyboard.companion.getKeyPressDuration() == 15
                              || Keyboard.companion.getKeyPressDuration() == 100)
                              && Keyboard.companion.getDownloadCount() == 0) {
                            AppUtils.log("Songs liked: showing popup");
                            Popup newRate;
                            // The country code "id" gets fixed Indonesian text; every other
                            // country uses string resources.
                            if (CountryLookup.getCountry(context).equals("id")) { //Popup for Indonesia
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
                                          Keyboard.companion.openAppStore((Activity) context, "");
                                          AppUtils.log("Rating app!");
                                          // Only the Yes button stores 1 through
                                          // setSelectionStart; both buttons send an event carrying
                                          // the current volume level.
                                          Keyboard.companion.setSelectionStart(1);
                                          Keyboard.companion.sendEvent("RatedYes",
                                              "" + Keyboard.companion.getVolumeLevel());
                                        }
                                      },
                                      "Mungkin nanti",
                                      new Runnable() {
                                        @Override
                                        public void run() {
                                          Keyboard.companion.sendEvent("RatedLater",
                                              "" + Keyboard.companion.getVolumeLevel());
                                        }
                                      });
                            } else { // Popup for other Country
                              newRate =
                                  new Popup(
                                      context,
                                      backStack,
                                      "<b>"
                                          + Keyboard.companion.getStringResource(R.string.RateAppFromChartsHeadline)
                                          + "</b><br><br>"
                                          + Keyboard.companion.getStringResource(R.string.RateAppFromCharts)
                                          + "<br>",
                                      Keyboard.companion.getStringResource(R.string.RateAppYes),
                                      new Runnable() {
                                        @Override
                                        public void run() {
                                          Keyboard.companion.openAppStore((Activity) context, "");
                                          AppUtils.log("Rating app!");
                                          Keyboard.companion.setSelectionStart(1);
                                          Keyboard.companion.sendEvent("RatedYes",
                                              "" + Keyboard.companion.getVolumeLevel());
                                        }
                                      },
                                      Keyboard.companion.getStringResource(R.string.RateAppLater),
                                      new Runnable() {
                                        @Override
                                        public void run() {
                                          Keyboard.companion.sendEvent("RatedLater",
                                              "" + Keyboard.companion.getVolumeLevel());
                                        }
                                      });
                            }
                            // The 40dp icon is added after the popup is built, in both the
                            // Indonesian and the default branch.
                            newRate.addImage(
                                context,
                                R.drawable.iconnew,
                                Keyboard.companion.dpToPx(40.0F),
                                Keyboard.companion.dpToPx(40.0F));
                          }

                          // A point is awarded while both counts are at most 30: serverCount 12
                          // with ratedToday 3 earns one. When either count is exactly 31, the
                          // limit notice shows once instead. Above that, nothing happens.
                          // ratedToday only grows while getLastAdTime() is 0; otherwise it stays
                          // put and serverCount decides.
                          if (serverCount <= 30 && ratedToday <= 30) { // Award for rating first 30 songs
                            // per day
                            Achievements.companion.awardPoints(
                                context,
                                backStack,
                                1,
                                (int) Room2.instance.getScaledBaseWidth(),
                                null,
                                null,
                                null,
                                0);
                          } else if (serverCount == 31 || ratedToday == 31)
                            new SlidePanel(
                                (Activity) context,
                                Keyboard.companion.createLabel(context,
                                    "Only the 30 first ratings per day grant level points."),
                                10,
                                5000L,
                                SlidePanel.dp.getSize());
                        }
                      });
            } else if (response.get(0).equals("ok1")) { // UPDATE EXISTING
              // "ok1" means an existing rating was changed; the second line, when present, is only
              // logged.
              if (response.size() >= 2)
                AppUtils.log("Execution time: " + response.get(1));
              ((Activity) context)
                  .runOnUiThread(
                      new Runnable() { // Revalue locally
                        public void run() {
                          // Both count views are required. The vote moves from one side to the
                          // other: with 4 likes, 2 dislikes and rating 1, the texts become 5 and
                          // 1. The percent becomes (5 - 1 + 6 + 1) * 50 / 7, or 78. Parse failures
                          // leave the texts as they were.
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

            // Runs for every reply except "-1", "already" and an empty list, including unknown
            // first lines.
            AppUtils.log("SERVER said: " + response.get(0) + " on type " + type);
            buildHeader(context);
            if (type == TYPE_CHARTS) {
              AppUtils.log("Send Rating: Updating charts.");
              // The reload size is never below 800: maxLines 10 gives max(800, 50) = 800, and
              // maxLines 200 gives 1000.
              loadChart(Math.max(800, maxLines * 5), 0, null);
            } else if (type == TYPE_SONG) {
              AppUtils.log("Send Rating: Updating charts for TYPE_SONG.");
              // For a song view, only the chartLoader is reloaded; if it is null, only the header
              // is rebuilt.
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
                          Keyboard.companion.getStringResource(R.string.OK));
                    }
                  });
          AppUtils.log("Exception sending rating: " + e.toString());
        }
      }
    }.start();
  }

  /**
   * The song record is read by position: 1 user, 2 artist, 3 percent, 4 creation timestamp, 5
   * plays, 6 likes, 7 dislikes, 8 country, 9 an id passed to loadCover, and 11 the cover flag.
   * Positions 0 and 10 are not read. Most text views may be null, but releaseDate and
   * profileImageView are used without checks.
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

                // Blocking fetch on this worker thread; the result is a flat list of strings, 12
                // per row.
                final ArrayList<String> s = Keyboard.companion.fetchChartList("song", 1, "", songId + "");
                // Integer division, so 25 strings log as 2 lines.
                AppUtils.log("UpdateSong: Received " + s.size() / 12 + " lines!");

                // While isHapticFeedback() is true, the fetched data is dropped and no view is
                // touched.
                if (!Keyboard.companion.isHapticFeedback())
                  ((Activity) context)
                      .runOnUiThread(
                          new Runnable() { // Update the views on the UI thread
                            public void run() {
                              // Fewer than 12 strings means no usable row; this is only logged.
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
                                  // Only the string "1" at position 11 counts as having a cover.
                                  boolean hasCover =
                                      Integer.valueOf(s.get(11)) == 1 ? true : false;
                                  AppUtils.log("Cover was " + Integer.valueOf(s.get(11)));
                                  if (artistTextView != null)
                                    artistTextView.setText(AppUtils.toSpannable(artist));
                                  if (authorTextView != null)
                                    authorTextView.setText(Keyboard.companion.getStringResource(R.string.von)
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
                                    // The percent is hidden below 5 total ratings: 3 likes and 1
                                    // dislike keep it invisible even though its text is set.
                                    if (dislikeInt + likeInt
                                        < 5) // The percentage is shown from 5 ratings on
                                      percentTextView.setVisibility(View.INVISIBLE);
                                    else percentTextView.setVisibility(View.VISIBLE);
                                  }
                                  if (playsCountText != null) {
                                    playsCountText.setText("\u25B6 " + AppUtils.formatNumber(plays));
                                    // The play count is hidden when it is negative or smaller than
                                    // the likes, such as 2 plays with 5 likes.
                                    if (plays < 0 || plays < likeInt)
                                      playsCountText.setVisibility(View.GONE);
                                    else playsCountText.setVisibility(View.VISIBLE);
                                  }
                                  // "-1" marks an unknown date; releaseDate then keeps its
                                  // previous text.
                                  if (!createdTimestamp.equals("-1"))
                                    releaseDate.setText(formatReleaseAge(createdTimestamp));
                                  profileImageView.setImageResource(
                                      CountryLookup.forCode(country)
                                          .getFlagResource(context));
                                  AppUtils.log("Downloading cover for bigprofile");
                                  loadCover(
                                      country, iconView, chatId, songId, hasCover, throttle.size);
                                } catch (Exception e) {
                                  Keyboard.companion.validateException("Exception in UpdateSong: "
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
   * Without a network, ensureNetwork is given a retry of this same call, and the method returns.
   * Otherwise the category is stored and the charts view is opened if needed; a failed open stops
   * here. The button label, share and author views are then set for the category, and the list
   * reloads from row 0 with the new query.
   */
  private void setCategory(final int cat, final String query) {

    if (!ensureNetwork(
        new Runnable() {
          @Override
          public void run() {
            setCategory(cat, query);
          }
        })) return;
    AppUtils.log("Setting category!");

    category = cat;

    // category is already stored at this point, so an open that fails still leaves the new
    // category set.
    if (type != TYPE_CHARTS && !openCharts(false, TYPE_CHARTS, false)) return;

    // Search (4) keeps its text so the typed query stays; every other category clears it.
    if (cat != 4) searchField.setText("");
    genreFilter = "";
    searchField.clearFocus();

    AppUtils.log("Charthint is :" + chartHint);
    // The hint is hidden first. Only category 1 with country "xx", and categories 9 and 11, show
    // it again.
    chartHint.setVisibility(View.GONE);
    if (cat == 1) {
      buttonLike.setText(Keyboard.companion.getStringResource(R.string.TopCharts) + " ▾");
      buttonShare.setVisibility(View.VISIBLE);
      authorView.setVisibility(View.VISIBLE);
      chartHint.setText(Keyboard.companion.getStringResource(R.string.ChartWorldHint));
      if (country.equals("xx")) chartHint.setVisibility(View.VISIBLE);
    } else if (cat == 2) {
      buttonLike.setText(Keyboard.companion.getStringResource(R.string.WeekCharts) + " ▾");
      buttonShare.setVisibility(View.VISIBLE);
      authorView.setVisibility(View.VISIBLE);
    } else if (cat == 3) {
      buttonLike.setText(Keyboard.companion.getStringResource(R.string.Newcomer) + " ▾");
      buttonShare.setVisibility(View.VISIBLE);
      authorView.setVisibility(View.VISIBLE);
    } else if (cat == 4) {
      buttonLike.setText(Keyboard.companion.getStringResource(R.string.ChartsSearch) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
    } else if (cat == 5) {
      buttonLike.setText(Keyboard.companion.getStringResource(R.string.Favorites) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
    } else if (cat == 7) {
      buttonLike.setText(Keyboard.companion.getStringResource(R.string.Subscriptions) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
    } else if (cat == 9) {
      buttonLike.setText(Keyboard.companion.getStringResource(R.string.Recommended) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
      buttonPlay.setVisibility(View.GONE);
      buttonSave.setVisibility(View.GONE);
      this.chartHint.setText(Keyboard.companion.getStringResource(R.string.RecommendedHint));
      this.chartHint.setVisibility(View.VISIBLE);
    } else if (cat == 10) {
      buttonLike.setText(Keyboard.companion.getStringResource(R.string.ChartsGenre) + " ▾");
      buttonShare.setVisibility(View.GONE);
      authorView.setVisibility(View.GONE);
      buttonPlay.setVisibility(View.GONE);
      buttonSave.setVisibility(View.GONE);
      // Only the genre category carries the query into genreFilter; it is also stored in
      // chartQuery below.
      genreFilter = query;
    } else if (cat == 11) {
      // The current year is filled into the resource template, so the label follows the device's
      // calendar year.
      buttonLike.setText(
          AppUtils.fillDollarTemplate(
                  Keyboard.companion.getStringResource(R.string.Top2018),
                  "" + Calendar.getInstance().get(Calendar.YEAR)) + " ▾");
      buttonShare.setVisibility(View.VISIBLE);
      authorView.setVisibility(View.VISIBLE);
      chartHint.setText(
          Keyboard.companion.getStringResource(R.string.ChartTopThisYearHint)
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
    // A new category always starts again from 10 lines, which also resets the size sendRating uses
    // for its reload.
    maxLines = 10;
    // Favorites (5) loads with 150 as its first argument; every other category passes 0.
    if (cat != 5) {
      loadChart(0, 0, null);
    } else {
      loadChart(150, 0, null);
    }
  }
}
