package org.obvibex.keyboard;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.Popup;
import app.util.PopupMenu;
import app.util.ResourcesKt;
import app.util.SlidePanel;
import java.util.ArrayList;

public class ChartsPanel {

  /**
   * Indexed by activePlayer and also directly as players[0], players[1] and players[1 -
   * activePlayer], so it must hold at least two recorders and activePlayer must stay 0 or 1.
   */
  static Recorder[] players;
  static Handler handler;
  static final ArrayList<Integer> idList = new ArrayList<>();
  /**
   * Category codes compared with the category field: CAT_FAVORITES swaps which buttons a row click
   * reveals, and CAT_WITH_CONTROLS keeps the control bar visible while a song plays.
   */
  static int CAT_WITH_CONTROLS = 4;
  static int CAT_FAVORITES = 5;
  static int CAT_OTHER = 7;
  static int activePlayer = 0;
  /**
   * Highscore scope toggled by showHighscore between 1 and 2 (3 - 1 = 2, 3 - 2 = 1); scope 1
   * labels the list with the device's country, any other value with the World string.
   */
  public static int chartScope = 1;
  /**
   * Mode codes that openCharts compares with its chartSelected argument and with chartType2 to
   * pick the view to build and the back step to register.
   */
  static int MODE_OVERVIEW = 1;
  static int MODE_SONG = 2;

  LinearLayout container;
  /**
   * Parallel to songs by position: selectedIndex picks both the ChartEntry and the TableRow to
   * highlight.
   */
  private ArrayList<TableRow> rows = new ArrayList<>();
  public ArrayList<ChartEntry> songs = new ArrayList<>();
  int pageIndex2 = 0;
  public LinearLayout container2;
  public LinearLayout body;
  public int rowCount;
  boolean loading = false;
  /**
   * Stripe colours for unselected rows: onChartClicked gives even indices activeColor and odd ones
   * overlayColor when it restores a row.
   */
  int activeColor = Color.argb(120, 240, 240, 240);
  int overlayColor = Color.argb(120, 220, 220, 220);
  public boolean autoAdvance = true;
  public SlidePanel popin;
  SlidePanel secondPopin;
  /**
   * Entry that the listener from setupPlayButton plays; it must be set before that button is
   * clicked.
   */
  ChartEntry chart;
  private EditText inputField;
  /**
   * Hide action pushed onto backStack when openCharts makes the charts visible, so a back press
   * fades them out.
   */
  private Runnable pendingAction;
  /**
   * Mode back steps registered by openCharts; they are also in backStack, and creating a new
   * layout removes them from it and clears this list.
   */
  ArrayList<Runnable> backRunnables = new ArrayList<>();
  int category = 1;
  int chartType2;

