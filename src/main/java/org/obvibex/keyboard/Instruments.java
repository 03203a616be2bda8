/*
 * Builds a process-wide catalogue of playable instruments and plays single notes on them.
 * loadInstruments fills the static instruments list in a fixed order. It puts a placeholder entry
 * at index 0 and stores the positions of selected entries in static int fields. findById and
 * indexOfId look entries up by their persistent id. A Tune pairs a note with an Instrument: play()
 * loads that instrument's up to three sample layers on first use, resolveLayer picks a layer and a
 * playback rate, and SoundPlayer plays the chosen sample. initialize must run before any lookup,
 * because the list starts empty.
 */
package org.obvibex.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import org.obvibex.keyboardpro.R;

import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.SoundPlayer;

import java.util.ArrayList;

/**
 * @class
 * @brief Instrument class, stores information about instruments.
 *
 * Stores information about the instrument, e.g. the resource ids of the audio
 * data and the display name of the instrument as well as how fast its
 * sound fades once released. Can also load
 * the audio data into main memory for fast access.
 **/

public class Instruments {

    /**
     * Per-instrument data. layerResIds hold raw resource ids and layerSampleIds hold the ids
     * returned by SoundPlayer.load, both indexed 0 to 2 by layer; a 0 in either array means the
     * layer is absent.
     */
    public static class Instrument {
        String name;
        int requiredLevel;
        /**
         * These stay 0 until loadSamples runs. resolveLayer tests these ids, not the resource ids,
         * so a layer only counts as present once it is loaded; play() loads the samples before
         * resolving for this reason.
         */
        int[] layerSampleIds = new int[3]; // sample ids
        int[] layerResIds = new int[3]; // resource ids
        /**
         * True while the instrument still needs its code. The constructor clears it only for a
         * code that is exactly the empty string; unlocking the instrument clears it too.
         */
        boolean hasCode = true;
        /**
         * findById and indexOfId match on this value, not on the list position.
         */
        int id; // identifier which is persistent
        int previewResId;
        int price;
        /**
         * Compared with the empty string in the constructor to decide the initial hasCode value.
         */
        String code = "";
        /**
         * Stays 0 unless loadInstruments sets it right after adding the entry; the values set
         * there are 1 and 2.
         */
        int category = 0;
        boolean sustain = false;
        /**
         * The factor a released sound's volume is multiplied by every 20 ms while it fades.
         */
        float gain;
        /**
         * Several entries share one Bitmap instance, taken from an earlier entry's icon rather
         * than loaded again.
         */
        Bitmap icon;
        int iconResId;

        /**
         * Set by loadSamples and checked by play() while holding this instrument's lock, so
         * samples are loaded at most once per load cycle.
         */
        boolean samplesLoaded;

        /**
         * Used for entries without a preview sound. It passes the three resource ids on unchanged,
         * in order, as layers 0, 1 and 2, and sets previewResId to 0.
         */
        Instrument(String name, int requiredLevel, int startLayerResId, int endLayerResIdA, int endLayerResIdB, float gain, int pid, String code, Bitmap icon, int iconResId, int price, boolean sustain) {
            this(name, requiredLevel, startLayerResId, endLayerResIdA, endLayerResIdB, gain, pid, code, icon, iconResId, price, 0, sustain);
        }

        /**
         * The three resource ids fill layers 0, 1 and 2 in parameter order, and all sample ids
         * start at 0 until loadSamples. code must not be null, since equals is called on it.
         */
        Instrument(String name, int requiredLevel, int startLayerResIdA, int startLayerResIdB, int endLayerResIdA, float gain, int pid, String code, Bitmap icon, int iconResId, int price, int previewResId, boolean sustain) {

            // The check runs against entries already in the static list. indexOfId skips index 0
            // and returns 0 when nothing matches, so a result above 0 means the id is already
            // taken. On a match the constructor returns with fields at their defaults (id 0, null
            // name, hasCode true, gain 0), and the caller still adds that object.
            if (Instruments.indexOfId(pid) > 0) {
                AppUtils.log("Error! Cannot create instrument: double id" + pid);
                return;
            }
            this.iconResId = iconResId;
            this.requiredLevel = requiredLevel;
            this.price = price;
            this.code = code;
            if (code.equals(""))
            {
                // no code needed
                this.hasCode = false;
            }

            this.gain = gain;
            this.sustain = sustain;
            this.name = name;
            this.id = pid;
            this.samplesLoaded = false;
            this.previewResId = previewResId;
            this.icon = icon;
            layerResIds[0] = startLayerResIdA;
            layerResIds[1] = startLayerResIdB;
            layerResIds[2] = endLayerResIdA;
            layerSampleIds[0] = 0;
            layerSampleIds[1] = 0;
            layerSampleIds[2] = 0;
        }

        /**
         * Marks the instrument loaded first, then asks SoundPlayer.load for each layer whose
         * resource id is non-zero and stores 0 for the rest. play() calls this inside
         * synchronized(instrument), so other callers wait until all three layers are filled.
         */
        void loadSamples(Context context) {
            samplesLoaded = true;
            // load samples
            if (layerResIds[0] != 0) {
                layerSampleIds[0] = SoundPlayer.load(context, layerResIds[0]);
            }
            else
            {
                layerSampleIds[0] = 0;
            }

            if (layerResIds[1] != 0) {
                layerSampleIds[1] = SoundPlayer.load(context, layerResIds[1]);
            }
            else
            {
                layerSampleIds[1] = 0;
            }

            if (layerResIds[2] != 0) {
                layerSampleIds[2] = SoundPlayer.load(context, layerResIds[2]);
            }
            else
            {
                layerSampleIds[2] = 0;
            }
        }

