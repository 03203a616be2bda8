/*
 * Renders a recorded performance offline into an MP3 file while a popup with a progress bar and a
 * Cancel button is shown. exportMp3 checks storage permissions, builds the popup, then starts a
 * worker thread that first decodes the sustained instruments' layer resources into cached WAV
 * files. It then steps through the recorder's events at 48000 output frames per second, mixing
 * resampled, panned and enveloped voices into an unnormalized temp file of int pairs. A second
 * pass scales that mix into separate 16-bit left and right temp files, which the native encoder
 * from the mp3lame library joins at the target path. The static cancelled flag is written by the
 * popup's Cancel action and polled by both passes, and errorMessage carries a failure's text from
 * the worker to the UI thread.
 */
package org.obvibex.keyboard;

import android.Manifest;
import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import app.util.AppUtils;
import app.util.Popup;

import org.obvibex.keyboardpro.R;

/**
 * All members are static, so the cancel flag and the error message are shared by every export
 * started through this class.
 */
public class MP3 {
    // Delay in ms after a release event before the sound starts fading out
    static int timeOffset = 50;
    /**
     * Reset to empty after a successful encode and set to the exception's localized message on
     * failure; the error popup reads it back on the UI thread.
     */
    static String errorMessage = "";

    /**
     * Set by the popup's Cancel action on the UI thread and polled once per output frame by both
     * rendering passes in the worker; exportMp3 clears it before starting the worker, so an
     * earlier cancellation doesn't stop a new export.
     */
    static boolean cancelled = false;

    /**
     * Encodes the left and right 16-bit temp files into mp3Output; the caller treats a negative
     * return as failure. Like the two methods below, it can only be called once
     * System.loadLibrary("mp3lame") has run in the export thread, and it is called between
     * initEncoder and destroyEncoder.
     */
    private static native int encodeFile(String leftInput,String rightInput,String mp3Output);
	/**
	 * The export passes 2 channels and 48000 Hz here to match the rendered data, with 256, 1 and 2
	 * for the remaining arguments.
	 */
	private  static native void initEncoder(int inChannels,
       int inSampleRate,
       int outBitrate,
       int outMode,
       int outQuality);
	/**
	 * Called right after encodeFile and before its result is checked, so it runs whether the
	 * encode succeeded or failed.
	 */
	private  static native void destroyEncoder();

