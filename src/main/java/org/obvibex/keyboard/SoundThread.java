/*
 * Runs one audio control loop that turns queued SoundJob requests into SoundPlayer voices and then
 * reshapes those voices on every pass. Callers on other threads only build jobs and put them on
 * jobQueue through setPitch, adjustVolume, adjustPitch and addJob. The loop in run moves that
 * queue into pendingJobs, carries out each job whose startTime has arrived, and keeps the started
 * voices as ActiveSound records in activeSounds. Each pass then applies fade-in, tremolo, release
 * fades, panning and pitch wobble to every active sound, and drops sounds that have faded out or
 * are older than 30 seconds. The loop blocks only when no job is pending and no sound is active;
 * otherwise it spins without waiting.
 */
package org.obvibex.keyboard;

import app.util.AppUtils;
import app.util.SoundPlayer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.obvibex.keyboard.Instruments.Instrument;
import org.obvibex.keyboard.Instruments.Tune;

public class SoundThread extends Thread {

    /**
     * Per-voice state owned by the run loop: up to two SoundPlayer voices (a voice id of 0 means
     * none), their volumes and pitch factors, the envelope settings copied from the PLAY job, and
     * the timestamps that drive fades and modulation.
     */
    static class ActiveSound {

        int channel = 0;
        long startTime = 0;
        long lastTime = 0;
        int voiceA = 0;
        int envelopeA = 0;
        int envelopeB = 0;
        int mode = 0;
        int level = 0;
        int releaseDepth = 0;
        int velocity = 0;
        int decayLevel = 0;
        int vibrato = 0;
        float rate = 1f;
        float pitchA = 1f;
        float pitchB = 0f;
        long elapsed = 0;
        long startedAt = 0;
        Instrument sampleA = null;

        int voiceB = 0;
        Instrument sampleB = null;
        float volumeA = 0;
        float volumeB = 0;
        /**
         * Time of the next release-fade step. STOP sets it only while it is still 0; a retrigger
         * by a new PLAY always sets it to now plus the sound's lateness.
         */
        long retriggerTime;
        boolean releasing = false;
        boolean volumeChanged = false;
        boolean pitchChanged = false;


    }

    /**
     * One request to the run loop. The same fields are read differently by type: for PLAY, level
     * becomes envelopeA, depthLevel envelopeB, attackLevel velocity, sustainLevel decayLevel and
     * fadeTime vibrato, while modDepth above 0 turns echo on and releaseTime sets echo strength;
     * for STOP, level and releaseTime become the sound's release level and releaseDepth.
     */
    public class SoundJob {

        JobType type;
        Instrument sampleA;
        Instrument sampleB;
        long startTime;
        float pitch;
        float rate;
        int channel;
        float volume;
        long offset;
        int level;
        int depthLevel;
        int modDepth;
        int mode;
        int attackLevel;
        int sustainLevel;
        int releaseTime;
        int fadeTime;
        /**
         * Jobs marked done are dropped from pendingJobs at the end of the pass; a job left not
         * done stays pending.
         */
        boolean done = false;
    }

    public enum JobType {
        PLAY, STOP, PITCH, RELEASE, STOPALL, ADJUSTVOLUME, ADJUST, ADJUSTPITCH
    }

    /**
     * Set by a STOPALL job and checked once per pass; any value above -1 stops every active sound,
     * whatever channel it holds.
     */
    int stopChannel = -1;

    public SoundThread() {

    }

    /**
     * Static, so it is shared by every SoundThread instance.
     */
    static private boolean running;

    /**
     * Mutes both voices before dropping the record, so the sound stops at once with no release
     * fade.
     */
    private void removeSound(ActiveSound tone) {
        if (tone.voiceA > 0) {
            SoundPlayer.mute(tone.voiceA);
        }
        if (tone.voiceB > 0) {
            SoundPlayer.mute(tone.voiceB);
        }
        activeSounds.remove(tone);
    }