        /**
         * True only when no code is pending and requiredLevel is no greater than
         * Keyboard.Companion.getLastSeenTime(). For example, Koto has requiredLevel 23 and a
         * non-empty code, so it stays unavailable until hasCode is cleared and that value reaches
         * 23.
         */
        boolean isAvailable()
        {
            return !hasCode && requiredLevel <= Keyboard.Companion.getLastSeenTime();
        }

    }

    /**
     * One note to play: pitch, start time, instrument, a layer value and start and end gains
     * handed to SoundPlayer, plus a volume that is multiplied into the rate argument.
     */
    static class Tune {
        public int layer;
        public float startGain;
        public float endGain;
        /**
         * Stored as a float even by the int constructors, so the divisions by 12 in resolveLayer
         * are fractional. A note of 14 gives an exponent of 13/12, not 1.
         */
        public float note;
        public Instrument instrument;
        public long startTime;

        /**
         * Sets every field explicitly; volume starts at 1 so the rate passes through unscaled.
         */
        public Tune(float note, long startTime, Instrument instrument, int layer, float startGain, float endGain) {
            this.note = note;
            this.startTime = startTime;
            this.instrument = instrument;
            this.layer = layer;
            this.startGain = startGain;
            this.endGain = endGain;
            volume = 1;
        }

        /**
         * Defaults to layer 1 with both gains 1.
         */
        public Tune(int note, long startTime, Instrument instrument) {
            this.note = note;
            this.startTime = startTime;
            this.instrument = instrument;
            layer = 1;
            this.startGain = 1;
            this.endGain = 1;
            volume = 1;
        }

        /**
         * Uses one gain for both start and end.
         */
        public Tune(int note, long startTime, Instrument instrument, int layer, float gain) {
            this.note = note;
            this.startTime = startTime;
            this.instrument = instrument;
            this.layer = layer;
            this.startGain = gain;
            this.endGain = gain;
            volume = 1;
        }

        // maps the keycode to one of the audio sample layers of this instrument and returns the layer index
        // the second return argument is the additional rate
        public Pair<Integer, Float> resolveLayer() {
            // Notes fall into three bands: 24 and up prefer layer 2, 6 up to 24 prefer layer 1,
            // and below 6 prefer layer 0. Each band falls back through the other layers, and its
            // last return is taken even when that layer's sample id is 0. Every rate is
            // 0.5·2^((note−k)/12)·(1 + pitchCents·0.01), where k depends only on the layer. With
            // pitchCents 5 every rate is multiplied by 1.05.
            if (this.note >= 24) {
                if (this.instrument.layerSampleIds[2] != 0) {
                    // Layer 2 uses k = 25: note 37 gives 0.5·2^1 = 1.0, and note 25 gives 0.5.
                    return new Pair<>( 2, (float) (Math.pow(2,(this.note -12 - 12 - 1) / 12) * 0.5) * (1 + pitchCents*0.01f));
                }
                if (this.instrument.layerSampleIds[1] != 0) {
                    // Layer 1 uses k = 1: note 13 gives 1.0, and note 25 gives 2.0.
                    return new Pair<>( 1, (float) (Math.pow(2,(this.note - 1)/12) * 0.5) * (1 + pitchCents*0.01f));
                }

                // Layer 0 uses k = −11: note 1 gives 1.0, and note 24 gives 0.5·2^(35/12) ≈ 3.78.
                return new Pair<>( 0, (float) (Math.pow(2, (this.note + 12 - 1) / 12) * 0.5) * (1 + pitchCents*0.01f));
            }
            // Example: Finger Bass has no layer 1, so note 10 goes to layer 2 at 0.5·2^(−15/12) ≈
            // 0.21.
            if (this.note >= 6) {
                // it's in the middle layer:
                if (this.instrument.layerSampleIds[1] != 0) {
                    return new Pair<>( 1, (float) (Math.pow(2,(this.note - 1)/12) * 0.5) * (1 + pitchCents*0.01f));
                }

                if (this.instrument.layerSampleIds[2] != 0) {
                    return new Pair<>( 2, (float) (Math.pow(2,(this.note -12 - 12 - 1) / 12) * 0.5) * (1 + pitchCents*0.01f));
                }

                return new Pair<>( 0, (float) (Math.pow(2, (this.note + 12 - 1) / 12) * 0.5) * (1 + pitchCents*0.01f));
            }

            // use the first layer:
            if (this.instrument.layerSampleIds[0] != 0) {
                return new Pair<>( 0, (float) (Math.pow(2, (this.note + 12 - 1) / 12) * 0.5) * (1 + pitchCents*0.01f));
            }

            if (this.instrument.layerSampleIds[1] != 0) {
                return new Pair<>( 1, (float) (Math.pow(2,(this.note - 1)/12) * 0.5) * (1 + pitchCents*0.01f));
            }

            // Reached even when layer 2 is also empty, as for the placeholder entry; a sample id
            // of 0 is then passed on to SoundPlayer.
            return new Pair<>( 2, (float) (Math.pow(2,(this.note -12 - 12 - 1) / 12) * 0.5) * (1 + pitchCents*0.01f));
        }