  /**
   * Plain record for one chart row; the no-argument constructor leaves zeros, empty strings and no
   * cover.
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
     * Takes hasCover last, after genre and count, which differs from the field order, so
     * positional callers must follow this parameter order.
     */
    ChartEntry(
      int songId,
      int chatId,
      String title,
      String artist,
      String coverUrl,
      int likes,
      int likes2,
      int comments,
      String genre,
      int count,
      boolean hasCover
    ) {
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

  ImageButton prevButton;
  ImageButton downloadButton;
  RelativeLayout likesBar;

  /**
   * Position of the clicked row in songs and rows, -1 while none is selected; methods that read
   * songs.get(selectedIndex) need it in range.
   */
  int selectedIndex = -1;
  ImageButton actionButton;
  ImageButton deleteButton;
  TextView titleView;
  ImageView iconView;
  /**
   * Song id of the row last clicked, -1 before any click; onChartClicked compares it with the
   * previous value to decide between starting and stopping playback, and onRatePlusClicked rates
   * it.
   */
  int appRatedState = -1;

  /**
   * Reuses the popin only when it was opened for this same song id (rowCount) and has not been
   * removed; otherwise openComments makes a new one. The slide-in below runs in both cases, but
   * a scroll list is added to body only when body holds none yet (only the header that
   * openComments put there).
   */
  public void showComments(final Activity activity, ChartEntry entry) {
    String msg = "Popin was destroyed - creating new!";
    final ChartEntry entry2 = entry;
    boolean reused = false;
    if (rowCount == entry2.songId && popin != null) {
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
        entry2.songId;
      AppUtils.log(msg);
      openComments(activity, entry);
    }
    final Activity activity2;
    final Activity activity3;
    // Screen size is read from the context field cast to Activity, not from the activity argument,
    // so context must be an Activity here.
    final int i = ((Activity) context)
      .getWindowManager()
      .getDefaultDisplay()
      .getWidth();
    final int i4 = ((Activity) context)
      .getWindowManager()
      .getDefaultDisplay()
      .getHeight();
    TranslateAnimation slide;
    // Marks the popin as showing; the root click listener sets it back to false and dismisses the
    // popin.
    popin.setDismissed(true);
    popin.setDismissing(false);
    // Making the full-screen root clickable lets a tap outside the panel reach the listener and
    // close the popin.
    popin.getRoot().setClickable(true);
    activity2 = activity;
    popin
      .getRoot()
      .setOnClickListener(
        new View.OnClickListener() {

          public void onClick(View arg0) {
            popin.setDismissed(false);
            popin.dismiss(activity2);
          }
        }
      );
    // A panel left above 1px, as after an interrupted dismiss, slides up from where it is;
    // otherwise it starts at the screen height. Example: panel at y=400 animates 400 to 0 over 600
    // ms.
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
    activity3 = activity;
    AppUtils
      .log("Popin animation from " + popin.getPanel().getY());
    // Fill-after keeps the panel at the animation's end position instead of snapping back.
    slide.setFillAfter(true);
    slide.setFillEnabled(true);
    slide.setDuration(600);
    popin.getPanel().startAnimation(slide);
    // The comment container takes 80% of the screen width and the full height; on a 1080px wide
    // screen that is 864px.
    ViewGroup.LayoutParams params = container2.getLayoutParams();
    params.width = (int) (i * 0.8d);
    params.height = i4;
    container2.setLayoutParams(params);
    // A reused popin that already holds a list past the header keeps it, so reopening the same
    // song does not stack a second list and input row.
    if (reused && body.getChildCount() > 1) {
      return;
    }
    final ScrollView scroll = new ScrollView(context);
    body.addView(scroll);
    LinearLayout rows = new LinearLayout(context);
    rows.setOrientation(1);
    scroll.addView(rows);
    // Side and bottom padding is 4% of screen width, e.g. 1080 * 0.04 = 43px after the int cast.
    int full = (int) (i * 0.04f);
    rows.setPadding(full, 0, full, full);
    final LinearLayout commentsList = new LinearLayout(activity);
    commentsList.setOrientation(1);
    rows.addView(commentsList);
    final ChartEntry chartEntry = entry;
    // Comments load in the background, then the list scrolls to its end
    new Thread(
      new Runnable() {

        public void run() {
          addCommentsTo(activity3, commentsList, chartEntry);
          // addCommentsTo runs on the worker thread; the scroll is posted back to the UI thread
          // because views may only be touched there, and it runs after the comments are added.
          activity3.runOnUiThread(
            new Runnable() {

              public void run() {
                // 130 is View.FOCUS_DOWN, which scrolls to the end of the list.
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
    // Caps a comment at 300 characters as it is typed or pasted.
    tvTitle.setFilters(
      new InputFilter[] { new InputFilter.LengthFilter(300) }
    );
    // Zero width with weight 1 lets the field fill all space left of the send button.
    mainLine.addView(
      tvTitle,
      new LinearLayout.LayoutParams(0, -2, 1.0f)
    );
    final Button button = new Button(context);
    button.setText(
      Keyboard.companion.getString(
        org.obvibex.keyboardpro.R.string.Send
      )
    );
    mainLine.addView(button);
    // Starts disabled; the watcher re-evaluates after every edit, so clearing the field disables
    // sending again.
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
    final ChartEntry chartEntry2 = entry;
    final LinearLayout linearLayout = commentsList;
    final Activity activity4 = activity;
    button.setOnClickListener(
      new View.OnClickListener() {

        public void onClick(View view) {
          // Passes the same list the loader fills, with an empty string as the last argument.
          sendComment(
            activity4,
            editText,
            chartEntry2,
            linearLayout,
            ""
          );
        }
      }
    );
  }

  /**
   * First of two confirmations; selectedIndex must point into songs or the get calls throw, and
   * the index is captured now for the second step.
   */
  public void onDeleteClicked(final Context context) {
    AppUtils.log("Delete clicked!");
    String name = this.songs.get(this.selectedIndex).artist;
    String title = this.songs.get(this.selectedIndex).title;
    final int dsong = this.songs.get(this.selectedIndex).songId;
    // The song's likes are quoted in the warning as what the user loses.
    int i = this.songs.get(this.selectedIndex).likes;
    final int delindex = this.selectedIndex;
    AppUtils.log(
      "Opening Popup on appcontext " +
      this.context +
      " and closelist " +
      this.backStack
    );
    // Cancel has a null action; only Delete continues to confirmDeleteSong.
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
   * Second confirmation; the song id is read from songs at delindex only when Confirm is pressed
   * and then passed to deleteSong.
   */
  public void confirmDeleteSong(final Context context, final int delindex) {
    Popup popup = new Popup(
      this.context,
      this.backStack,
      "Press <b>'Confirm'</b> to delete the song now." + "<br>" + " This step cannot be undone!",
      "Confirm",
      new Runnable() {

        public void run() {
          deleteSong(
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
    // The menu is anchored to the given view and shares backStack with the rest of the panel;
    // context must be an Activity.
    PopupMenu menu = new PopupMenu(
      (Activity) context,
      view,
      this.backStack
    );
    menu.addItem(
      org.obvibex.keyboardpro.R.drawable.share,
      5,
      Keyboard.companion.makeLabel(context, "Share", 5.0d),
      new Runnable() {

        public void run() {
          reportComment(entry);
        }
      }
    );
    menu.addItem(
      org.obvibex.keyboardpro.R.drawable.ringtone,
      5,
      Keyboard.companion.makeLabel(context, "Set as Ringtone", 5.0d),
      new Runnable() {

        public void run() {
          openPostDetails(ChartsPanel.this.context, entry);
        }
      }
    );
    menu.addItem(
      org.obvibex.keyboardpro.R.drawable.downloadgreen,
      5,
      Keyboard.companion.makeLabel(context, "Download", 5.0d),
      new Runnable() {

        public void run() {
          exportSong(entry);
        }
      }
    );
    menu.addItem(
      org.obvibex.keyboardpro.R.drawable.musickeyboardicon,
      5,
      Keyboard.companion.makeLabel(context, "Play along", 5.0d),
      new Runnable() {

        public void run() {
          // With no entry, the selected row's song is opened and the active player is then
          // stopped.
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
   * Stores the flag; enabling it with songs after the current selection shows a short toast, steps
   * selectedIndex back by one and rebuilds the buttons if nothing plays. Example: 5 songs,
   * selectedIndex 2 becomes 1.
   */
  public void setPlayAll(Context context, boolean yes) {
    this.autoAdvance = yes;
    if (
      this.autoAdvance &&
      this.songs.size() > 0 &&
      this.selectedIndex < this.songs.size() - 1
    ) {
      // Gravity 81 is bottom and horizontally centred, 10px above the edge; duration 0 is
      // Toast.LENGTH_SHORT.
      Toast toast = Toast.makeText(context, "Playing all songs", 0);
      toast.setGravity(81, 0, 10);
      toast.show();
      this.selectedIndex--;
      if (!players[activePlayer].playing.get()) {
        buildButtons(context);
      }
    }
  }

  private ToggleButton favoriteToggle;
  private RelativeLayout controlBar;
  KeyboardWidget keyboard;

  /**
   * The clicked view must carry two tags: its row position as an Integer under ChartNrString and
   * its ChartEntry under ChartID.
   */
  public void onChartClicked(final View view) {
    if (this.rows.size() == 0) {
      AppUtils.log("Chart: Impossible click!");
      return;
    }
    // Restore the striped background of the previously selected row
    if (this.selectedIndex > 0) {
      // Even rows get activeColor and odd rows overlayColor, e.g. index 3 goes back to
      // overlayColor.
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
    // The previous song id is saved before it is overwritten so a click on the song already
    // playing can be told apart from a new choice.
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
    this.appRatedState =
      ((ChartEntry) view.getTag(
          org.obvibex.keyboardpro.R.string.ChartID
        )).songId;
    // The newly selected row is marked dark grey until another click restores its stripe.
    this.rows.get(this.selectedIndex).setBackgroundColor(
        Color.rgb(100, 100, 100)
      );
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
      // Delete is shown only when the song's chatId matches the current user's chat id.
      if (this.songs.get(this.selectedIndex).chatId == Keyboard.companion.getChatId()) {
        this.deleteButton.setVisibility(0);
      } else {
        this.deleteButton.setVisibility(8);
      }
    }
    if (Keyboard.companion.isHapticsEnabled() && this.downloadButton != null) {
      this.downloadButton.setVisibility(0);
    }
    // Stays empty unless the entry's count is positive; count 12 gives "12".
    String countString = "";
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
    if (this.controlBar != null && this.category != CAT_WITH_CONTROLS) {
      this.controlBar.setVisibility(8);
    }
    // Plays when the clicked id is positive and is either a different song or the player is idle,
    // or when the player was interrupted; clicking the song already playing falls through to the
    // stop branch. Example: old 42, new 42, playing true stops.
    if (
      (this.appRatedState > 0 &&
        (this.appRatedState != oldrated ||
          !players[activePlayer].playing.get())) ||
      players[activePlayer].interrupted
    ) {
      // Screen stays on during playback; the stop branch below turns this off.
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
      // The first three runnables report, by their messages, a recording needing a newer app
      // version, a corrupted recording and a network error; each posts to the UI thread before
      // building its popup, and the fourth rebuilds the buttons.
      playChart(
      context,
      songs.get(selectedIndex),
      i,
      new Runnable() {

        public void run() {
          ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
              String note = "Please get an update in Play Store.";
              // A non-empty fileTag is named as the version to update to; otherwise the generic
              // store message stays.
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
                    Keyboard.companion
                      .openStore(
                        (Activity) context,
                        ""
                      );
                  }
                }
              )
              .addImage(
                context,
                org.obvibex.keyboardpro.R.drawable.info,
                Keyboard.companion.dp(20.0f),
                Keyboard.companion.dp(20.0f)
              );
              // Only the newer-version case hides the prev, action and download buttons after its
              // popup.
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
                      Keyboard.companion.getString(
                        org.obvibex.keyboardpro.R.string.OK
                      )
                    )
                    .addImage(
                      context,
                      org.obvibex.keyboardpro.R.drawable.info,
                      Keyboard.companion.dp(20.0f),
                      Keyboard.companion.dp(20.0f)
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
                      Keyboard.companion.getString(
                        org.obvibex.keyboardpro.R.string.OK
                      )
                    )
                    .addImage(
                      context,
                      org.obvibex.keyboardpro.R.drawable.info,
                      Keyboard.companion.dp(20.0f),
                      Keyboard.companion.dp(20.0f)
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
      // Returning here keeps the start path from falling into the stop steps below.
      return;
    }
    // Stop path: restores the controls hidden on play, hides the song buttons, lets the screen
    // sleep and stops the active player.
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
    players[activePlayer].stopAll();
  }

  /**
   * Image alpha doubles as state, and the button starts at alpha 0, so its first click takes the
   * stop branch.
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
                // Both players are stopped on a worker thread, the inactive one first; alpha is
                // restored to 255 on the UI thread afterwards.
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
        // Starts the chart field's song with no error callbacks, only the update runnable, then
        // marks the button playing with alpha 0.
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

  private Button buttonPlay;
  private Button buttonSave;

  /**
   * Sends a +1 rating for appRatedState, the song id of the last clicked row, which is -1 if no
   * row was clicked yet.
   */
  public void onRatePlusClicked(
    TextView playsView,
    TextView likesView,
    TextView yearView
  ) {
    sendRating(this.appRatedState, 1, playsView, likesView, yearView);
    AppUtils
      .log("RatePlusClicked: Updating charts now!");
  }

  public void showHighscore(final Runnable runnable) {
    final Popup popup = new Popup(
      this.context,
      this.backStack,
      "",
      Keyboard.companion.getString(
        org.obvibex.keyboardpro.R.string.OK
      )
    );
    // The popup closes on a touch as well as on OK.
    popup.setDismissOnTouch(this.context);
    LinearLayout row = new LinearLayout(this.context);
    ImageView trophy = new ImageView(this.context);
    trophy.setImageResource(
      org.obvibex.keyboardpro.R.drawable.trophygold
    );
    row.addView(trophy, new LinearLayout.LayoutParams(Keyboard.companion.dp(32.0f), Keyboard.companion.dp(32.0f)));
    TextView tv = Keyboard.companion.createText(this.context,
      Keyboard.companion.getString(
        org.obvibex.keyboardpro.R.string.ArtistHighscore
      ) +
      " ",
      29
    );
    tv.setPadding(Keyboard.companion.dp(28.0f), 0, 0, Keyboard.companion.dp(20.0f));
    row.addView(tv);
    String s2 =
      Keyboard.companion.getString(
        org.obvibex.keyboardpro.R.string.World
      ) +
      " \u25be";
    // Scope 1 replaces the World label with the country name looked up from the device's country
    // code.
    if (chartScope == 1) {
      s2 =
        CountryLookup
          .lookup(CountryLookup.getCountryCode(this.context))
          .getName() +
        " \u25be";
    }
    TextView scopeView = Keyboard.companion.createText(this.context, s2, 29);
    tv.setPadding(Keyboard.companion.dp(28.0f), 0, 0, Keyboard.companion.dp(20.0f));
    row.addView(scopeView);
    final Runnable r = runnable;
    scopeView.setBackgroundColor(Color.argb(50, 50, 50, 50));
    scopeView.setPadding(Keyboard.companion.dp(7.0f), 0, Keyboard.companion.dp(7.0f), 0);
    scopeView.setClickable(true);
    // Toggles between the two highscore scopes and reopens the popup
    scopeView.setOnClickListener(
      new View.OnClickListener() {

        public void onClick(View arg0) {
          // Flipping the scope closes this popup and rebuilds a new one through showHighscore with
          // the same runnable, so the label and list reload for the other scope.
          chartScope = 3 - chartScope;
          popup.close(context, true);
          showHighscore(r);
        }
      }
    );
    // Order of children: title row, then the Loading text, then the list that loadHighscores
    // fills.
    popup.messageLayout.addView(row);
    TextView messageView = Keyboard.companion.createText(this.context,
      Keyboard.companion.getString(
        org.obvibex.keyboardpro.R.string.Loading
      ),
      24
    );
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

  private ArrayList<Runnable> backStack;
  Context context;

  ViewGroup rootView;
  RelativeLayout rootLayout;

  /**
   * Returns false only when the network check fails, after handing it a retry that calls
   * openCharts again with the same mode and open set to false; otherwise it shows the layout and
   * builds the chosen mode.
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
    // The animation flag is stored in loading; when true the network check, back-stack hide entry
    // and volume reset are skipped.
    this.loading = animation;
    boolean animated = false;
    Runnable allClose;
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
      // The hide action is pushed only when the charts are not yet on screen, a missing layout or
      // one set to GONE, so repeat opens do not stack duplicate hide entries.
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
      // Resets both players to full volume whenever the charts open without the animation flag.
      players[0].volume = 1.0f;
      players[1].volume = 1.0f;
    }
    if (this.rootLayout == null) {
      // A new layout starts with no mode back steps, so old ones are taken out of the shared back
      // stack first.
      this.backStack.removeAll(this.backRunnables);
      this.backRunnables.clear();
      AppUtils.log("Creating Charts Layout");
      this.rootLayout = new RelativeLayout(this.context);
      this.rootLayout.setClickable(true);
      RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(-1, -1);
      this.rootLayout.setLayoutParams(param);
      int c = Color.argb(150, 50, 50, 50);
      this.rootLayout.setBackgroundColor(c);
      // With the animation flag the new layout is added as GONE and gets no fade-in here.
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
      // Rule 13 centres the container in the root; match-width, wrap-height params keep it only as
      // tall as its content.
      containerParams.addRule(13);
      containerParams.setMargins(
        Keyboard.companion.scaledInt(2),
        Keyboard.companion.scaledInt(2),
        Keyboard.companion.scaledInt(2),
        Keyboard.companion.scaledInt(2)
      );
      this.container.setPadding(
        Keyboard.companion.scaledInt(2),
        Keyboard.companion.scaledInt(2),
        Keyboard.companion.scaledInt(2),
        Keyboard.companion.scaledInt(2)
      );
      this.container.setLayoutParams(containerParams);
      c = Color.argb(200, 220, 220, 220);
      this.container.setBackgroundColor(c);
      this.rootLayout.addView(this.container);
      // Fades the overlay from transparent to opaque over 300 ms.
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
      params.addRule(10);
      // The close button sits at the top corner, left for right-to-left layouts and right
      // otherwise.
      params.addRule(CountryLookup.rtl ? 9 : 11);
      closeBtn.setPadding(
        0,
        Keyboard.companion.dp(4.0f),
        Keyboard.companion.dp(4.0f),
        0
      );
      this.rootLayout.addView(closeBtn, params);
    } else if (this.rootLayout.getAlpha() == 0.0f) {
      // A layout faded to alpha 0 is made visible again and faded back in unless the animation
      // flag is set.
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
      // The layout already shows, so this is a switch between modes and may need a back step.
      animated = true;
    }
    AppUtils.log("Creating Charts Back Button");
    Runnable backEvent;
    // Back runnables are only registered while the charts are already showing
    if (
      chartSelected != this.chartType2 &&
      this.chartType2 == MODE_OVERVIEW
    ) {
      backEvent = new Runnable() {

        public void run() {
          AppUtils
            .log(
              "BackRunnable: Charts: Back pressed! Going to overview mode."
            );
          refreshChart();
          // The back step removes itself after running, so one back press undoes one mode change.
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
    // Dispatch: MODE_OVERVIEW refreshes, MODE_SONG shows the song chart with the open flag, and
    // any other value builds the chart.
    if (chartSelected == MODE_OVERVIEW) {
      refreshChart();
    } else if (chartSelected == MODE_SONG) {
      showChart(animation, open);
    } else {
      buildChart(animation);
    }
    return true;
  }
}