    /**
     * Global pitch factor, multiplied into every setRate call along with each sound's pitchA or
     * pitchB and rate.
     */
    float pitch = 1;
    /**
     * Stereo spread used by every pan formula: channel % 100 from 0 to 20 moves the left gain from
     * 1.0 to 0.7 and the right gain from 0.7 to 1.0.
     */
    float panSpread = 0.3f;
    int idleCount = 0;

    /**
     * Only queues a PITCH job; the new pitch takes effect when the run loop reaches it.
     */
    public void setPitch(float _pitch) {

        SoundJob job = new SoundJob();
        job.type = JobType.PITCH;
        job.startTime = AppUtils.uptime();
        job.pitch = _pitch;

        try {
            jobQueue.put(job);
        } catch (Exception e) {
            app.util.AppUtils.logException(e);
        }


    }

    /**
     * Queues an ADJUSTVOLUME job. The loop sets both volumeA and volumeB of the sounds on this
     * channel that have a voiceA, and the new level reaches SoundPlayer on that pass through
     * volumeChanged.
     */
    public void adjustVolume(int channel, float _volume) {
        AppUtils.log("SoundThread: Adjusting Volume for " + channel + " to " + _volume);
        SoundJob job = new SoundJob();
        job.type = JobType.ADJUSTVOLUME;
        job.startTime = AppUtils.uptime();
        job.volume = _volume;
        AppUtils.log("Tonevolume Job adjusted to " + job.volume);
        job.channel = channel;

        try {
            jobQueue.put(job);
        } catch (Exception e) {
            app.util.AppUtils.logException(e);
        }
    }

    public void addJob(JobType jobType, int channel, float gain, Instrument voiceA, Instrument voiceB, float rate, int level, int depthLevel, int modDepth,
                       int mode, int attackLevel, int sustainLevel, int releaseTime, int fadeTime) {


        // A PLAY needs both instruments because the run loop reads sampleA.name and sampleB.id; a
        // PLAY with either one null is dropped without notice.
        if (jobType == JobType.PLAY) {
            if (voiceA == null || voiceB == null) {
                return;
            }


        }
        try {
            SoundJob job = new SoundJob();
            job.sampleA = voiceA;
            job.sampleB = voiceB;
            job.volume = gain;

            AppUtils.log("Adding Job with Tonevolume " + job.volume);
            job.channel = channel;
            job.rate = rate;
            job.type = jobType;
            job.offset = 0;
            job.startTime = AppUtils.uptime();
            job.level = level;
            job.depthLevel = depthLevel;
            job.modDepth = modDepth;
            job.mode = mode;
            job.attackLevel = attackLevel;
            job.sustainLevel = sustainLevel;
            job.releaseTime = releaseTime;
            job.fadeTime = fadeTime;
            AppUtils.log("SoundThread: Adding job: " + job.type + " for " + job.channel + " with volume " + job.volume);


            jobQueue.put(job);


        } catch (Exception ex) {
            AppUtils.log("SoundThread: Exception");
            app.util.AppUtils.logException(ex);
        }


    }