        /**
         * playedRate keeps the resolved rate from the last play() call, before the volume factor;
         * it is 0 until the tune is played.
         */
        public float playedRate = 0, volume = 1.0f;

        /**
         * Returns this so calls can chain, for example new Tune(13, t,
         * piano).setVolume(0.5f).play().
         */
        public Tune setVolume(float a)
        {
            this.volume = a;
            return this;
        }

        /**
         * Returns the stream id from SoundPlayer.playWithOptions, or 0 when there is no
         * instrument.
         */
        public int play() {

            int streamId = 0;

            if (this.instrument == null) {
                return 0;
            }

            // Locking on the shared Instrument stops concurrent playAsync threads from both
            // loading the same samples. The thread that loses waits here until the samples are
            // loaded.
            synchronized (this.instrument) {
                if (!this.instrument.samplesLoaded) {
                    this.instrument.loadSamples(Keyboard.Companion.getAppContext());
                }
            }

            // pick the sample layer and play this tune
            Pair<Integer, Float> hlp = this.resolveLayer();

            // The rate is recorded before the volume factor is applied.
            this.playedRate = hlp.second;

            // The last argument is the rate times volume. For example, rate 1.0 with volume 0.5
            // passes 0.5. The layer field goes through unchanged as the fourth argument.
            streamId = SoundPlayer.playWithOptions(this.instrument.layerSampleIds[hlp.first], this.startGain, this.endGain, this.layer, hlp.second * this.volume);

            return streamId;
        }

        @Override
        public String toString() {
            // Writes one value per line: the word Tune, a fixed 2, then note, startTime,
            // instrument id, layer and startGain, with a trailing newline; endGain and volume are
            // left out. Example: note 13, start 500, Piano, layer 1, gain 1 gives
            // "Tune\n2\n13.0\n500\n1010\n1\n1.0\n".
            String r = "Tune";
            r += "\n" + "2";
            r += "\n" +this.note;
            r += "\n" +this.startTime;
            r += "\n" +this.instrument.id;
            r += "\n" +this.layer;
            r += "\n" +this.startGain;
            r += "\n";

            return r;
        }

