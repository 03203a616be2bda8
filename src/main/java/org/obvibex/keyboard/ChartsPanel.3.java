/*
 * Builds the pop-in header and the comment rows for a song chart entry. openComments lays out one
 * ChartEntry inside a SlidePanel, sizing every part from the screen width. It also pushes a close
 * action onto the back stack and takes that action off again when the panel closes. addCommentsTo
 * sends the user's credentials and the entry's song id to the chart-comment endpoint. On the UI
 * thread it then clears the container and turns each ten-field record of the reply into a row
 * through addCommentRow. addCommentRow inserts every row at the top, colours the author name by
 * rank and wires up the profile, removal and translation actions.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.obvibex.keyboardpro.R;
import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.Popup;
import app.util.PopupMenu;
import app.util.SlidePanel;
import app.util.Translator;

/**
 * Static fields are shared by every instance, while popin, container2 and body point at the views
 * of the panel that openComments built last.
 */
public class ChartsPanel {
    /**
     * Being static, this one list is shared by every ChartsPanel instance.
     */
    static final ArrayList<Integer> selectedIds = new ArrayList<>();
    static int maxRows = 7;
    static RelativeLayout overlayLayout;
    static Handler handler;
    /**
     * Current pop-in; openComments hides and detaches an open one before it replaces it.
     */
    public SlidePanel popin;
    public LinearLayout container2;
    public LinearLayout body;
    /**
     * openComments stores the opened entry's songId here.
     */
    public int rowCount;
    /**
     * Every flag starts false.
     */
    public boolean[] achievementFlags = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    public ArrayList<ChartEntry> songs = new ArrayList<>();
    TextView titleView;
    Runnable onClose;
    Context context;
    KeyboardWidget keyboard;
    int pageIndex2 = 0;
    boolean loading = false;
    int pageSize = 10;
    EditText searchField2;
    private ProgressBar progressBar;
    private float scale;
    /**
     * Close actions for back navigation; openComments pushes one for each panel it opens, and that
     * panel's close callback removes it again. The same list is handed to each ChartsPanel built
     * from here.
     */
    private ArrayList<Runnable> backStack;
    SlidePanel toast;
    Runnable onDone;

