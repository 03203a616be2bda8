package org.obvibex.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;

import org.obvibex.keyboardpro.R;

import app.util.BitmapUtils;

import java.util.ArrayList;

/**
 * The display on the keyboard surface. Its mode says what it shows and what its arrows change:
 * the instrument, the second or the left-side instrument, the accompaniment, the drums, the
 * strength of an effect, the keyboard type or one of the recordings.
 */
public class KeyboardDisplay {

    public enum DisplayMode {
        INSTRUMENT, DUAL, SPLIT1, SPLIT2, BASS, DRUMS, FADE, ECHO, ROTO, VIBRA, KEYBOARDTYPE, PLAY, EDIT, AFTERRECORDING
    }

    // effect strengths run from 0 to this in steps of STEP, 50 is normal; shown divided by STEP
    private static final int MAX_LEVEL = 100;
    private static final int STEP = 5;

    // the display area itself, and the areas on it that react to a touch
    public BitmapItem displayButton, displayEdit, displayLeft, displayRight, displayUp, displayDown, displayOK;

    /**
     * The recordings offered in PLAY and EDIT mode, by name without ".sav".
     */
    public ArrayList<String> filenames;

    private final KeyboardWidget widget;
    private final Recorder recorder;
    private DisplayMode mode = DisplayMode.INSTRUMENT;
    // index of the chosen recording in filenames
    private int selected = 0;
    private Runnable closeAction;

    private final RectF screen = new RectF();
    private final Paint screenPaint = new Paint();
    private final Paint titlePaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint buttonPaint = new Paint();

    public KeyboardDisplay(KeyboardWidget widget, Recorder recorder) {
        this.widget = widget;
        this.recorder = recorder;
        Context context = widget.getContext();
        filenames = Keyboard.Companion.listRecordings(context);

        screenPaint.setColor(Color.rgb(20, 40, 30));
        for (Paint p : new Paint[]{titlePaint, textPaint, buttonPaint}) {
            p.setColor(Color.rgb(150, 230, 150));
            p.setTypeface(Keyboard.Companion.getRegularFont());
            p.setTextAlign(Paint.Align.CENTER);
            p.setAntiAlias(true);
        }

        // The display area is drawn here, so its bitmap is only a clear 5 x 2 shape. The arrows and
        // OK are clear squares with their sign as text.
        displayButton = new BitmapItem(Bitmap.createBitmap(5, 2, Bitmap.Config.ARGB_8888));
        displayLeft = textButton("\u25c0");
        displayRight = textButton("\u25b6");
        displayUp = textButton("\u25b2");
        displayDown = textButton("\u25bc");
        displayOK = textButton(Keyboard.Companion.getStringResource(R.string.OK));
        displayEdit = new BitmapItem(BitmapUtils.loadBitmap(context, R.drawable.editbutton));
    }

