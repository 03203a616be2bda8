/*
 * Generates an automatic drum and bass accompaniment by turning elapsed clock time into beat
 * counters and firing pattern steps as those counters advance. startPlayback records a start time
 * and launches one thread. That thread repeatedly computes counters at one, two, three and four
 * times the tempo and hands them, with their previous values, to playDrumPattern and
 * playBassPattern. Those pick a rhythm by style id and queue PLAY or STOP jobs on the shared
 * SoundThread through playDrum, playBass and stopDrum, mirroring each job to the Recorder while it
 * records. setPlayers and initialize must run before playback, and a style or speed change while
 * playing stops the thread and restarts it at the same musical position.
 */
package org.obvibex.keyboard;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.AppUtils;
import app.util.BitmapUtils;
import org.obvibex.keyboardpro.R;

public class BackingTrack {
   /**
    * Index into Instruments.instruments used as the voice for every bass note; it is read each
    * time a bass step fires, so a change is heard from the next note on.
    */
   public static int instrument = Instruments.fingerBassIndex;
    
	/**
	 * Set by initialize so the style tables are built only on the first call.
	 */
	private static boolean initialized = false;
	/**
	 * Receives every live job, while secondaryPlayer gets a copy of each job whenever it reports
	 * recording; both are assigned only by setPlayers, which must run before any play or stop
	 * call.
	 */
	static SoundThread player;
    static Recorder secondaryPlayer;
	private static boolean enabled = false;
	private static boolean ready = false;
	/**
	 * Non-null while a play thread exists; startPlayback starts a thread only when this is null,
	 * and stop clears it once the thread has ended.
	 */
	private static volatile Thread playThread = null;
	/**
	 * Uptime in milliseconds at which beat zero falls; every counter is derived from the time
	 * elapsed since this value.
	 */
	private static volatile long startTime = 0;
	/**
	 * Loop condition of the play thread; volatile so that a stop issued from another thread ends
	 * the loop.
	 */
	private static volatile boolean playing = false;
	/**
	 * Multiplier applied to every queued drum job, read per job, so setVolume changes loudness
	 * without a restart; bassVolume does the same for bass jobs.
	 */
	private static float drumVolume;
	private static float bassVolume;
	/**
	 * Selects the variant of many drum patterns; branches test it on each step, so flipping it
	 * changes the rhythm from the next step on.
	 */
	static boolean alternate;
	/**
	 * Current styles, kept so a restart for a speed or style change can pass the other style along
	 * unchanged.
	 */
	private static BackingStyle drumStyle;
	private static BackingStyle bassStyle;
	
	/**
	 * Bass root keys; slot 0 drives every bass pattern, and -1000 marks an empty slot that the
	 * key-change checks ignore.
	 */
	private static int[] bassKeys = new int[10];
	/**
	 * Last root seen by the bass patterns, used to detect a key change and retrigger the current
	 * step.
	 */
	private static int lastBassKey = 0;
	/**
	 * Root latched by some bass styles only at the start of a bar, so a new key waits for the
	 * downbeat; it holds the key plus 120.
	 */
	private static int bassBaseNote = 0;
    
    /**
     * Tempo in beats per minute: the play loop multiplies it by elapsed seconds and divides by 60
     * to get the beat count.
     */
    private static float speed;
	
	public static int drumStyleCount;
	/**
	 * Built by initialize with 22 drum and 17 bass entries; playDrum indexes drumStyles with
	 * Keyboard's selected drum style for its mute and volumes lookups.
	 */
	public static BackingStyle[] drumStyles;
	public static BackingStyle[] bassStyles;
    /**
     * Filled in initialize with one shared drums bitmap per style slot.
     */
    static Bitmap[] drumImages;
	
	/**
	 * Queues a STOP on channel plus 2000, the offset playBass uses, so it silences bass channels
	 * rather than the 1000-based drum channels. Instrument slot 0 fills both instrument arguments,
	 * and the job is also recorded while the Recorder is recording.
	 */
	private static void stopDrum(int channel) {
	    player.addJob(SoundThread.JobType.STOP, channel + 2000, 0.0f, Instruments.instruments.get(0), Instruments.instruments.get(0), 0.0f, 0, 0, 1, 0, 50, 50, 70, 50);
        if (secondaryPlayer.isRecording())
            secondaryPlayer.recordAction(
                  SoundThread.JobType.STOP, channel + 2000, 0.0f, Instruments.instruments.get(0), Instruments.instruments.get(0), 0.0f, 0, 0, 1, 0, 50, 50, 70, 50);
	}
	
	/**
	 * Full-volume shortcut; the final level is still scaled by bassVolume.
	 */
	private static void playBass(int channel, int key, int note) {
		playBass(channel, key, note, 1.0f);
	}
	
	/**
	 * The live job's note is the session key plus note, so the bass follows transposition, while
	 * the recorded copy stores the bare note. The level sent is volume times bassVolume, for
	 * example 0.7 times 0.5 gives 0.35.
	 */
	private static void playBass(int channel, int key, int note, float volume) {
        AppUtils.log("Sending bass with " + volume + " and " + bassVolume + " making " + (volume * bassVolume));
		player.addJob(SoundThread.JobType.PLAY, channel + 2000, volume * bassVolume, Instruments.instruments.get(key), Instruments.instruments.get(0), Keyboard.Companion.getSessionKey() + note, 0, 0, 0, 0, 50, 50, 50, 50);
        if (secondaryPlayer.isRecording())
            secondaryPlayer.recordAction(
                SoundThread.JobType.PLAY, channel + 2000, volume * bassVolume, Instruments.instruments.get(key), Instruments.instruments.get(0), note, 0, 0, 0, 0, 50, 50, 50, 50);
	}
	
	/**
	 * Shortcut with note offset 0 and full volume.
	 */
	private static void playDrum(int channel, int key) {
		playDrum(channel, key, 0, 1f);
	}
	
	private static void playDrum(int channel, int key, int note) {
		playDrum(channel, key, note, 1f);
	}
	
	/**
	 * Mute is looked up in the drum style at Keyboard's selected index, not in the style being
	 * played. The pitch sent is note plus session key plus that style's volumes entry for the
	 * channel, and the recorded copy omits the session key. Drum channels are offset by 1000,
	 * apart from bass jobs at 2000.
	 */
	private static void playDrum(int channel, int key, int note, float volume) {
		if (!drumStyles[Keyboard.Companion.getBackingStyleDrum()].muted[channel]) {
			player.addJob(SoundThread.JobType.PLAY, channel + 1000, volume * drumVolume, Instruments.instruments.get(key), Instruments.instruments.get(0), note + Keyboard.Companion.getSessionKey() + drumStyles[Keyboard.Companion.getBackingStyleDrum()].volumes[channel], 0, 0, 0, 0, 50, 50, 50, 50);
            if (secondaryPlayer.isRecording())
                secondaryPlayer.recordAction(
                      SoundThread.JobType.PLAY, channel + 1000, volume * drumVolume, Instruments.instruments.get(key), Instruments.instruments.get(0), note + drumStyles[Keyboard.Companion.getBackingStyleDrum()].volumes[channel], 0, 0, 0, 0, 50, 50, 50, 50);
		}
	}
	
	/**
	 * The play thread holds the styles it was started with, so a change while playing stops the
	 * thread and restarts it with the new style and the elapsed time as offset, which keeps the
	 * beat position. A null style is ignored.
	 */
	public static void setDrumStyle(BackingStyle style) {
        if (style == null) {
            return;
        }
        
		// Elapsed time is measured before stop, because stop waits for the thread to finish.
		if (playing) {
			long time = AppUtils.uptime() - startTime;
			stop(false);
			startPlayback(speed, style, bassStyle, drumVolume, bassVolume, time);
		}
		
		// Assigned after a restart as well, although startPlayback already stored the same style;
		// when not playing this is the only assignment.
		drumStyle = style;
        AppUtils.log("Drum ID is now " + drumStyle.id);
	}
	
	/**
	 * Same restart as setDrumStyle, applied to the bass style; here the argument is not checked
	 * for null.
	 */
	public static void setBassStyle(BackingStyle style) {
		if (playing) {
			long time = AppUtils.uptime() - startTime;
			stop(false);
			startPlayback(speed, drumStyle, style, drumVolume, bassVolume, time);
		}
		
		bassStyle = style;
	}
    