    /**
     * Starts an export of the recorder's events to pathparam and returns at once, because the work
     * runs on a new thread. onFinish is posted to the UI thread only after a successful encode,
     * not on error or cancellation. buttons and title go straight into the progress popup.
     * Intermediate files are pathparam with .temp, .temp2l and .temp2r appended, so the target's
     * directory must be writable.
     */
    public static void exportMp3(final Activity activity,ArrayList<Runnable> buttons,final Recorder recorder, final String pathparam, String title,final Runnable onFinish){

        // Returns without a popup or a thread when the helper reports false for the two storage
        // permissions.
        if(!AppUtils.requestTwoPermissions(activity,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;

        // The Cancel action only raises the flag; the worker notices it at its next output frame,
        // deletes its temp files and returns without calling onFinish.
        final Popup m=new Popup(activity, buttons, title, "Cancel", new Runnable() {
            @Override
            public void run() {
                cancelled=true;
            }
        });

        // Keeps the display awake while the overlay is shown during a long render.
        m.overlay.setKeepScreenOn(true);

        m.addImage(activity,R.drawable.download,Keyboard.Companion.dpToPx(20),Keyboard.Companion.dpToPx(20));

        // Determinate bar from 0 to 100: the mixing pass maps to roughly 1 to 75 and the scaling
        // pass to 75 to 89, and the popup closes without the bar reaching 100.
        ProgressBar progress=new ProgressBar(activity,null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgress(1);
        progress.setMax(100);
        progress.setIndeterminate(false);
        RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        progress.setLayoutParams(p);
        progress.setPadding(0,20,0,0);
        m.messageLayout.setPadding(20, 0, 20, 0);
        m.messageLayout.addView(progress);
        progress.setVisibility(View.VISIBLE);

        AppUtils.log("MP3: Saving MP3 to "+ pathparam);

        cancelled=false;

        // Everything below runs off the UI thread; the progress bar and the popups are only
        // touched through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                //Caching all samples
                ArrayList<Instruments.Instrument> instruments=new ArrayList<Instruments.Instrument>();
                boolean dupe;
                // Collects, without duplicate ids, each sustained instrument from note1 and note2
                // of PLAY events that isn't the first entry of Instruments.instruments. Only these
                // get WAV files in the cache, because the rendering pass opens sustained
                // instruments from there.
                for(Iterator<Recorder.Event> it = recorder.events.iterator(); it.hasNext();) {
                    Recorder.Event e = it.next();

                    if(e.action==SoundThread.JobType.PLAY) {
                        AppUtils.log("Next event: "+e.note1.id+","+(e.note2!=null?e.note2.id:"null"));
                        if (e.note1!=null&& e.note1 != Instruments.instruments.get(0) && e.note1.sustain) {
                            dupe=false;
                            // Linear scan by id; the list keeps one entry per id, so an instrument
                            // used in many events is converted at most once.
                            for (Instruments.Instrument known : instruments) {
                                if (e.note1.id==known.id)
                                    dupe=true;
                            }
                                if(!dupe){
                                    instruments.add(e.note1);
                                    AppUtils.log("MP3: Adding instrument "+ e.note1.name+","+ e.note1.id+"with "+ e.note1.price+" files "+ e.note1.layerResIds);
                                }
                            }
                            if (e.note2!=null&&e.note2 != Instruments.instruments.get(0) && e.note2.sustain) {
                                dupe=false;
                                for (Instruments.Instrument known : instruments) {
                                    if (e.note2.id==known.id)
                                        dupe=true;

                                }
                                if(!dupe){
                                    instruments.add(e.note2);
                                    AppUtils.log("MP3: Adding instrument2 "+e.note2.name+","+e.note2.id+"with "+e.note2.price+" files "+e.note1.layerResIds);
                                }
                            }
                    }
                }
                AppUtils.log("MP3: Found "+instruments.size()+" instruments in play commands.");
                int converted=0;
                AppUtils.log("MP3: Caching to "+AppUtils.getCacheDirPath(activity));
                // JLayer's Converter decodes each layer resource into a WAV file; one converter
                // instance serves every layer.
                javazoom.jl.converter.Converter converter = new javazoom.jl.converter.Converter();
                for(Iterator<Instruments.Instrument> it = instruments.iterator(); it.hasNext(); ) {
                    Instruments.Instrument in = it.next();
                    // Up to three layers per instrument, and a resource id of 0 or less marks an
                    // unused layer. The cache name instrument<id>-<layer>.wav must match the name
                    // built when a voice opens its file.
                    for (int j=0;j<3;j++){
                        if(in.layerResIds[j]>0){
                            try {
                                // A WAV already in the cache directory is reused, so a layer is
                                // decoded only by the first export that needs it; converted counts
                                // just the new ones.
                                if (!AppUtils.FileHelper.fileExists(AppUtils.getCacheDirPath(activity)+"/instrument"+in.id+"-"+j+".wav")) {

                                    converted++;
                                    InputStream inputStream = activity.getResources().openRawResource(in.layerResIds[j]);
                                    AppUtils.log("MP3: Converting " + in.id + "," + in.layerResIds[j] + " to " + AppUtils.getCacheDirPath(activity) + "/instrument" + in.id + "-" + j + ".wav");
                                    converter.convert(inputStream, AppUtils.getCacheDirPath(activity) + "/instrument" + in.id + "-" + j + ".wav", null, null);
                                } else {
                                    AppUtils.log("MP3: i3.name already exists as " + AppUtils.getCacheDirPath(activity) + "/instrument" + in.id + "-" + j + ".wav");
                                }
                            }catch (Exception e){
                                // Deleting the partial output means a later export finds no file
                                // and retries the conversion instead of reusing a broken one; the
                                // failure is only logged and this export goes on.
                                AppUtils.FileHelper.deleteFile(AppUtils.getCacheDirPath(activity)+"/instrument"+in.id+"-"+j+".wav");
                                AppUtils.log("MP3: Converter Exception: "+e.getMessage()+" "+AppUtils.stackTraceString(e));
                            }
                        }
                    }

                }
                AppUtils.log("MP3: Converted "+converted+" sound files to wav");

                System.loadLibrary("mp3lame");
                // Declared outside the try so the catch block can close whichever of the four
                // files were opened before a failure.
                AppUtils.FileHelper raw = null, l = null, r = null, raw2 = null;
                try {
                    // Output frame rate; it sets the length in frames, the ms clock derived from
                    // each frame and the resampling step, and matches the rate passed to
                    // initEncoder.
                    int samplerate = 48000;

                    // Per-voice playback state: the open sample file, the fractional read position
                    // in source frames, the last two frames for interpolation and the left and
                    // right gains. state carries the envelope, pitch and channel data that events
                    // and the update loop change, while volume is the speed factor the mixing loop
                    // multiplies into the position step.
                    class Voice {
                        SoundThread.ActiveSound state;
                        AppUtils.FileHelper file;
                        float volume = 1;
                        float volumeA = 1, volumeB = 1;
                        long dataOffset; //Sample rate of the file
                        long remaining = 0; //How much of this file is to play
                        float position = 0; //The floating point position of the playback, as it may playback repeat samples
                        int channels = 1;
                        boolean finished = false;
                        int prevA = 0, prevB = 0, sampleA = 0, sampleB = 0;
                        boolean isDual = false;

                        /**
                         * Gains start from the event velocity with the same pan split the update
                         * loop uses, so a voice mixes at the right level before any volume change
                         * is flagged.
                         */
                        public Voice(AppUtils.FileHelper file, long remaining, int channels, long dataOffset, float volume,Recorder.Event e,int timemsp,boolean dual) {
                            this.file = file;
                            this.remaining = remaining;
                            this.channels = channels;
                            this.volume = volume;
                            this.volumeA=e.velocity;
                            this.isDual=dual;
                            this.dataOffset = dataOffset;
                            state=new SoundThread.ActiveSound();
                            // pitchA times rate gives back the constructor's volume argument, so
                            // later rate changes scale it: with volume 1.2 and pitchBend 1.0,
                            // pitchA is 1.2, and an ADJUSTPITCH to 1.5 makes the recomputed speed
                            // 1.2 x 1.5 = 1.8.
                            state.pitchA = volume / e.pitchBend; //The frequency that is actually going to be played out
                            state.rate = e.pitchBend; //The frequency that we want played out
                            state.voiceA = 1;
                            state.channel = e.channel;
                            state.volumeA = e.velocity;
                            state.releasing = false;
                            state.startedAt = timemsp;
                            state.sampleA = e.note1;
                            state.mode=e.value1;
                            state.velocity = e.value2;
                            state.level = e.param1;
                            state.decayLevel=e.value3;
                            state.envelopeB=e.sustain2;
                            state.vibrato=e.value4;
                            // Channels whose value mod 100 is above 50 play equally on both sides;
                            // lower values pan. Channel 0 gives velocity left and 0.7 x velocity
                            // right, channel 20 gives 0.7 x velocity left and full velocity right,
                            // and channel 10 gives 0.85 x velocity on both.
                            if(e.channel%100>50){
                                if (state.voiceA==0) return;
                                volumeA=e.velocity;
                                volumeB=e.velocity;
                            }else{
                                volumeA=e.velocity*(1f-((e.channel%100)/20f)*.3f);
                                volumeB=e.velocity*((e.channel%100)/20f*.3f+.7f);
                            }

                        }
                    }
                    // Creates the target's parent directories before any temp file is opened next
                    // to the target.
                    File f = new File(pathparam);
                    AppUtils.log("MP3: Path was " + f.getParent());
                    File dirs = new File(f.getParent());
                    dirs.mkdirs();

                    AppUtils.log("Samplerate is " + samplerate);
                    ArrayList<Voice> voices = new ArrayList<Voice>();
                    // Largest absolute mixed value seen on either side; starting at 1 keeps the
                    // later 32767 / maxsample division finite for a silent render.
                    long maxsample = 1;
                    int eventcount = 0;
                    // Set once the last event has been handled; eventcount then stays on the last
                    // index so the event lookup below still gets a valid element.
                    boolean finished = false;

                    // Unnormalized mix, two ints per output frame, left then right, read back in
                    // the same order by the scaling pass.
                    raw = AppUtils.FileHelper.openWriter(pathparam + ".temp");

                    // Recording length plus two seconds of tail for released voices to fade: a
                    // 3000 ms recording gives (3 + 2) x 48000 = 240000 frames.
                    long lengthinSamples = (long) (((double) recorder.getLength() / (double) 1000 + 2) * (double) samplerate);
                    long samplecount = 0;

                    // Global pitch factor set by PITCH events and multiplied into a voice's speed
                    // whenever that speed is recomputed.
                    float instrumentPitch = 1;

                    while (samplecount < lengthinSamples) {
                        // Cancelling here closes the open voice files and the raw temp, deletes
                        // the raw temp and returns without posting onFinish.
                        if(cancelled){
                            for (Voice voice : voices) voice.file.close();
                            raw.close();
                            AppUtils.FileHelper.deleteFile(pathparam + ".temp");
                            return;
                        }

                        // Every 3000 frames the bar is set to frame x 75 / total + 1; at frame
                        // 120000 of 240000 that is 37 + 1 = 38. The frame goes through the static
                        // Instruments.loadedAt because the posted runnable reads it later on the
                        // UI thread.
                        if(samplecount%3000==0){
                            Instruments.loadedAt = samplecount;
                            final long total=lengthinSamples;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setProgress((int)((Instruments.loadedAt*75L/total)+1L));
                                }
                            });
                        }


                        // Output clock in ms: frame 96000 at 48000 frames per second is 2000 ms.
                        // Events and envelopes work on this value, so they advance in 1 ms steps,
                        // once every 48 frames.
                        int timems = (int) ((double) samplecount * 1000.0 / samplerate);

                        // Process all events that are due at this time
                        while (true) {
                            // Handles every event whose scaled time has passed, in list order,
                            // before this frame is mixed. An empty event list makes this get
                            // throw, which ends in the catch block and its error popup.
                            Recorder.Event currentEvent = recorder.events.get(eventcount);

                            // Event times are scaled by the recorder's tempo ratio: with numerator
                            // 3 and denominator 2, an event at 1000 is handled once the clock
                            // passes 1500 ms. The comparison is strict, so an event at exactly the
                            // current ms waits one more ms.
                            if (timems > currentEvent.time * recorder.tempoNumerator / recorder.tempoDenominator && !finished) {
                                AppUtils.log("MP3: Evaluating next event: " + eventcount + ", because timems is " + timems + " and event time " + recorder.events.get(eventcount).time);

                                if (currentEvent.action == SoundThread.JobType.PLAY) {
                                    AppUtils.log(timems + " MP3: New job:  " + currentEvent.channel + " Instrument1: " + currentEvent.note1.name + " Instrument2: " + (currentEvent.note2 != null ? currentEvent.note2.name : "null"));
                                    // Pass 1 handles note1 as the primary voice and pass 2 handles
                                    // note2 as the dual voice; each pass first releases the
                                    // earlier voice of the same kind on this channel.
                                    for (int voiceNumber = 1; voiceNumber <= 2; voiceNumber++) {
                                        boolean dual = voiceNumber != 1;

                                        // A sound still playing on this channel is released and moved to the echo channel
                                        SoundThread.ActiveSound oldSound = null;
                                        // Takes the first voice on this channel with the same dual
                                        // flag; voices already moved to an echo channel don't
                                        // match here.
                                        for (Voice voice : voices) {
                                            if (voice.state.channel == currentEvent.channel && voice.isDual == dual) {
                                                oldSound = voice.state;
                                                break;
                                            }
                                        }
                                        // The old voice keeps sounding but is marked releasing,
                                        // takes this event's release settings and fades from
                                        // timeOffset ms after now. Moving it to channel + 100
                                        // frees the channel for the new voice and keeps its pan,
                                        // since channel mod 100 is unchanged (5 becomes 105). An
                                        // active voice found on that echo channel is marked
                                        // finished and dropped at mixing.
                                        if (oldSound != null) {
                                            int newChannel = currentEvent.channel + 100;
                                            AppUtils.log(timems + " MP3: Found an old sound on channel " + currentEvent.channel + " with dual " + dual + " moving to newchannel " + newChannel);
                                            Voice oldEcho = null;
                                            for (Voice voice : voices) {
                                                if (voice.state.channel == newChannel) {
                                                    oldEcho = voice;
                                                }
                                            }
                                            if (oldEcho != null && oldEcho.state.voiceA != 0) {
                                                oldEcho.finished = true;
                                                AppUtils.log(timems + " MP3: Stopping an old echo. Dual is: " + voiceNumber + " and channel " + newChannel);
                                            }
                                            if (!oldSound.releasing) {
                                                oldSound.releasing = true;
                                            }
                                            AppUtils.log(timems + " MP3: Stopping an echo. Dual is: " + voiceNumber + " and channel " + oldSound.channel);
                                            oldSound.level = currentEvent.param1;
                                            oldSound.decayLevel = currentEvent.value3;
                                            oldSound.retriggerTime = timeOffset + timems;
                                            oldSound.channel = newChannel;
                                            AppUtils.log(timems + " MP3: Old sound processing finished on dual " + dual);
                                        }

                                        // The primary pass always starts a voice; the dual pass
                                        // does so only when note2 is set and isn't the first entry
                                        // of Instruments.instruments.
                                        if ((!dual || currentEvent.note2 != null) && (!dual || currentEvent.note2 != Instruments.instruments.get(0))) {
                                            AppUtils.log(timems + " MP3: Playing a sound on channel " + currentEvent.channel + " dual: " + dual + " Instrument1: " + currentEvent.note1.name + " Instrument2: " + (currentEvent.note2 != null ? currentEvent.note2.name : "null"));
                                            // When both notes are the same instrument the dual
                                            // note's pitch value is lowered by 12; otherwise it
                                            // gets the event's pitch value unchanged.
                                            float octave = currentEvent.note1.equals(currentEvent.note2) ? 12.0F : 0.0F;
                                            Instruments.Tune note;
                                            if (!dual) {
                                                note = new Instruments.Tune(currentEvent.pitchBend, 0L, currentEvent.note1, 0, currentEvent.velocity, currentEvent.velocity);
                                            } else {
                                                note = new Instruments.Tune(currentEvent.pitchBend - octave, 0L, currentEvent.note2, 0, currentEvent.velocity, currentEvent.velocity);
                                            }
                                            // resolveLayer yields the layer index, used for the
                                            // resource id or the cache file name, and a float
                                            // passed to Voice as its starting speed factor.
                                            Pair pair = note.resolveLayer();
                                            AppUtils.FileHelper file;
                                            // Non-sustained instruments are read straight from
                                            // their raw resource and sustained ones from the WAV
                                            // decoded into the cache above; either way the data is
                                            // parsed as a WAV below.
                                            if (!note.instrument.sustain) {
                                                file = AppUtils.FileHelper.openResource(activity, note.instrument.layerResIds[((Integer) pair.first).intValue()]);
                                            } else {
                                                file = AppUtils.FileHelper.openReader(AppUtils.getCacheDirPath(activity) + "/instrument" + note.instrument.id + "-" + pair.first + ".wav");
                                            }
                                            // A null file skips this voice, but the event still
                                            // counts as handled.
                                            if (file != null) {
                                                // Read channel count, sample rate and data size from the WAV header
                                                file.skipBytes(22L);
                                                int channels = file.readUnsignedShort();
                                                long fileSampleRate = file.readInt();
                                                file.skipBytes(12L);
                                                // Frames from the data size at two bytes per 16-bit
                                                // sample per channel: 96000 bytes of stereo give
                                                // 96000 / 2 / 2 = 24000 frames.
                                                long frames = file.readInt() / channels / 2L;
                                                short left = file.readShort();
                                                short right;
                                                if (channels == 2) {
                                                    right = file.readShort();
                                                } else {
                                                    right = left;
                                                }
                                                // One frame has just been read, so it no longer
                                                // counts as remaining.
                                                long remaining = frames - 1L;
                                                int skipped = 0;
                                                // Skip the silence at the start of the sample
                                                while (Math.abs(left) < 20 && Math.abs(right) < 20) {
                                                    skipped++;
                                                    left = file.readShort();
                                                    if (channels == 2) {
                                                        right = file.readShort();
                                                    } else {
                                                        right = left;
                                                    }
                                                    remaining--;
                                                }
                                                AppUtils.log("MP3 was " + (int) left + " " + (int) right + " after count " + skipped);
                                                // The header's sample rate goes into dataOffset; the
                                                // voice starts at position 0 with zero interpolation
                                                // samples.
                                                voices.add(new Voice(file, remaining, channels, fileSampleRate, ((Float) pair.second).floatValue(), currentEvent, timems, dual));
                                            }
                                        }
                                    }
                                } else if (currentEvent.action == SoundThread.JobType.STOP) {
                                    // Releases every voice on this exact channel, primary and dual
                                    // alike, while voices on echo channels are untouched. A
                                    // release time already set is kept; otherwise the fade starts
                                    // timeOffset ms from now.
                                    for (Voice voice : voices) {
                                        if (voice.state.channel == currentEvent.channel) {
                                            SoundThread.ActiveSound sound = voice.state;
                                            if (sound != null && sound.voiceA != 0) {
                                                sound.releasing = true;
                                                if (sound.retriggerTime == 0L) {
                                                    sound.retriggerTime = timems + timeOffset;
                                                }
                                                sound.level = currentEvent.param1;
                                                sound.decayLevel = currentEvent.value3;
                                            }
                                        }
                                    }
                                } else if (currentEvent.action == SoundThread.JobType.PITCH) {
                                    // Sets the global factor and flags each active voice so the
                                    // update loop recomputes its speed in this same frame.
                                    instrumentPitch = currentEvent.pitchBend;
                                    AppUtils.log("MP3: Pitchbend to " + currentEvent.pitchBend + "!");
                                    for (Voice voice : voices) {
                                        if (voice.state.voiceA > 0) {
                                            voice.state.pitchChanged = true;
                                        }
                                    }
                                } else if (currentEvent.action == SoundThread.JobType.ADJUSTVOLUME) {
                                    // Gives each active voice on the channel the new velocity; the
                                    // flag makes the update loop recompute its pan gains this
                                    // frame.
                                    for (Voice voice : voices) {
                                        if (voice.state.channel == currentEvent.channel && voice.state.voiceA > 0) {
                                            voice.state.volumeA = currentEvent.velocity;
                                            voice.state.volumeB = currentEvent.velocity;
                                            voice.state.volumeChanged = true;
                                        }
                                    }
                                } else if (currentEvent.action == SoundThread.JobType.ADJUSTPITCH) {
                                    // Changes the rate of active voices on the channel, so their
                                    // speed becomes pitchA x rate x instrumentPitch.
                                    for (Voice voice : voices) {
                                        if (voice.state.channel == currentEvent.channel) {
                                            AppUtils.log("MP3: Adjustpitch for channel " + currentEvent.channel + " with rate " + currentEvent.pitchBend);
                                            if (voice.state.voiceA > 0) {
                                                voice.state.rate = currentEvent.pitchBend;
                                                voice.state.pitchChanged = true;
                                            }
                                        }
                                    }
                                } else {
                                    AppUtils.log("MP3: Unknown job?");
                                }

                                // After the last event, eventcount stays on the last index and
                                // finished blocks the condition above, so no event is handled
                                // twice while the remaining frames render the tail.
                                eventcount++;
                                if (eventcount == recorder.events.size()) {
                                    eventcount--;
                                    finished = true;
                                }
                                continue;
                            }
                            break;
                        }

                        // Update volume and pitch of all playing sounds
                        for (int i = voices.size() - 1; i >= 0; i--) {
                            SoundThread.ActiveSound echoSound = voices.get(i).state;
                            boolean volumeChange = echoSound.volumeChanged;

                            float volumeFactor;
                            // Mode 1 also ramps in from the voice's start: elapsed ms x 8 / 500
                            // times ((100 - releaseDepth) / 50) squared, capped at 1. With
                            // releaseDepth 50 the ratio is 1, so the factor is elapsed x 0.016 and
                            // reaches 1 after 62.5 ms.
                            if (echoSound.mode == 1) {
                                float lengthDone = (timems - echoSound.startedAt) * 8.0F / 500.0F;
                                double echo = lengthDone * (float) ((100.0F - echoSound.releaseDepth) / 50.0);
                                volumeFactor = (float) Math.min(echo * ((100.0F - echoSound.releaseDepth) / 50.0), 1.0);
                                volumeChange = true;
                            } else {
                                volumeFactor = 1.0F;
                            }

                            // Tremolo
                            float tremolo;
                            // Modes 1 and 2 swing around 0.7 by 0.3 x velocity / 50, at rates set
                            // by the divisors 15 and 30; at velocity 50 the factor runs from 0.4
                            // to 1.0. Mode 3 uses a sine whose depth (velocity / 50) squared is
                            // scaled by a ramp that reaches its 0.3 cap after 2400 ms.
                            if (echoSound.mode == 1) {
                                tremolo = (float) (Math.cos((echoSound.startedAt - timems) / 15.0F) * 0.3 * (echoSound.velocity / 50.0F) + 0.7);
                                volumeChange = true;
                            } else if (echoSound.mode == 2) {
                                tremolo = (float) (Math.cos((echoSound.startedAt - timems) / 30.0F) * 0.3 * (echoSound.velocity / 50.0F) + 0.7);
                                volumeChange = true;
                            } else if (echoSound.mode == 3) {
                                float depth = echoSound.velocity / 50.0F * (echoSound.velocity / 50.0F);
                                float ramp = Math.min(0.3F, (timems - echoSound.startedAt) / 8000.0F);
                                tremolo = (float) (Math.sin((echoSound.startedAt - timems) / 30.0F) * ramp * depth + 0.7);
                                volumeChange = true;
                            } else {
                                tremolo = 1.0F;
                            }

                            // Fade out released sounds
                            if (timems - echoSound.retriggerTime > 1L && echoSound.releasing && echoSound.voiceA > 0) {
                                echoSound.retriggerTime += 2L;
                                float decay = (float) Math.pow(echoSound.sampleA.gain, 0.1F);
                                if (echoSound.level < 1) {
                                    echoSound.volumeA *= decay;
                                } else {
                                    echoSound.volumeA *= decay + (1.0F - decay) * 0.45F * echoSound.decayLevel / 50.0F;
                                }
                                if (echoSound.volumeA <= 0.005) {
                                    echoSound.volumeA = 0.0F;
                                    voices.get(i).finished = true;
                                    volumeChange = false;
                                } else {
                                    volumeChange = true;
                                }
                            }

                            // Gains combine the state volume, the mode 1 ramp and the tremolo,
                            // floored at 0. Channels above 50 mod 100 get one gain on both sides;
                            // others use the pan split, so a channel 0 voice at volume 0.8 with
                            // both factors at 1 gets 0.8 left and 0.56 right.
                            if (volumeChange) {
                                if (tremolo < 0.0F) tremolo = 0.0F;

                                if (echoSound.channel % 100 > 50) {
                                    if (echoSound.voiceA != 0) {
                                        float factor = volumeFactor * 1.0F * tremolo;
                                        voices.get(i).volumeA = echoSound.volumeA * factor;
                                        voices.get(i).volumeB = factor * echoSound.volumeA;
                                    }
                                } else { //Sound is standard mono, pan to left/right
                                    voices.get(i).volumeA = echoSound.volumeA * 1.0F * volumeFactor * tremolo * (1.0F - echoSound.channel % 100 / 20.0F * 0.3F);
                                    voices.get(i).volumeB = echoSound.volumeA * 1.0F * volumeFactor * tremolo * (echoSound.channel % 100 / 20.0F * 0.3F + 0.7F);
                                }
                            }
                            // Cleared after the gains are written, so an ADJUSTVOLUME flag takes
                            // effect once.
                            echoSound.volumeChanged = false;

                            // Vibrato
                            float vibratoDepth = echoSound.vibrato / 50.0F * (echoSound.vibrato / 50.0F);
                            // Speed is pitchA x rate x instrumentPitch, modulated for envelopeB 1
                            // to 4 by a sine whose amplitude scales with (vibrato / 50) squared;
                            // mode 4 grows that amplitude to its cap over 1500 ms. Without a
                            // vibrato mode the speed is recomputed only when a pitch event flagged
                            // it, so a new voice keeps its constructor value until then.
                            if (echoSound.envelopeB == 1) {
                                voices.get(i).volume = (float) ((Math.sin((echoSound.startedAt - timems) / 30.0F * 1.3F) * 0.03F * vibratoDepth + 1.0) * echoSound.pitchA * echoSound.rate * instrumentPitch);
                            } else if (echoSound.envelopeB == 2) {
                                voices.get(i).volume = (float) ((Math.sin((echoSound.startedAt - timems) / 100.0F * 1.3F) * 0.01F * vibratoDepth + 1.0) * echoSound.pitchA * echoSound.rate * instrumentPitch);
                            } else if (echoSound.envelopeB == 3) {
                                voices.get(i).volume = (float) ((Math.sin((echoSound.startedAt - timems) / 15.0F * 1.3F) * 0.01F * vibratoDepth + 1.0) * echoSound.pitchA * echoSound.rate * instrumentPitch);
                            } else if (echoSound.envelopeB == 4) {
                                float ramp = Math.min(0.015F * vibratoDepth, (timems - echoSound.startedAt) / 100000.0F * vibratoDepth);
                                voices.get(i).volume = (float) ((Math.sin((echoSound.startedAt - timems) / 30.0F) * ramp + 1.0) * echoSound.pitchA * echoSound.rate * instrumentPitch);
                            } else if (echoSound.pitchChanged) {
                                voices.get(i).volume = echoSound.pitchA * echoSound.rate * instrumentPitch;
                            }
                            echoSound.pitchChanged = false;
                        }

                        //Write One Sample
                        int tempA = 0, tempB = 0;

                        // Mixes each voice into tempA and tempB. A voice that is finished, out of
                        // remaining frames or at end of file is closed and removed, and i is
                        // stepped back so the next voice isn't skipped.
                        for (int i = 0; i < voices.size(); i++) {
                            int pos = (int) voices.get(i).position;
                            // Step per output frame is file rate / 48000 x speed: a 44100 Hz file
                            // at speed 1 advances 0.91875 source frames. Each whole frame crossed
                            // is read, shifting the previous sample into prev.
                            voices.get(i).position += (float) voices.get(i).dataOffset / samplerate * voices.get(i).volume;
                            if (pos != (int) voices.get(i).position) {
                                int gc = 0;

                                while (gc < (int) voices.get(i).position - pos) {

                                    voices.get(i).prevA = voices.get(i).sampleA;
                                    voices.get(i).prevB = voices.get(i).sampleB;
                                    voices.get(i).sampleA = voices.get(i).file.readShort();

                                    if (voices.get(i).channels == 2)
                                        voices.get(i).sampleB = voices.get(i).file.readShort();
                                    else
                                        voices.get(i).sampleB = voices.get(i).sampleA;

                                    voices.get(i).remaining--;

                                    gc++;
                                }

                            }

                            // Linear interpolation by the fractional position, then halved:
                            // fraction 0.25 between prev 1000 and sample 2000 gives (500 + 750) /
                            // 2 = 625.
                            float overlap = (float) (voices.get(i).position - (int) voices.get(i).position);

                            int v1 = (int) ((overlap * voices.get(i).sampleA) + ((1 - overlap) * voices.get(i).prevA)) / 2;
                            int v2 = (int) ((overlap * voices.get(i).sampleB) + ((1 - overlap) * voices.get(i).prevB)) / 2;

                            // Compound assignment multiplies in float and truncates back to int:
                            // 625 x 0.85 = 531.25 becomes 531.
                            v1 *= voices.get(i).volumeA;
                            v2 *= voices.get(i).volumeB;

                            // A voice that ends here adds nothing to this frame.
                            if (!voices.get(i).file.endOfFile && voices.get(i).remaining > 0 && !voices.get(i).finished) {
                                tempA += v1;
                                tempB += v2;
                            } else {
                                voices.get(i).file.close();
                                voices.remove(i);
                                i--;
                            }
                        }

                        // Tracks the largest magnitude on either side over the whole render; the
                        // scaling pass divides by it.
                        if (tempA > maxsample) {
                            maxsample = tempA;
                            AppUtils.log("MP3: new maximum is :" + maxsample);
                        }
                        if ((-tempA) > maxsample) {
                            maxsample = -tempA;
                            AppUtils.log("MP3: new maximum is :" + maxsample);
                        }
                        if (tempB > maxsample) {
                            maxsample = tempB;
                            AppUtils.log("MP3: new maximum is :" + maxsample);
                        }
                        if ((-tempB) > maxsample) {
                            maxsample = -tempB;
                            AppUtils.log("MP3: new maximum is :" + maxsample);
                        }

                        // Stored as ints, so a sum of many voices keeps its full value until the
                        // scaling pass.
                        raw.writeInt(tempA);
                        raw.writeInt(tempB);


                        samplecount++;
                    }
                    AppUtils.log("MP3: Create Data  finished");
                    for (Voice voice : voices) voice.file.close();
                    raw.close();

                    // Second pass: reads the raw pairs back and writes each side as its own 16-bit
                    // file for the encoder.
                    l = AppUtils.FileHelper.openWriter(pathparam + ".temp2l");
                    r = AppUtils.FileHelper.openWriter(pathparam + ".temp2r");

                    raw2 = AppUtils.FileHelper.openReader(pathparam + ".temp");

                    final long total=lengthinSamples;
                    for(long time=0;time<lengthinSamples;time++){
                        // Cancelling here deletes both half-written side files and the raw temp
                        // and returns without encoding.
                        if(cancelled){
                            l.close();
                            r.close();
                            AppUtils.FileHelper.deleteFile(pathparam + ".temp2l");
                            AppUtils.FileHelper.deleteFile(pathparam + ".temp2r");
                            raw2.close();
                            AppUtils.FileHelper.deleteFile(pathparam + ".temp");
                            return;
                        }
                        // Progress runs from 75 to 89 here: at time 120001 of 240000 the bar is
                        // 120001 x 15 / 240000 = 7, plus 75, giving 82.
                        if(time%10000==1){
                            Instruments.loadedAt = time;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setProgress((int)((Instruments.loadedAt*15L/total)+75L));
                                }
                            });
                            AppUtils.log("MP3: Iterating... "+time+"/"+lengthinSamples);
                        }
                        // Reads the pair in the order it was written, left then right.
                        int a = raw2.readSignedInt();
                        int b = raw2.readSignedInt();