        /**
         * Starts a new thread on every call and discards the stream id. Any first-time sample
         * loading happens on that thread, not on the caller's.
         */
        public void playAsync() {
            final Tune tune = this;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    tune.play();

                }
            }).start();

        }
    }

    private static int loadCount = 0;
    static boolean loaded;
    static boolean keyboardHidden;
    /** How far the MP3 export got, for its progress bar. */
    static long loadedAt;
    static long timestamp;

    /**
     * Index 0 always holds the placeholder after a load; both lookups start scanning at 1.
     */
    public static ArrayList<Instrument> instruments = new ArrayList<>();

    private static int lastLoadId = 0;
    /**
     * These positions are set by loadInstruments to size() − 1 right after the matching add, and
     * stay 0 until it runs.
     */
    static int spareIndex, pianoIndex, ePianoIndex, fingerBassIndex, synthBassIndex, eBassIndex, guitarIndex, eGuitarIndex, angklungIndex, discoBasedrumIndex, snareDiscoIndex, drumRollIndex, clapDiscoIndex, discoHatIndex, synthIndex;
    /**
     * Linear scan from index 1 that returns the position of the first entry with the id. It
     * returns 0 when nothing matches, which is also the placeholder's position.
     */
    public static int indexOfId(int pid)
    {
        for (int i = 1; i < instruments.size(); i++) {
            if ((instruments.get(i) != null) && (instruments.get(i).id == pid)) {
                return i;
            }
        }
        return 0; // instrument not found
    }

    /**
     * Rebuilds the whole list. Entries are appended in a fixed order, so every stored index and
     * every icon borrowed by position depends on that order.
     */
    public static void loadInstruments(Context context) {
        try {
            // loads the instrument list and icons from resources
            AppUtils.log("Loading Instruments...............................................................................");

            // Clearing first keeps repeated calls from appending a second copy, and limits the
            // constructor's duplicate-id check to entries added during this load.
            instruments.clear();

            // empty instrument

            instruments.add( new Instrument("(empty)", 0, 0, 0, 0, 0, 0, "", BitmapUtils.loadBitmap(context, R.drawable.instrumentempty), 0, 100, R.raw.previewpiano, false));

            // create the instruments list:

            instruments.add( new Instrument(
                    "Piano", 0,
                    R.raw.pianoc0,
                    R.raw.pianoc,
                    R.raw.pianoc2,
                    0.9f, 1010, "", BitmapUtils.loadBitmap(context, R.drawable.instrumentpiano), R.drawable.instrumentpiano, 0, R.raw.previewpiano, true));

            // Piano ends up at index 1, which the following entries rely on when they read
            // instruments.get(1).icon.
            pianoIndex =  instruments.size() - 1;


            // Shares Piano's Bitmap instead of loading the drawable again.
            instruments.add( new Instrument(
                    "Grand Piano", 0,
                    R.raw.instrumentgrandlow,
                    R.raw.instrumentgrand,
                    R.raw.instrumentgrandhigh,
                    0.9f, 1314, "GRP541AA4#", instruments.get(1).icon, R.drawable.instrumentpiano, 700, R.raw.previewgrand,true));

            instruments.add( new Instrument(
                    "E-Piano", 0,
                    0, R.raw.instrumentepiano,
                    R.raw.instrumentepianohigh,
                    0.9f, 1015, "", instruments.get(1).icon, R.drawable.instrumentpiano, 300, R.raw.previewepiano, true));

            ePianoIndex = instruments.size() - 1;

            instruments.add( new Instrument(
                    "Organ", 0,
                    0,  R.raw.instrumentorgan,
                    R.raw.instrumentorganhigh,
                    0.9f, 1020, "", BitmapUtils.loadBitmap(context, R.drawable.instrumentorgan), R.drawable.instrumentorgan, 0, R.raw.previeworgan, true));
            instruments.add( new Instrument(
                    "Ch. Organ", 0,
                    R.raw.instrumentchurchorganlow,
                    R.raw.instrumentchurchorgan,
                    R.raw.instrumentchurchorganhigh,
                    0.9f, 1311, "ORG6AAS5341s",
                    BitmapUtils.loadBitmap(context, R.drawable.instrumentorgan), R.drawable.instrumentorgan, 110, R.raw.previewchurchorgan, true));

            // synth
            instruments.add( new Instrument("Synth", 0,
                    R.raw.instrumentsawlow,
                    R.raw.instrumentsaw,
                    R.raw.instrumentsawhigh,
                    0.85f, 1030, "SyntK521as", BitmapUtils.loadBitmap(context, R.drawable.instrumentsynthesizer), R.drawable.instrumentsynthesizer, 350, R.raw.previewsynth, true));

            synthIndex = instruments.size() - 1;

            instruments.add( new Instrument("Synth 2", 0,
                    0,
                    R.raw.instrumentsynthesizer2,
                    R.raw.instrumentsynthesizer2high,
                    0.85f, 1149, "Sy2TQasju", BitmapUtils.loadBitmap(context, R.drawable.instrumentsynthesizer), R.drawable.instrumentsynthesizer, 120, R.raw.previewsynth2, true));

            instruments.add( new Instrument("Synth 3", 0,
                    R.raw.instrumentsynth3c1,
                    R.raw.instrumentsynth3c2,
                    R.raw.instrumentsynth3c3,
                    0.3f, 1332, "8BS48gB88", BitmapUtils.loadBitmap(context, R.drawable.instrumentsynthesizer), R.drawable.instrumentsynthesizer, 950, R.raw.previewsynth3, true));

            // Targets the entry just added, so this line must stay directly after its add.
            instruments.get(instruments.size() - 1).category = 1;

            instruments.add( new Instrument("8-Bit Synth", 0,
                    R.raw.instrument8synth1c1,
                    R.raw.instrument8synth1c2,
                    R.raw.instrument8synth1c3,
                    0.1f, 1331, "8BS48gB88", BitmapUtils.loadBitmap(context, R.drawable.instrument8bit), R.drawable.instrument8bit, 650, R.raw.preview8bitsynth, true));

            instruments.get(instruments.size() - 1).category = 1;

            instruments.add (new Instrument("8-Bit", 0,
                    R.raw.instrument8bitc0,
                    R.raw.instrument8bitc1,
                    R.raw.instrument8bitc2,
                    0.1f, 1330, "8B12rTrds", BitmapUtils.loadBitmap(context, R.drawable.instrument8bit), R.drawable.instrument8bit, 2050, R.raw.preview8bit, true));

            instruments.get(instruments.size() - 1).category = 1;

            // vocal
            instruments.add( new Instrument("Voice Male", 0,
                    0, 0,
                    R.raw.instrumentvocalhigh,
                    0.85f, 1040, "RR3729VOICE", BitmapUtils.loadBitmap(context, R.drawable.instrumentvocal), R.drawable.instrumentvocal, 320, R.raw.previewvoice, true));

            instruments.add( new Instrument(
                    "Voice Female", 0,
                    R.raw.instrumentfemalelow,
                    R.raw.instrumentfemale,
                    R.raw.instrumentfemalehigh,
                    0.85f, 1327, "A45EVOFE", BitmapUtils.loadBitmap(context, R.drawable.instrumentvocal), R.drawable.instrumentvocal, 500, R.raw.previewfemale, true));

            instruments.add( new Instrument("Choir", 0,
                    0, R.raw.instrumentchoir,
                    R.raw.instrumentchoirhigh,
                    0.9f, 1312, "CHO91aA5fAbv", BitmapUtils.loadBitmap(context, R.drawable.instrumentvocal), R.drawable.instrumentvocal, 230, R.raw.previewchoir, true));


            // Guitar
            instruments.add( new Instrument("Guitar", 0,
                    R.raw.instrumentguitarc0,
                    R.raw.instrumentguitarc1,
                    R.raw.instrumentguitarc2,
                    0.87f, 1045, "", BitmapUtils.loadBitmap(context, R.drawable.instrumentguitar), R.drawable.instrumentguitar, 0, R.raw.previewguitar, true));
            guitarIndex = instruments.size() - 1;

            instruments.add( new Instrument("Soft Guitar", 0,
                    R.raw.instrumentsoftguitarc0,
                    R.raw.instrumentsoftguitarc1,
                    R.raw.instrumentsoftguitarc2,
                    0.87f, 1320, "SG564wG5ujn", BitmapUtils.loadBitmap(context, R.drawable.instrumentguitar), R.drawable.instrumentguitar, 450, R.raw.previewsoftguitar, true));

            instruments.add( new Instrument("Sitar", 0,
                    R.raw.instrumentsitarlow,
                    R.raw.instrumentsitar,
                    R.raw.instrumentsitarhigh,
                    0.87f, 1046, "Si59A534G51q", BitmapUtils.loadBitmap(context, R.drawable.instrumentsitar), R.drawable.instrumentsitar, 330, R.raw.previewsitar, true));

            instruments.add( new Instrument("Oud", 0,
                    0,
                    R.raw.instrumentoud,
                    R.raw.instrumentoudhigh,
                    0.85f, 1050, "HK123OUD", BitmapUtils.loadBitmap(context, R.drawable.instrumentoud), R.drawable.instrumentoud, 115, R.raw.previewoud, true));


            // requiredLevel 23 is one of the few non-zero levels, so isAvailable also depends on
            // Keyboard.Companion.getLastSeenTime() here.
            instruments.add( new Instrument("Koto", 23,
                    R.raw.instrumentkotoc0,
                    R.raw.instrumentkotoc1,
                    R.raw.instrumentkotoc2,
                    0.87f, 1344, "Ko4FGas3a.3", BitmapUtils.loadBitmap(context, R.drawable.instrumentkoto), R.drawable.instrumentkoto, 1200, R.raw.previewkoto, true));

            // Uses the shorter constructor, so previewResId becomes 0. Layer 1 is empty, so
            // middle-band notes resolve to layer 2.
            instruments.add( new Instrument("Finger Bass", 0,
                    R.raw.instrumentbass, 0,
                    R.raw.instrumentbasshigh,
                    0.8f, 1060, "BASSZ442#3G", BitmapUtils.loadBitmap(context, R.drawable.instrumentbass), R.drawable.instrumentbass, 140, true));

            fingerBassIndex = instruments.size() - 1;

            instruments.add( new Instrument("Mute Bass", 0,
                    R.raw.instrumentsynthbass, 0,R.raw.instrumentsynthbasshigh,
                    0.8f, 1065, "SYNTHG451AA", instruments.get(fingerBassIndex).icon, R.drawable.instrumentbass, 140, R.raw.previewsynthbass, true));

            // The assignment after the next entry replaces this one, so synthBassIndex ends up at
            // the Synth Bass entry.
            synthBassIndex = instruments.size() - 1;

            instruments.add( new Instrument("Synth Bass", 0,
                    R.raw.instrumentsynthbassnew, 0,R.raw.instrumentsynthbasshighnew,
                    0.8f, 1324, "SYNTHG451AA", instruments.get(fingerBassIndex).icon, R.drawable.instrumentbass, 140, R.raw.previewsynthbassnew, true));

            synthBassIndex = instruments.size() - 1;

            instruments.add( new Instrument("E-Bass", 0,
                    0, R.raw.instrumentebass, R.raw.instrumentebasshigh,
                    0.75f, 1070, "EBASSfAAds", instruments.get(fingerBassIndex).icon, R.drawable.instrumentbass, 160, R.raw.previewebass, true));

            eBassIndex = instruments.size() - 1;

            instruments.add( new Instrument("E-Guitar", 0,
                    0, R.raw.instrumenteguitar, R.raw.instrumenteguitarhigh ,
                    0.60f, 1080, "GY123Guitar#", BitmapUtils.loadBitmap(context, R.drawable.instrumenteguitar), R.drawable.instrumenteguitar, 330, R.raw.previeweguitar, false));

            eGuitarIndex = instruments.size() - 1;

            instruments.add( new Instrument("Powerchord", 0,
                    0, R.raw.instrumentpowerchord2 , R.raw.instrumentpowerchord2high ,
                    0.70f, 1152, "PC12462!1", BitmapUtils.loadBitmap(context, R.drawable.instrumenteguitar), R.drawable.instrumenteguitar, 700, R.raw.previewpowerchord, true));

            instruments.add( new Instrument("Melodica", 0,
                    0, R.raw.instrumentmelodica, R.raw.instrumentmelodicahigh,
                    0.70f, 1090, "MelTZ56a4", BitmapUtils.loadBitmap(context, R.drawable.instrumentmelodica), R.drawable.instrumentmelodica, 290, R.raw.previewmelodika, true));

            instruments.add( new Instrument("Trumpet", 0,
                    R.raw.instrumenttrumpetc0, R.raw.instrumenttrumpetc1, R.raw.instrumenttrumpetc2,
                    0.70f, 1100, "TrumpF7FHFas", BitmapUtils.loadBitmap(context, R.drawable.instrumenttrumpet), R.drawable.instrumenttrumpet, 440, R.raw.previewtrumpet, true));

            instruments.add( new Instrument("Trombone", 370,
                    R.raw.instrumenttrombonec0, R.raw.instrumenttrombonec1, R.raw.instrumenttrombonec2,
                    0.60f, 1346, "Tr!b4412", BitmapUtils.loadBitmap(context, R.drawable.instrumenttrombone), R.drawable.instrumenttrombone, 3000, R.raw.previewtrombone, true));
            instruments.get(instruments.size() - 1).category = 2;


            instruments.add( new Instrument("Flute", 10,
                    0, R.raw.instrumentflutec1, R.raw.instrumentflutec2,
                    0.50f, 1345, "Fl1235.Adfc", BitmapUtils.loadBitmap(context, R.drawable.instrumentflute), R.drawable.instrumentflute, 600, R.raw.previewfloete, true));

            instruments.add( new Instrument("Bali Flute", 0,
                    0, R.raw.instrumentbaliflute, R.raw.instrumentbaliflutehigh,
                    0.50f, 1115, "F7GGKD1549Xg", BitmapUtils.loadBitmap(context, R.drawable.instrumentbaliflute), R.drawable.instrumentbaliflute, 430, R.raw.previewbaliflute, true));

            instruments.add( new Instrument("Strings", 0,
                    R.raw.instrumentstringsc0, R.raw.instrumentstringsc1, R.raw.instrumentstringsc2,
                    0.90f, 1326, "StrWz3VBBd", BitmapUtils.loadBitmap(context, R.drawable.instrumentviolin), R.drawable.instrumentviolin, 5000, R.raw.previewstrings,true));
            instruments.get(instruments.size() - 1).category = 2;



            // Only layer 2 has a resource, so every note falls back to layer 2, with rate
            // 0.5·2^((note−25)/12).
            instruments.add( new Instrument("Violin Hit", 0,
                    0,0,
                    R.raw.instrumentviolinstaccato,
                    0.90f, 1120, "VioHitH*KKm3m", BitmapUtils.loadBitmap(context, R.drawable.instrumentviolin), R.drawable.instrumentviolin, 190, R.raw.previewviolinhit, false));
            violinHitIndex = instruments.size() - 1;

            // The icon argument is evaluated before the add, so size() − 1 still points at Violin
            // Hit and its Bitmap is reused.
            instruments.add( new Instrument("Violin Run", 0,
                    0, R.raw.instrumentviolinsuspense,R.raw.instrumentviolinsuspensehigh,
                    0.70f, 1130, "VioRun.GGZIi9v", instruments.get(instruments.size() - 1).icon, R.drawable.instrumentviolin, 290, R.raw.previewviolinrun, true));

            instruments.add( new Instrument("Cute Violin", 0,
                    R.raw.instrumentgeigeverylow, R.raw.instrumentgeigelow, R.raw.instrumentgeigehigh,
                    0.50f, 1148, "VI.12DFDF9QKys", BitmapUtils.loadBitmap(context, R.drawable.instrumentviolin), R.drawable.instrumentviolin, 1200, R.raw.previewviolin, true));
            instruments.get(instruments.size() - 1).category = 2;

            instruments.add( new Instrument("Pro Violin", 45,
                    R.raw.instrumentfiddlec0, R.raw.instrumentfiddlec1, R.raw.instrumentfiddlec2,
                    0.50f, 1343, "VProF34412ds", BitmapUtils.loadBitmap(context, R.drawable.instrumentviolin), R.drawable.instrumentviolin, 5000, R.raw.previewproviolin,true));
            instruments.get(instruments.size() - 1).category = 2;

            // Same pattern: the icon comes from Pro Violin, the entry added just before.
            instruments.add( new Instrument("Viola", 0,
                    R.raw.instrumentviolac0, R.raw.instrumentviolac1, R.raw.instrumentviolac2,
                    0.80f, 1323, "", instruments.get(instruments.size() - 1).icon, R.drawable.instrumentviolin, 0, R.raw.previewviola, true));


            instruments.add( new Instrument("Cello", 0,
                    R.raw.instrumentcello, 0, R.raw.instrumentcellohigh,
                    0.70f, 1140, "CelZZKa!sdTma", BitmapUtils.loadBitmap(context, R.drawable.instrumentcello), R.drawable.instrumentcello, 150, R.raw.previewcello, true));
            celloIndex =  instruments.size() - 1;

            instruments.add( new Instrument("Angklung", 0,
                    R.raw.instrumentangklunglow, R.raw.instrumentangklung, R.raw.instrumentangklunghigh,
                    0.70f, 1145, "G23A5AngKlung!", BitmapUtils.loadBitmap(context, R.drawable.instrumentangklung), R.drawable.instrumentangklung, 600, R.raw.previewangklung,true));
            angklungIndex = instruments.size() - 1;


            instruments.add( new Instrument("Bell", 0,
                    0, R.raw.instrumentbell , R.raw.instrumentbellhigh,
                    0.90f, 1147, "HU1319O#HBell.", BitmapUtils.loadBitmap(context, R.drawable.instrumentbell), R.drawable.instrumentbell, 180, R.raw.previewbell, true));
            bellIndex =  instruments.size() - 1;

            instruments.add( new Instrument("Harmonica", 0,
                    R.raw.instrumentharmonicalow, R.raw.instrumentharmonicamid, R.raw.instrumentharmonicahigh,
                    0.60f, 1151, "HM81Fdd2.", BitmapUtils.loadBitmap(context, R.drawable.instrumentharmonica), R.drawable.instrumentharmonica, 500, R.raw.previewharmonica, true));

            instruments.add( new Instrument("Marshall", 0,
                    R.raw.instrumentmarshalllow, R.raw.instrumentmarshallmid, R.raw.instrumentmarshallhigh,
                    0.40f, 1153, "MS891245GG", BitmapUtils.loadBitmap(context, R.drawable.instrumenteguitar), R.drawable.instrumenteguitar, 1300, R.raw.previewmarshall, true));
            instruments.get(instruments.size() - 1).category = 2;


            instruments.add( new Instrument("Saxophone", 0,
                    0, R.raw.instrumentsaxophone, R.raw.instrumentsaxophonehigh,
                    0.70f, 1110, "Sax*5ZRgfT", BitmapUtils.loadBitmap(context, R.drawable.instrumentsaxophone), R.drawable.instrumentsaxophone, 1400, R.raw.previewsax, true));
            instruments.get(instruments.size() - 1).category = 2;


            instruments.add( new Instrument("Harp", 0,
                    R.raw.instrumentharplow, R.raw.instrumentharp, R.raw.instrumentharphigh,
                    0.90f, 1315, "HP401a6!dd", BitmapUtils.loadBitmap(context, R.drawable.instrumentharp), R.drawable.instrumentharp, 1500, R.raw.previewharp, true));
            instruments.get(instruments.size() - 1).category = 2;

            instruments.add( new Instrument("Accordion", 0,
                    R.raw.instrumentaccordeonc0, R.raw.instrumentaccordeonc1, R.raw.instrumentaccordeonc2,
                    0.60f, 1328, "Ac!4r3712dd", BitmapUtils.loadBitmap(context, R.drawable.instrumentaccordeon), R.drawable.instrumentaccordeon, 4000, R.raw.previewaccordion,true));
            instruments.get(instruments.size() - 1).category = 2;

            // Only layer 1 is present, so every band resolves to layer 1.
            instruments.add( new Instrument("Acc. Vibe", 0,
                    0, R.raw.instrumentaccordeonvibec1, 0,
                    0.60f, 1329, "4Ac12rTrds", BitmapUtils.loadBitmap(context, R.drawable.instrumentaccordeon), R.drawable.instrumentaccordeon, 9000, R.raw.previewaccordionvibe, true));
            instruments.get(instruments.size() - 1).category = 2;


            // ***************************************************  DRUMS / PERCUSSION 

            // index of the last melodic instrument; the drums follow it
            lastMelodicIndex = instruments.size() - 1;

            // Drum entries use the shorter constructor with only a layer 0 resource and no
            // preview.
            instruments.add( new Instrument("Basedrum", 0, R.raw.basedrum, 0,0, 0.95f, 1150, "", BitmapUtils.loadBitmap(context, R.drawable.instrumentdrums), R.drawable.instrumentdrums, 0, false));
            basedrumIndex = instruments.size() - 1;

            // Later drums borrow the Basedrum Bitmap through basedrumIndex, so Basedrum must be
            // added first.
            instruments.add( new Instrument("E-Basedrum", 0, R.raw.drumselectrobasedrum2,0,0, 0.95f, 1290, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, true));
            eBasedrumIndex = instruments.size() - 1;

            instruments.add( new Instrument("Disco Basedrum", 0, R.raw.drumsdiscobase, 0,0,0.95f, 1316, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, true));
            discoBasedrumIndex  = instruments.size() - 1;

            instruments.add(new Instrument("Basedrum 8Bit 1", 0, R.raw.drumsbase8bit, 0,0, 0.95f, 1333, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, false));
            instruments.add(new Instrument("Basedrum 8Bit 2", 0, R.raw.drumsbase8bit2, 0,0, 0.95f, 1334, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, false));

            instruments.add( new Instrument("Snare", 0, R.raw.snare, 0,0, 0.95f, 1160, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, false));
            snareIndex = instruments.size() - 1;

            instruments.add( new Instrument("Snare Disco", 0, R.raw.drumsdiscosnare, 0,0, 0.95f, 1318, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, true));
            snareDiscoIndex = instruments.size() - 1;

            instruments.add(new Instrument("Snare 8Bit 1", 0, R.raw.drumssnare8bit1, 0,0, 0.95f, 1335, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, false));
            instruments.add(new Instrument("Snare 8Bit 2", 0, R.raw.drumssnare8bit2, 0,0, 0.95f, 1336, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, false));

            instruments.add( new Instrument("Drum Roll", 0, R.raw.trommelwirbel, 0,0, 0.95f, 1321, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0,true));
            drumRollIndex = instruments.size() - 1;

            instruments.add( new Instrument("High Hat", 0, R.raw.hat, 0,0, 0.95f, 1170, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums,0,false));
            highHatIndex = instruments.size() - 1;

            instruments.add( new Instrument("E-Hat", 0, R.raw.electrohat, 0,0, 0.95f, 1190, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, false));
            eHatIndex = instruments.size() - 1;

            instruments.add( new Instrument("Disco Hat", 0, R.raw.drumsdiscohat, 0,0, 0.95f, 1317, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, true));
            discoHatIndex = instruments.size() - 1;

            instruments.add( new Instrument("Open Hat", 0, R.raw.openhat, 0,0, 0.95f, 1270, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, true));
            openHatIndex = instruments.size() - 1;

            instruments.add( new Instrument("Closed Hat 8Bit", 0, R.raw.drumshatclosed8bit, 0,0, 0.95f, 1337, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums,0,false));
            instruments.add( new Instrument("Open Hat 8Bit", 0, R.raw.drumshatopen8bit, 0,0, 0.95f, 1338, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums,0,false));

            instruments.add( new Instrument("Ridebell", 0, R.raw.ridebell, 0,0, 0.95f, 1230, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0,true));
            ridebellIndex = instruments.size() - 1;

            instruments.add( new Instrument("Cowbell 8Bit", 0, R.raw.drumscow8bit, 0,0, 0.95f, 1339, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums,0,false));

            instruments.add( new Instrument("Crash", 0, R.raw.crash, 0,0, 0.95f, 1180, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums,0,true));
            crashIndex = instruments.size() - 1;

            instruments.add( new Instrument("Reverse Crash", 0, R.raw.reversecrash, 0,0, 0.95f, 1281, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums,0,true));
            reverseCrashIndex = instruments.size() - 1;

            instruments.add( new Instrument("Clap Real", 0, R.raw.clapreal, 0,0, 0.95f, 1300, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0,false));
            clapRealIndex = instruments.size() - 1;

            instruments.add( new Instrument("Clap Synth", 0, R.raw.clap, 0,0, 0.95f, 1240, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums,0,false));
            clapSynthIndex = instruments.size() - 1;

            instruments.add( new Instrument("Clap Disco", 0, R.raw.drumsdiscoclap, 0,0, 0.95f, 1319, "", instruments.get(basedrumIndex).icon,  R.drawable.instrumentdrums,0,true));
            clapDiscoIndex = instruments.size() - 1;

            instruments.add( new Instrument("Clap 8Bit", 0, R.raw.drumsclap8bit, 0,0, 0.95f, 1340, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0,false));

            instruments.add( new Instrument("Tomtom Low", 0, R.raw.tomlow, 0,0, 0.95f, 1220, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums,0,true));
            tomtomLowIndex = instruments.size() - 1;

            instruments.add( new Instrument("Tomtom Mid", 0, R.raw.tommid, 0,0, 0.95f, 1210, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, false));
            tomtomMidIndex = instruments.size() - 1;

            instruments.add( new Instrument("Tomtom High", 0, R.raw.tomhigh, 0,0, 0.95f, 1200, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, false));
            tomtomHighIndex = instruments.size() - 1;

            instruments.add( new Instrument("Tomtom Low 8Bit", 0, R.raw.drumstomlow8bit, 0,0, 0.95f, 1341, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0,false));
            instruments.add( new Instrument("Tomtom High 8Bit", 0, R.raw.drumstomhigh8bit, 0,0, 0.95f, 1342, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0,false));

            instruments.add( new Instrument("Bongo Low", 0, R.raw.bongolow, 0,0, 0.95f, 1250, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0, false));
            bongoLowIndex = instruments.size() - 1;

            instruments.add( new Instrument("Bongo High", 0, R.raw.bongohigh, 0,0, 0.95f, 1260, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums,0,false));
            bongoHighIndex = instruments.size() - 1;

            instruments.add( new Instrument("Sleigh Bells", 0, R.raw.drumsleighbells, 0,0, 0.95f, 1280, "", instruments.get(basedrumIndex).icon, R.drawable.instrumentdrums, 0,false));
            sleighBellsIndex = instruments.size() - 1;

            instruments.add( new Instrument("Maraca", 0, R.raw.maraca, 0,0, 0.95f, 1322, "", instruments.get(basedrumIndex).icon,  R.drawable.instrumentdrums,0,true));

            // Counts the entries added after lastMelodicIndex, which is 33 with the list as built
            // here.
            drumCount = instruments.size() - 1 - lastMelodicIndex;

        } catch (Exception e) {
            // Any exception stops loading at that point. Entries already added stay in the list,
            // and index fields not yet reached keep their previous values.
            Keyboard.Companion.sendEvent("e", "Could not load instruments!");
            AppUtils.logException(e);
        }

    }

    static int eBasedrumIndex, clapRealIndex, clapSynthIndex, violinHitIndex, bongoLowIndex, bongoHighIndex, highHatIndex, openHatIndex, sleighBellsIndex, bellIndex, celloIndex;
    /**
     * Drums occupy positions lastMelodicIndex + 1 through lastMelodicIndex + drumCount.
     */
    public static int lastMelodicIndex, drumCount;

    static int basedrumIndex, snareIndex, eHatIndex, ridebellIndex, tomtomLowIndex, tomtomMidIndex, tomtomHighIndex;

    static int crashIndex, reverseCrashIndex; 

    /**
     * Scans from index 1 and returns the first match. Unknown ids, and id 0 itself, fall through
     * to the placeholder at index 0.
     */
    public static Instrument findById(int id) {
        for (int i = 1; i < instruments.size(); i++) {
            if ((instruments.get(i)!=null) && (instruments.get(i).id == id)) {
                return instruments.get(i);
            }
        }
        // instruments.get(0) needs a non-empty list, so this lookup only works after
        // loadInstruments has added the placeholder.
        return instruments.get(0); // return empty instrument
    }

    /**
     * Runs loadInstruments once per process; later calls do nothing while loaded is true.
     */
    public static void initialize(Context context) {
        if (!loaded) {
            // The Pro flag is read only on the first initialize.
            keyboardHidden = !Keyboard.Companion.isAdsEnabled();
            Instruments.loadInstruments(context);
            AppUtils.log("Sample Init *************************");

            // Set after loading even when loadInstruments caught an exception, so a failed load is
            // not retried through this method.
            loaded = true;
        }
    }

    /**
     * A shared offset applied by every Tune's resolveLayer. At 0 the factor (1 + 0·0.01) is 1, so
     * rates are unchanged.
     */
    static int pitchCents = 0;
}