    /**
     * Every job goes through these two objects, so this must be called before playback, enabling
     * or stopping.
     */
    public static void setPlayers(SoundThread p, Recorder p2) {
        player = p;
        secondaryPlayer = p2;
    }
    
	/**
	 * Disabling sends STOP on channels 1 to 3 through stopDrum, the channels the bass patterns
	 * use. Every bass branch also requires enabled, so no further bass steps fire while it is
	 * false; drum patterns do not check it.
	 */
	public static void setEnabled(boolean e) {
		enabled = e;
		if (!enabled) {
			stopDrum(1);
			stopDrum(2);
			stopDrum(3);
		}
	}
	
	/**
	 * Every slot is first reset to -1000 so keys left over from a longer earlier array are
	 * cleared. keys may hold at most ten entries, since an eleventh raises
	 * ArrayIndexOutOfBoundsException. An empty array leaves slot 0 at -1000.
	 */
	public static void setBassKeys(int[] keys) {
		for (int i = 0; i < bassKeys.length; i++) bassKeys[i] = -1000;
		for (int i = 0; i < keys.length; i++) {
			bassKeys[i] = keys[i];
			AppUtils.log("Changing basskey " + i + " to " + keys[i]);
		}
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
    
     /**
      * Builds the tables on first use, then returns the position whose style id matches. An
      * unknown id returns 0, the silent drum style; for example id 2015 returns 21, because Disco
      * 70s sits in the last slot.
      */
     public static int findDrumStyleIndex(int id) {
         if (drumStyles == null)    initialize(Keyboard.Companion.getAppContext());
         for (int i = 0; i < drumStyles.length; i++) {
             if (drumStyles[i] != null && drumStyles[i].id == id)   
                 return i;
            }
        
        return 0;
     }
	
	/**
	 * One accompaniment style: beat is the meter, 3 for the waltz and Turkish drum styles and 4
	 * otherwise, which bass patterns read from the drum style. id selects the pattern branch.
	 */
	public static class BackingStyle {
		public int beat = 4;
		public String name;
		public int category;
        public int id;
		public String key;
		public int previewResId;
		public int offset = 0;
		// Set for styles that need no code, or whose code was entered; only these play
		public boolean noPattern = false;
		
		/**
		 * Ten per-channel slots: muted silences a drum channel in playDrum, volumes is added to
		 * the note pitch there, and notes holds the instrument index each drum channel plays.
		 */
		public boolean[] muted = new boolean[10];
		public int[] volumes = new int[10];
		public int[] notes = new int[10]; 
		public int[] baseNotes = new int[10]; 
		
		BackingStyle(int beat, String name, int category, int id, String key, int previewResId, int offset) {
			this.beat = beat;
			this.name = name;
			this.category = category;
			this.id = id;
			this.key = key;
			this.previewResId = previewResId;
			this.offset = offset;
			
			// key must not be null. An empty key marks a style that needs no code.
			if (key.equals(""))  this.noPattern = true;
		}
		/**
		 * Fills channels 0 to 7 of both notes and baseNotes with the same instrument indexes,
		 * leaving slots 8 and 9 at 0, and returns this so it chains after the constructor in
		 * initialize.
		 */
		public BackingStyle setNotes(int d1, int d2, int d3, int d4, int d5, int d6, int d7, int d8) {
			notes[0] = d1;			baseNotes[0] = d1;
			notes[1] = d2;			baseNotes[1] = d2;
			notes[2] = d3;			baseNotes[2] = d3;
			notes[3] = d4;			baseNotes[3] = d4;
			notes[4] = d5;			baseNotes[4] = d5;
			notes[5] = d6;			baseNotes[5] = d6;
			notes[6] = d7;			baseNotes[6] = d7;
			notes[7] = d8;			baseNotes[7] = d8;
			return this;
		}
	}
	
	/**
	 * The play loop passes its counters shifted: beat is the whole-beat counter, beat4 receives
	 * the half-beat counter alt with oldBeat4 its previous value, and bar is the counter at three
	 * times the tempo. Each branch returns unless its counter rose since the last pass, so a step
	 * fires once although the loop polls continuously. For example, in Standard at beat 16 channel
	 * 0 fires, channel 2 fires either way, and channel 3 fires as on every beat.
	 */
	private static void playDrumPattern(int beat, int beat4, int def, int bar, int oldBeat, int oldBeat4, int oldBeat12, int oldBar, BackingStyle stylora) {       
		// Patterns run only for styles with noPattern set, so a style still needing its code is
		// silent. Other ids fall through and play nothing here.
		if (stylora.id == 2001 && stylora.noPattern) {          // Standard
			// Standard steps on whole beats, so % 16 spans sixteen beats.
			if (beat <= oldBeat)  return;

			if (beat % 4 == 0 || beat % 16 == 1) {
				playDrum(0, stylora.notes[0]);
			}
			if (beat % 4 == 2) { playDrum(1, stylora.notes[1], 1, 0.87f);}
			if (beat % 16 == 0 && !alternate) {
				playDrum(2, stylora.notes[2], 0, 0.87f);
			}
			if (beat % 4 == 0 && alternate) {
				playDrum(2, stylora.notes[2], 0, 0.87f);
			}
			if (beat % 16 == 7) {
				playDrum(0, stylora.notes[0]);
			}
			
			playDrum(3, stylora.notes[3]);
			
		} else if (stylora.id == 2002 && stylora.noPattern) {          // Habanera
			// Habanera steps on half-beats: each beat4 value is half a beat, so % 8 spans four
			// beats and channel 1 alternates 0.3 and 0.15 on whole beats.
			if (beat4 <= oldBeat4) return;
			
			if (beat4 % 4 == 0) {   playDrum(1, stylora.notes[1],  8, 0.3f);   }
		if (beat4 % 4 == 2) {   playDrum(1, stylora.notes[1],  8, 0.15f);   }
			
			if (beat4 % 4 == 0) { playDrum(0, stylora.notes[0], 8);}      
			if (beat4 % 8 == 1 && alternate) { playDrum(0, stylora.notes[0], 8, 0.7f);}
			if (beat4 % 8 == 3) { playDrum(0, stylora.notes[0], 8, 0.7f);}
			
			if (beat4 % 8 == 6) { playDrum(2, stylora.notes[2], 8, 0.8f);}      
			if (beat4 % 8 == 7 && alternate) { playDrum(2, stylora.notes[2], 8, 0.8f);}
		
			
		} else if (stylora.id == 2003 && stylora.noPattern) {          // Jingles
			// Jingles steps on whole beats; channel 0 alternates full and half level beat by beat.
			if (beat <= oldBeat) return;
			
			if (beat % 2 == 0) { playDrum(0, stylora.notes[0], 8);}      
			if (beat % 2 == 1) { playDrum(0, stylora.notes[0], 8, 0.5f);}
			
			if (beat % 4 == 0) { playDrum(1, stylora.notes[1], 8, 0.8f);}      
			if (beat % 4 == 1 && alternate) { playDrum(1, stylora.notes[1], 8, 0.8f);}
			        
			if (beat % 4 == 2) { playDrum(2, stylora.notes[2], 16, 0.65f);}      
			if (beat % 4 == 0 && alternate) { playDrum(3, stylora.notes[3], 8, 0.8f);}
			
			if (beat % 16 == 15) { playDrum(4, stylora.notes[4], 8, 0.5f);}      
			
		} else if (stylora.id == 2004 && stylora.noPattern) {  // Waltz  		
			// Waltz steps on half-beats, so % 6 spans three beats, one bar of the 3/4 meter, and %
			// 24 spans four bars; channel 1 lands on steps 2 and 4, the second and third beats.
			if (beat4 <= oldBeat4) return;
			
			if (beat4 % 6 == 0 && alternate) { playDrum(3, stylora.notes[3], 8);}
			if (beat4 % 24 == 22 && alternate) { playDrum(3, stylora.notes[3], 8, 0.8f);}

			if (beat4 % 6 == 0) { playDrum(0, stylora.notes[0]);}
			if (beat4 % 6 == 2) { playDrum(1, stylora.notes[1], 8);}
			if (beat4 % 6 == 4) { playDrum(1, stylora.notes[1], 8, 0.8f);}
			if (beat4 % 23 == 0 && !alternate) { playDrum(1, stylora.notes[1], 8);}

			if (beat4 % 2 == 0) { playDrum(2, stylora.notes[2], 6);}
			
		} else if (stylora.id == 2005 && stylora.noPattern) {  // Waltz2  		
			if (beat4 <= oldBeat4) return;
			
			// beat4 % 24 == 2 adds a second channel 0 hit on the second beat of the first bar in
			// every four.
			if (beat4 % 6 == 0 || beat4 % 24 == 2) { playDrum(0, stylora.notes[0]);}
			if (beat4 % 6 == 4) { playDrum(1, stylora.notes[1], 8);}
			
			if (beat4 % 2 == 1 && alternate) { playDrum(2, stylora.notes[2], 6, 0.5f);}
			if (beat4 % 2 == 0) { playDrum(2, stylora.notes[2], 6);}
			
			if (beat4 % 12 == 0 && alternate) { playDrum(3, stylora.notes[3], 8);}
			if (beat4 % 24 == 0 && !alternate) { playDrum(3, stylora.notes[3], 8);}
			if (beat4 % 24 == 15) { playDrum(0, stylora.notes[0]);}

		} else if (stylora.id == 2006 && stylora.noPattern) {  // Offbeat	
			// Offbeat skips steps 30 and 31 of each 32, leaving a gap at the end of every sixteen
			// beats.
			if (beat4 <= oldBeat4) return;
			
			if (beat4 % 4 == 2 && beat4 % 32 != 30 && !alternate) { playDrum(0, stylora.notes[0]);}
			if (beat4 % 4 == 2 && beat4 % 32 != 30 && alternate) { playDrum(0, stylora.notes[0], 4);}
			if (beat4 % 4 == 3 && beat4 % 32 != 31 && beat4 % 8 != 7 && alternate) {playDrum(0, stylora.notes[0], 4, 0.8f);}
			
			if (beat4 % 128 == 32) { playDrum(4, stylora.notes[4]);}
			
			// && binds tighter than ||, so this reads as step 62 of 64 or a multiple of 16 above
			// zero; step 0 at the very start is excluded, but 64, 128 and later multiples are not.
			if (beat4 % 64 == 62 || beat4 % 16 == 0 && beat4 > 0) { playDrum(1, stylora.notes[1], 8, 0.5f);}
			
			if (beat4 % 8 == 4) { playDrum(2, stylora.notes[2], 8);}

			if (beat4 % 64 == 0 && alternate) { playDrum(5, stylora.notes[5], 0, 0.5f);}
			
			if (beat4 % 16 == 0 || beat4 % 16 == 8) { playDrum(3, stylora.notes[3]);}
			
			if (beat4 % 16 == 10 && !alternate) { playDrum(3, stylora.notes[3]);}
		
		} else if (stylora.id == 2007 && stylora.noPattern) {  // Hardcore	
			// Step 0 of each 32 skips channel 0 and plays channel 1 instead.
			if (beat4 <= oldBeat4) return;
			
			if (beat4 % 32 != 0) {
				// 1 - (beat % 2 * 0.3f) gives 1.0 on even beats and 0.7 on odd ones; beat is the
				// whole-beat counter, so both half-beat steps of a beat share one level.
				if (beat4 % 2 == 0 && alternate) { playDrum(0, stylora.notes[0], 8, 1 - (beat % 2 * 0.3f));}
				if (beat4 % 4 == 0 && !alternate) { playDrum(0, stylora.notes[0], 8, 1 - (beat % 2 * 0.3f));}
			}
			
			if (beat4 % 32 == 0) { playDrum(1, stylora.notes[1], 0, 1 - (beat % 2 * 0.5f));}

			if (beat4 % 16 == 0 || beat4 % 16 == 8 || beat4 % 16 == 10) { playDrum(2, stylora.notes[2]);}
		
			if ((beat4 % 16 == 1 || beat4 % 16 == 3 || beat4 % 16 == 7) && !alternate) { playDrum(2, stylora.notes[2]);}
			
			if (beat4 % 16 == 4 || beat4 % 16 == 12) { playDrum(3, stylora.notes[3], 8);}
			if (beat4 % 16 == 15) { playDrum(3, stylora.notes[3], 8);}
			
		} else if (stylora.id == 2008 && stylora.noPattern) {  // Slow Rock
			if (beat4 <= oldBeat4) return;
			
			if (beat4 % 8 == 0 || beat4 % 32 == 2) { playDrum(1, stylora.notes[1]);}
			if (beat4 % 8 == 4) { playDrum(2, stylora.notes[2], 8);}

			// With alternate every half-beat plays channel 3; without it only whole beats do.
			if (beat4 % 2 == 0 || alternate) { playDrum(3, stylora.notes[3], 8, 1 - (beat % 2 * 0.5f));}

			if (beat4 % 32 == 0 && !alternate) { playDrum(0, stylora.notes[0], 8);}
			if (beat4 % 16 == 0 && alternate) { playDrum(0, stylora.notes[0], 8);}

			if (beat4 % 32 == 15) { playDrum(1, stylora.notes[1]);}
			
		} else if (stylora.id == 2009 && stylora.noPattern) {  // Mambo
			if (beat <= oldBeat) return;
			
			// Mambo steps on whole beats in cycles of eight.
			if (beat % 8 == 0 || beat % 8 == 3) { playDrum(0, stylora.notes[0]);}

			// && binds tighter than ||, so beat % 8 == 1 always plays and beat % 8 == 4 plays only
			// with alternate.
			if (beat % 8 == 1 || beat % 8 == 4 && alternate) { playDrum(0, stylora.notes[0]);}
			
			if (beat % 8 == 2) { playDrum(1, stylora.notes[1], 8);}
			if (beat % 8 == 5 && !alternate) { playDrum(1, stylora.notes[1], 8);}

			// Channel 2 sounds on every beat, alternating 1.0 and 0.5.
			playDrum(2, stylora.notes[2], 8, 1 - (beat % 2 * 0.5f));
			
			if (beat % 16 == 0) {playDrum(3, stylora.notes[3], 8, 0.6f);}
	
			if (beat % 8 == 4 && alternate) {playDrum(4, stylora.notes[4], 12, 0.8f);}
			if (beat % 8 == 5 && alternate) {playDrum(4, stylora.notes[4], 10, 0.8f);}
			if (beat % 8 == 6) {playDrum(4, stylora.notes[4], 8);}
			if (beat % 8 == 7 && !alternate) {playDrum(5, stylora.notes[5], 8, 0.8f);}
			
		} else if (stylora.id == 2010 && stylora.noPattern) {  // Hawaii
			if (beat4 <= oldBeat4) return;
			
			// Step 0 of each 32 drops this hat group, leaving channel 3 to mark the cycle start.
			if (beat4 % 32 != 0) {
				if (beat4 % 2 == 0 && !alternate) { playDrum(0, stylora.notes[0], 8, 1 - (beat % 2 * 0.4f));}
				if (beat4 % 4 == 0 && alternate) { playDrum(1, stylora.notes[1], 8, 0.4f);}
				if (beat4 % 4 == 2 && alternate) { playDrum(2, stylora.notes[2], 8, 1 - (beat % 2 * 0.4f));}
			}
			
			if (beat4 % 32 == 0 && !alternate) { playDrum(3, stylora.notes[3], 8, 1 - (beat % 2 * 0.5f));}
			if (beat4 % 16 == 0 && alternate) { playDrum(3, stylora.notes[3], 0, 1 - (beat % 2 * 0.5f));}

			if (beat4 % 8 == 0) { playDrum(4, stylora.notes[4], 8);}
			if (beat4 % 8 == 2 && beat4 % 32 != 26 && alternate) { playDrum(4, stylora.notes[4], 8);}
			if (beat4 % 16 == 4 || beat4 % 16 == 12) { playDrum(5, stylora.notes[5], 8);}
			if (beat4 % 16 == 2 || beat4 % 16 == 8) { playDrum(6, stylora.notes[6], 8);}
			if (beat4 % 16 == 15) { playDrum(7, stylora.notes[7], 8);}

		} else if (stylora.id == 2011 && stylora.noPattern) {  // Hip-Hop
			if (beat4 <= oldBeat4) return;
			
			if ((beat4 % 8 == 0 || beat4 % 8 == 1 || beat4 % 8 == 3 || beat4 % 8 == 4 || beat4 % 8 == 5) && alternate) { 
				// Plays a fixed instrument index rather than notes[3], so changing that slot with
				// setNotes does not alter this voice; the level alternates 0.6 and 0.5 by beat.
				playDrum(3, Instruments.tomtomMidIndex, 8, 0.6f - (beat % 2 * 0.1f));}
			
			if (beat4 % 8 == 0) { playDrum(0, stylora.notes[0], 8);}
			if (beat4 % 8 == 2) { playDrum(0, stylora.notes[0], 8, 0.8f);}
		
			if (beat4 % 8 == 4) { playDrum(1, stylora.notes[1], 0, 0.8f);}
			if (beat4 % 8 == 7 && beat4 % 32 != 31 && alternate) { playDrum(1, stylora.notes[1], 0, 0.8f);}
		
			if (beat4 % 16 == 0 && alternate) { playDrum(2, stylora.notes[2], 8, 0.4f);}
			
			if (beat4 % 32 == 30) { playDrum(0, stylora.notes[0], 8, 0.8f);}
			
		} else if (stylora.id == 2012 && stylora.noPattern) {  // Panda
			if (beat4 <= oldBeat4) return;
			
			// The else-if lets the alternate hit fill only the remaining even steps, 2 of each 4.
			if (beat4 % 4 == 0) { playDrum(0, stylora.notes[0], 8);}
			else if (beat4 % 2 == 0 && alternate) { playDrum(0, stylora.notes[0], 8);}
			
			if (beat4 % 16 == 15) { playDrum(0, stylora.notes[0], 8, 0.5f);}

		} else if (stylora.id == 2013 && stylora.noPattern) {  // Turkish
			if (beat4 <= oldBeat4) return;
			                
			// Channel 0 sounds on every step: the style note on steps 0, 3 and 9 of each 12, a
			// quiet fixed bongo elsewhere.
			if (beat4 % 12 == 0 || beat4 % 6 == 3) { playDrum(0, stylora.notes[0], 0);}
			else { playDrum(0, Instruments.bongoHighIndex, 10, 0.3f);}
			
			// Steps 5, 6 and 11 add a second channel 0 hit at 0.6 on top of the bongo.
			if (beat4 % 12 == 6 || beat4 % 6 == 5) { playDrum(0, stylora.notes[0], 0, 0.6f);}
			
			if (beat4 % 12 == 0 || beat4 % 12 == 6) { playDrum(1, stylora.notes[1], 0, 0.2f);}
			if (beat4 % 12 == 9) { playDrum(1, stylora.notes[1], 2, 0.2f);}
			
			if (beat4 % 2 == 0) { playDrum(2, stylora.notes[2], 8, 0.1f);}
			if (beat4 % 2 == 1) { playDrum(2, stylora.notes[2], 8, 0.05f);}
			
			if ((beat4 % 12 == 0 || beat4 % 24 == 10) && alternate) { playDrum(3, stylora.notes[3], -8, 0.25f);}
			
		} else if (stylora.id == 2014 && stylora.noPattern) {  // Disco 60s
			if (beat4 <= oldBeat4) return;
			
			if (beat4 % 8 == 2 && alternate) { playDrum(1, stylora.notes[1], 4);}
			if (beat4 % 64 == 58 && !alternate) { playDrum(1, stylora.notes[1], 4);}
			
			if (beat4 % 8 == 4) { playDrum(1, stylora.notes[1], 4);}
			if (beat4 % 8 == 0 && !alternate) { playDrum(0, stylora.notes[0], 0);}
			
			if (beat4 % 4 == 0 && alternate) { playDrum(0, stylora.notes[0], 0);}
			if (beat4 % 32 == 30 && !alternate) { playDrum(0, stylora.notes[0], 0);}
			
			if (beat4 % 4 == 2 && beat4 % 64 != 62) {playDrum(2, stylora.notes[2], 0, 0.5f);}
			
		} else if (stylora.id == 2015 && stylora.noPattern) {  // Disco 70s
			if (beat4 <= oldBeat4) return;
			
			// In the last three steps of each 64 (61 to 63) channel 1 plays with note offsets 1, 2
			// and 3; otherwise the same happens at steps 29 to 31 of each 32.
			if (beat4 % 64 > 60) { playDrum(1, stylora.notes[1], beat4 % 64 - 60, 0.8f);}
			else if (beat4 % 32 > 28) { playDrum(1, stylora.notes[1], beat4 % 32 - 28, 0.8f);}
			
			if (alternate) {
				// Steps 21 and 29 match both of these tests, so with alternate they get two
				// channel 1 hits, one at -30 and one at -15.
				if (beat4 % 128 == 21 || beat4 % 128 == 29 || beat4 % 128 == 97 || beat4 % 128 == 61) { playDrum(1, stylora.notes[1], -30, 0.8f);}
				if (beat4 % 128 == 21 || beat4 % 128 == 29 || beat4 % 128 == 77 || beat4 % 128 == 69) { playDrum(1, stylora.notes[1], -15, 0.8f);}
			}
			
			if (beat4 % 4 == 0) { playDrum(0, stylora.notes[0], 0, 1);}
				
			if (beat4 % 8 == 4) { playDrum(2, stylora.notes[2], 3, 0.8f);}
			if (alternate && beat4 % 8 == 7) { playDrum(2, stylora.notes[2], 3, 0.8f);}
			
			if (!alternate && beat4 % 32 == 31) { playDrum(2, stylora.notes[2], 3, 0.8f);}
			if (beat4 % 32 == 14) { playDrum(0, stylora.notes[0], 0, 1);}
			
			if (beat4 % 2 == 0) { playDrum(3, stylora.notes[3], 0, 0.7f);}
			
		} else if (stylora.id == 2016 && stylora.noPattern) {  // Disco 80s
			if (beat4 <= oldBeat4) return;
			
			if (beat4 % 64 > 60) { playDrum(1, stylora.notes[1], beat4 % 64 - 60, 0.8f);}
			else if (beat4 % 32 > 28) { playDrum(1, stylora.notes[1], beat4 % 32 - 28, 0.8f);}
			
			if (beat4 % 16 == 13) { playDrum(2, stylora.notes[2], 8, 0.8f);}
			if (alternate && beat4 % 16 == 15) { playDrum(2, stylora.notes[2], 8, 0.8f);}
			if (alternate && beat4 % 4 == 2) { playDrum(2, stylora.notes[2], 8, 0.8f);}
			
			// The else-if chain fires exactly one voice per step: with alternate, step 2 of each
			// 32 plays channel 4 in place of the quiet hat; multiples of 4 play channel 0; other
			// even steps play channel 3 at 0.3; odd steps play channel 3 at 0.7.
			if (alternate && beat4 % 32 == 2) { playDrum(4, stylora.notes[4], 0, 0.8f);}
			else if (beat4 % 4 == 0) { playDrum(0, stylora.notes[0], 0, 1);}
			else if (beat4 % 2 == 0) { playDrum(3, stylora.notes[3], 8, 0.3f);}
			else { playDrum(3, stylora.notes[3], 8, 0.7f);}
			
		} else if (stylora.id == 2017 && stylora.noPattern) {  // Jazz
			// Jazz steps on the triple-time counter, so % 6 spans two beats of triplets. The level
			// 0.5 - (bar % 3) * 0.1 runs 0.5, 0.4, 0.3 across each triplet.
			if (bar <= oldBar) return;
			
			if (bar % 6 == 0 || bar % 6 == 3 || bar % 6 == 5 || alternate) { playDrum(1, stylora.notes[1], 8, 0.5f - ((bar % 3) * 0.1f));}
			
			if (bar % 6 == 0 || bar % 6 == 2) { playDrum(0, stylora.notes[0], 0, 0.8f);}
			
			if (bar % 6 == 3) { playDrum(2, stylora.notes[2], 8, 0.8f);}
			if (bar % 6 == 5) { playDrum(2, stylora.notes[2], 8, 0.6f);}
			if (bar % 24 == 22) { playDrum(2, stylora.notes[2], 8, 0.6f);}
			
			
		} else if (stylora.id == 2018 && stylora.noPattern) {  // Soft Jazz
			// Soft Jazz also steps in triplets; the ride on channel 1 plays only steps 0, 3 and 5
			// of every six.
			if (bar <= oldBar) return;
			
			if (bar % 6 == 3 || bar % 6 == 5 || bar % 6 == 0) { playDrum(1, stylora.notes[1], 8, 0.5f - ((bar % 3) * 0.1f));}
			
			if (bar % 12 == 0) { playDrum(0, stylora.notes[0], 8, 0.3f);}
			if (bar % 12 == 6) { playDrum(2, stylora.notes[2], 8);}
			if (bar % 6 == 3 && alternate) { playDrum(3, stylora.notes[3], 8, 0.4f);}
			if (bar % 24 == 20) { playDrum(0, stylora.notes[0], 8, 0.3f);}
			
		} else if (stylora.id == 2019 && stylora.noPattern) {  // Rhumba
			if (beat4 <= oldBeat4) return;

			// Rhumba channel 2 follows steps 0, 3, 7, 10 and 12 of each sixteen half-beats.
			if (beat4 % 64 == 0 || beat4 % 64 == 62) { playDrum(3, stylora.notes[3], 0, 0.25f);}
			
			if (beat4 % 2 == 0) { playDrum(1, stylora.notes[1], 10, 0.4f);}
			if (alternate && beat4 % 2 == 1) { playDrum(1, stylora.notes[1], 10, 0.3f);}
			
			if (beat4 % 4 == 0) { playDrum(0, stylora.notes[0], 0, 1);}
			if (beat4 % 4 == 3) { playDrum(0, stylora.notes[0], 0, 0.8f);}
			
			if (beat4 % 16 == 0 || beat4 % 16 == 3 || beat4 % 16 == 7 || beat4 % 16 == 10 || beat4 % 16 == 12) { playDrum(2, stylora.notes[2], 0, 0.5f);}
			
		} else if (stylora.id == 2020 && stylora.noPattern) {  // Calm
			if (beat4 <= oldBeat4) return;


			if (beat4 % 8 == 0) { playDrum(0, stylora.notes[0], 8);}      
			if (beat4 % 32 == 31) { playDrum(0, stylora.notes[0], 8);}      
			
			if (beat4 % 8 == 3) { playDrum(0, stylora.notes[0], 8, 0.8f );}
			
			if (!alternate && beat4 % 8 == 4) { playDrum(1, stylora.notes[1], 2, 0.3f);}
			
			// With alternate the clap moves from step 4 to steps 2 and 6 of each eight.
			if (alternate && (beat4 % 8 == 2 || beat4 % 8 == 6)) { playDrum(1, stylora.notes[1], 2, 0.3f);}
			
		} else if (stylora.id == 2021 && stylora.noPattern) {  // March
			if (beat4 <= oldBeat4) return;


			if (beat4 % 16 == 2 || beat4 % 16 == 6) { playDrum(2, stylora.notes[2], 8);}      
			if (alternate && (beat4 % 16 == 3 || beat4 % 16 == 7)) { playDrum(2, stylora.notes[2], 8, 0.8f );}
			
			// Without alternate channel 1 hits steps 0 and 4 of each 16; with alternate it hits 0,
			// 4, 8 and 12, and step 8 also sounds either way.
			if (!alternate && (beat4 % 16 == 0 || beat4 % 16 == 4)) { playDrum(1, stylora.notes[1], 0);}
			if (alternate && (beat4 % 8 == 0 || beat4 % 8 == 4)) { playDrum(1, stylora.notes[1], 0);}
			
			if  (beat4 % 16 == 8) { playDrum(1, stylora.notes[1], 0);}
			if  (beat4 % 16 == 10 || beat4 % 16 == 12) { playDrum(2, stylora.notes[2], 8);}
			if  (beat4 % 32 == 31) { playDrum(2, stylora.notes[2], 8);}

			if  (beat4 % 64 == 32) { playDrum(3, stylora.notes[3], 0);}
		}
		
	}

	/**
	 * The play loop passes the bass style as stylora and the drum style as style2, so style2.beat
	 * is the drum meter and bass lines follow a waltz when the drums play in three. Roots are
	 * bassKeys[0] plus 120 modulo 12, folding keys down to -120 into 0 to 11; for example key -3
	 * gives 117 % 12 = 9. Most branches set oldBeat to beat - 1 on a key change, forcing the
	 * current step to play again in the new key.
	 */
	private static void playBassPattern(int beat, int alt, int oldBeat, int oldAlt, int bar, int oldBar, BackingStyle stylora, BackingStyle style2) {
		if (stylora.id == 1001 && enabled) {
			// Root at full level on beat 0 of each bar and the fifth (+7) at 0.7 on beat 2, which
			// is the last beat under a 3/4 meter.
			if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      lastBassKey = bassKeys[0];        oldBeat = beat - 1;      }
			   if (beat <= oldBeat) return;

			if (beat % style2.beat == 0) { playBass(1, instrument, (bassKeys[0] + 120)%12, 1f);}
			if (beat % style2.beat == 2) { playBass(1, instrument, (bassKeys[0] + 120)%12 + 7, 0.7f);}
			
		} else if (stylora.id == 1002 && enabled) {
			if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      lastBassKey = bassKeys[0];      oldBeat = beat - 1;      }
			   if (beat <= oldBeat) return;

			// Uses a fixed four-beat cycle rather than the drum meter; beats 1 and 3 go to channel
			// 10, separate from the channel 1 root and fifth.
			if (beat % 4 == 0) { playBass(1, instrument, (bassKeys[0] + 120)%12 + 12, 1f);}
			if (beat % 4 == 1 || beat % 4 == 3) { playBass(10, instrument, (bassKeys[0] + 120)%12 + 12, 0.8f);}
			if (beat % 4 == 2) { playBass(1, instrument, ((bassKeys[0] + 120)%12) + 7, 0.8f);}

		} else if (stylora.id == 1003 && enabled) {
			if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      lastBassKey = bassKeys[0];        oldBeat = beat - 1;      }
			   if (beat <= oldBeat) return;