                        // Normalize to the loudest sample
                        double scale = 32767.0 / maxsample;

                        // The scale maps the loudest mixed value to 95% of 32767: with maxsample
                        // 65534 the scale is 0.5, so 40000 becomes 40000 x 0.5 x 0.95 = 19000 and
                        // the peak becomes 31128.
                        short a2=(short)(int)(a*scale*.95);
                        int b2=(int)(b*scale*.95);


                        // Each side gets its own file of 16-bit values, which encodeFile takes as
                        // its two inputs.
                        l.writeShortAsUnsigned(a2);
                        r.writeShortAsUnsigned((short)b2);
                    }

                    //Encode WAV to MP3.
                    l.close();
                    r.close();


                    AppUtils.log("MP3: Create MP3 finished");
                    raw2.close();


                    // The raw temp is no longer needed, and any existing file at the target path
                    // is removed before the encoder writes there.
                    AppUtils.FileHelper.deleteFile(pathparam + ".temp");
                    AppUtils.FileHelper.deleteFile(pathparam);

                    // Channels and rate must match the rendered data. A negative encoder result is a
                    // failure, shown as the error below.
                    MP3.initEncoder(2, 48000, 256, 1, 2);
                    // Joins the two side files into the MP3 at pathparam; destroyEncoder follows
                    // before the result is checked.
                    int error = MP3.encodeFile(pathparam + ".temp2l", pathparam + ".temp2r", pathparam);
                    AppUtils.log("MP3-Encoder: Result was: " + error);
                    MP3.destroyEncoder();

                    // Side files are deleted before the error check, so both outcomes remove them.
                    AppUtils.FileHelper.deleteFile(pathparam + ".temp2l");
                    AppUtils.FileHelper.deleteFile(pathparam + ".temp2r");
                    // A negative result goes through the catch block, with the same cleanup and
                    // error popup as any other failure.
                    if (error < 0) throw new IOException("MP3 encoder error " + error);

                    errorMessage="";

                    AppUtils.log("MP3: Destroying Popup");

                    // Both posts go to the UI thread in this order, so the popup closes before
                    // onFinish runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m.close(activity,true);
                        }
                    });
                    activity.runOnUiThread(onFinish);

                }catch(Exception e){
                    // Closes whichever helpers were opened and deletes all three temp names,
                    // whether or not each file was created before the failure.
                    if (raw != null) raw.close();
                    if (l != null) l.close();
                    if (r != null) r.close();
                    if (raw2 != null) raw2.close();
                    AppUtils.FileHelper.deleteFile(pathparam + ".temp");
                    AppUtils.FileHelper.deleteFile(pathparam + ".temp2l");
                    AppUtils.FileHelper.deleteFile(pathparam + ".temp2r");
                    AppUtils.log("MP3: An exception i cannot handle: "+AppUtils.stackTraceString(e));
                    // Reports the stack trace through the keyboard's event channel as well as the
                    // log.
                    Keyboard.Companion.sendEvent("e","MP3 Error: "+AppUtils.stackTraceString(e));
                    // Stored in the static field because the runnable below reads it later on the
                    // UI thread.
                    MP3.errorMessage=e.getLocalizedMessage();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m.close(activity,true);
                            // Replaces the progress popup with one showing the message and an OK
                            // button.
                            new Popup(activity,null, "There was an error creating the MP3:\n\n "+errorMessage, Keyboard.Companion.getStringResource(R.string.OK)).addImage(activity,R.drawable.info,Keyboard.Companion.dpToPx(20),Keyboard.Companion.dpToPx(20));
                        }
                    });


                }
                // Logged after both success and failure, but not after a cancellation, which
                // returns earlier.
                AppUtils.log("MP3: Finished!");
            }
        }).start();



    }
}