    private BitmapItem textButton(String text) {
        BitmapItem item = new BitmapItem(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        item.setText(text, buttonPaint);
        return item;
    }

    /**
     * Runs when the display leaves AFTERRECORDING through close, so the new recording can be saved.
     */
    public void setCloseAction(Runnable action) {
        closeAction = action;
    }

    public DisplayMode getMode() {
        return mode;
    }

    /**
     * The recordings are listed again on entering PLAY or EDIT, starting from the first.
     */
    public void setMode(DisplayMode newMode) {
        mode = newMode;
        if (mode == DisplayMode.PLAY || mode == DisplayMode.EDIT) {
            filenames = Keyboard.Companion.listRecordings(widget.getContext());
            selected = 0;
        }
        widget.invalidate();
    }

    /**
     * The chosen recording, or "" when there is none.
     */
    public String selectedName() {
        if (filenames.isEmpty()) return "";
        return filenames.get(Math.min(selected, filenames.size() - 1));
    }

    public void stepForward() {
        step(1);
    }

    public void stepBackward() {
        step(-1);
    }

    private void step(int direction) {
        switch (mode) {
            case INSTRUMENT:
                Keyboard.Companion.setSelectedInstrumentIndex(nextInstrument(Keyboard.Companion.getSelectedInstrumentIndex(), direction));
                break;
            case DUAL:
                Keyboard.Companion.setDualInstrumentIndex(nextInstrument(Keyboard.Companion.getDualInstrumentIndex(), direction));
                break;
            case SPLIT2:
                Keyboard.Companion.setSplitInstrumentIndex(nextInstrument(Keyboard.Companion.getSplitInstrumentIndex(), direction));
                break;
            case BASS:
                Keyboard.Companion.setTransposeSteps(nextStyle(BackingTrack.bassStyles, Keyboard.Companion.getTransposeSteps(), direction));
                BackingTrack.setBassStyle(BackingTrack.bassStyles[Keyboard.Companion.getTransposeSteps()]);
                break;
            case DRUMS:
                Keyboard.Companion.setBackingStyleDrum(nextStyle(BackingTrack.drumStyles, Keyboard.Companion.getBackingStyleDrum(), direction));
                BackingTrack.setDrumStyle(BackingTrack.drumStyles[Keyboard.Companion.getBackingStyleDrum()]);
                break;
            case FADE:
                Keyboard.Companion.setSampleRate(level(Keyboard.Companion.getSampleRate() + direction * STEP));
                break;
            case ECHO:
                Keyboard.Companion.setSustainLevel(level(Keyboard.Companion.getSustainLevel() + direction * STEP));
                break;
            case ROTO:
                Keyboard.Companion.setOrientation(level(Keyboard.Companion.getOrientation() + direction * STEP));
                break;
            case VIBRA:
                Keyboard.Companion.setKeyHeight(level(Keyboard.Companion.getKeyHeight() + direction * STEP));
                break;
            case PLAY:
            case EDIT:
                selected = Math.max(0, Math.min(filenames.size() - 1, selected + direction));
                break;
            default:
                // SPLIT1 waits for a key, KEYBOARDTYPE has its own button and AFTERRECORDING
                // only offers OK.
                return;
        }
        widget.invalidate();
    }

    private static int level(int value) {
        return Math.max(0, Math.min(MAX_LEVEL, value));
    }

    /**
     * The next instrument in the direction that may be played, from 1 to lastMelodicIndex and
     * round again; the current one when there is no other.
     */
    private static int nextInstrument(int current, int direction) {
        int count = Instruments.lastMelodicIndex;
        int index = current;
        for (int i = 0; i < count; i++) {
            index = Math.floorMod(index - 1 + direction, count) + 1;
            if (Instruments.instruments.get(index).isAvailable()) return index;
        }
        return current;
    }

    /**
     * The next style in the direction, round again at the ends. Styles that still need their code
     * are skipped.
     */
    private static int nextStyle(BackingTrack.BackingStyle[] styles, int current, int direction) {
        int index = current;
        for (int i = 0; i < styles.length; i++) {
            index = Math.floorMod(index + direction, styles.length);
            if (styles[index] != null && styles[index].noPattern) return index;
        }
        return current;
    }

    /**
     * A tap on the display: it picks the next style of the rotation or vibration, plays or edits
     * the chosen recording, answers the after-recording display, and otherwise steps forward.
     */
    public void increaseValue(ArrayList<Runnable> closeList) {
        switch (mode) {
            case ROTO:
                // styles 1 to 3, as SoundThread knows them; an effect's mode is its style
                Keyboard.Companion.setRotoLevel(Keyboard.Companion.getRotoLevel() % 3 + 1);
                widget.invalidate();
                break;
            case VIBRA:
                // styles 1 to 4
                Keyboard.Companion.setVibraLevel(Keyboard.Companion.getVibraLevel() % 4 + 1);
                widget.invalidate();
                break;
            case PLAY:
            case EDIT:
            case AFTERRECORDING:
                confirm(closeList);
                break;
            case SPLIT1:
            case KEYBOARDTYPE:
                break;
            default:
                stepForward();
        }
    }

    /**
     * OK: plays the chosen recording in PLAY mode, opens its edit dialog in EDIT mode, closes the
     * after-recording display, and otherwise goes back to the instrument.
     */
    public void confirm(ArrayList<Runnable> closeList) {
        if (mode == DisplayMode.PLAY) {
            if (filenames.isEmpty()) return;
            recorder.stopPlayback();
            if (recorder.loadFromFile(widget.getContext(), Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + selectedName() + ".sav", -1)) {
                recorder.startPlayback(null, null, false, widget);
                widget.playRecorder(recorder);
            }
        } else if (mode == DisplayMode.EDIT) {
            showEditDialog(widget.getContext(), widget, closeList);
        } else if (mode == DisplayMode.AFTERRECORDING) {
            close(closeList);
        } else {
            setMode(DisplayMode.INSTRUMENT);
        }
    }

    /**
     * Leaves the current mode for INSTRUMENT. Leaving AFTERRECORDING runs the close action.
     */
    public void close(ArrayList<Runnable> closeList) {
        boolean afterRecording = mode == DisplayMode.AFTERRECORDING;
        setMode(DisplayMode.INSTRUMENT);
        if (afterRecording && closeAction != null) closeAction.run();
    }

    /**
     * In EDIT mode, opens the widget's dialog for the chosen recording.
     */
    public void showEditDialog(Context context, KeyboardWidget widget, ArrayList<Runnable> closeList) {
        if (mode == DisplayMode.EDIT && !filenames.isEmpty()) widget.editRecording();
    }

    /**
     * The text under an effect button: its mode while on, else "Off". A mode at or below 0
     * means the effect is off.
     */
    public String effectLabel(int level) {
        return level > 0 ? String.valueOf(level) : Keyboard.Companion.getStringResource(R.string.Off);
    }

    /**
     * Lays the display out under the instrument, bass and drums buttons, as wide as the three, so
     * it has to run after they were resized. The text takes the upper two thirds; the arrows and
     * OK sit in a row in the lower third, the edit area in the top right corner. displayButton
     * answers for the upper two thirds only, so a touch on an arrow or OK does only what it says.
     */
    public void layoutButtons() {
        BitmapItem first = widget.getInstrumentButton();
        BitmapItem last = widget.getDrumsButton();
        float left = first.x;
        float width = last.x + last.width - first.x;
        float top = first.y + first.height * 1.25f;
        displayButton.resize(left, top, width);
        screen.set(displayButton.x, displayButton.y, displayButton.x + displayButton.width, displayButton.y + displayButton.height);

        float size = displayButton.height / 3f;
        float row = top + displayButton.height - size;
        displayLeft.resize(left, row, size);
        displayDown.resize(left + size, row, size);
        displayOK.resize(left + (width - size) / 2, row, size);
        displayUp.resize(left + width - 2 * size, row, size);
        displayRight.resize(left + width - size, row, size);
        displayEdit.resize(left + width - size, top, size);

        titlePaint.setTextSize(displayButton.height * 0.18f);
        textPaint.setTextSize(displayButton.height * 0.26f);
        buttonPaint.setTextSize(size * 0.7f);
        displayButton.height = displayLeft.y - displayButton.y;
    }

    public void draw(Canvas canvas) {
        float corner = screen.height() / 10;
        canvas.drawRoundRect(screen, corner, corner, screenPaint);
        canvas.drawText(title(), screen.centerX(), screen.top + screen.height() * 0.25f, titlePaint);
        canvas.drawText(value(), screen.centerX(), screen.top + screen.height() * 0.55f, textPaint);
        displayLeft.draw(canvas);
        displayDown.draw(canvas);
        displayOK.draw(canvas);
        displayUp.draw(canvas);
        displayRight.draw(canvas);
        if (mode == DisplayMode.EDIT) displayEdit.draw(canvas);
    }

    private String title() {
        switch (mode) {
            case INSTRUMENT: return "Instrument";
            case DUAL: return "2nd instrument";
            case SPLIT1: return "Split";
            case SPLIT2: return "Left side";
            case BASS: return "Accompaniment";
            case DRUMS: return "Drums";
            case FADE: return Keyboard.Companion.getStringResource(R.string.FadeIn);
            case ECHO: return Keyboard.Companion.getStringResource(R.string.Echo);
            case ROTO: return Keyboard.Companion.getStringResource(R.string.Rotation) + ": " + styleName(Keyboard.Companion.getRotoLevel());
            case VIBRA: return Keyboard.Companion.getStringResource(R.string.Vibration) + ": " + styleName(Keyboard.Companion.getVibraLevel());
            case KEYBOARDTYPE: return "Keyboard type";
            case PLAY: return "Play";
            case EDIT: return "Edit";
            default: return "Recording";
        }
    }

    private String value() {
        switch (mode) {
            case INSTRUMENT: return Instruments.instruments.get(Keyboard.Companion.getSelectedInstrumentIndex()).name;
            case DUAL: return Instruments.instruments.get(Keyboard.Companion.getDualInstrumentIndex()).name;
            case SPLIT1: return "Tap a key";
            case SPLIT2: return Instruments.instruments.get(Keyboard.Companion.getSplitInstrumentIndex()).name;
            case BASS: return BackingTrack.bassStyles[Keyboard.Companion.getTransposeSteps()].name;
            case DRUMS: return BackingTrack.drumStyles[Keyboard.Companion.getBackingStyleDrum()].name;
            case FADE: return String.valueOf(Keyboard.Companion.getSampleRate() / STEP);
            case ECHO: return String.valueOf(Keyboard.Companion.getSustainLevel() / STEP);
            case ROTO: return String.valueOf(Keyboard.Companion.getOrientation() / STEP);
            case VIBRA: return String.valueOf(Keyboard.Companion.getKeyHeight() / STEP);
            case KEYBOARDTYPE: return String.valueOf(Keyboard.Companion.getMshiftMode());
            case PLAY:
            case EDIT: return filenames.isEmpty() ? "-" : selectedName();
            default: return Keyboard.Companion.getStringResource(R.string.Save);
        }
    }

    // the names of the rotation and vibration styles 1 to 4
    private static String styleName(int style) {
        int[] names = {R.string.Fast, R.string.Slow, R.string.Extreme, R.string.Voice};
        return Keyboard.Companion.getStringResource(names[Math.max(1, Math.min(4, style)) - 1]);
    }
}