    /**
     * Queues an ADJUSTPITCH job, which replaces the rate of each sound on this channel; the new
     * rate is sent to SoundPlayer on that pass.
     */
    public void adjustPitch(int channel, float pitch) {
        SoundJob job = new SoundJob();
        job.type = JobType.ADJUSTPITCH;
        job.startTime = AppUtils.uptime();
        job.pitch = pitch;
        job.channel = channel;
        try {
            jobQueue.put(job);

        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * The only hand-off between caller threads and the loop. pendingJobs and activeSounds are read
     * and changed by the loop in run.
     */
    public BlockingQueue<SoundJob> jobQueue = new LinkedBlockingQueue<>();
    public LinkedList<SoundJob> pendingJobs = new LinkedList<SoundJob>();
    public LinkedList<ActiveSound> activeSounds = new LinkedList<>();

    /**
     * Checked once per pass; while the loop is blocked in take() it ends only through an
     * interrupt.
     */
    public boolean stopRequested = false;


    @Override
    public void run() {
        AppUtils.log("Starting Sound Thread...");
        // A second start while the flag is set only reports an event and then enters the loop as
        // well.
        if (running) {

            Keyboard.Companion.sendEvent("e", "Tried to start SoundThread when it was already running!");


        } else {
            running = true;
        }

        int activeSoundCount = 0;


        while (!stopRequested) {
            try {
                boolean newJob = true;

                // IF THERE'S NOTHING PENDING, INFINITELY WAIT FOR THE NEXT JOB TO BE QUEUED
                if ((pendingJobs.isEmpty() && activeSounds.isEmpty())) {
                    SoundJob job = null;

                    AppUtils.log("Sleeping now.");
                    // Blocks here only when there is nothing to do; the job goes into pendingJobs
                    // so the drain below and the job pass see it.
                    job = jobQueue.take();
                    pendingJobs.add(job);
                }

                // READ ALL JOBS FROM QUEUE TO PENDING JOBS
                while (newJob) {
                    // peek before take keeps this drain from blocking: only this thread takes from
                    // the queue, so a non-null peek means take returns at once.
                    SoundJob newJ = jobQueue.peek();

                    if (newJ != null) {

                        SoundJob job = jobQueue.take();



                        // A NEW PLAY CANCELS A PENDING STOP ON THE SAME CHANNEL
                        for (SoundJob j : pendingJobs) {
                            // The sound cut here is the last one in activeSounds on that channel,
                            // and it is removed at once rather than faded, so the new PLAY starts
                            // cleanly.
                            if (j.channel == job.channel && j.type == JobType.STOP && job.type == JobType.PLAY) {

                                j.done = true;

                                ActiveSound sound = null;
                                Iterator<ActiveSound> it = activeSounds.iterator();
                                while (it.hasNext()) {
                                    ActiveSound s = it.next();
                                    if (s.channel == job.channel) {
                                        sound = s;

                                    }
                                }
                                if (sound != null) {
                                    removeSound(sound);
                                }
                            }
                        }

                        pendingJobs.add(job);

                    } else {
                        newJob = false;
                    }
                }



                // Processes every due job in list order. An echo job that is not yet due stays in
                // the list, and as long as any job is pending the loop keeps spinning instead of
                // blocking.
                for (SoundJob job : pendingJobs) {
                    // An echo waits in the list until its time has come.
                    if (job.startTime > AppUtils.uptime()) continue;
                    // The actual stop jobs are added after this loop, since adding to pendingJobs
                    // while iterating over it would throw ConcurrentModificationException.
                    if (job.type == JobType.STOPALL) {
                        AppUtils.log("Stopp All Received on channel " + job.channel);
                        stopChannel = job.channel;
                        job.done = true;
                        continue;
                    }
                    if (job.type != JobType.PLAY) {

                        if (job.type != JobType.STOP) {
                            if (job.type == JobType.PITCH) {
                                // The global pitch applies at once to every active sound, and to
                                // later sounds through setVolume.
                                pitch = job.pitch;

                                // Rates are set right away here, not through pitchChanged, so
                                // sounds without a pitch envelope also follow the new global
                                // pitch.
                                for (ActiveSound tone : activeSounds) {
                                    if (tone.voiceA > 0) {
                                        SoundPlayer.setRate(tone.voiceA, tone.pitchA * tone.rate * pitch);

                                    }
                                    if (tone.voiceB > 0) {
                                        SoundPlayer.setRate(tone.voiceB, tone.pitchB * tone.rate * pitch);

                                    }
                                }


                            } else if (job.type == JobType.ADJUSTVOLUME) {





                                // Only sounds with a voiceA are touched; both layers get the same
                                // volume, which the release fade then scales down from if the
                                // sound is releasing.
                                for (ActiveSound activeSound : activeSounds) {
                                    if (activeSound.channel == job.channel) {
                                        if (activeSound.voiceA > 0) {
                                            activeSound.volumeA = job.volume;
                                            activeSound.volumeB = job.volume;
                                            activeSound.volumeChanged = true;
                                        }
                                    }
                                }


                            } else if (job.type == JobType.ADJUSTPITCH) {
                                // Only rate changes; pitchA and pitchB stay, so the applied rate
                                // is pitchA times the new rate times the global pitch.
                                for (ActiveSound tone : activeSounds) {
                                    if (tone.channel == job.channel) {
                                        AppUtils.log("Adjusting Pitch for " + tone.channel + " to " + job.pitch + " keysound is " + tone.voiceA);
                                        if (tone.voiceA > 0) {
                                            // ADJUSTPITCH ONLY THE VOICE THAT'S PLAYING
                                            tone.rate = job.pitch;
                                            tone.pitchChanged = true;
                                            AppUtils.log("Pitchchanged is true.");

                                        }

                                    }

                                }
                            }

                        } else {



                            ActiveSound sound = null;

                            // Takes the last matching sound, so with several records on one
                            // channel only the newest listed one starts releasing.
                            for (ActiveSound tone : activeSounds) {
                                if (tone.channel == job.channel) {
                                    sound = tone;
                                }
                            }
                            if (sound != null) {
                                if (sound.voiceA != 0) {
                                    if (!sound.releasing) {
                                        sound.releasing = true;

                                    }
                                    // Keeps the schedule of a fade already running, so a repeated
                                    // STOP does not push the next fade step later.
                                    if (sound.retriggerTime == 0) {
                                        sound.retriggerTime = AppUtils.uptime() + sound.elapsed;
                                    }
                                    // level below 1 selects the faster release fade below;
                                    // releaseDepth sets how slowly the normal fade falls.
                                    sound.level = job.level;
                                    sound.releaseDepth = job.releaseTime;
                                }
                            }
                        }


                        job.done = true;


                    }

                    if (job.type == JobType.PLAY) {

                        AppUtils.log("SoundThread: Playing sound " + job.channel + " with volume " + job.volume);
                        ActiveSound oldSound = null;
                            Iterator<ActiveSound> it = activeSounds.iterator();
                            while (it.hasNext()) {
                                ActiveSound s = it.next();
                                // The first match is the oldest sound still on this channel, since
                                // new sounds are always added at the end.
                                if (s.channel == job.channel) {
                                    oldSound = s;
                                    break;
                                }
                            }
                            if (oldSound != null) {
                                // The retriggered sound moves to channel + 100, for example 7 to
                                // 107, which keeps channel % 100 and therefore its pan, and frees
                                // the original channel for the new sound.
                                int newChannel = job.channel+100;

                                    ActiveSound sound = null;
                                    Iterator<ActiveSound> it2 = activeSounds.iterator();
                                    while (it2.hasNext()) {
                                        ActiveSound s = it2.next();
                                        if (s.channel == newChannel) {
                                            sound = s;

                                        }
                                    }
                                    // Only one older release per channel is kept: a sound already
                                    // moved to channel + 100 is cut off before the current one
                                    // takes its place.
                                    if (sound != null) {
                                        if (sound.voiceA != 0) {
                                            removeSound(sound);
                                        }
                                    }




                                if (!oldSound.releasing) {

                                    oldSound.releasing = true;

                                }
                                oldSound.level = job.level;

                                oldSound.releaseDepth = job.releaseTime;
                                // Release fading begins after a delay equal to how late the old
                                // sound started.
                                oldSound.retriggerTime = AppUtils.uptime() + oldSound.elapsed;


                                oldSound.channel = newChannel;
                            }



                        // CREATE PROCESSING INFORMATION FOR A NEW SOUND
                        activeSounds.add(new ActiveSound());
                        ActiveSound newSound = activeSounds.getLast();
                            // A job more than 170 ms past its startTime is not played; the record
                            // added just above keeps its default values.
                            if (AppUtils.uptime() - job.startTime < 170) {
                            newSound.startTime = AppUtils.uptime();
                            newSound.channel = job.channel;

                        float volume;

                        // Any mode above 0 starts the voice silent. Mode 1 raises it through the
                        // fade-in below; other modes stay silent until a later pass sets
                        // updateVolume.
                        if (job.mode > 0) {
                            volume = 0;
                        } else {
                            volume = job.volume;
                        }
                        Tune t;

                        // Pan example with panSpread 0.3: channel 5 gives 5 / 20 × 0.3 = 0.075, so
                        // left = volume × 0.925 and right = volume × (0.7 + 0.075) = volume ×
                        // 0.775. Channels with channel % 100 of 60 or more play the same volume on
                        // both sides.
                        if ((job.channel % 100) < 60) {
                            AppUtils.log("SoundThread: Creating tune for " + job.channel + " in stereo. Rate: " + job.rate + " instrument:" + job.sampleA.name + " volume: " + ((1.0f - job.channel % 100 / 20f * panSpread) * volume) + " and " + ((1.0f - panSpread + job.channel % 100 / 20f * panSpread) * volume));
                            t = new Tune(job.rate, 0, job.sampleA, 0, volume * (1.0f - job.channel % 100 / 20f * panSpread), volume * (1.0f - panSpread + job.channel % 100 / 20f * panSpread));
                        } else {
                            AppUtils.log("SoundThread: Creating tune for " + job.channel + " in mono");
                            t = new Tune(job.rate, 0, job.sampleA, 0, volume, volume);
                        }
                        newSound.volumeA = job.volume;


                        newSound.sampleA = job.sampleA;
                        newSound.sampleB = job.sampleB;
                        // setVolume receives the global pitch, and play returns the voice id that
                        // every later SoundPlayer call uses.
                        newSound.voiceA = t.setVolume(pitch).play();
                        // pitchA stores the rate Tune played relative to job.rate, so later rates
                        // are rebuilt as pitchA × rate × pitch.
                        newSound.pitchA = t.playedRate / job.rate;
                        newSound.rate = job.rate;

                        // Layer B is only started when its instrument has an id (the empty
                        // instrument has id 0). Otherwise voiceB stays 0 and every voiceB update
                        // below is skipped.
                        if (job.sampleB.id != 0) {
                            Tune tB;
                            if (job.channel % 100 <= 60) {
                                tB = new Tune(job.rate, 0, job.sampleB, 0, volume * (1.0f - job.channel % 100 / 20f * panSpread), volume * (1.0f - panSpread + job.channel % 100 / 20f * panSpread));
                            } else {
                                tB = new Tune(job.rate, 0, job.sampleB, 0, volume, volume);

                            }

                            // When both layers use the same instrument, layer B gets half the
                            // pitch factor and so plays at half rate, one octave below layer A.
                            if (newSound.sampleA.equals(newSound.sampleB)) {
                                newSound.voiceB = tB.setVolume(pitch / 2f).play();
                                newSound.pitchB = tB.playedRate / job.rate / 2f;
                            } else {
                                newSound.voiceB = tB.setVolume(pitch).play();

                                newSound.pitchB = tB.playedRate / job.rate;
                            }
                            if (newSound.voiceB == 0) {
                                AppUtils.log("WTF***************************************************************************");
                            }
                            newSound.volumeB = job.volume;

                        }


                        // These settings are read on every pass by the envelope, fade-in and
                        // vibrato code below.
                        newSound.envelopeA = job.level;
                        newSound.envelopeB = job.depthLevel;
                        newSound.mode = job.mode;
                        newSound.velocity = job.attackLevel;
                        newSound.decayLevel = job.sustainLevel;
                        newSound.vibrato = job.fadeTime;
                        // How late the sound started, in ms; a later retrigger delays this sound's
                        // release fade by this amount.
                        newSound.elapsed = AppUtils.uptime() - job.startTime;
                        newSound.startedAt = AppUtils.uptime();
                        } else {
                            AppUtils.log("SoundThread: Key was too late: "+(AppUtils.uptime()-job.startTime)+" with "+pendingJobs.size()+" jobs... "+jobQueue.size()+" ********************************************************************************");


                    }

                        job.done = true;
                        // ECHO: while echo is on (modDepth > 0) the job stays in the list and plays
                        // again 250 ms later on its echo channel (channel + 10000, past every other
                        // channel, with the same channel % 100 and so the same pan), each time
                        // quieter by the echo strength (releaseTime: times .45 at 50 and .9 at 100,
                        // as in the release fade), until it would fall under 0.05.
                        float echoVolume = job.volume * .45f * job.releaseTime / 50;
                        // Worked example: volume 1 with releaseTime 50 gives echoes at 0.45,
                        // 0.2025 and 0.091, then 0.041 is not above 0.05 and the job ends. The
                        // echo channel repeats, since 10005 % 10000 + 10000 is again 10005.
                        if (job.modDepth > 0 && echoVolume > .05f) {
                            job.volume = echoVolume;
                            job.startTime = AppUtils.uptime() + 250;
                            job.channel = job.channel % 10000 + 10000;
                            job.done = false;
                        }


                    }

                }
                // The new STOP jobs have startTime 0 and level 0, so they are due on the next pass
                // and take the fast release fade.
                if (stopChannel > -1) {
                    AppUtils.log("Stopping all");
                    for (ActiveSound sound : activeSounds) {
                        SoundJob job = new SoundJob();
                        job.type = JobType.STOP;
                        job.channel = sound.channel;

                        pendingJobs.add(job);

                    }
                    stopChannel = -1;
                }

                // Removes by index from the end, so each removal leaves the indices still to be
                // visited unchanged.
                for (int i = pendingJobs.size()-1; i >= 0; i--) {
                    if (pendingJobs.get(i).done) pendingJobs.remove(i);
                }



                // PROCESS SOUNDS
                // DO ALL THE REPITCHING, VOLUME LEVEL, ENVELOPE SHAPING, 
                // PANNING, ETC OF ALL THE SOUNDS IN PLAYING STATE
                long now = AppUtils.uptime();




                if (activeSounds.size() != activeSoundCount) {
                    activeSoundCount = activeSounds.size();
                }


                // Walks backwards because the release fade and the age check may remove the
                // current sound from the list.
                for (int i = activeSounds.size() - 1; i >= 0; i--) {
                    boolean updateVolume = false;
                    ActiveSound sound = activeSounds.get(i);
                    updateVolume = sound.volumeChanged;



                    float level;

                if (sound.mode == 1) {

                        float rate = 8f;
                        float c = rate * (now - sound.startedAt) / 500.0f;

                        // FADE-IN SPEED SCALES WITH THE SQUARE OF THE VIBRATO SETTING
                        double mag = (100f - sound.vibrato) / 50.0;
                        c *= (float) mag;
                        // level = 8 × t / 500 × mag², with t in ms since start. At vibrato 50, mag
                        // is 1 and full level comes at 62.5 ms; at vibrato 0, mag is 2 and it
                        // comes at about 15.6 ms; at vibrato 100 the level stays 0.
                        level = (float) Math.min(c * mag, 1.0);
                        updateVolume = true;
                    } else {
                        level = 1;

                    }


                    float env;


                    // Tremolo around 0.7. At velocity 50 it swings from 0.4 to 1.0; type 1 cycles
                    // about every 94 ms and type 2 about every 188 ms.
                    if (sound.envelopeA == 1) {

                        env = (float) (Math.cos((sound.startedAt - now) / 15f) * 0.3 * (sound.velocity / 50f) + 0.7);
                        updateVolume = true;

                    } else if (sound.envelopeA == 2) {
                        env = (float) (Math.cos((sound.startedAt - now) / 30f) * 0.3 * (sound.velocity / 50f) + 0.7);
                        updateVolume = true;

                    } else if (sound.envelopeA == 3) {
                        float mid = sound.velocity / 50f * (sound.velocity / 50f);
                        float boost = Math.min(.3f, ((now - sound.startedAt) / 8000f));
                        // The depth grows with time and reaches 0.3 × mid after 2400 ms. At
                        // velocity 100, mid is 4, so env can swing down to about −0.5; the clamp
                        // below holds it at 0.
                        env = (float) (Math.sin((sound.startedAt - now) / 30f) * boost * mid + .7);
                        updateVolume = true;
                    } else {
                        env = 1;
                    }
                    // RELEASE FADE ********************************************************************************************************************


                    if (AppUtils.uptime() - sound.retriggerTime > 10 && sound.releasing && sound.voiceA > 0) {
                        // Each fade step moves the schedule 20 ms forward. If the loop falls
                        // behind, steps run on every pass until the schedule catches up.
                        sound.retriggerTime += 20;
                        // With level below 1 (as from STOPALL), each step multiplies the volume by
                        // the instrument gain alone.
                        if (sound.level < 1) {

                            sound.volumeA = sound.volumeA * sound.sampleA.gain;
                            if (sound.voiceB != 0) sound.volumeB = sound.volumeB * sound.sampleB.gain;

                        } else {
                        // Example: gain 0.8 and releaseDepth 50 give 0.8 + 0.2 × 0.45 = 0.89 per
                        // step; releaseDepth 100 gives 0.98, a slower fade.
                        sound.volumeA = sound.volumeA * (sound.sampleA.gain + (1 - sound.sampleA.gain) * .45f * sound.releaseDepth / 50);
                        if (sound.voiceB != 0)
                        sound.volumeB = sound.volumeB * (sound.sampleB.gain + (1 - sound.sampleB.gain) * .45f * sound.releaseDepth / 50);
                        }
                        // The sound stays only while one of its layers is above 0.005; otherwise
                        // both voices are muted and the record is dropped.
                        if (sound.volumeA > .005 || (sound.voiceB != 0 && sound.volumeB > .005)) {
                            updateVolume = true;
                        } else {
                            sound.volumeA = 0;
                            sound.volumeA = 0;
                            SoundPlayer.mute(sound.voiceA);
                            if (sound.voiceB != 0) SoundPlayer.mute(sound.voiceB);
                            activeSounds.remove(sound);
                            updateVolume = false;
                        }
                    }

                    if (updateVolume) {
                        // Only the tremolo of envelope type 3 can go below zero; negative gains
                        // are not passed to SoundPlayer.
                        if (env < 0f) {
                            env = 0;
                        }
                        // When channel % 100 is 60 or above, voice A gets one unpanned volume.
                        // Voice B is always panned.
                        if (sound.channel % 100 >= 60) {
                            if (sound.voiceA != 0) SoundPlayer.setUniformVolume(sound.voiceA, level * 1 * env * sound.volumeA);
                        } else {
                            // Applies the same pan formula used when the voice was created, now
                            // scaled by fade-in level, tremolo and the current volume.
                            SoundPlayer.setVolume(sound.voiceA, sound.volumeA * 1 * level * env * (1.0f - sound.channel % 100 / 20f * panSpread), sound.volumeA * 1 * level * env * (1.0f - panSpread + sound.channel % 100 / 20f * panSpread));
                        }
                        if (sound.voiceB != 0) SoundPlayer.setVolume(sound.voiceB, sound.volumeB * 1 * level * env * (1.0f - sound.channel % 100 / 20f * panSpread), sound.volumeB * 1 * level * env * (1.0f - panSpread + sound.channel % 100 / 20f * panSpread));
                    }
                    // Cleared on every pass so that an ADJUSTVOLUME is applied only once.
                    sound.volumeChanged = false;

                    // END RELEASE FADE ********************************************************************************************************************

                    float decayLevelMultiplier = (sound.decayLevel / 50f * (sound.decayLevel / 50f));

                    // PITCH ********************************************************************************************************************



                    if (sound.envelopeB == 1) {
                        // Vibrato scales with decayLevelMultiplier, the square of decayLevel / 50.
                        // At decayLevel 50 type 1 moves the rate ±3% about every 145 ms; type 2
                        // moves it ±1% about every 483 ms.
                        SoundPlayer.setRate(sound.voiceA, (float) ((Math.sin((sound.startedAt - now) / 30f * 1.3f) * 0.03f * decayLevelMultiplier + 1.0) * sound.pitchA * sound.rate * pitch));
                        if (sound.voiceB != 0)
                            SoundPlayer.setRate(sound.voiceB, (float) ((Math.sin((sound.startedAt - now) / 30f * 1.3f) * 0.03f * decayLevelMultiplier + 1.0) * sound.pitchB * sound.rate * pitch));

                    } else if (sound.envelopeB == 2) {
                        SoundPlayer.setRate(sound.voiceA, (float) ((Math.sin((sound.startedAt - now) / 100f * 1.3f) * 0.01f * decayLevelMultiplier + 1.0) * sound.pitchA * sound.rate * pitch));
                        if (sound.voiceB != 0)
                            SoundPlayer.setRate(sound.voiceB, (float) ((Math.sin((sound.startedAt - now) / 100f * 1.3f) * 0.01f * decayLevelMultiplier + 1.0) * sound.pitchB * sound.rate * pitch));

                    } else if (sound.envelopeB == 3) {
                        // Type 3 is a ±1% wobble at decayLevel 50 with a period of about 72 ms.
                        SoundPlayer.setRate(sound.voiceA, (float) ((Math.sin((sound.startedAt - now) / 15f * 1.3f) * 0.01f * decayLevelMultiplier + 1.0) * sound.pitchA * sound.rate * pitch));
                        if (sound.voiceB != 0)
                            SoundPlayer.setRate(sound.voiceB, (float) ((Math.sin((sound.startedAt - now) / 15f * 1.3f) * 0.01f * decayLevelMultiplier + 1.0) * sound.pitchB * sound.rate * pitch));
                    } else if (sound.envelopeB == 4) {
                        // The depth rises slowly from 0 and reaches its cap of 0.015 × multiplier
                        // 1500 ms after the sound starts.
                        float modi = Math.min(.015f * decayLevelMultiplier, ((now - sound.startedAt) / 100000f) * decayLevelMultiplier);
                        SoundPlayer.setRate(sound.voiceA, (float) ((Math.sin((sound.startedAt - now) / 30f) * modi + 1.0) * sound.pitchA * sound.rate * pitch));
                        if (sound.voiceB != 0)
                            SoundPlayer.setRate(sound.voiceB, (float) ((Math.sin((sound.startedAt - now) / 30f) * modi + 1.0) * sound.pitchB * sound.rate * pitch));
                    } else {
                        // Sounds without a pitch envelope are set again only when ADJUSTPITCH
                        // flagged them; the envelope branches above already apply the current rate
                        // on every pass.
                        if (sound.pitchChanged) {

                            AppUtils.log("Setting pitch to " + (sound.pitchA * sound.rate * pitch));
                            SoundPlayer.setRate(sound.voiceA, sound.pitchA * sound.rate * pitch);
                            SoundPlayer.setRate(sound.voiceB, sound.pitchB * sound.rate * pitch);

                        }
                    }
                    // After this, any sound whose startTime is more than 30 seconds in the past is
                    // muted and dropped, whether or not it is still releasing.
                    sound.pitchChanged = false;


                    // END PITCH ********************************************************************************************************************

                    // REMOVE OLD AND DEAD SOUNDS FROM THE PROCESSING LIST
                    if (now - sound.startTime > 30 * 1000) removeSound(sound);


                }

            } catch (InterruptedException e) {

                AppUtils.logException(e);
                // Clears the shared flag so that a new thread can start cleanly after an
                // interrupt.
                running = false;
                return;
            }
        }
        // Reached only when stopRequested ended the loop; the flag is cleared here too.
        running = false;



    }


}
