/*
 * Records timed keyboard actions into a shared event list, plays them back on a worker thread
 * through a SoundThread, and saves and loads them in a line-per-field text format that has grown
 * over many versions. While recording, each action is stamped with its distance from startTime,
 * and stopRecording(true) shifts the list so the first PLAY sits at 0. Playback scales each event
 * time by tempoNumerator/tempoDenominator and speed, waits for that moment, hands the event to the
 * player and optionally to an echo Recorder, and queues it in playedQueue. Several threads share
 * the events list and the playing, interrupted, loading and interruptLoad flags to cancel each
 * other's work. Playback with a positive chartId also posts start and finish statistics on
 * short-lived background threads.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import org.obvibex.keyboard.SoundThread.JobType;

import app.util.AppUtils;
import app.util.CountryLookup;
import app.util.SoundPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class Recorder {
    static boolean flagUnused = false;
    public static String fileTag = ""; // Extra header line of files from version 21 on
    public final ArrayList<Event> events = new ArrayList<Recorder.Event>(); // Events to record
    public final int buildVersion = 33; // latest version of file format
    /**
     * Target of every playback and stop job; it is set by the constructor and not by the player
     * argument of startRecording.
     */
    SoundThread player;
    /**
     * Positive values mark a chart whose playback is reported and added to the listened list;
     * playback and stopAll reset it to 0, so each chart is reported once per start.
     */
    public long chartId = 0;
    public long songId = 0; // Copy of chartId taken when playback starts
    /**
     * Multiplies velocity for PLAY and ADJUSTVOLUME jobs sent to the player; the echo recorder
     * gets the unscaled velocity.
     */
    public float volume;
    public Runnable onRecordCallback; // Called when a new note was recorded
    public boolean dirty = false;
    public int version = 33; // File Version during loading
    /**
     * Uptime the current playback pass counts from, already moved back by the start offset, so
     * elapsed time is comparable with event times.
     */
    public long loopStart;
    public volatile boolean timeFrozen = false; // While set, recorded events get time 0
    /**
     * Set by stopRecording to the milliseconds since startTime; mergeFrom uses it as the end of
     * this recording.
     */
    public long length = 0;
    public boolean running; // Enables the metronome click while recording
    /**
     * Cleared at each playback start and filled by the playback thread only with events that were
     * not cut off by an interruption.
     */
    public BlockingQueue<Event> playedQueue; // Played events
    boolean loopMode; // last value specified for looping at playback
    /**
     * Indexed by instrument index 0 to 100; loading marks the instruments the events use, and
     * startPlayback loads samples for marked indexes 1 to 100.
     */
    boolean[] channelUsed = new boolean[101];
    Thread playbackThread;
    boolean interrupted = false; // A quick replacement for Thread.isInterrupted()
    int lastValue;
    /**
     * Playback waits event.time * tempoNumerator / tempoDenominator ms, so equal values, as the
     * constructor's 1 and 1, leave times unscaled.
     */
    int tempoNumerator;
    int tempoDenominator;
    /**
     * Only saved and loaded; no timing in this class reads it.
     */
    int timeSignature;
    int channelOffset = 0; // Channel numbers are added to this
    volatile long startTime = 0; // When the recording was started -- in order to compute time
    private volatile boolean recording = false;
    AtomicBoolean playing = new AtomicBoolean(false); // Set while playback runs
    /**
     * loading and interruptLoad form a handshake: clearEvents raises interruptLoad and spins until
     * loadFromFile lowers loading.
     */
    volatile boolean loading = false;
    volatile boolean interruptLoad = false;
    Exception loadError; // What made the last failed load fail
    /**
     * View whose keep-screen-on flag is raised for a playback and lowered by stopAll,
     * stopRecording and the end of playback, each time on its Activity's UI thread.
     */
    View keepScreenView;

    /**
     * The ctx argument is not stored; the tempo ratio starts at 1/1 and volume at full, with an
     * empty event list.
     */
    Recorder(Context ctx, SoundThread playerThread, int relativeInstruments) {
        playedQueue = new LinkedBlockingQueue<Event>();
        channelOffset = relativeInstruments;
        tempoNumerator = tempoDenominator = timeSignature = 1;
        player = playerThread;
        lastValue = 0;
        volume = 1f;
        length = 0;
        loopStart = 0;
        AppUtils.log("Setting SoundThread to " + player);
        interrupted = false;
    }


    /**
     * Posts a play report for chart op on a new thread; op of 0 or less returns before any thread
     * starts, and only an IOException from the request is swallowed.
     */
    private void sendPlayStats(final long op) {
        if (op <= 0) return;
        new Thread() {
            @Override
            public void run() {
                try {
                    Context ctx = Keyboard.Companion.getAppContext();
                    AppUtils.log("Thread: Sending Play...");
                    HttpRequest request;
                    String app = Keyboard.Companion.getDeviceSerial();
                    String version = "278";
                    String lang = CountryLookup.getCountryCode(ctx);
                    request = new HttpRequest("https://stats.example/keyboard/chartsplayed1928443.php", "UTF-8");
                    request.addHeaderField("User-Agent", "Music Keyboard");
                    request.addFormField("user", app);
                    request.addFormField("ver", version);
                    request.addFormField("lang", lang);
                    request.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());
                    request.addFormField("cat", "" + ChartsPanel.chartIndex);
                    request.addFormField("id", "" + op);
                    AppUtils.log("Play: Response was " + request.finish().toString());
                } catch (IOException e) {
                } // Do nothing. Silently.
            }
        }.start();
    }

    /**
     * Posts a finish report where value is the recorded time of the last played event; the value
     * is logged even when op is 0 or less and nothing is sent.
     */
    private void sendStopStats(final long op, final long value) {
        AppUtils.log("Played Song: Sending " + value);
        if (op <= 0) return; // Invalid song ID
        new Thread() {
            @Override
            public void run() {
                try {
                    Context ctx = Keyboard.Companion.getAppContext();
                    AppUtils.log("Thread: Sending Stop...");
                    HttpRequest request = null;
                    String app = Keyboard.Companion.getDeviceSerial();
                    String version = "278";
                    String nw = AccountManager2.hashPasswordForId(Keyboard.Companion.getLastAdTime(), Keyboard.Companion.getAccountEmail());
                    String gog = AppUtils.getAccountName(ctx, Keyboard.Companion.getStreakDays());
                    String lang = CountryLookup.getCountryCode(ctx);
                    request = new HttpRequest("https://stats.example/keyboard/chartsfinished1928443.php", "UTF-8");
                    request.addHeaderField("User-Agent", "Music Keyboard");
                    request.addFormField("user", app);
                    request.addFormField("npw", nw);
                    request.addFormField("gog", gog);
                    // Sent as the device hardware name joined to the screen size, e.g.
                    // "name*1080x1920".
                    String extra = Build.HARDWARE + "*" + Keyboard.Companion.getScreenWidth() + "x" + Keyboard.Companion.getScreenHeight();
                    request.addFormField("extra", extra);
                    request.addFormField("f", Build.FINGERPRINT);
                    request.addFormField("t", "" + value);
                    request.addFormField("ver", version);
                    request.addFormField("iso", lang);
                    request.addFormField("ns", "" + Keyboard.Companion.getSubscriptionTime());
                    request.addFormField("cid", "" + Keyboard.Companion.getLastAdTime());
                    request.addFormField("id", "" + op);
                    AppUtils.log("Played Song: Response was " + request.finish().toString());
                } catch (IOException e) {
                } // Do nothing. Silently.
            }
        }.start();
    }

    /**
     * Raising interruptLoad makes the loading thread throw after its next event and lower loading,
     * which ends the spin below; loadFromFile calls this before it raises loading, so it never
     * waits on itself.
     */
    private void clearEvents() {// IS NOT THREADSAFE don't call this unless some lock on events list or thread calling some synchronized methods
        AppUtils.log("Recorder: Clearing events!");
        if (loading) {
            interruptLoad = true;
            AppUtils.log("Recorder: Interrupting Loading because ClearEvents");
        }
        while (loading) {
            // busy wait during loading
            AppUtils.log("Recorder: Waiting for the file to interrupt loading. Loading is " + loading);
        }

        synchronized (events) {
            events.clear();
        }
        AppUtils.log("Recorder: Events cleared.");
    }

    /**
     * Stores only the bend; playback of a PITCH event reads nothing but bend, so channel and
     * instruments are fillers.
     */
    public void recordPitch(float bend) {
        if (isRecording()) {
            events.add(new Event(JobType.PITCH, 0, 0, Instruments.instruments.get(0), Instruments.instruments.get(0), 0,
                    AppUtils.uptime() - startTime, 0, 0, 0, 0, bend, 50, 50, 50, 50));
        }
    }

    /**
     * The channel is offset by this recorder's channelOffset before it is stored.
     */
    public void recordVolume(int c, float volume) {
        if (isRecording()) {
            events.add(new Event(JobType.ADJUSTVOLUME, c + channelOffset, volume, Instruments.instruments.get(0), Instruments.instruments.get(0), 0,
                    AppUtils.uptime() - startTime, 0, 0, 0, 0, 0, 50, 50, 50, 50));
        }
    }

    /**
     * Plays at normal speed from the beginning.
     */
    public void startPlayback(final Runnable onFinish, final Recorder echo, final boolean loop, final View y) {
        startPlayback(onFinish, echo, loop, y, 1f);
    }

    /**
     * Plays from the beginning at the given speed factor.
     */
    public void startPlayback(final Runnable onFinish, final Recorder echo, final boolean loop, final View y, final float speed) {
        startPlayback(onFinish, echo, loop, y, speed, 0);
    }

    /**
     * Starts playback from event time start on a new thread; speed multiplies every wait, so 0.5
     * plays twice as fast, and loop repeats the list, each new pass starting at the next bar
     * boundary.
     */
    public void startPlayback(final Runnable onFinish, final Recorder echo, final boolean loop, final View y, final float speed, final long start) {
        AppUtils.log("Learn to Play: Starting playback with chartid" + chartId);
        onPlaybackStart();
        loopMode = loop; // Support for loop mode
        // An active recording is ended and shifted first, so the list played is the finished,
        // zero-based one.
        stopRecording(true);
        // A thread that was told to stop but may still be running gets up to five seconds to
        // finish before the flags are reused.
        if (playing.get() && interrupted) {
            AppUtils.log("Let's join at " + AppUtils.uptime());
            // Join thread
            try {
                playbackThread.join(5000);
                AppUtils.log("Finished joining at " + AppUtils.uptime());
            } catch (Exception ex) {
                AppUtils.log("error joining...");
            }
        }
        // Set before the worker starts, so a stop issued right after this call finds playback
        // active.
        playing.set(true);

        playedQueue.clear();
        keepScreenView = y;

        if (keepScreenView != null) {
            ((Activity) keepScreenView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    y.setKeepScreenOn(true);
                }
            });
        }

        AppUtils.log(" **************** Starting Playback on Recorder with events " + events.size());
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long playCount = 0;
                // chartId is zeroed once stats are sent, so the id is kept here for the finish
                // report.
                songId = chartId;
                if (chartId > 0){
                    Keyboard.Companion.getListened().add((int) chartId);
                    AppUtils.log("Listened: Added " + chartId + " to the list.");
                }
                long lastSong = 0;
                AppUtils.log("Send Song on start: chartid is " + chartId);
                // The pending-load counter is reset before loading samples for used channels, and
                // the loop below spins until it falls to 0 or five seconds pass.
                SoundPlayer.pendingLoads.set(0);
                for (int i = 1; i <= 100; i++)
                    if (channelUsed[i] && !interrupted && !Instruments.instruments.get(i).samplesLoaded)
                        Instruments.instruments.get(i).loadSamples(Keyboard.Companion.getAppContext());
                final long startTime = AppUtils.uptime();
                // Give pending sample loads up to five seconds
                while (SoundPlayer.pendingLoads.get() > 0 && AppUtils.uptime() - startTime < 5000) ;
                boolean first = true;
                boolean sent = false;
                AppUtils.log("Starting Playback at " + startTime + " loopmode is " + loop + " playingback: " + playing.get() + " interrupting: " + interrupted + " visible: " + Keyboard.Companion.getAppVisible());
                // Runs one pass, or repeats while loop is set, and ends as soon as playback is
                // switched off, interrupted, or the app is no longer visible.
                while ((loop || first) && playing.get() && !interrupted && Keyboard.Companion.getAppVisible()) {
                    first = false;
                    AppUtils.log("Learn to Play: Looping Playback at " + startTime + " loopmode is " + loop + " playingback: " + playing.get() + " interrupting: " + interrupted + " visible: " + Keyboard.Companion.getAppVisible());
                    // Subtracting start lets the first pass begin mid-song: with start 2000 and
                    // ratio and speed 1, an event at 2500 waits until 500 ms after the pass
                    // begins.
                    loopStart = AppUtils.uptime() - start;
                    int k = 0;
                    // k ends one past the last event, in list order, whose time lies before start;
                    // with times 0, 1000, 3000 and start 2000, k is 2, so playback begins with the
                    // event at 3000.
                    synchronized (events) {
                        for (int i = 0; i < events.size(); i++)
                            if (events.get(i).time < start)
                                k = i + 1;
                    }
                    // The bound is read on every step, so events added during playback are played
                    // in the same pass.
                    for (int i = k; i < events.size(); i++) {
                        // After ten seconds into a pass the play report is sent once and chartId
                        // is zeroed, so no later pass or the finish code sends it again.
                        if (AppUtils.uptime() - loopStart > 10000 && chartId > 0) {
                            long id = chartId;
                            chartId = 0;
                            sent = true;
                            sendPlayStats(id);
                        }
                        Event event = null;
                        synchronized (this) {
                            try {
                                // The list may have been cleared since the loop test; an index
                                // that is now out of range or any exception leaves event null, and
                                // the event is skipped.
                                if (i < events.size())
                                    event = events.get(i);
                            } catch (Exception ex) {
                            }
                        }
                        if (playing.get() && event != null && !interrupted) { // Check needed for cancel playback
                            // With time 1000, a 120/100 tempo ratio and speed 0.5, the wait is
                            // 1000 * 1.2 * 0.5 = 600 ms after loopStart.
                            final long wait = (long) (event.time * ((float) tempoNumerator / tempoDenominator) * speed);
                            // Spins without sleeping until the moment arrives; setting interrupted
                            // is the only way to leave it early.
                            while (!interrupted) {
                                if (AppUtils.uptime() - loopStart >= wait)
                                    break;
                            }
                            ++playCount;
                            if (playing.get() && !interrupted) {
                                // PITCH is a global bend, ADJUSTVOLUME a per-channel volume and
                                // ADJUSTPITCH a per-channel bend; the last and plain jobs add the
                                // session key, while the echo gets the raw pitchBend and velocity
                                // so its recording keeps the source values.
                                if (event.action == JobType.PITCH) {
                                    player.setPitch(event.bend);
                                    if (echo != null)
                                        echo.recordPitch(event.bend);
                                } else if (event.action == JobType.ADJUSTVOLUME) {
                                    player.adjustVolume(event.channel + channelOffset, event.velocity * volume);
                                    if (echo != null)
                                        echo.recordVolume(event.channel + channelOffset, event.velocity);
                                } else if (event.action == JobType.ADJUSTPITCH) {
                                    player.adjustPitch(event.channel + channelOffset, event.pitchBend + Keyboard.Companion.getSessionKey());
                                    if (echo != null)
                                        echo.recordPitchBend(event.channel + channelOffset, event.pitchBend);
                                } else {
                                    player.addJob(event.action, event.channel + channelOffset, event.velocity * volume, event.note1, event.note2, event.pitchBend + Keyboard.Companion.getSessionKey(),
                                            event.sustain1, event.sustain2, event.param1, event.param2, event.value1, event.value2, event.value3, event.value4);
                                    if (echo != null) {
                                        echo.recordAction(event.action, event.channel + channelOffset, event.velocity, event.note1, event.note2, event.pitchBend,
                                                event.sustain1, event.sustain2, event.param1, event.param2, event.value1, event.value2, event.value3, event.value4);
                                    }
                                }
                            }
                            // An interrupted event is not counted as the last played time nor
                            // queued.
                            if (!interrupted) {
                                lastSong = event.time;
                                playedQueue.add(event);
                            }
                        }
                    }
                    // Between loop passes the thread sleeps to the next bar, taken as four beats
                    // of 60000 / tempoDenominator ms: at 120 a bar is 2000 ms, and a pass ending
                    // 4700 ms in sleeps 2000 - 700 = 1300 ms.
                    if (!interrupted && loop) {
                        try {
                            // Wait until the end of the current bar
                            Thread.sleep((60000 / tempoDenominator) * 4 - AppUtils.mod((int) (AppUtils.uptime() - loopStart), ((60000 / tempoDenominator) * 4)));
                        } catch (Exception e) {
                            AppUtils.log(" Recorder: Thread interrupted 2!");
                        }
                    }
                }
                AppUtils.log("Learn to play: Leaving thread. 1 because l:" + loop + " f:" + first + " p:" + playing.get() + " i:" + interrupted + " vis:" + Keyboard.Companion.getAppVisible() + " ******************************************************************************************");

                AppUtils.log("Played Song: Finishing...");
                // Cleared before onFinish runs, so the callback sees playback as ended.
                playing.set(false);

                // A cancelled playback skips onFinish; the flag is then reset so the next playback
                // can start.
                if (onFinish != null && !interrupted) {
                    onFinish.run();
                }
                interrupted = false;

                if (y != null) {
                    ((Activity) y.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            y.setKeepScreenOn(false);
                        }
                    });
                }

                // A finish report needs a positive id and at least one event counted as played.
                if (songId > 0 && playCount > 0) {
                    sendStopStats(songId, lastSong);
                } else {
                    AppUtils.log("Played Song: not updating because id " + songId + " and " + playCount);
                }
                AppUtils.log("Lastcat was " + ChartsPanel.chartIndex);
                // When the pass ended before the ten-second mark, the play report is sent now
                // unless stopAll zeroed chartId meanwhile.
                if (chartId > 0 && !sent) {
                    sendPlayStats(chartId);
                    chartId = 0;
                }

                chartId = 0;
                AppUtils.log("Leaving thread. ******************************************************************************************************************************");


            }
        });
        playbackThread.start();
    }

    /**
     * Writes the recording under the external storage directory; any failure is only logged, and
     * the writer is closed even when a line fails.
     */
    public void saveToFile(String file) {
        synchronized (Recorder.this) {
            AppUtils.log("Saving to file " + file + "...");
            String loc = Environment.getExternalStorageDirectory().toString() + "/" + file;
            try {
                AppUtils.FileHelper bw = AppUtils.FileHelper.openWriter(loc);
                try {
                    // Line order read back by loadFromFile: version, the line read there as
                    // fileTag, tempoNumerator, event count, the events, tempoDenominator,
                    // timeSignature, lastValue.
                    bw.writeLine("" + buildVersion);
                    bw.writeLine("10.71");
                    bw.writeLine("" + tempoNumerator);
                    bw.writeLine("" + events.size());
                    for (Event e : events) {
                        bw.writeLine(e.toFileLine());
                    }
                    bw.writeLine("" + tempoDenominator);
                    bw.writeLine("" + timeSignature);
                    bw.writeLine("" + lastValue);
                } finally {
                    bw.close();
                }
            } catch (Exception e) {
                AppUtils.log("Recorder: Could not save file " + loc + ": " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Replaces this recording with echo's; the list receives the same Event objects, not copies,
     * and channelUsed is cleared but not refilled from them.
     */
    public void copyFrom(Recorder echo) {
        stopAll(); //stop current playback
        stopRecording(true); //stop current recording
        synchronized (Recorder.this) {
            clearEvents(); // erase current state
            for (int i = 0; i <= 100; i++) channelUsed[i] = false;
            version = echo.version;
            tempoNumerator = echo.tempoNumerator;
            tempoDenominator = echo.tempoDenominator;
            timeSignature = echo.timeSignature;
            for (Event e : echo.events) events.add(e);
        }
    }

    /**
     * Mixes other's events into this list in time order, comparing other's times with this list's
     * times scaled by other's tempo ratio; an empty other leaves everything unchanged.
     */
    public void mergeFrom(Recorder other, boolean loop) {
        if (other.events.size() == 0) return;
        // Fix final event length for merging
        final long finalTime = other.events.get(other.events.size() - 1).time;
        // other.length is rounded up to the next bar end after its last event: at tempoDenominator
        // 120 a bar is 2000 ms, so a last event at 4700 gives 2000 + 4700 - 700 = 6000.
        other.length = (60000 / other.tempoDenominator) * 4 + finalTime - AppUtils.mod((int) finalTime, ((60000 / other.tempoDenominator) * 4));
        AppUtils.log("Recorder: Loopmode is " + loop + " our length " + length + " new length: " + other.length);
        // Clearing playing ends any running playback pass before the list is changed.
        playing.set(false);
        synchronized (Recorder.this) {
            tempoNumerator = other.tempoDenominator;
            tempoDenominator = other.tempoDenominator;
            timeSignature = other.timeSignature;
            Event last = other.events.get(0);
            long shiftBy = 0;
            int k = 0; // next element to match
            boolean finished = false;
            // Before each of this list's events, and once at the end against length, copies of
            // other's events are inserted while they fall earlier; with own event A at 1000, other
            // events X at 0 and Y at 1500, length 3000 and no loop, the result is X, A, Y.
            for (int i = 0; i <= events.size(); i++) {// Pad until we found a match, or we computed at element n+1
                long finalPoint = length * other.tempoNumerator / other.tempoDenominator;
                if (i < events.size()) {
                    finalPoint = events.get(i).time * other.tempoNumerator / other.tempoDenominator;
                }
                while (!finished && (last.time + shiftBy < finalPoint)) {
                    Event e = last.copy();
                    e.time = last.time + shiftBy;
                    events.add(i, e);
                    // i and k advance together so i again points at the own event the insertions
                    // were placed before.
                    i++;
                    k++;
                    if (k < other.events.size()) {
                        last = other.events.get(k);
                    } else if (!loop)
                        finished = true;
                    else {// Start a new cycle
                        shiftBy += other.length;
                        last = other.events.get(0);
                        k = 0;
                    }
                }
            }
            // Without loop, other's events that fall after this recording's end are appended
            // unshifted.
            if (!loop)
                while (k < other.events.size()) {
                    Event last2 = other.events.get(k);
                    Event e = last2.copy();
                    e.time = last2.time;
                    events.add(e);
                    k++;
                }
            // In loop mode a stop-all at this recording's length ends the repeated copies when
            // this recording ends.
            Event copyEvent = new Event(JobType.STOPALL, other.channelOffset, 0f,
                    Instruments.instruments.get(0), Instruments.instruments.get(0), 0, length, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            // Append if we specified loop
            if (loop)
                events.add(copyEvent);
        }
    }

    /**
     * Starts a recording in which every timing field takes defaultTempo, and a metronome thread
     * that waits until timeFrozen is cleared and then clicks once per beat and calls onBeat.
     */
    public void startRecording(SoundThread player, final int defaultTempo, final Runnable onBeat) {
        tempoNumerator = tempoDenominator = timeSignature = defaultTempo;
        recording = true;
        // While frozen, recordAction stamps events with time 0 and the metronome thread has not
        // yet begun.
        timeFrozen = true;
        running = true;
        startTime = AppUtils.uptime();
        // stopAll runs after startTime is set; it clears the list and stops any playback, so the
        // recording starts empty.
        stopAll();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lastRealTime = startTime;
                // Spins until recording ends or something else clears timeFrozen.
                while (recording && timeFrozen) {
                    // busy wait while time is frozen
                }
                int i = 0;
                while (recording) {
                    i++;
                    // Metronome click, accented on the first beat
                    if (running && !BackingTrack.isPlaying() && Keyboard.Companion.getMaxCount() > 0) {
                        int channel;
                        float factor = 0.3f;
                        // The first of each group of getMaxCount beats uses the first sound at
                        // factor 0.4, others the second at 0.3; with a count of 4, beats 1, 5, 9
                        // are accented.
                        if (AppUtils.mod(i, Keyboard.Companion.getMaxCount()) == 1) {
                            channel = Keyboard.Companion.getMetronomeSound1();
                            factor = 0.4f;
                        } else channel = Keyboard.Companion.getMetronomeSound2();
                        SoundPlayer.playWithVolume(channel, Keyboard.Companion.getKeyAlphaPressed() * factor);
                    }

                    if (onBeat != null) {
                        onBeat.run();
                    }
                    try {
                        // One beat is 60000 / defaultTempo ms, so 500 ms at 120. The sleep is
                        // taken from the distance to startTime rather than a fixed interval; on
                        // the beat itself, where that distance leaves 0, it is a whole beat.
                        int beat = (int) (60000.0 / defaultTempo);
                        int duration = (int) (startTime - AppUtils.uptime());
                        int wait = AppUtils.mod(duration, beat);
                        Thread.sleep(wait == 0 ? beat : wait);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            }

        }).start();
    }

    /**
     * Appends an action whenever called, even when not recording, which is how playback feeds an
     * echo recorder; arguments map as chord0 to sustain1, chord1 to sustain2, lfo and lfo2 to
     * param1 and param2, lfo3 to lfo6 to value1 to value4, with bend 0.
     */
    public void recordAction(JobType action, int rkey, float volume, Instruments.Instrument instr1, Instruments.Instrument instr2, float pitchBend, int chord0, int chord1, int lfo, int lfo2, int lfo3, int lfo4, int lfo5, int lfo6) {
        AppUtils.log("Record Action: Relative Key is " + rkey + " and channeloffset " + channelOffset);
        if (playing.get()) {
            AppUtils.log("Error recording: we are still playing back!");
        }
        long time;
        if (timeFrozen) {
            time = 0;
        } else {
            time = AppUtils.uptime() - startTime;
        }
        // A PLAY whose two instruments are both the index 0 placeholder is dropped, but
        // onRecordCallback still runs.
        if (Instruments.instruments.get(0).equals(instr1) && Instruments.instruments.get(0).equals(instr2) && action == JobType.PLAY) {
            AppUtils.log("Skipping record - empty instrument event likely from empty accompany!");
        } else {
            synchronized (events) {
                events.add(new Event(action, rkey + channelOffset, volume, instr1, instr2, pitchBend, time, chord0, chord1, lfo, lfo2, 0, lfo3, lfo4, lfo5, lfo6));
            }
        }
        if (onRecordCallback != null) {
            onRecordCallback.run();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Loads an internal file, throwing what made the load fail: an IllegalArgumentException for a
     * file newer than buildVersion, another exception for a corrupted one.
     */
    public boolean loadFromFile(Context ctx, String file) throws Exception {
        // res 0 selects the app's internal file.
        if (!loadFromFile(ctx, file, 0)) throw loadError;
        return true;
    }

    /**
     * Replaces the list with the file's events; on failure it returns false with the cause in
     * loadError, and events read before a failing one stay in the list, except after an
     * interruption.
     */
    public boolean loadFromFile(Context ctx, String file, int res) {
        AppUtils.log("Recorder: LoadFromFile: Clearing Events.");
        synchronized (Recorder.this) {
            clearEvents();
        }
        AppUtils.FileHelper br = null;
        try {
            loading = true;
            fileTag = "";
            // channelUsed is rebuilt from scratch by each Event the file holds.
            for (int i = 0; i <= 100; i++) channelUsed[i] = false;
            // -1: path on disk, 0: internal file, else: resource id
            if (res == -1) {
                br = AppUtils.FileHelper.openReader(file);
            } else if (res == 0) {
                AppUtils.FileHelper.logFileState(ctx, file);
                br = AppUtils.FileHelper.openInternalFile(ctx, file);
            } else {
                br = AppUtils.FileHelper.openResource(ctx, res);
            }
            String fileVersion = br.readLine();
            version = Integer.valueOf(fileVersion);
            // From version 21 on, the second line is the tag; it is read before the version check,
            // so a newer file still sets fileTag.
            if (version >= 21) fileTag = br.readLine();
            if (version > buildVersion) {
                AppUtils.log("Version was: " + version + " but buildversion was " + buildVersion);
                // Callers of the two-argument overload receive this exception as the newer-file
                // signal.
                throw new IllegalArgumentException();
            }
            // Files before version 7 have no tempo line and play with tempoNumerator 60.
            if (version >= 7) {
                tempoNumerator = Integer.valueOf(br.readLine());
            } else tempoNumerator = 60;

            int eventCount = Integer.valueOf(br.readLine());
            for (int i = 0; i < eventCount; i++) {
                synchronized (events) {
                    events.add(new Event(br, version));
                }
                // Checked after every event, so clearEvents waits for at most one more event to be
                // read; the thrown IOException ends up in loadError.
                if (interruptLoad) {
                    synchronized (events) {
                        events.clear();
                    }
                    interruptLoad = false;
                    loading = false;
                    throw new IOException("Loading interrupted");
                }
            }
            AppUtils.log("Recorder: Loading last lines!");

            // Older files fall back to tempoNumerator: a version 9 file gets equal numerator and
            // denominator, timeSignature equal to them, and lastValue 0.
            tempoDenominator = version >= 10 ? Integer.valueOf(br.readLine()) : tempoNumerator;
            timeSignature = version >= 30 ? Integer.valueOf(br.readLine()) : tempoNumerator;
            if (version >= 30) {
                lastValue = Integer.valueOf(br.readLine());
            } else lastValue = 0;
            br.close();
            AppUtils.log("Recorder: Loading finished.");

            loading = false;
            return true;
        } catch (Exception e) {
            AppUtils.log("Recorder: Error loading file: " + e.getMessage());
            if (br != null) br.close();
            loading = false;
            // A number that doesn't parse (a NumberFormatException) marks a corrupted file, not a newer one.
            loadError = e instanceof NumberFormatException ? new IOException(e) : e;
            return false;
        }
    }

    /**
     * Empty; startPlayback calls it first, so a subclass in the package can hook the start of
     * playback.
     */
    void onPlaybackStart() {

    }

    /**
     * Stores a per-channel bend with the channel offset applied; ADJUSTPITCH playback reads
     * channel and pitchBend.
     */
    public void recordPitchBend(int c, float pitchBend) {
        if (isRecording())
            events.add(new Event(JobType.ADJUSTPITCH, c + channelOffset, 0f, Instruments.instruments.get(0), Instruments.instruments.get(0), pitchBend,
                    AppUtils.uptime() - startTime, 0, 0, 0, 0, 0, 50, 50, 50, 50));
    }

    /**
     * Uses the last event in the list, scaled by the tempo ratio, not the length field: a last
     * event at 8000 with ratio 3/4 gives 6000; an empty list gives 0.
     */
    public float getLength() {
        if (events.size() == 0) return 0;
        final float t = events.get(events.size() - 1).time * ((float) tempoNumerator / tempoDenominator);
        AppUtils.log("Length: " + t);
        return t;
    }

    /**
     * Acts only on an active, not yet interrupted playback; interrupt wakes the bar sleep and the
     * flag ends the wait spins, while the event list stays intact.
     */
    public void stopPlayback() {
        if (playing.get() && !interrupted) {
            interrupted = true;
            if (playbackThread != null) playbackThread.interrupt();
            if (Instruments.instruments != null)
                player.addJob(JobType.STOPALL, channelOffset, 0f, Instruments.instruments.get(0), Instruments.instruments.get(0), 0, 0, 0,
                        Keyboard.Companion.getEchoLevel(), Keyboard.Companion.getFadeIn(), Keyboard.Companion.getOrientation(), Keyboard.Companion.getKeyHeight(),
                        Keyboard.Companion.getSustainLevel(), Keyboard.Companion.getSampleRate());
        }
    }

    /**
     * Stops everything: lowers keep-screen, zeroes chartId so no late play report is sent, clears
     * the list (cancelling a load), cancels playback and silences the player.
     */
    public void stopAll() {
        if (keepScreenView != null) {
            ((Activity) keepScreenView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the UI thread runs this later, when the field may have
                    // changed.
                    if (keepScreenView != null)
                        keepScreenView.setKeepScreenOn(false);
                }
            });
        }
        chartId = 0;
        synchronized (Recorder.this) {
            clearEvents();
            if (playing.get() && !interrupted && playbackThread != null) {
                AppUtils.log("Recorder: Interrupting Thread ***********************************************");
                interrupted = true;
                playbackThread.interrupt();
            }
            if (Instruments.instruments != null && player != null)
                player.addJob(JobType.STOPALL, channelOffset, 0f, Instruments.instruments.get(0), Instruments.instruments.get(0), 0, 0, 0,
                        Keyboard.Companion.getEchoLevel(), Keyboard.Companion.getFadeIn(), Keyboard.Companion.getOrientation(), Keyboard.Companion.getKeyHeight(),
                        Keyboard.Companion.getSustainLevel(), Keyboard.Companion.getSampleRate());
        }
    }

    /**
     * Does nothing unless recording; length becomes the elapsed recording time, and start asks for
     * the zero-based shift below.
     */
    public void stopRecording(boolean start) {
        if (recording) {
            recording = false;
            length = AppUtils.uptime() - startTime;
            if (keepScreenView != null) {
                ((Activity) keepScreenView.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (keepScreenView != null)
                            keepScreenView.setKeepScreenOn(false);
                    }
                });
            }
            if (start)
                synchronized (events) {
                    // Shift all events so that the first played note starts at 0
                    long play = -1;
                    try {
                        for (Recorder.Event e : events) {
                            // Events before the first PLAY go to 0, the rest lose the first PLAY's
                            // time: V at 300, P at 1200, S at 1700 become 0, 0 and 500; with no
                            // PLAY all become 0.
                            if (play == -1 && e.action != JobType.PLAY) e.time = 0;
                            if (play == -1 && e.action == JobType.PLAY) play = e.time;
                            if (play > -1) e.time -= play;
                        }
                    } catch (Exception ex) {
                        AppUtils.log("Exception Stopping Recording: " + ex.toString());
                    }
                }
        }
    }

    /**
     * One recorded action with its time in unscaled ms from the recording start; param1 and param2
     * and the sustain values decide whether value1 to value4 are saved, and unread values keep 50.
     */
    public class Event {
        boolean hasExtra = false;
        JobType action;
        int channel;
        float velocity;
        Instruments.Instrument note1;
        Instruments.Instrument note2;
        float pitchBend;
        long time;
        int sustain1 = 0;
        int sustain2 = 0;
        float bend;
        int param1 = 0;
        int param2 = 0;
        int value1 = 50;
        int value2 = 50;
        int value3 = 50;
        int value4 = 50;

        /**
         * Reads one event written by toFileLine or by an older format. The empty line that
         * toFileLine writes for an action without a code gives an event without action. Any
         * exception is logged and rethrown as an IllegalStateException, so no event is added for
         * it and the load fails. Being an inner class, each Event holds its Recorder,
         * and this constructor marks that recorder's channelUsed.
         */
        Event(AppUtils.FileHelper br, int version) {
            try {
                String s = br.readLine();
                AppUtils.log("Recorder: S is " + s);
                // Up to version 23 the action line holds the enum constant name, and a constant
                // printing as ADJUST is read as ADJUSTVOLUME. From version 24 on it is the
                // one-letter code written by toFileLine, or the empty line it writes for RELEASE
                // and ADJUST, and any other letter aborts the event.
                if (version <= 23) {
                    action = Enum.valueOf(JobType.class, s);
                    if (action.toString().equals("ADJUST"))
                        action = JobType.ADJUSTVOLUME;
                } else {
                    if (s.equals("P")) action = JobType.PLAY;
                    else if (s.equals("S")) action = JobType.STOP;
                    else if (s.equals("I")) action = JobType.PITCH;
                    else if (s.equals("A")) action = JobType.STOPALL;
                    else if (s.equals("V")) action = JobType.ADJUSTVOLUME;
                    else if (s.equals("H")) action = JobType.ADJUSTPITCH;
                    else if (s.equals("")) return;
                    else {
                        throw new IllegalArgumentException();
                    }
                }
                // From version 24 a PITCH event has no channel line, so its channel is 0.
                if (version >= 24 && s.equals("I")) channel = 0;
                else channel = Integer.valueOf(br.readLine());
                // Velocity is stored only for PLAY and ADJUSTVOLUME in the newer format.
                if (version < 24 || s.equals("P") || s.equals("V"))
                    velocity = Float.valueOf(br.readLine());
                else velocity = 0f;
                // Up to version 3 instruments are stored as indexes, and indexes above 15 are
                // moved up by 10 before lookup, so 16 becomes 26; a missing entry falls back to
                // index 0.
                if (version <= 3) {
                    int instrument1 = Integer.valueOf(br.readLine());
                    if (instrument1 > 15) instrument1 += 10;
                    int instrument2 = Integer.valueOf(br.readLine());
                    if (instrument2 > 15) instrument2 += 10;
                    note1 = Instruments.instruments.get(instrument1);
                    if (note1 == null) note1 = Instruments.instruments.get(0);
                    note2 = Instruments.instruments.get(instrument2);
                    if (note2 == null) note2 = Instruments.instruments.get(0);
                    channelUsed[instrument1] = true;
                    channelUsed[instrument2] = true;
                } else if (version < 24 || s.equals("P")) {
                    // Later PLAY events store instrument ids; a first id of 0 is replaced by a
                    // fixed id, and a positive id that resolves only to the index 0 placeholder
                    // rejects the event.
                    int id7 = Integer.valueOf(br.readLine());
                    if (id7 == 0) id7 = 1326;
                    int id6 = Integer.valueOf(br.readLine());
                    note1 = Instruments.findById(id7);
                    note2 = Instruments.findById(id6);
                    if (id7 > 0 && note1.equals(Instruments.instruments.get(0)))
                        throw new IllegalArgumentException();
                    if (id6 > 0 && note2.equals(Instruments.instruments.get(0)))
                        throw new IllegalArgumentException();
                    channelUsed[Instruments.indexOfId(id7)] = true;
                    channelUsed[Instruments.indexOfId(id6)] = true;
                }
                // Before version 20 the bend was stored as an integer line.
                if (version < 20) pitchBend = Integer.valueOf(br.readLine());
                else if (version < 24 || s.equals("P") || s.equals("H") || s.equals("S"))
                    pitchBend = Float.valueOf(br.readLine()); // -1.0 to 1.0
                else pitchBend = 0f;
                time = Long.valueOf(br.readLine());
                sustain1 = 0;
                sustain2 = 0;
                // Versions 2 to 4 store sustain as booleans, turned into 1 or 0.
                if (version == 2 || version == 3 || version == 4) {
                    if (Boolean.valueOf(br.readLine()))
                        sustain1 = 1;
                    else
                        sustain1 = 0;
                }
                if (version == 3 || version == 4) {
                    if (Boolean.valueOf(br.readLine()))
                        sustain2 = 1;
                    else
                        sustain2 = 0;
                }
                if ((version >= 5 && version < 24) || (version >= 24 && s.equals("P"))) {
                    sustain1 = Integer.valueOf(br.readLine()); // 0,4 == Normal
                    sustain2 = Integer.valueOf(br.readLine());
                }
                if ((version >= 11 && version < 24) || (version >= 24 && (s.equals("P") || s.equals("S")))) {
                    param1 = Integer.valueOf(br.readLine());
                }
                if ((version >= 13 && version < 24) || (version >= 24 && s.equals("P")))
                    param2 = Integer.valueOf(br.readLine());
                // Support for old versions with sustain as integer
                else if (version < 13) {
                    param2 = 0;
                    if (sustain1 == 3) {
                        param2 = 1;
                        sustain1 = 0;
                    } else if (sustain1 == 4) sustain1 = 3;

                }
                if ((version >= 6 && version < 24) || (version >= 24 && s.equals("I")))
                    bend = Float.valueOf(br.readLine());
                else bend = 0;
                // Values are present only for nonzero flags, in the same order toFileLine writes
                // them.
                if ((version >= 14 && version < 24) || (version >= 24 && s.equals("P"))) {
                    if (sustain1 > 0)
                        value1 = Integer.valueOf(br.readLine());
                    if (sustain2 > 0)
                        value2 = Integer.valueOf(br.readLine());
                    if (param1 > 0)
                        value3 = Integer.valueOf(br.readLine());
                    if (param2 > 0)
                        value4 = Integer.valueOf(br.readLine());
                }
                if (version >= 24 && s.equals("S") && param1 > 0)
                    value3 = Integer.valueOf(br.readLine());

            } catch (Exception ex) {
                AppUtils.log("Recorder: Cannot load from file: " + ex.getLocalizedMessage());
                throw new IllegalStateException(ex);
            }
        }

        /**
         * Takes the values as given; time is used unscaled.
         */
        Event(JobType action, int channel, float velocity, Instruments.Instrument note1, Instruments.Instrument note2,
              float pitchBend, long time, int sustain1, int sustain2, int param1, int param2, float bend, int value1, int value2, int value3, int value4) {

            this.action = action;
            this.channel = channel;
            this.velocity = velocity;
            this.note1 = note1;
            this.note2 = note2;
            this.pitchBend = pitchBend;
            this.time = time;
            this.sustain1 = sustain1;
            this.sustain2 = sustain2;
            this.param2 = param2;
            this.bend = bend;
            this.param1 = param1;
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
            this.value4 = value4;
        }

        /**
         * Writes one field per line, the action letter first, leaving out fields the reader
         * defaults for that action; STOP with param1 2 gives "S", channel, pitchBend, time, "2",
         * value3. Other actions give an empty string.
         */
        public String toFileLine() {
            String out = "";
            if (action == JobType.PLAY) {
                out = "P\n" + channel + "\n" + velocity + "\n" + note1.id + "\n" + note2.id + "\n"
                        + pitchBend + "\n" + time + "\n" + sustain1 + "\n" + sustain2 + "\n" + param1 + "\n" + param2;
                if (sustain1 > 0)
                    out += "\n" + value1;
                if (sustain2 > 0)
                    out += "\n" + value2;
                if (param1 > 0)
                    out += "\n" + value3;
                if (param2 > 0) {
                    out += "\n" + value4;
                }
            } else if (action == JobType.STOP) {
                out = "S\n" + channel + "\n" + pitchBend + "\n" + time + "\n" + param1;
                if (param1 > 0)
                    out += "\n" + value3;
            } else if (action == JobType.PITCH)
                out = "I\n" + time + "\n" + bend;
            else if (action == JobType.STOPALL)
                out = "A\n" + channel + "\n" + time;
            else if (action == JobType.ADJUSTVOLUME)
                out = "V\n" + channel + "\n" + velocity + "\n" + time;
            else if (action == JobType.ADJUSTPITCH)
                out = "H\n" + channel + "\n" + pitchBend + "\n" + time;
            return out;
        }

        /**
         * Makes a field-by-field copy sharing the same instrument objects; being created inside
         * this event, it belongs to the same Recorder as the original.
         */
        public Event copy() {
            return new Event(action, channel, velocity, note1, note2,
                    pitchBend, time, sustain1, sustain2, param1, param2, bend, value1, value2, value3, value4);
        }
    }

}
