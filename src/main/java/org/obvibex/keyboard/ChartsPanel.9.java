/*
 * Builds the dialog for uploading a recording to the charts. showChatDialog first checks the
 * selected page and the stored title, time and account values, and it may send the user through
 * the username dialog and back. It then lists saved recordings as toggles that preview through two
 * alternating players, and it collects a title and an optional cover image. On send it writes the
 * cover to cover.jpg, calls uploadSong with the chosen name and reloads the chart on the UI
 * thread. searchText, commentField and the toggle list are shared between the listeners, and
 * updateUploadStatus receives the status label and popup after each change.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.obvibex.keyboardpro.R;

import app.util.AppUtils;
import app.util.ImageSelector;
import app.util.Popup;
import app.util.SlidePanel;

public class ChartsPanel {

    RelativeLayout rootLayout;
    /**
     * Static, so every ChartsPanel instance shares the same list.
     */
    static final ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    /**
     * Indexed by activePlayer, which flips between 0 and 1, so the array needs at least two
     * entries before a recording toggle is pressed.
     */
    static Recorder[] players;

    static int CAT_DEFAULT=7;
    static int CAT_RECOMMENDED=9;
    Context context;
    SlidePanel toast;
    int pageIndex2 = 0;
    public LinearLayout container2;
    boolean busy = false;
    public ArrayList<ChartEntry> entries = new ArrayList<>();
    private ArrayList<Runnable> backStack;
    private float scale;
    /**
     * Multiplies by scale and truncates toward zero: 10 with scale 1.5 gives 15, and 3 with scale
     * 1.5 gives 4, since 4.5 is cut down.
     */
    public int scaleDp(int x) {
        return (int)(x* scale);
    }

    /**
     * Its changeButton supplies the cover bitmap read by the send action, and its change callback
     * refreshes the upload status.
     */
    ImageSelector throttle = new ImageSelector(true,500);

    /**
     * Kept parallel to recordingNames, so toggle i shows name i; both lists are cleared and
     * rebuilt each time the dialog opens.
     */
    private ArrayList<ToggleButton> recordingToggles =new  ArrayList<ToggleButton>();
    private ArrayList<String> recordingNames =new  ArrayList<String>();

    /**
     * The chosen recording's file name without its extension; an empty string means no recording
     * is selected.
     */
    private String searchText = "";

    /**
     * Created only when at least one recording exists, which is also the only case in which
     * toggles exist to write into it.
     */
    private EditText commentField;
    static int activePlayer=0;


    private void showChatDialog() {
        // Resets the selector's change flag before a new dialog is built.
        throttle.changed = false;

        final TextView t2 = new TextView(context);
        AppUtils.log("ChatId is "+ Keyboard.Companion.getLastAdTime()+" *******************************************");

        // Below page 5 the upload is refused and the popup fills in the pages remaining; for
        // example, page 3 gives 2.
        if (Keyboard.Companion.getSelectedPage()<5) {
            Popup p = new Popup(context, backStack, AppUtils.fillDollarTemplate(Keyboard.Companion.getString(R.string.ChartsNoUploadYet),""+ (5- Keyboard.Companion.getSelectedPage())), Keyboard.Companion.getString(R.string.OK));
            p.addImage(context, R.drawable.teacher, 100, 100);
            return;
        }
        // If the title, time or account is missing, the username dialog opens instead, and its
        // success callback re-enters this method from the top once a title exists, so all checks
        // run again.
        if (Keyboard.Companion.getLastSongTitle().equals("")||Keyboard.Companion.getLastAdTime()==0||Keyboard.Companion.getAccountEmail().equals(""))
        {
            UserDialogs.showUsernameDialog((Activity)context, new Runnable() {
                @Override
                public void run() {
                    if (!Keyboard.Companion.getLastSongTitle().equals("")) {//we have a song title, we can proceed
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
        // With the keyboard visible the label becomes "✉ Send"; otherwise it is "✉ " plus the
        // SendFor text and uploadCost, for example 150, with a coin icon added further down.
        String okString = Keyboard.Companion.getString(R.string.SendFor) +" "+uploadCost+" ";
        if (Keyboard.Companion.isKeyboardVisible()) {
            okString = "✉ "+Keyboard.Companion.getString(R.string.Send);
        }
        else {
            okString="✉ "+okString;
        }
        final Popup p2 = new Popup(context, backStack, Keyboard.Companion.getString(R.string.ChooseSong),Keyboard.Companion.getString(R.string.Cancel),new Runnable() {
            @Override
            public void run() {
                // Cancelling stops any preview that is playing.
                players[activePlayer].stopAll();
            }
        },okString, new Runnable() {//Send Action
            @Override
            public void run() {
                players[activePlayer].stopAll();//Send button is pressed
                // Reads the cover from the change button's drawable, which the cast requires to be
                // a BitmapDrawable.
                Bitmap sentImage = ((BitmapDrawable) throttle.changeButton.getDrawable()).getBitmap();
                boolean includeImage=false;
                if (sentImage==null) {
                    AppUtils.log("Cover: Image was null");
                }
                else {
                    FileOutputStream out = null;
                    try {
                        // Writes a JPEG at quality 90 into the app's files directory; includeImage
                        // becomes true only if compress returns without throwing, and the finally
                        // block closes the stream in either case.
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
                // Uploads the recording named by searchText and says whether cover.jpg was
                // written.
                uploadSong(searchText,includeImage);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through runOnUiThread so that the chart reload touches views on
                        // the UI thread.
                        loadChart(0,0,null);

                    }
                });
            }
        });
        // Send starts disabled and at half opacity; this method itself never enables it.
        p2.button2.setEnabled(false);
        p2.button2.setAlpha(0.5f);
        if (!Keyboard.Companion.isKeyboardVisible()) {
            context.getResources().getDrawable(R.drawable.coin);
            // Decodes the coin image and scales it to 20dp square for the right side of the send
            // button.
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
        // list() returns null when the folder is missing or unreadable, and that case leaves the
        // name list empty.
        if (recFolder.list()!=null) {
            for(String file : recFolder.list())
            {
                // Drops the last four characters as the extension, so "R12.sav" becomes "R12".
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
            // The tag carries the recording name that the listener uses to identify which toggle
            // changed.
            recordingToggles.get(i).setTag(recordingNames.get(i));
            recordingToggles.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Any change of toggle state stops the current preview first.
                    players[activePlayer].stopAll();
                    if (b) {
                        searchText = (String)compoundButton.getTag();
                        commentField.setText(searchText);
                        // A name of "R" followed only by digits, such as "R12", leaves the title
                        // empty for the user to fill in; a name such as "Ballad" stays as the
                        // prefilled title.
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
                            if (!recordingToggles.get(i).getTag().equals(searchText)) {
                                recordingToggles.get(i).setChecked(false);
                                AppUtils.log("Depressing"+i);
                            }
                        }
                        //Load and play
                        activePlayer = 1- activePlayer;//alternate between 1 and 0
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
        // count always equals recordingNames.size(); with no recordings only the prompt text is
        // shown, with no title field, cover row or status label.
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
            titlePrompt.addView(Keyboard.Companion.createLabel(context,Keyboard.Companion.getString(R.string.ChartTitle) +":    ",3.22));
            commentField = new EditText(context);
            commentField.setSingleLine();
            commentField.setText("");
            // A width of 0 with weight 1 lets the field fill whatever row width the label leaves.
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
                    // Every edit to the title refreshes the upload status.
                    updateUploadStatus(t2,p2);
                }
            });
            titlePrompt.addView(commentField);
            p2.messageLayout.addView(titlePrompt);

            LinearLayout cover = new LinearLayout(context);
            cover.setOrientation(LinearLayout.HORIZONTAL);
            cover.addView(Keyboard.Companion.createLabel(context,"Cover:",3.22));
            // The selector's change callback may run off the UI thread, so the status refresh is
            // posted to it.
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
            throttle.changeButton.setImageResource(R.drawable.cdempty);

            p2.messageLayout.addView(cover);

            // Status label for updateUploadStatus, sized to match the 3.22 label scale used for
            // the row labels.
            t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.Companion.scaledTextSize(3.22));
            t2.setGravity(Gravity.CENTER_HORIZONTAL);

            updateUploadStatus(t2,p2);
            p2.messageLayout.addView(t2);
        }
        AppUtils.log("Count was "+count);
    }

    public TableLayout createTable() {
        TableLayout table = new TableLayout(context);
        // -2 is WRAP_CONTENT for both width and height, with a weight of 1 in a LinearLayout
        // parent.
        table.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0f));
        table.setDividerPadding(10);
        // Columns 2 to 5 stretch to fill spare width, and only columns 2 and 3 may also shrink
        // when the rows are too wide.
        table.setColumnStretchable(2, true);
        table.setColumnStretchable(3, true);
        table.setColumnStretchable(4, true);
        table.setColumnStretchable(5, true);
        table.setColumnShrinkable(2, true);
        table.setColumnShrinkable(3, true);
        return table;
    }

    /**
     * Only stores the two colors; this method applies them to no view.
     */
    public void setColors(int activeColor, int overlayColor) {
        this.activeColor = activeColor;
        this.overlayColor = overlayColor;
    }

    /**
     * The coin cost shown on the send label when the keyboard is hidden.
     */
    int uploadCost = 150;
    int activeColor = Color.argb(120,240,240,240);
    int overlayColor = Color.argb(120,220,220,220);

    TextView titleView;
   static boolean enabled = true;

    static Handler handler;
}