			// Two-bar cycle: beats 0, 1 and 3 play the octave, beats 4 and 6 rise another octave
			// at 0.6, and beats 5 and 7 return. Under a 3/4 meter the cycle is 6 beats, so steps 6
			// and 7 never occur.
			if (beat % (style2.beat * 2) == 0 || beat % (style2.beat * 2) == 1) { playBass(1, instrument, ((bassKeys[0] + 120)%12) + 12);}
			if (beat % (style2.beat * 2) == 3) { playBass(1, instrument, ((bassKeys[0] + 120)%12) + 12);}
			
			if (beat % (style2.beat * 2) == 4 || beat % (style2.beat * 2) == 6) { playBass(1, instrument, ((bassKeys[0] + 120)%12) + 12 + 12, 0.6f);}
			if (beat % (style2.beat * 2) == 5 || beat % (style2.beat * 2) == 7) { playBass(1, instrument, ((bassKeys[0] + 120)%12) + 12);}
		} else if (stylora.id == 1004 && enabled) {
			if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      lastBassKey = bassKeys[0];        oldBeat = beat - 1;      }
			   if (beat <= oldBeat) return;

			// Each downbeat queues three jobs on channels 1 to 3, giving root, fifth and octave
			// together; channel 3 then moves to the fifth on beat 2.
			if (beat % style2.beat == 0) { playBass(1, instrument, (bassKeys[0] + 120)%12, 1f);}
			if (beat % style2.beat == 0) { playBass(2, instrument, (bassKeys[0] + 120)%12 + 7, 1f);}
			if (beat % style2.beat == 0) { playBass(3, instrument, (bassKeys[0] + 120)%12 + 12, 1f);}
			if (beat % style2.beat == 2) { playBass(3, instrument, (bassKeys[0] + 120)%12 + 7, 0.7f);}
			
		} else if (stylora.id == 1005 && enabled) {
			if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      lastBassKey = bassKeys[0];        oldBeat = beat - 1;      }
			   if (beat <= oldBeat) return;


			// Beats 0 and 1 both play the root, and the last beat of every four-bar cycle adds
			// another; with meter 4, beat 15 matches 4 * 4 - 1 = 15.
			if (beat % style2.beat == 0) { playBass(1, instrument,  (bassKeys[0] + 120)%12 , 1f);}
			if (beat % style2.beat == 1) { playBass(1, instrument, (bassKeys[0] + 120)%12 , 1f);}

			if (beat % (style2.beat * 4) == (style2.beat * 4 - 1)) { playBass(1, instrument, (bassKeys[0] + 120)%12 , 1);}
			else {AppUtils.log("Target was " + (style2.beat * 4 - 1) + " but we were " + beat % style2.beat * 4);}
			
			}else if (stylora.id == 1006 && enabled) {
					if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      lastBassKey = bassKeys[0];        oldBeat = beat - 1;      }
					  if (beat <= oldBeat) return;


					if (beat % (style2.beat * 2) < style2.beat) {   
						// Channel 3 plays the octave on every beat; only in the second bar of each
						// two does the step two beats before the bar end rise a further octave
						// (+24) at 0.9.
						if (beat % style2.beat == (style2.beat - 2) ) { playBass(3, instrument, ((bassKeys[0] + 120)%12) + 12, 1f);}
						else {playBass(3, instrument, ((bassKeys[0] + 120)%12) + 12, 1f);}

					} else {
						if (beat % style2.beat == (style2.beat - 2) ) { playBass(3, instrument, ((bassKeys[0] + 120)%12) + 24, 0.9f);}
						else {playBass(3, instrument, ((bassKeys[0] + 120)%12) + 12, 1f);}

					}
					
				} else if (stylora.id == 1008 && enabled) {
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      lastBassKey = bassKeys[0];       }
						  // Gated by the half-beat counter, so notes fall twice per beat, while
						  // the stop test reads the whole-beat counter, so both half-steps of each
						  // bar's last beat send STOP on channel 3.
						  if (alt <= oldAlt) return;


						if (beat % style2.beat == (style2.beat - 1)) { stopDrum(3);}
						else {playBass(3, instrument, ((bassKeys[0] + 120)%12) + 12, 1f);}
					} else if (stylora.id == 1007 && enabled) {
						// The root is latched into bassBaseNote only on a downbeat, so a key
						// pressed mid-bar waits for the next bar.
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000 && beat % style2.beat == 0) {      
							bassBaseNote = (bassKeys[0] + 120);
							lastBassKey = bassKeys[0];        
							oldBeat = beat - 1;      
							}
						  if (beat <= oldBeat) return;


						if (beat % style2.beat == 0) { playBass(1, instrument, bassBaseNote % 12 , 1f);}
						if (beat % style2.beat == 1) { playBass(2, instrument, bassBaseNote % 12 + 7, 0.8f);}
						if (beat % style2.beat == 2 && beat % (style2.beat * 4) != (style2.beat * 3) + 2) { playBass(1, instrument, bassBaseNote % 12 + 12, 0.9f);}
						// In the fourth bar of each four, the third beat plays +14 in place of the
						// octave; with meter 4, beat 14 gives 14 % 16 == 3 * 4 + 2.
						if (beat % style2.beat == 2 && beat % (style2.beat * 4) == (style2.beat * 3) + 2) { playBass(1, instrument, bassBaseNote % 12 + 14, 0.9f);}
						if (beat % style2.beat == 3) { playBass(2, instrument, (bassBaseNote % 12) + 7, 0.8f);}
					} else if (stylora.id == 1009 && enabled) {
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000 && beat % style2.beat == 0) {      
							bassBaseNote = (bassKeys[0] + 120);
							lastBassKey = bassKeys[0];        
							oldBeat = beat - 1;      
							}
						  if (beat <= oldBeat) return;


						if (beat % (style2.beat * 2) == (style2.beat - 1)) { 
							playBass(1, instrument, bassBaseNote % 12  , 1f);
							// bassBaseNote % 12 - 12 gives -12 to -1, an octave under the root on
							// channel 3; the pair sounds on each downbeat and on the last beat of
							// the first bar in every two.
							playBass(3, instrument, bassBaseNote % 12 - 12  , 0.9f);
							}
						if (beat % style2.beat == 0) { playBass(1, instrument, bassBaseNote % 12  , 1f);}
						
						if (beat % style2.beat == 0) { playBass(3, instrument, bassBaseNote % 12 - 12 , 0.9f);}
					} else if (stylora.id == 1010 && enabled) {
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000 && beat % style2.beat == 0) {      
							bassBaseNote = (bassKeys[0] + 120);
							lastBassKey = bassKeys[0];        

							}
						  // Gated by the half-beat counter, with steps taken modulo twice the
						  // meter, one bar of half-beats. With meter 4, step 0 plays the root,
						  // step 4 the tritone (+6), step 6 the fifth, and step 3 of each two bars
						  // the fifth too; step 6 passes both the meter + 2 test and the literal 6
						  // test, so two identical jobs are queued.
						  if (alt <= oldAlt) return;

						if (alt % (style2.beat * 2) == 0) { playBass(1, instrument, bassBaseNote % 12  , 1f);}
						if (alt % (style2.beat * 2) == (style2.beat + 2)) { playBass(3, instrument, (bassBaseNote % 12) + 7, 0.9f);}
						
						if (alt % (style2.beat * 4) == 3) { playBass(3, instrument, (bassBaseNote % 12) + 7, 0.9f);}
						
						if (alt % (style2.beat * 2) == (4)) { playBass(3, instrument, (bassBaseNote % 12) + 6, 0.9f);}
						if (alt % (style2.beat * 2) == (6)) { playBass(3, instrument, (bassBaseNote % 12) + 7, 0.9f);}
						
					} else if (stylora.id == 1011 && enabled) {
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000 && beat % style2.beat == 0) {      
							bassBaseNote = (bassKeys[0] + 120);
							lastBassKey = bassKeys[0];        
							oldBeat = beat - 1;      
							}
						  if (beat <= oldBeat) return;


						// Two-bar cycle of root, fifth, ninth (+14) and a fourth voice. The first
						// bar's fourth step needs a meter of at least 4; under meter 3 the cycle
						// is 6, so style2.beat + 3 equals 6 and never matches.
						if (beat % (style2.beat * 2) == 0) { playBass(1, instrument, bassBaseNote % 12 , 1f);}
						if (beat % (style2.beat * 2) == 1) { playBass(2, instrument, (bassBaseNote % 12) + 7, 0.8f);}
						
						if (beat % (style2.beat * 2) == 2) { playBass(1, instrument, bassBaseNote % 12 + 14, 0.9f);}
						if (beat % (style2.beat * 2) == 3 && style2.beat >= 4) { playBass(2, instrument, (bassBaseNote % 12) + 16, 0.8f);}
						
						if (beat % (style2.beat * 2) == style2.beat) { playBass(1, instrument, bassBaseNote % 12 , 1f);}
						if (beat % (style2.beat * 2) == style2.beat + 1) { playBass(2, instrument, (bassBaseNote % 12) + 7, 0.8f);}
						
						if (beat % (style2.beat * 2) == style2.beat + 2) { playBass(1, instrument, bassBaseNote % 12 + 14, 0.9f);}
						if (beat % (style2.beat * 2) == style2.beat + 3) { playBass(2, instrument, (bassBaseNote % 12) + 12, 0.8f);}
						
					} else if (stylora.id == 1012 && enabled) {
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000 && beat % style2.beat == 0) {      
							bassBaseNote = (bassKeys[0] + 120);
							lastBassKey = bassKeys[0];        
							oldBeat = beat - 1;      
							}
						  if (beat <= oldBeat) return;


						// Only the first three beats of each two-bar cycle sound, as root, fifth
						// and octave; the rest of the cycle is silent.
						if (beat % (style2.beat * 2) == 0) { playBass(1, instrument, bassBaseNote % 12 , 1f);}
						if (beat % (style2.beat * 2) == 1) { playBass(2, instrument, (bassBaseNote % 12) + 7, 0.8f);}
						if (beat % (style2.beat * 2) == 2) { playBass(1, instrument, (bassBaseNote % 12) + 12, 0.9f);}
						
					} else if (stylora.id == 1013 && enabled) {
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      
							lastBassKey = bassKeys[0];        
							}
						  // The last beat of every four bars is skipped entirely.
						  if (beat <= oldBeat) return;
						  
						  if (beat % (style2.beat * 4) == (style2.beat * 4 - 1)) {return;}
						  
							  
						// Beats 1 and 3 of each bar, and the second-to-last beat of every sixteen
						// bars, play a three-voice chord at 0.7; every other beat sends STOP to
						// channels 1 to 3, cutting the chord short. Under a 3/4 meter beat 3 never
						// occurs.
						if (beat % style2.beat == 1 || beat % style2.beat == 3 || beat % (style2.beat * 16) == (style2.beat * 16 - 2)) {
							playBass(1, instrument, (bassKeys[0] + 120)%12 , 0.7f);
							playBass(2, instrument, (bassKeys[0] + 120)%12 + 7, 0.7f);
							playBass(3, instrument, (bassKeys[0] + 120)%12 + 12, 0.7f);
						} else {
							stopDrum(1);
							stopDrum(2);
							stopDrum(3);
						}
					} else if (stylora.id == 1014 && enabled) {
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      
							lastBassKey = bassKeys[0];        
							}
						  if (beat <= oldBeat) return;
						  
							  
						// (key + 120 - 6) % 12 + 6 places the root in 6 to 17 instead of 0 to 11;
						// for example key 2 gives 116 % 12 + 6 = 14, and key 7 gives 121 % 12 + 6
						// = 7. Plays on beats 0 and 2.
						if (beat % style2.beat == 0 || beat % style2.beat == 2) {
							playBass(1, instrument, (bassKeys[0] + 120 - 6)%12 + 6, 0.9f);
						}
					} else if (stylora.id == 1015 && enabled) {
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      
							lastBassKey = bassKeys[0];        
							}
						  if (beat <= oldBeat) return;
						  
							  
						
							// Same register as the branch above, on every beat.
							playBass(1, instrument, (bassKeys[0] + 120 - 6)%12 + 6, 0.9f);
					
					}  else if (stylora.id == 1016 && enabled) {
						if (lastBassKey != bassKeys[0] && bassKeys[0] > -1000) {      
							lastBassKey = bassKeys[0];        
							}
						  // Gated by the half-beat counter and reads the bass style's own beat;
						  // both branches queue the same job, so the root sounds on every
						  // half-beat.
						  if (alt <= oldAlt) return;
						  
							if (alt % stylora.beat == 0) {
							playBass(1, instrument, (bassKeys[0] + 120 - 6)%12 + 6, 0.9f);
			
							} else {
								playBass(1, instrument, (bassKeys[0] + 120 - 6)%12 + 6, 0.9f);
					}
					
		  }
		
	}



    /**
     * Builds both tables once. Every bass entry has an empty key and so is flagged noPattern. Drum
     * slots 1, 3, 4 and 5 have empty keys and play at once, while the later styles carry a
     * non-empty key and stay silent in playDrumPattern until noPattern is set. Slot 0, id 2000,
     * matches no pattern branch. Array order differs from category order: Disco 70s fills slot 21,
     * and slots 15 and 17 share category 15.
     */
    public static void initialize(Context ctx) {
		if (!initialized) {
            AppUtils.log("Init Backing  ***********************************************");
			// The flag is set before the tables are built, so a second call returns at once.
			initialized = true;
            
			bassStyles = new BackingStyle[17];
			bassStyles[0] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.BassSilent), 0, 1000, "", 0, 0);
			
			bassStyles[1] = new BackingStyle(4, "Halfs", 1, 1014,   "", 0, 0);
			bassStyles[2] = new BackingStyle(4, "Quarters", 1, 1015,   "", 0, 0);
			bassStyles[3] = new BackingStyle(4, "Eights", 1, 1016,   "", 0, 0);
            
            bassStyles[4] = new BackingStyle(4, "Rock&Roll", 11, 1010,   "", 0, 0);
            
			bassStyles[5] = new BackingStyle(4, "Baseline", 1, 1005,   "", 0, 0);
			bassStyles[6] = new BackingStyle(4, "Offbeat", 2, 1013,   "", 0, 0);
			bassStyles[7] = new BackingStyle(4, "Synthesizer", 3, 1006,   "", 0, 0);
			bassStyles[8] = new BackingStyle(4, "Synthesizer 2", 4, 1008,   "", 0, 0);
			bassStyles[9] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.BassSlow), 5, 1001,   "", 0, 0);
			bassStyles[10] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.BassEasy), 6, 1002,   "", 0, 0);
			bassStyles[11] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.BassJump), 7, 1003,   "", 0, 0);
			bassStyles[12] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.BassHarmony), 8, 1004,   "", 0, 0);
			bassStyles[13] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.BassGuitar), 9, 1007,   "", 0, 0);
			bassStyles[14] = new BackingStyle(4, "Power Chords", 10, 1009,   "", 0, 0);
			bassStyles[15] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.Ballad), 12, 1011,   "", 0, 0);
			bassStyles[16] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.Ballad) + " 2", 13, 1012,   "", 0, 0);
				
			
			
			drumStyles = new BackingStyle[22];
			drumStyles[0] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.DrumsSilent), 0, 	 2000,   "", 0, 0).setNotes(0, 0, 0, 0, 0, 0, 0, 0);
			drumStyles[1] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.DrumsStandard),1, 	 2001,   "", 0, 0).setNotes(Instruments.basedrumIndex, Instruments.snareIndex, Instruments.crashIndex, Instruments.highHatIndex, 0, 0, 0, 0);
			drumStyles[2] = new BackingStyle(4, "Calm",2, 	 2020,   "CA9KFFas", R.raw.previewcalm, 300).setNotes(Instruments.eBasedrumIndex, Instruments.clapRealIndex, 0, 0, 0, 0, 0, 0);
			drumStyles[3] = new BackingStyle(4, "Habanera",3, 2002,  "", 0, 0).setNotes(Instruments.tomtomLowIndex, Instruments.tomtomMidIndex, Instruments.bongoHighIndex, 0, 0, 0, 0, 0);
			drumStyles[4] = new BackingStyle(4, "Jingles", 4, 2003,  "", 0, 0).setNotes(Instruments.sleighBellsIndex, Instruments.basedrumIndex, Instruments.snareIndex, Instruments.ridebellIndex, Instruments.basedrumIndex, 0, 0, 0);
			
			drumStyles[5] = new BackingStyle(3, Keyboard.Companion.getStringResource(R.string.DrumsWalt) + " 1", 5, 2004,  "", 0, 0).setNotes(Instruments.basedrumIndex, Instruments.snareIndex, Instruments.highHatIndex, Instruments.crashIndex, 0, 0, 0, 0);
			drumStyles[6] = new BackingStyle(3, Keyboard.Companion.getStringResource(R.string.DrumsWalt) + " 2", 6, 2005,   "Walt2zFFasf132", R.raw.previewwalt2, 400).setNotes(Instruments.basedrumIndex, Instruments.snareIndex, Instruments.highHatIndex, Instruments.crashIndex, 0, 0, 0, 0);
			
			drumStyleCount = 7;   
			
			drumStyles[7] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.DrumsOffbeat),7, 	 2006,  "OffB49kZAfa539", R.raw.previewoffbeat, 200).setNotes(Instruments.tomtomMidIndex, Instruments.openHatIndex, Instruments.snareIndex, Instruments.basedrumIndex, Instruments.ridebellIndex, Instruments.crashIndex, 0, 0);
			drumStyles[8] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.DrumsHardcore),8, 	 2007,   "HardCT94BMLapsw", R.raw.previewhardcore, 120).setNotes(Instruments.crashIndex, Instruments.crashIndex, Instruments.basedrumIndex, Instruments.snareIndex, 0, 0, 0, 0);
			drumStyles[9] = new BackingStyle(4, "Slow Rock",9, 	 2008,   "SlowR79Rkdas4bvgkkl", R.raw.previewslowrock, 80).setNotes(Instruments.crashIndex, Instruments.basedrumIndex, Instruments.snareIndex, Instruments.highHatIndex, 0,0,0,0);
			
			drumStyles[10] = new BackingStyle(4, "Mambo", 10,    	2009,   "MamTzHMN423Cvc", R.raw.previewmambo, 100).setNotes(Instruments.basedrumIndex, Instruments.snareIndex, Instruments.tomtomMidIndex, Instruments.crashIndex, Instruments.bongoLowIndex, Instruments.reverseCrashIndex, 0, 0);
			drumStyles[11] = new BackingStyle(4, "Rhumba", 11,   	2019,   "Rh1253", R.raw.previewrhumba, 250).setNotes(Instruments.basedrumIndex, Instruments.ridebellIndex, Instruments.tomtomHighIndex, Instruments.crashIndex, 0, 0, 0,0);
			drumStyles[12] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.DrumsHawaii),12, 	 2010,   "Haw5TTkasRyX", R.raw.previewhawai, 60).setNotes(Instruments.tomtomMidIndex, Instruments.crashIndex, Instruments.highHatIndex, Instruments.ridebellIndex, Instruments.eBasedrumIndex, Instruments.clapDiscoIndex, Instruments.bongoLowIndex, Instruments.reverseCrashIndex);

			drumStyles[13] = new BackingStyle(4, "Hip Hop",13, 	2011,  "HH98452984", R.raw.previewhiphop, 150).setNotes(Instruments.eBasedrumIndex, Instruments.clapSynthIndex, Instruments.crashIndex, Instruments.tomtomMidIndex, 0, 0, 0,0);
			drumStyles[14] = new BackingStyle(4, "Panda", 14, 	2012,   "Pa39D53aA", R.raw.previewpanda, 90).setNotes(Instruments.clapSynthIndex, 0, 0,0,0,0,0,0);
			drumStyles[15] = new BackingStyle(3, "Turkish",15, 	2013,   "T12AS43G4", R.raw.previewturkish, 120).setNotes(Instruments.bongoHighIndex, Instruments.clapSynthIndex, Instruments.ridebellIndex, Instruments.crashIndex, 0,0,0,0);
			
			drumStyles[16] = new BackingStyle(4, "Disco 60s",16, 	2014,   "DI9AAg235Gsd", R.raw.previewdisco, 80).setNotes(Instruments.eBasedrumIndex, Instruments.clapSynthIndex, Instruments.tomtomMidIndex, 0, 0,0,0,0);
			drumStyles[21] = new BackingStyle(4, "Disco 70s",17, 	2015,   "DI126F4534a", R.raw.previewdisco70s, 200).setNotes(Instruments.discoBasedrumIndex, Instruments.tomtomMidIndex, Instruments.snareDiscoIndex, Instruments.discoHatIndex, 0,0,0,0);
			drumStyles[17] = new BackingStyle(4, "Disco 80s",15, 	2016,   "DI99TZyycvr", R.raw.previewdisco80s, 160).setNotes(Instruments.discoBasedrumIndex, Instruments.tomtomMidIndex, Instruments.snareIndex, Instruments.discoHatIndex, Instruments.crashIndex,0,0,0);

			drumStyles[18] = new BackingStyle(4, "Soft Jazz",18, 	2018,   "SJ126sd6UT", R.raw.previewsoftjazz, 450).setNotes(Instruments.basedrumIndex, Instruments.ridebellIndex, Instruments.highHatIndex, Instruments.crashIndex, 0, 0, 0, 0);
			drumStyles[19] = new BackingStyle(4, "Jazz",19, 	2017,   "JZ219058212", R.raw.previewjazz, 850).setNotes(Instruments.discoBasedrumIndex, Instruments.ridebellIndex, Instruments.tomtomHighIndex, 0, 0, 0, 0, 0);
			
			drumStyles[20] = new BackingStyle(4, Keyboard.Companion.getStringResource(R.string.March),20, 	2021,  "MCH412DDa56", R.raw.previewmarch, 650).setNotes(Instruments.basedrumIndex, Instruments.drumRollIndex, Instruments.snareIndex, Instruments.crashIndex, 0, 0, 0, 0);
			
			// Defaults fill only empty selections, so a style chosen before initialize is kept.
			if (drumStyle == null) { 
                AppUtils.log("Backing-Init: resetting lastdrums");
                drumStyle = drumStyles[0]; }
			if (bassStyle == null) { bassStyle = bassStyles[0]; }
	
            // A failed image load is logged and reported through sendEvent; drumImages is then
            // left as it was.
            try {
                Bitmap lok = BitmapUtils.loadBitmap(ctx, R.drawable.instrumentdrums);
                
                // One slot more than the table; slots 1 to drumStyles.length - 1 share the one
                // bitmap, leaving slot 0 and the extra last slot null.
                drumImages = new Bitmap[drumStyles.length + 1];
                for (int i =1; i < drumStyles.length; i++)      drumImages[i] = lok;
            } catch (Exception e) {
                AppUtils.log("Couldn't load Drums image!");
                Keyboard.Companion.sendEvent("e", "Backing: Could not load drums image!");
            }
            
            AppUtils.log("Init Backing finished ***********************************************");
			
		}
	}
	
	public static void setSpeed(float newSpeed) {
        try {
            // For example, after 6000 ms at 100 bpm (ten beats), switching to 120 gives 6000 * 100
            // / 120 = 5000 ms, which is again ten beats at the new tempo. Exceptions from the
            // restart are caught, logged and reported.
            if (playing) {
                // Rescale the elapsed time so the playback position is kept at the new speed
                long time = (int)((AppUtils.uptime() - startTime) * speed / newSpeed);
                stop(false);
                AppUtils.log("Stopped");
                startPlayback(newSpeed, drumStyle, bassStyle, drumVolume, bassVolume, time);
            }
             speed = newSpeed;
        } catch (Exception e) {
            AppUtils.log("Exception during ChangeSpeed: " + e.getMessage());
            Keyboard.Companion.sendEvent("e", "Exception during ChangeSpeed: " + e.getMessage());
        }
	}
    
    /**
     * The first argument sets the bass level and the second the drums; both are read as each job
     * is queued, so the change applies without a restart.
     */
    public static void setVolume(float v1, float v2) {
            drumVolume = v2;
            bassVolume = v1;
            AppUtils.log("Changing volume to " + drumVolume + " and " + bassVolume);
    }
	
	/**
	 * Stores styles, speed and volumes every time, but starts a thread only when none exists, so a
	 * call while playing updates the fields while the running loop keeps the speed and styles it
	 * captured. offset is the milliseconds already played, supplied by the restarts in setSpeed
	 * and the style setters.
	 */
	public static void startPlayback(final float playSpeed, BackingStyle style, BackingStyle style2, float volume, float bassVol, final long offset) {
        AppUtils.log("Backing: Start thread if not null");
        drumStyle = style;
        bassStyle = style2;
        
        speed = playSpeed;
		bassVolume = bassVol;
		drumVolume = volume;
		if (playThread == null) {  
            AppUtils.log("Backing: Starting thread really");
			// playing is set before the thread starts so the loop condition already holds on its
			// first check.
			playing = true;
			// startTime is set before the play thread starts. Subtracting offset (ms) makes the
			// counters continue from where a restarted playback left off.
			startTime = AppUtils.uptime() - offset;
			playThread = new Thread() {
				@Override public void run() {
					
					// Previous counts start at -1 so step 0 passes every gate and plays at once.
					int lastBeat = -1;
					int lastAlt = -1;
					int lastBar = -1;
					
					int lastBeat4 = -1;
					
					// When resuming, start the counters ahead so no beat is replayed
					if (offset > 0) {
						// Each previous count becomes 50 above the current count, so the first
						// pass fails every gate. That pass then stores the real counts, and
						// playback resumes with the next step; for example at 120 bpm and 10 s
						// elapsed, beat is 20 and lastBeat is 70.
						float part = (AppUtils.uptime() - startTime) / 1000f;
						lastBeat =  50 + (int)(playSpeed * part / 60.0f);
						lastAlt = 50 + (int)(playSpeed * part / 60.0f * 2);
						lastBar = 50 + (int)(playSpeed * part / 60.0f * 3);
					}
					
					while (playing) {
						// The loop runs without sleeping, recomputing counters from the clock on
						// each pass; the gates in the pattern methods keep a step from firing more
						// than once.
						float part = (AppUtils.uptime() - startTime) / 1000f;

						// Beat counters at 1x, 2x, 4x and 3x the tempo
						int beat1 = (int)(playSpeed * part / 60.0f);
						// For example, at 120 bpm and 1.75 s, beat1 is 3, alt 7, beat4 14 and bar
						// 10.
						int alt = (int)(playSpeed * part / 60.0f * 2);
						int beat4 = (int)(playSpeed * part / 60.0f * 4);
						int bar = (int)(playSpeed * part / 60.0f * 3);
						
						// style and style2 are the parameters captured at start, not the fields,
						// which is why a style or speed change must restart the thread.
						playDrumPattern(beat1, alt, beat4, bar, lastBeat, lastAlt, lastBeat4, lastBar, style);        
						playBassPattern(beat1, alt, lastBeat, lastAlt, bar, lastBar, style2, style);     
						
						// Previous counts are stored only after both pattern calls, so drums and
						// bass see the same before and after values.
						lastBeat4 = beat4;
						 lastBeat = beat1;
						lastAlt = alt;
						lastBar = bar;
					}
				}
				
			};
			
			playThread.start();
		}
	}
	
	/**
	 * playing must be cleared before join, because the loop runs while it is true and join would
	 * otherwise never return. An interrupt while waiting is ignored. The restarts pass false and
	 * start again without STOP jobs; true also sends STOP on channels 1 to 3 through stopDrum.
	 */
	public static void stop(boolean includeDrum) {
		playing = false;
		try {
			playThread.join();
		} catch (InterruptedException e) {}
		
		// Clearing the reference lets the next startPlayback launch a new thread.
		playThread = null;
		
		if (includeDrum) { stopDrum(1); stopDrum(2); stopDrum(3);}
	}
	
	public static boolean isPlaying() {
		return playing;
	}

}