    private void addCommentRow(final Activity c, final LinearLayout container, String totalPostsString, final String postId, final String dateString, String timeString, final String nameString, String avatar, final int recType, final int sentById, final String contentString, final long msgId, int height, int rankValueInput, int commentCountInput, int removedCount, int rankColorInput) {
        // Comments of listed users are not shown
        for (Chat.DeviceInfo itrDi : Chat.helper.getBlockedUsers()) {
            // A match of a device id against avatar, or of a timestamp against recType, drops the
            // row before any view is created, so a blocked row leaves no gap in the container.
            if ((itrDi.getDeviceId().equals(avatar)) || (itrDi.getTimestamp() == recType))
                return;
        }

        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Rows where recType equals sentById get a pale tinted background and 5 dp padding.
        // addCommentsTo passes the record's sixth field and the song's chatId in these two slots.
        if (recType == sentById) {
            ll.setBackgroundColor(Color.argb(80, 255, 255, 225));
            ll.setPadding(Keyboard.companion.dpToPx(5), Keyboard.companion.dpToPx(5), Keyboard.companion.dpToPx(5), Keyboard.companion.dpToPx(5));
        }
        // Inserting at index 0 puts each new row above the earlier ones, so the row added last
        // ends up at the top.
        container.addView(ll, 0);
        final TextView tv = new TextView(context);
        tv.setSingleLine(false);
        tv.setTextSize(20);
        tv.setTextColor(Color.rgb(0, 0, 0));
        // Zero width with weight 1 lets the text take all the space left after the optional menu
        // icon.
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap builds two fresh ChartsPanel instances that share this panel's context,
                // progress bar, keyboard and back stack. They go to the profile view with no close
                // callback.
                final ChartsPanel pa3 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                final ChartsPanel pa4 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                Chat.helper.showProfile(context, backStack, nameString, height, "", avatar, recType, -1, -1, null, pa3, pa4, 0, 0);
            }
        });
        tv.setTypeface(Keyboard.companion.getChatTypeface());
        ll.addView(tv);
        String doppelpunkt = "";
        String name = "";
        // With an empty name, neither the name nor the colon separator is printed, so empty-state
        // and error rows show only their content.
        if (!nameString.equals("")) {
            doppelpunkt = ": ";
            name = nameString;
        }
        ForegroundColorSpan rankText;
        if (rankColorInput >= 0) {
            // A non-negative colour is read as packed RGB. For 1193046 (hex 123456), red is
            // 1193046/65536 = 18, green is (1193046 - 86)/256 % 256 = 52 and blue is 1193046 % 256
            // = 86. A negative value falls back to the colour from Achievements.Rank.
            int color = Color.rgb((rankColorInput / 256 / 256), ((rankColorInput - (rankColorInput % 256)) / 256 % 256), (rankColorInput % 256));
            rankText = new ForegroundColorSpan(color);
        } else
            rankText = new ForegroundColorSpan(Achievements.Rank.companion.getColor(rankValueInput, height, false));
        // Same profile action as the whole-text click, but attached only to the name span.
        // Underlining is turned off so the name looks like plain coloured text.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }

            public void onClick(View v) {
                final ChartsPanel pa3 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                final ChartsPanel pa4 = new ChartsPanel(context, progressBar, keyboard, backStack, null, null);
                Chat.helper.showProfile(context, backStack, nameString, height, "", avatar, recType, -1, -1, null, pa3, pa4, 0, 0);
            }
        };
        // A positive removedCount turns the row into a placeholder in dark red with no name or
        // content: 1 gives "(1 removed comment)" and 3 gives "(3 removed comments)".
        if (removedCount > 0) {
            SpannableString text = (removedCount == 1) ? new SpannableString("(1 removed comment)") : new SpannableString("(" + removedCount + " removed comments)");
            text.setSpan(new ForegroundColorSpan(Color.rgb(150, 0, 0)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tv.setText(text);
        } else {
            // The name is wrapped in Unicode first-strong-isolate and pop-directional-isolate
            // marks, so a right-to-left name cannot reorder the colon and the comment text around
            // it.
            String cstr = "\u2068" + name + "\u2069" + doppelpunkt + contentString;
            SpannableString ss = new SpannableString(cstr);
            if (!name.equals("")) {
                // The span runs from index 1, just after the opening mark, to name.length()+3
                // exclusive, so it covers the name, the closing mark and the colon. For the name
                // "Ann" the string is mark,A,n,n,mark,':',' ',… and the span covers indexes 1 to
                // 5.
                ss.setSpan(clickableSpan, 1, name.length() + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(rankText, 1, name.length() + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            tv.setText(AppUtils.boldPunctuation(ss, 1, name.length() + 3));
        }
        // The removal menu appears only when sentById equals the signed-in user's id and the row
        // is not a removed-comments placeholder.
        if ((sentById == Keyboard.companion.getUserId()) && (removedCount == 0)) {
            final ImageView more = new ImageView(context);
            more.setLayoutParams(new LinearLayout.LayoutParams(Keyboard.companion.scaledDpToPx(60), Keyboard.companion.scaledDpToPx(20)));
            more.setClickable(true);
            more.setImageResource(R.drawable.more);
            more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Removal takes two steps, a menu item and then a confirmation popup. Only OK
                    // hands the message id and the text view to deleteComment; Cancel does
                    // nothing.
                    final PopupMenu menu = new PopupMenu((Activity) context, more, backStack);
                    menu.addItem(Keyboard.companion.localize(context, "remove comment"), new Runnable() {
                        @Override
                        public void run() {
                            new Popup(context, backStack, "Do you really want to remove this comment from " + nameString + "?", Keyboard.companion.getString(R.string.OK), new Runnable() {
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
        // A long press translates the comment text into the device language off the UI thread,
        // then appends it to the row in parentheses.
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        String res = "";
                        try {
                            res = Translator.openTranslator(context, contentString, CountryLookup.getLanguage(context));
                            // Views may only be changed on the UI thread, so the result is posted
                            // through the Activity; this requires the context to be an Activity.
                            final String s4 = res;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv.append(" (" + s4 + ")");
                                }
                            });
                        } catch (Exception e) {
                            // A failed translation is only logged, and the row text stays as it
                            // was.
                            AppUtils.log("Exception translating: " + e.toString());
                        }

                    }
                });
                // Every long press starts its own thread, so repeated presses each append one more
                // translation.
                thread.start();
                // Returning true consumes the long press, so the normal click that opens the
                // profile does not fire as well.
                return true;
            }
        });
    }

    // Add Comments to the Charts panel
    private void addCommentsTo(final Activity c, final LinearLayout container, final ChartEntry song) {
        // Building and finishing the request run on the calling thread, and every view change is
        // posted through runOnUiThread.
        try {
            // The form carries the device data, the user name and id, two password hashes from
            // AccountManager2, the song id as chid and the device language. ver and count are
            // fixed values sent as they are.
            HttpRequest mfr = new HttpRequest("https://charts.example/keyboard/chartmessagereceive153326123.php", "UTF-8");
            mfr.addHeader("User-Agent", "Music Keyboard");
            mfr.addFormField("data1", Keyboard.companion.getDeviceData());
            mfr.addFormField("n", Keyboard.companion.getUserName());
            mfr.addFormField("cid", "" + Keyboard.companion.getUserId());
            mfr.addFormField("chid", "" + song.songId);
            mfr.addFormField("pw", "" + AccountManager2.hashPassword(Keyboard.companion.getUserName(), Keyboard.companion.getPassword()));
            mfr.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.companion.getUserId(), Keyboard.companion.getPassword()));
            mfr.addFormField("ver", "278");
            mfr.addFormField("count", "10000");
            mfr.addFormField("lang", CountryLookup.getLanguage(context));
            // finish returns the reply as a list of string fields. An IOException here or while
            // building the form goes to the outer catch.
            List items = mfr.finish();
            c.runOnUiThread(new Runnable() {
                public void run() {
                    long line = 0;
                    // Zero or one field counts as no comments; the container is cleared and the
                    // localized empty-chart text appears as a single nameless row.
                    if ((items.size() == 0) || (items.size() == 1)) {
                        container.removeAllViews();
                        addCommentRow(c, container, "", "", "", "", "", "", 0, 0, c.getString(R.string.ChatEmptyCharts), 0, 0, -1, 0, 0, -1);
                        return;
                    } else if (items.size() == 2) {
                        container.removeAllViews();
                        addCommentRow(c, container, "", "", "", "", "", "", 0, 0, (String) items.get((1) + 0), 0, 0, -1, 0, 0, -1);
                        return;
                    }
                    // line records the last parsing step reached, for the log below. A bad number
                    // stops the loop but keeps the rows already added.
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
                            // The first record's id is stored as the last message id on
                            // Chat.helper.
                            if (i == 0) {
                                Chat.helper.setLastMessageId(msgId);
                                AppUtils.log("Private chat: Set Last Message ID to " + Chat.helper.getLastMessageId());
                            }
                            line = 2;
                            // Record fields in order: id, date, time, name, content, a number
                            // passed on as recType, rank, a number passed on as rank value,
                            // removed flag, packed rank colour.
                            final String dateString = (String) items.get(i + 1);
                            line = 3;
                            final String timeString = (String) items.get(i + 2);
                            line = 4;
                            final String nameString = (String) items.get(i + 3);
                            line = 5;
                            final String contentString = (String) items.get(i + 4);
                            line = 6;
                            // Fields five to nine are parsed as integers, so any non-numeric value
                            // raises NumberFormatException and ends the loop.
                            final int timestamp = Integer.valueOf((String) items.get(i + 5));
                            line = 9;
                            final int rank = Integer.valueOf((String) items.get(i + 6));
                            final int recType = Integer.valueOf((String) items.get(i + 7));
                            // For the first record, the previous date and time are set to its own,
                            // since there is no earlier record.
                            if (i == 0) {
                                previousDateString = dateString;
                                previousTimeString = timeString;
                            }
                            final int removedFlag = Integer.valueOf((String) items.get(i + 8));
                            final int rankColor = Integer.valueOf((String) items.get(i + 9));
                            // Removed comments get no row of their own; they are only counted
                            // until the next kept comment.
                            if (removedFlag > 0) {
                                postsSinceLast++;
                            } else {
                                // Row for the removed comments before this one, then the comment itself
                                if (postsSinceLast > 0) {
                                    // The placeholder row gets the comment's arguments with
                                    // removedCount set to the pending count, so addCommentRow
                                    // prints only that count. Both rows go in at the top, so the
                                    // placeholder sits directly below the comment that follows it.
                                    // Removed records after the last kept one produce no row.
                                    addCommentRow(c, container, dateString, previousDateString, timeString, previousTimeString, nameString, "", timestamp, song.chatId, contentString, msgId, rank, recType, song.songId, postsSinceLast, rankColor);
                                    postsSinceLast = 0;
                                }
                                // postsSinceLast is zero here, so this is a normal comment row.
                                // Arguments go in by position: the date lands in the
                                // totalPostsString slot, the sixth field in recType, the rank in
                                // height and the eighth field in rankValueInput.
                                addCommentRow(c, container, dateString, previousDateString, timeString, previousTimeString, nameString, "", timestamp, song.chatId, contentString, msgId, rank, recType, song.songId, postsSinceLast, rankColor);
                            }
                            line = 9;
                            // The current record becomes the previous one for the next iteration.
                            previousDateString = dateString;
                            previousTimeString = timeString;
                        }
                    } catch (Exception ex) {
                        AppUtils.log("Error in Chat in Line " + line + ":" + ex.getMessage());
                    }
                }
            });

        } catch (IOException ex) {
            // On an IOException, one error row is posted on top of whatever the container already
            // holds, since this path does not clear it.
            c.runOnUiThread(new Runnable() {
                public void run() {
                    addCommentRow(c, container, "", "", "", "", "", "", 0, 0, "Error: Could not load the chat.", 0, 0, -1, 0, 0, -1);
                }
            });
            AppUtils.log("***** IO Error while loading private chat. Not updating!! *****");
        }
    }

    private void openComments(final Context context, final ChartEntry entry) {
        // The release text is derived from the entry's coverUrl and shown only when likes is not
        // negative.
        String releaseHuman = formatReleaseAge(entry.coverUrl);

        Activity parent = (Activity) context;
        // All sizes below are fractions of the screen width. On a 1080 px wide screen the cover is
        // 129 px square, the text column 540 px wide, the row 151 px high, the title 43 px and the
        // credits 32 px.
        int swidth = parent.getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout popinRoot = new RelativeLayout(context);

        // container2 and body both sit in a RelativeLayout with no positioning rules, so body
        // draws over container2. That leaves container2 as a coloured band 80 percent wide and 12
        // percent high, below a 2 percent top margin.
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
        // Cover source order: the song's own cover if it has one, else the chat image when chatId
        // is positive; otherwise the empty-CD placeholder stays.
        if (entry.hasCover)
            Keyboard.companion.loadSongCover(context, backStack, musicCover, entry.songId, swidth * .12, R.drawable.cdempty);
        else if (entry.chatId > 0)
            Keyboard.companion.loadChatImage(context, backStack, musicCover, entry.chatId, true, swidth * .12, R.drawable.cdempty);

        LinearLayout cc3 = new LinearLayout(context);
        size = (int) (swidth * .5);
        int ssmall = (int) (swidth * .02);
        cc3.setPadding(ssmall, ssmall, (int) (swidth * .013), 0);
        cc3.setOrientation(LinearLayout.VERTICAL);
        body_inner.addView(cc3, new LinearLayout.LayoutParams(size, (int) (swidth * .14)));
        // Title and artist go through escapeHtml and are cut with an ellipsis at the end when they
        // do not fit on one line.
        TextView songName = Keyboard.companion.createTextView(context, AppUtils.escapeHtml(entry.title));
        songName.setSingleLine(true);
        songName.setEllipsize(TextUtils.TruncateAt.END);
        songName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .04F));
        songName.setTypeface(Keyboard.companion.getTitleTypeface());
        cc3.addView(songName);
        final TextView songCredits = Keyboard.companion.createTextView(context, Keyboard.companion.getString(R.string.von) + " " + AppUtils.escapeHtml(entry.artist));
        songCredits.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .03F));
        songCredits.setSingleLine(true);
        songCredits.setEllipsize(TextUtils.TruncateAt.END);
        cc3.addView(songCredits);

        // A negative likes value hides the release line; the same check below hides the like
        // count.
        if (entry.likes >= 0) {
            TextView songReleaseDate = Keyboard.companion.createTextView(context, releaseHuman);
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
            // The comment count appears only when it is not negative and greater than the like
            // count. With 5 comments and 12 likes it is left out.
            if (entry.comments > entry.likes) {
                LinearLayout c3b = new LinearLayout(context);
                commentButton2.addView(c3b, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                c3b.setGravity(Gravity.END);

                TextView commentsWithoutImage = Keyboard.companion.createTextView(context, "\u25b6 " + AppUtils.formatCount(entry.comments));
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
            TextView likeCount = Keyboard.companion.createTextView(context, " " + AppUtils.formatCount(entry.likes));
            likeCount.setSingleLine(true);
            likeCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .03F));
            c3.addView(likeCount);
        }

        // This line shows the name CountryLookup.find returns for entry.genre, right-aligned and
        // ellipsized.
        TextView genre = Keyboard.companion.createTextView(context, CountryLookup.find(entry.genre).getName());
        genre.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (swidth * .025F));
        genre.setSingleLine(true);
        genre.setEllipsize(TextUtils.TruncateAt.END);
        genre.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        genre.setGravity(Gravity.END);

        commentButton2.addView(genre);

        // Each ChartsPanel keeps one pop-in. An open one is hidden and detached before the new one
        // is built; a closed one is simply replaced.
        if ((popin != null) && (!popin.isClosed())) {
            popin.hide(false);
            popin.detach((Activity) context);
        }
        final int materialDesignPadding = SlidePanel.dp.getPixels();

        popin = new SlidePanel(parent, popinRoot, 4, 10000L, materialDesignPadding);
        // The panel background is made fully transparent, so only the coloured band and the header
        // row show.
        popin.getView().setBackgroundColor(Color.argb(0, 0, 0, 0));

        AppUtils.log("Closelist: adding new Popin here");
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                popin.hide(false);
                popin.detach((Activity) context);
            }
        };
        // Pushing the close action lets back navigation dismiss this panel. onClose removes that
        // same runnable, so a panel closed any other way leaves no stale entry behind.
        backStack.add(runnable);
        popin.setOnClose(new Runnable() {
            public void run() {
                backStack.remove(runnable);
            }
        });

        rowCount = entry.songId;

        // Tapping the cover opens the artist's profile with the entry's genre and chatId. When
        // showProfile returns a popup, dismissing it runs this panel's onClose if one was set.
        musicCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ChartsPanel pa3 = new ChartsPanel(context, progressBar, keyboard, backStack, onClose, null);
                final ChartsPanel pa4 = new ChartsPanel(context, progressBar, keyboard, backStack, onClose, null);
                Popup popup = Chat.helper.showProfile(context, backStack, entry.artist, -1, entry.genre, "", entry.chatId, -1, -1, null, pa3, pa4, 0, 0);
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
     * Data holder for one chart song. openComments reads its fields, and a negative likes or
     * comments value hides the matching views there.
     */
    public static class ChartEntry {
        int songId = 0;
        int chatId = 0;
        String title, artist, coverUrl;
        int likes = 0;
        int likes2 = 0;
        int comments = 0;
        boolean hasCover = false;
        String genre;
        int count = 0;

        /**
         * The no-argument form starts every string as empty rather than null and every count at
         * zero.
         */
        ChartEntry() {
            this.title = "";
            this.artist = "";
            this.coverUrl = "";
            this.genre = "";
        }

        /**
         * Copies each argument into the matching field in the order given, without checking any
         * value.
         */
        ChartEntry(int songId1, int chatId1, String title1, String artist1, String coverUrl1, int likes1, int likes2, int comments1, String genre1, int count1, boolean hasCover1) {
            this.songId = songId1;
            this.chatId = chatId1;
            this.title = title1;
            this.artist = artist1;
            this.coverUrl = coverUrl1;
            this.likes = likes1;
            this.likes2 = likes2;
            this.comments = comments1;
            this.genre = genre1;
            this.count = count1;
            this.hasCover = hasCover1;
        }

    }


}
