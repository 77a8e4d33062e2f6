/*
 * Generates metronome audio as 16-bit mono PCM at 44100 Hz and streams it into an AudioTrack from
 * a worker thread, while a second thread raises pendulum, flash, bell and program events at the
 * moments that audio plays. play() resets the run, pre-mixes a drum loop when a drum pattern is
 * selected, seeds the sync queues and starts one stream Runnable chosen from GlobalManager's beat
 * and divide settings or from the current program item's beat string. Each Runnable writes a click
 * per slot, pads the slot with silence in small chunks so tempo changes take effect mid-beat, and
 * queues sync entries whose target is mWrite / 2, the frame at which the slot starts to play. The
 * check thread turns elapsed nanoTime into a frame position mPos and fires each queue's head once
 * mPos reaches it. Between beats the Runnables call update() to advance tempo ramps and the
 * program position, and checkCountDown() to end the count-in; stop() clears mPlaying, joins both
 * threads and releases the track.
 */
package com.briletec.SmartMetronome;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * The four sync lists are the queues shared between the stream thread and the check thread; each
 * is locked on itself while entries are added or removed. The stream Runnables are kept as final
 * fields and wrapped in a new Thread for each run, so one Runnable object can back several runs
 * and several aliases.
 */
public class Metronome {

	/**
	 * Added to a beat's start frame when queuing bell and program entries, so those events come
	 * due 5880 frames, about 133 ms at 44100 Hz, before the beat's audio plays. Because mPos
	 * starts at 0, a target that lands below zero is already due on the check thread's first pass.
	 */
	private static final int OFFSET_BELL = - 5880;

	/**
	 * Last volume given to setVol(); applied to each new AudioTrack in play() and restored by
	 * setMute(false). It stays 0 until setVol is called, so a track created before that plays at
	 * zero gain.
	 */
	private float mVol;

    /**
     * Raw PCM of each instrument of the selected drum pattern, at the index matching that
     * instrument's bit in the pattern's step values; play() clears and refills it from
     * instResources every time a drum pattern starts.
     */
    private final ArrayList<byte[]> mSoundDrumLists = new ArrayList<byte[]>();
	/**
	 * The whole mixed drum loop as little-endian 16-bit bytes, built once in play() at the tempo
	 * current at that moment; mRunnableDrums copies one step's worth of bytes out of it per pass.
	 */
	private byte[] mDrumsSound;
	
	/**
	 * Playback position in frames, estimated by the check thread from the nanoseconds elapsed
	 * since mStartTime; compared with every sync entry's frame target and used by waitForNextSync
	 * to size its sleep.
	 */
	private long mPos;
	/**
	 * nanoTime taken right after AudioTrack.play(); frame 0 of the written stream is taken to
	 * start playing at this moment, which makes mPos comparable with mWrite / 2.
	 */
	private long mStartTime;
	/**
	 * Current tempo in beats per minute, 60 after construction. Written by setBpm and by update()
	 * for tempo ramps and program items; the stream loops read it for every slot and, outside
	 * program mode, before every silence chunk, so a change can reshape the beat already being
	 * written.
	 */
	private float mBpm;
	/**
	 * Loop flag for both worker threads: play() sets it before they start and stop() clears it,
	 * after which each thread leaves its loop at its next check of the flag.
	 */
	private boolean mPlaying;
	/**
	 * Position within the pattern's cycle: a beat for most loops, a step for the drum loop, an
	 * eighth-note unit for the compound program loop. startStreamThread resets it to 0; loops
	 * advance it modulo their cycle after each beat, and with voice pattern 9 getSoundAccent and
	 * getSoundBeat choose the clip by it.
	 */
	private int mCount;
	/**
	 * Set when update() wraps the program back to position 0, so the first item after the wrap
	 * gets a fresh stream thread even when its beat equals the previous item's; cleared when that
	 * handover happens.
	 */
	private boolean mProgramRepeated;
	/**
	 * False while the count-in plays. The loops then write the count clips instead of the chosen
	 * sounds and queue no swings; checkCountDown() sets it to true once enough audio has been
	 * written.
	 */
	private boolean mCountDownFinished;
	/**
	 * Program position recorded by play(); checkCountDownForProgram rewinds sCurProgram to it
	 * after every count-in measure, so the program proper starts from there once counting ends.
	 */
	private int mFirstCount;
	/**
	 * Total bytes handed to the AudioTrack since play(). With 2 bytes per mono 16-bit frame,
	 * mWrite / 2 is the frame at which the next written audio will play, the target of every sync
	 * entry, and mWrite / 44100 / 2 is the number of seconds written, which the count-in checks
	 * use.
	 */
	private int mWrite;
	/**
	 * Created by play() for each run and released by stop(); in stream mode write() blocks once
	 * the one-second buffer is full, which keeps the stream thread paced to real playback.
	 */
	private AudioTrack mAudioTrack;
	/**
	 * Thread running the selected stream Runnable. update() may replace it with a thread for the
	 * next program item's beat while the old one exits, and stop() joins whichever thread it holds
	 * last.
	 */
	private Thread mStreamThread;
	private Thread mCheckPosThread;
	/**
	 * Beat string, such as "3/4", of the program item the running stream thread was started for;
	 * update() compares later items against it when deciding whether to hand over to a new thread.
	 */
	private String curBeat;
	
	/**
	 * Largest silence chunk in bytes: 1024 bytes are 512 frames, about 11.6 ms at 44100 Hz.
	 * Padding loops write at most this much before checking the tempo again, and finish with one
	 * shorter piece.
	 */
	private static final int BUFFER_SIZE = 0x400; 

	/**
	 * Pendulum swings ordered by frame target. The loops append one per beat or group, the
	 * count-in checks add the first one after counting; the check thread removes the due head and
	 * passes its duration in milliseconds to the pendulum view.
	 */
	private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<SwingSyncSaver>();
	/**
	 * Beat-start events carrying the beat's count; when due, the check thread shows the count on
	 * the flash view and passes it to the service's flush().
	 */
	private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<FlushSyncSaver>();
	/**
	 * Bell events for repeat mode (sPlayMode 1), queued on the first beat of a measure with the
	 * current repeat number and count-in state and played through the service's playBell().
	 */
	private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<BellSyncSaver>();
	/**
	 * Program events for sPlayMode 2, queued per beat with the program position and beat count;
	 * update() appends one with count -1 when a non-repeating program runs out of items.
	 */
	private final ArrayList<ProgramSyncSaver> mProgramSyncs = new ArrayList<ProgramSyncSaver>();
	
	/**
	 * Count-in clip for the first beat of a count measure, or for group starts in the 5- and
	 * 7-slot patterns.
	 */
	private final byte[] mSoundCount;
	/**
	 * Count-in clip for the remaining beats of a count measure.
	 */
	private final byte[] mSoundCount1;
	
	/**
	 * Bounds for the check thread's sleep between passes: at least 1 ms even when a target is
	 * already due, at most 4 ms even when nothing is pending, so the queues are polled at least
	 * every 4 ms.
	 */
	private static final long SYNC_WAIT_MIN_NANOS = 1 * 1000000;
	private static final long SYNC_WAIT_MAX_NANOS = 4 * 1000000;
	
	/**
	 * One-beat cycle with no subdivision: each pass calls update() and exits when it returns true,
	 * writes one beat-long slot with the beat clip (the count clip during count-in), and leaves
	 * mCount at the 0 set by startStreamThread. In program mode the tempo is scaled by
	 * sProgramSpeedRate and a program entry is queued every beat. It also serves program items
	 * with beat "1/4" and beat pattern 6 with divide pattern 4.
	 */
	private final Runnable mRunnable0_0 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int sample, delta, write, rest;
        	float bpm;
        	while (mPlaying && !update()) {
                // Effective tempo for this beat; program mode multiplies in the speed rate, so 100
                // BPM at rate 0.8 plays at 80. The value is kept so the padding loop can tell when
                // mBpm moves.
                bpm = mBpm * ((GlobalManager.sPlayMode == 2) ? GlobalManager.sProgramSpeedRate : 1f);
        		time = 60.0 / bpm;
        		// Slot length in bytes: frames per beat rounded, times 2 bytes per frame. At 120
        		// BPM a beat is 0.5 s, 22050 frames, 44100 bytes; rounding before doubling keeps
        		// the length even, so no write splits a frame.
        		sample = (int) Math.round(mAudioTrack.getSampleRate() * time) * 2;
        		// With voice pattern 9 getSoundBeat voices mCount, which stays 0 here, so every
        		// beat speaks voice1.
        		byte[] sound = getSoundBeat();
        		if (!mCountDownFinished)
        			sound = mSoundCount;
        		// The click is cut to the slot so a sound longer than the beat cannot delay the
        		// next one; delta is the silence filling the rest. An 8000-byte click in a
        		// 44100-byte slot leaves 36100 bytes of silence.
        		write = Math.min(sound.length, sample);
        		delta = sample - write;	
        		synchronized (mFlushSyncs) {
        			// No flush entry is queued for the first beat of a run, where mWrite is still
        			// 0; flashes start with the second beat.
        			if (mWrite > 0)
        				mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
        		}
        		// Mode 1 queues a bell every beat here, since every beat starts a measure in this
        		// pattern; mode 2 queues a program entry instead.
        		if (GlobalManager.sPlayMode == 1) {
        			synchronized (mBellSyncs) {
        				mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
        			}
        		} else if (GlobalManager.sPlayMode == 2) {
        			synchronized (mProgramSyncs) {
        				mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurProgram, mCount, mCountDownFinished));
        			}
        		}
        		// Swings are queued only after the count-in, so the pendulum stays idle while
        		// counting.
        		if (mCountDownFinished) {
	        		synchronized (mSwingSyncs) {
						// With sPendulumEnd the swing is due at the beat start; otherwise at its
						// midpoint, mWrite plus half the slot in bytes, halved into frames, e.g.
						// 11025 frames into a 120 BPM beat. Both carry the beat length in ms, 500
						// at 120 BPM.
						if (GlobalManager.sPendulumEnd) {
		        			mSwingSyncs.add(new SwingSyncSaver(mWrite / 2,
		        					(int) Math.round(time * 1000)));
						} else {
							mSwingSyncs.add(new SwingSyncSaver((mWrite + sample / 2) / 2,
									(int) Math.round(time * 1000)));
						}	
	        		}
        		}
        		// write() blocks while the track buffer is full; mWrite grows by the count it
        		// returns, keeping later targets aligned with what will play.
        		mWrite += mAudioTrack.write(sound, 0, write);
        		// pad with silence up to the next beat, following tempo changes on the way
        		rest = delta;
        		// Each round writes one chunk of silence; the tempo is checked again before every
        		// chunk.
        		while (true) {
        			// Program mode keeps the slot length fixed at the start of the beat; tempo
        			// there changes only between beats through update().
        			if ((GlobalManager.sPlayMode != 2)
        					&& (bpm != mBpm)) {
        				time = 60.0 / mBpm;
        				sample = (int) Math.round(mAudioTrack.getSampleRate() * time) * 2;
        				write = Math.min(sound.length, sample);
        				// The silence still owed is the new slot's silence minus what has gone out
        				// already (delta - rest). Example: 36100 due at 120 BPM, 10240 written,
        				// tempo now 100 BPM: the slot becomes 52920 bytes, its silence 44920, so
        				// 34680 remain.
        				rest = (sample - write) - (delta - rest);
        				bpm = mBpm;
        				// A negative value means more silence is already out than the faster
        				// tempo's slot allows, so the beat ends at once, longer than the new slot.
        				// With 10240 written and a jump to 400 BPM the new silence is 5230 and
        				// rest is -5010.
        				if (rest < 0)
        					break;
        				// delta becomes the new slot's silence so a second tempo change within the
        				// same beat is measured against it.
        				delta = sample - write;
        			}
        			// Up to 1024 bytes left are written in one piece and end the beat; a remainder
        			// of 0 writes an empty array.
        			if (BUFFER_SIZE >= rest) {
        				mWrite += mAudioTrack.write(new byte[rest], 0, rest);
        				break;
        			} else {
        				mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                		rest -= BUFFER_SIZE;
        			}
        		}
        		// The count-in is checked only after the whole beat is written, so mWrite already
        		// includes it when elapsed time is compared.
        		checkCountDown();
        	}
        }
    };
	
	/**
	 * Program items with beat "1/4" reuse the one-beat loop, whose mode-2 branch already applies
	 * sProgramSpeedRate and queues program entries.
	 */
	private final Runnable mRunnableForProgram1_4 = mRunnable0_0;
	
	/**
	 * One beat per pass split into two equal slots, or one slot with voice pattern 9: the first
	 * slot plays the beat clip, the second the sub clip. During count-in the first slot plays the
	 * count clip and the second writes the same number of zero bytes, keeping its length. Flush,
	 * bell and swing entries come only from the first slot, mCount stays 0, and sProgramSpeedRate
	 * is not applied.
	 */
	private final Runnable mRunnable0_1 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int n, sample, delta, write, rest;
        	float bpm;
        	while (mPlaying && !update()) {
                bpm = mBpm;
        		// Voice pattern 9 collapses the beat to a single slot, so only one voice is spoken
        		// per beat.
        		n = GlobalManager.sSoundPattern == 9 ? 1: 2;
        		for (int j = 0; j < n; j++) {
	        		// Both clips are fetched each slot; the second and later slots switch to the
	        		// sub clip.
	        		byte[] sound = getSoundBeat();
	        		byte[] sound1 = getSoundSub();
	        		if (j != 0) {
	        			sound = sound1;
	        		}
	        		// time is the slot's share of a minute, 30 for two slots; dividing by the
	        		// tempo below turns it into seconds.
	        		time = 60.0 / n;
	        		// Slot bytes: (60 / n) / mBpm seconds times 44100, rounded, times 2. At 120
	        		// BPM with n = 2 a slot is 0.25 s, 11025 frames, 22050 bytes.
	        		sample = (int) Math.round(time / mBpm * mAudioTrack.getSampleRate()) * 2;
	        		// The count clip replaces both slots' sounds here, but only the first slot
	        		// writes it; the others write zeros of its clipped length.
	        		if (!mCountDownFinished)
	        			sound = mSoundCount;
	        		write = Math.min(sound.length, sample);
	        		delta = sample - write;	
	    			// The flush entry marks the beat start only, so a subdivided beat still
	    			// flashes once.
	    			synchronized (mFlushSyncs) {
	    				if (mWrite > 0 && j == 0) {
	    					mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
	    				}
	    			}
	        		if (GlobalManager.sPlayMode == 1) {
	        			if (j == 0) {
		        			synchronized (mBellSyncs) {
		        				mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
		        			}
	        			}	
	        		}
	        		if (mCountDownFinished) {
		        		synchronized (mSwingSyncs) {
		        			if (j == 0) {
		        				if (GlobalManager.sPendulumEnd) {
				        			mSwingSyncs.add(new SwingSyncSaver(
				        				mWrite / 2,
					        			(int) Math.round(60.0 / bpm * 1000)));
			        			} else {
			        				// sample * n is the whole beat in bytes, so adding half of it
			        				// before halving targets the beat's midpoint frame, as in the
			        				// undivided loop. The end case takes its duration from bpm,
			        				// the tempo at the start of the pass, the midpoint case from
			        				// mBpm.
			        				mSwingSyncs.add(new SwingSyncSaver((mWrite + sample * n / 2) / 2,
			                        (int) Math.round(60.0 / mBpm * 1000)));
			        			}	
		        			}
			        	}
	        		}
	        		// After the count-in every slot writes its own clip; during the count-in only
	        		// the first slot is audible.
	        		if (mCountDownFinished)
	        			mWrite += mAudioTrack.write(sound, 0, write);
	        		else if (j == 0) {
	        			mWrite += mAudioTrack.write(sound, 0, write);
	        		} else {
	        			mWrite += mAudioTrack.write(new byte[write], 0, write);
	        		}
	        		// pad with silence up to the next subdivision, following tempo changes on the way
	        		rest = delta;
	        		while (true) {
	        			if ((GlobalManager.sPlayMode != 2)
	        					&& (bpm != mBpm)) {
	        				// time still holds 60 / n, which does not depend on tempo, so only the
	        				// byte count is recomputed.
	        				sample = (int) Math.round(time / mBpm * mAudioTrack.getSampleRate()) * 2;
	        				write = Math.min(sound.length, sample);
	        				// Same bookkeeping as the undivided loop: new silence minus silence
	        				// already written in this slot.
	        				rest = (sample - write) - (delta - rest);
	        				bpm = mBpm;
	        				if (rest < 0)
	        					break;
	        				delta = sample - write;
	        			}
	        			if (BUFFER_SIZE >= rest) {
	        				mWrite += mAudioTrack.write(new byte[rest], 0, rest);
	        				break;
	        			} else {
	        				mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
	                		rest -= BUFFER_SIZE;
	        			}
	        		}
        		}
        		checkCountDown();
        	}
        }
    };
    
    /**
     * Three-slot version of the subdivided beat: one beat per pass split into thirds, or a single
     * slot with voice pattern 9, the first third carrying the beat clip and the others the sub
     * clip. At 120 BPM a third is 20 / 120 s, 7350 frames, 14700 bytes, and three of them add up
     * exactly to the 44100-byte beat.
     */
    private final Runnable mRunnable0_2 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int n, sample, delta, write, rest;
        	float bpm;
        	while (mPlaying && !update()) {
                bpm = mBpm;
        		// Three slots unless voice pattern 9 is active, which gives one.
        		n = GlobalManager.sSoundPattern == 9 ? 1: 3;
        		for (int j = 0; j < n; j++) {
	        		byte[] sound = getSoundBeat();
	        		byte[] sound1 = getSoundSub();
	        		if (j != 0) {
	        			sound = sound1;
	        		}
	        		time = 60.0 / n;
	        		// Rounding is per slot, so splits that do not divide the beat evenly can sum
	        		// to a few bytes more or less than an undivided beat.
	        		sample = (int) Math.round(time / mBpm * mAudioTrack.getSampleRate()) * 2;
	        		if (!mCountDownFinished)
	        			sound = mSoundCount;
	        		write = Math.min(sound.length, sample);
	        		delta = sample - write;	
	    			synchronized (mFlushSyncs) {
	    				if (mWrite > 0 && j == 0) {
	    					mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
	    				}
	    			}
	        		if (GlobalManager.sPlayMode == 1) {
	        			if (j == 0) {
		        			synchronized (mBellSyncs) {
		        				mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
		        			}
	        			}	
	        		}
	        		if (mCountDownFinished) {	
		        		synchronized (mSwingSyncs) {
		        			if (j == 0) {
		        				if (GlobalManager.sPendulumEnd) {
				        			mSwingSyncs.add(new SwingSyncSaver(
				        				mWrite / 2,
					        			(int) Math.round(60.0 / bpm * 1000)));
			        			} else {
			        				// At 120 BPM the midpoint target is mWrite / 2 + 11025 frames,
			        				// half of the three 14700-byte slots.
			        				mSwingSyncs.add(new SwingSyncSaver((mWrite + sample * n / 2) / 2,
			                        (int) Math.round(60.0 / mBpm * 1000)));
			        			}	
		        			}
		        		}
	        		}
	        		if (mCountDownFinished)
	        			mWrite += mAudioTrack.write(sound, 0, write);
	        		else if (j == 0) {
	        			mWrite += mAudioTrack.write(sound, 0, write);
	        		} else {
	        			// Zero bytes of the count clip's clipped length keep the second and third
	        			// slots silent during counting.
	        			mWrite += mAudioTrack.write(new byte[write], 0, write);
	        		}
	        		// pad with silence up to the next subdivision, following tempo changes on the way
	        		rest = delta;
	        		while (true) {
	        			if ((GlobalManager.sPlayMode != 2)
	        					&& (bpm != mBpm)) {
	        				// The tempo change rescales only this slot; later thirds use the new
	        				// tempo from the start.
	        				sample = (int) Math.round(time / mBpm * mAudioTrack.getSampleRate()) * 2;
	        				write = Math.min(sound.length, sample);
	        				rest = (sample - write) - (delta - rest);
	        				bpm = mBpm;
	        				if (rest < 0)
	        					break;
	        				delta = sample - write;
	        			}
	        			if (BUFFER_SIZE >= rest) {
	        				mWrite += mAudioTrack.write(new byte[rest], 0, rest);
	        				break;
	        			} else {
	        				mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
	                		rest -= BUFFER_SIZE;
	        			}
	        		}
        		}
        		checkCountDown();
        	}
        }
    };
    
    /**
     * Four-slot version: the beat is cut into quarters, the first with the beat clip and the rest
     * with the sub clip. At 120 BPM a quarter is 15 / 120 s = 5512.5 frames, which Math.round
     * makes 5513, so each slot is 11026 bytes and four of them total 44104 bytes, two frames more
     * than the plain beat.
     */
    private final Runnable mRunnable0_3 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int n, sample, delta, write, rest;
        	float bpm;
        	while (mPlaying && !update()) {
                bpm = mBpm;
        		// Voice pattern 9 again plays one slot per beat.
        		n = GlobalManager.sSoundPattern == 9 ? 1: 4;
        		for (int j = 0; j < n; j++) {
	        		byte[] sound = getSoundBeat();
	        		byte[] sound1 = getSoundSub();
	        		if (j != 0) {
	        			sound = sound1;
	        		}
	        		time = 60.0 / n;
	        		// n = 4 here, so each slot is a quarter of the beat in bytes.
	        		sample = (int) Math.round(time / mBpm * mAudioTrack.getSampleRate()) * 2;
	        		if (!mCountDownFinished)
	        			sound = mSoundCount;
	        		write = Math.min(sound.length, sample);
	        		delta = sample - write;	
	    			synchronized (mFlushSyncs) {
	    				if (mWrite > 0 && j == 0) {
	    					mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
	    				}
	    			}
	        		if (GlobalManager.sPlayMode == 1) {
	        			if (j == 0) {
		        			synchronized (mBellSyncs) {
		        				mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
		        			}
	        			}	
	        		}
	        		if (mCountDownFinished) {
		        		synchronized (mSwingSyncs) {
		        			if (j == 0) {
		        				if (GlobalManager.sPendulumEnd) {
				        			mSwingSyncs.add(new SwingSyncSaver(
				        				mWrite / 2,
					        			(int) Math.round(60.0 / bpm * 1000)));
			        			} else {
			        				// sample * n / 2 is half of the four rounded slots, so the
			        				// target sits 11026 frames after the beat start at 120 BPM.
			        				mSwingSyncs.add(new SwingSyncSaver((mWrite + sample * n / 2) / 2,
			                        (int) Math.round(60.0 / mBpm * 1000)));
			        			}	
		        			}
		        		}
	        		}
	        		if (mCountDownFinished)
	        			mWrite += mAudioTrack.write(sound, 0, write);
	        		else if (j == 0) {
	        			mWrite += mAudioTrack.write(sound, 0, write);
	        		} else {
	        			mWrite += mAudioTrack.write(new byte[write], 0, write);
	        		}
	        		// pad with silence up to the next subdivision, following tempo changes on the way
	        		rest = delta;
	        		while (true) {
	        			if ((GlobalManager.sPlayMode != 2)
	        					&& (bpm != mBpm)) {
	        				// Recomputed per tempo change inside this quarter only; the other
	        				// quarters start fresh.
	        				sample = (int) Math.round(time / mBpm * mAudioTrack.getSampleRate()) * 2;
	        				write = Math.min(sound.length, sample);
	        				rest = (sample - write) - (delta - rest);
	        				bpm = mBpm;
	        				if (rest < 0)
	        					break;
	        				delta = sample - write;
	        			}
	        			if (BUFFER_SIZE >= rest) {
	        				mWrite += mAudioTrack.write(new byte[rest], 0, rest);
	        				break;
	        			} else {
	        				mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
	                		rest -= BUFFER_SIZE;
	        			}
	        		}
        		}
        		checkCountDown();
        	}
        }
    };
	
	
	/**
	 * Two-beat measure, one slot per beat: mCount alternates 0 and 1. The first beat plays the
	 * accent clip when sAddAccent is set and the beat clip otherwise, the second the beat clip;
	 * count-in plays mSoundCount then mSoundCount1. Bells are queued only on beat 0, program
	 * entries every beat. Also used for program items with beat "2/4".
	 */
	private final Runnable mRunnable1_0 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int sample, delta, write, rest;
        	float bpm;
    		byte[] sound;
    		byte[] sound1;
    		
        	// update() runs at the start of each measure, and on every beat in program mode, where
        	// the program position counts beats. Outside program mode the second beat skips it, so
        	// repeat-mode ramps step once per measure.
        	while (mPlaying && (mCount == 0 ? !update() :
        			GlobalManager.sPlayMode != 2 || !update())) {
        		
                // Program mode scales the tempo by sProgramSpeedRate; other modes use mBpm as set.
                bpm = mBpm * ((GlobalManager.sPlayMode == 2) ? GlobalManager.sProgramSpeedRate : 1f);
        		sound = getSoundAccent();
        		sound1 = getSoundBeat();

        		// The count clip is chosen first; otherwise the accent clip survives only on beat
        		// 0 with sAddAccent.
        		if (!mCountDownFinished) {
                    if (mCount == 0)
                    	sound = mSoundCount;
                    else
                        sound = mSoundCount1; 
            	}
            	else if (!GlobalManager.sAddAccent || mCount != 0)
            		sound = sound1;
        			
        		time = 60.0 / bpm;
        		sample = (int) Math.round(mAudioTrack.getSampleRate() * time) * 2;
                write = Math.min(sound.length, sample);
        		delta = sample - write;	
        		synchronized (mFlushSyncs) {
        			if (mWrite > 0)
        				mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
        		}
        		// Only the measure's first beat gets a bell, so the repeat count is announced once
        		// per measure.
        		if (GlobalManager.sPlayMode == 1) {
        			synchronized (mBellSyncs) {
        				if (mCount == 0)
        					mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
        			}
        		} else if (GlobalManager.sPlayMode == 2) {
        			synchronized (mProgramSyncs) {
            			// Program mode records every beat with its mCount so the flash view can
            			// follow the measure.
            			mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurProgram, mCount, mCountDownFinished));
        			}
        		}

        		if (mCountDownFinished) {
	        		synchronized (mSwingSyncs) {
	        			if (GlobalManager.sPendulumEnd) {
		        			mSwingSyncs.add(new SwingSyncSaver(mWrite / 2,
		        					(int) Math.round(time * 1000)));
	        			} else {
		        			mSwingSyncs.add(new SwingSyncSaver((mWrite + sample / 2) / 2,
	        		       (int) Math.round(time * 1000)));
	        			}
	        		}
        		}
        		// The clip is written in full up to the slot length; no subdivision here.
        		mWrite += mAudioTrack.write(sound, 0, write);
        		// pad with silence up to the next beat, following tempo changes on the way
        		rest = delta;
        		while (true) {
        			if ((GlobalManager.sPlayMode != 2)
        					&& (bpm != mBpm)) {
        				time = 60.0 / mBpm;
        				sample = (int) Math.round(mAudioTrack.getSampleRate() * time) * 2;
        				write = Math.min(sound.length, sample);
        				// Same silence bookkeeping as the one-beat loop, using 60 / mBpm for the
        				// new slot.
        				rest = (sample - write) - (delta - rest);
        				bpm = mBpm;
        				if (rest < 0)
        					break;
        				delta = sample - write;
        			}
        			if (BUFFER_SIZE >= rest) {
        				mWrite += mAudioTrack.write(new byte[rest], 0, rest);
        				break;
        			} else {
        				mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                		rest -= BUFFER_SIZE;
        			}
        		}
        		// Wrapping at 2 makes count 0 the first beat of the next measure; checkCountDown()
        		// then sees mCount == 0 exactly at measure boundaries.
        		mCount = (mCount + 1) % 2;
        		checkCountDown();
        	}
        }
	};
    
    /**
     * Program items with beat "2/4" use the two-beat loop.
     */
    private final Runnable mRunnableForProgram2_4 = mRunnable1_0;


    /**
     * Two-beat measure with each beat split into two slots, one with voice pattern 9. Slot clips:
     * during count-in mSoundCount on beat 0 and mSoundCount1 on beat 1, first slot only; after it,
     * the first slot of beat 0 plays the accent clip if sAddAccent is set, other first slots the
     * beat clip, and second slots the sub clip. No program speed rate applies.
     */
    private final Runnable mRunnable1_1 = new Runnable() {
        public void run() {
            float bpm;
            int repeat;
            byte[] sound, soundAccent, soundBeat, soundSub;
            int size, wave_delay, sub_delay;

            while (mPlaying) {
                // update() is called at the top of each measure, and on every beat in program
                // mode; a true result ends this thread.
                if (mCount == 0) {
                    if (update()) {
                        break;
                    }
                } else {
                    if (GlobalManager.sPlayMode == 2) {
                        if (update()) {
                            break;
                        }
                    }
                }
                bpm = mBpm;
                // ----- カウント開始時 -----
                if (GlobalManager.sSoundPattern == 9) {
                    // Voice pattern 9 collapses each beat to one slot.
                    repeat = 1;
                } else {
                    repeat = 2;
                }

                // ----- ビートワーク音生成 -----
                for (int j = 0; j < repeat; j++) {
                    // All three clips are fetched each slot because voice pattern 9 voices them by
                    // mCount.
                    soundAccent = getSoundAccent();
                    soundBeat = getSoundBeat();
                    soundSub = getSoundSub();
                    // During count-in the second slot writes silence of the count clip's length
                    // below.
                    if (mCountDownFinished == false) {
                        // ----- カウントダウン時 -----
                        sound = (mCount == 0 ? mSoundCount : mSoundCount1);
                    } else {
                        if (mCount == 0 && j == 0) {
                            sound = (GlobalManager.sAddAccent ? soundAccent : soundBeat);
                        } else {
                            sound = (j == 0 ? soundBeat : soundSub);
                        }
                    }
                    // size, wave_delay and sub_delay are slot bytes, click bytes and silence
                    // bytes. At 90 BPM with two slots a slot is 30 / 90 s, 14700 frames, 29400
                    // bytes.
                    size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                    wave_delay = Math.min(sound.length, size);
                    sub_delay = size - wave_delay;
                    // ----- 最初の拍のみ同期情報を記録 -----
                    if (j == 0) {
                        // Flush, bell and swing entries belong to the beat, so only the first slot
                        // queues them.
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (mBellSyncs) {
                                // Bells only on beat 0 of the measure.
                                if (mCount == 0) {
                                    mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                                }
                            }
                        }
                        if (mCountDownFinished == true) {
                            synchronized (mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                                } else {
                                    // size * repeat / 2 is half a beat in bytes, giving the beat's
                                    // midpoint frame: 14700 frames into the beat at 90 BPM.
                                    mSwingSyncs.add(new SwingSyncSaver((mWrite + size * repeat / 2) / 2, (int) Math.round(60.0 / mBpm * 1000.0)));
                                }
                            }
                        }
                    }
                    // ----- 音声書き込み開始 -----
                    if (mCountDownFinished == true) {
                        mWrite += mAudioTrack.write(sound, 0, wave_delay);
                    } else {
                        // ----- カウントダウン時 -----
                        if (j == 0) {
                            mWrite += mAudioTrack.write(sound, 0, wave_delay);
                        } else {
                            // Zero bytes keep the second slot silent during counting while
                            // preserving its length.
                            mWrite += mAudioTrack.write(new byte[wave_delay], 0, wave_delay);
                        }
                    }
                    // ----- BPM変化追従付きsub_delay再生ループ -----
                    int sub_delay_diff = sub_delay;
                    while (true) {
                        // Program mode skips the rescale and keeps the slot fixed for this beat.
                        if (GlobalManager.sPlayMode != 2) {
                            if (bpm != mBpm) {
                                // ----- sub_delay算出 -----
                                size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                                // The new slot's silence after the clip, which may be longer or
                                // shorter than before.
                                int newSubDelay = size - Math.min(sound.length, size);
                                // sub_delay - sub_delay_diff is the silence already written in
                                // this slot; subtracting it leaves what is still owed at the new
                                // tempo.
                                sub_delay_diff = newSubDelay - (sub_delay - sub_delay_diff);
                                bpm = mBpm;
                                // Already past the new slot length: the slot ends immediately.
                                if (sub_delay_diff < 0) {
                                    break;
                                }
                                sub_delay = newSubDelay;
                            }
                        }
                        // ----- BPM変化追従付きsub_delay再生ループ2 -----
                        if (BUFFER_SIZE >= sub_delay_diff) {
                            mWrite += mAudioTrack.write(new byte[sub_delay_diff], 0, sub_delay_diff);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            sub_delay_diff -= BUFFER_SIZE;
                        }
                    }
                }

                // ----- カウント設定 -----
                mCount++;
                // Wraps the count every two beats so update() and bells fire at the next measure
                // start.
                mCount %= 2;
                checkCountDown();
            }
        }
    };

    /**
     * Two-beat measure with each beat split into three slots, one with voice pattern 9. Clip
     * choice, sync entries and count-in handling match the two-slot variant. At 90 BPM a third of
     * a beat is 20 / 90 s, 9800 frames, 19600 bytes.
     */
    private final Runnable mRunnable1_2 = new Runnable() {
        public void run() {
            float bpm;
            int repeat;
            byte[] sound, soundAccent, soundBeat, soundSub;
            int size, wave_delay, sub_delay;

            while (mPlaying) {
                if (mCount == 0) {
                    if (update()) {
                        break;
                    }
                } else {
                    if (GlobalManager.sPlayMode == 2) {
                        if (update()) {
                            break;
                        }
                    }
                }
                bpm = mBpm;
                // ----- カウント開始時 -----
                if (GlobalManager.sSoundPattern == 9) {
                    repeat = 1;
                } else {
                    // Three slots per beat unless voice pattern 9 is active.
                    repeat = 3;
                }

                // ----- ビートワーク音生成 -----
                for (int j = 0; j < repeat; j++) {
                    soundAccent = getSoundAccent();
                    soundBeat = getSoundBeat();
                    soundSub = getSoundSub();
                    if (mCountDownFinished == false) {
                        // ----- カウントダウン時 -----
                        sound = (mCount == 0 ? mSoundCount : mSoundCount1);
                    } else {
                        if (mCount == 0 && j == 0) {
                            sound = (GlobalManager.sAddAccent ? soundAccent : soundBeat);
                        } else {
                            sound = (j == 0 ? soundBeat : soundSub);
                        }
                    }
                    // Per-slot byte count; three slots of 19600 bytes make the 58800-byte beat at
                    // 90 BPM.
                    size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                    wave_delay = Math.min(sound.length, size);
                    sub_delay = size - wave_delay;
                    // ----- 最初の拍のみ同期情報を記録 -----
                    if (j == 0) {
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (mBellSyncs) {
                                if (mCount == 0) {
                                    mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                                }
                            }
                        }
                        if (mCountDownFinished == true) {
                            synchronized (mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                                } else {
                                    // size * repeat / 2 is half the beat in bytes, 29400 at 90
                                    // BPM, so the target is 14700 frames past the beat start.
                                    mSwingSyncs.add(new SwingSyncSaver((mWrite + size * repeat / 2) / 2, (int) Math.round(60.0 / mBpm * 1000.0)));
                                }
                            }
                        }
                    }
                    // ----- 音声書き込み開始 -----
                    if (mCountDownFinished == true) {
                        mWrite += mAudioTrack.write(sound, 0, wave_delay);
                    } else {
                        // ----- カウントダウン時 -----
                        if (j == 0) {
                            mWrite += mAudioTrack.write(sound, 0, wave_delay);
                        } else {
                            mWrite += mAudioTrack.write(new byte[wave_delay], 0, wave_delay);
                        }
                    }
                    // ----- BPM変化追従付きsub_delay再生ループ -----
                    int sub_delay_diff = sub_delay;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2) {
                            if (bpm != mBpm) {
                                // ----- sub_delay算出 -----
                                size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                                int newSubDelay = size - Math.min(sound.length, size);
                                // Silence owed in this third after a tempo change: new silence
                                // minus silence already out.
                                sub_delay_diff = newSubDelay - (sub_delay - sub_delay_diff);
                                bpm = mBpm;
                                if (sub_delay_diff < 0) {
                                    break;
                                }
                                sub_delay = newSubDelay;
                            }
                        }
                        // ----- BPM変化追従付きsub_delay再生ループ2 -----
                        if (BUFFER_SIZE >= sub_delay_diff) {
                            mWrite += mAudioTrack.write(new byte[sub_delay_diff], 0, sub_delay_diff);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            sub_delay_diff -= BUFFER_SIZE;
                        }
                    }
                }

                // ----- カウント設定 -----
                mCount++;
                mCount %= 2;
                checkCountDown();
            }
        }
    };

    /**
     * Two-beat measure with each beat split into four slots, one with voice pattern 9. At 90 BPM a
     * quarter of a beat is 15 / 90 s, 7350 frames, 14700 bytes. The first slot carries the accent
     * or beat clip, the rest the sub clip.
     */
    private final Runnable mRunnable1_3 = new Runnable() {
        public void run() {
            float bpm;
            int repeat;
            byte[] sound, soundAccent, soundBeat, soundSub;
            int size, wave_delay, sub_delay;

            while (mPlaying) {
                if (mCount == 0) {
                    if (update()) {
                        break;
                    }
                } else {
                    if (GlobalManager.sPlayMode == 2) {
                        if (update()) {
                            break;
                        }
                    }
                }
                bpm = mBpm;
                // ----- カウント開始時 -----
                if (GlobalManager.sSoundPattern == 9) {
                    repeat = 1;
                } else {
                    // Four slots per beat unless voice pattern 9 is active.
                    repeat = 4;
                }

                // ----- ビートワーク音生成 -----
                for (int j = 0; j < repeat; j++) {
                    soundAccent = getSoundAccent();
                    soundBeat = getSoundBeat();
                    soundSub = getSoundSub();
                    if (mCountDownFinished == false) {
                        // ----- カウントダウン時 -----
                        sound = (mCount == 0 ? mSoundCount : mSoundCount1);
                    } else {
                        if (mCount == 0 && j == 0) {
                            sound = (GlobalManager.sAddAccent ? soundAccent : soundBeat);
                        } else {
                            sound = (j == 0 ? soundBeat : soundSub);
                        }
                    }
                    // 60 / 4 / mBpm seconds per slot, rounded to frames, then doubled to bytes.
                    size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                    wave_delay = Math.min(sound.length, size);
                    sub_delay = size - wave_delay;
                    // ----- 最初の拍のみ同期情報を記録 -----
                    if (j == 0) {
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (mBellSyncs) {
                                if (mCount == 0) {
                                    mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                                }
                            }
                        }
                        if (mCountDownFinished == true) {
                            synchronized (mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                                } else {
                                    // Midpoint target: half of four slots, two slots' worth of
                                    // bytes past mWrite, halved into frames.
                                    mSwingSyncs.add(new SwingSyncSaver((mWrite + size * repeat / 2) / 2, (int) Math.round(60.0 / mBpm * 1000.0)));
                                }
                            }
                        }
                    }
                    // ----- 音声書き込み開始 -----
                    if (mCountDownFinished == true) {
                        mWrite += mAudioTrack.write(sound, 0, wave_delay);
                    } else {
                        // ----- カウントダウン時 -----
                        if (j == 0) {
                            mWrite += mAudioTrack.write(sound, 0, wave_delay);
                        } else {
                            mWrite += mAudioTrack.write(new byte[wave_delay], 0, wave_delay);
                        }
                    }
                    // ----- BPM変化追従付きsub_delay再生ループ -----
                    int sub_delay_diff = sub_delay;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2) {
                            if (bpm != mBpm) {
                                // ----- sub_delay算出 -----
                                size = (int) Math.round(60.0 / repeat / mBpm * mAudioTrack.getSampleRate()) * 2;
                                int newSubDelay = size - Math.min(sound.length, size);
                                // Rescales only the quarter being padded; the next quarter starts
                                // at the new tempo.
                                sub_delay_diff = newSubDelay - (sub_delay - sub_delay_diff);
                                bpm = mBpm;
                                if (sub_delay_diff < 0) {
                                    break;
                                }
                                sub_delay = newSubDelay;
                            }
                        }
                        // ----- BPM変化追従付きsub_delay再生ループ2 -----
                        if (BUFFER_SIZE >= sub_delay_diff) {
                            mWrite += mAudioTrack.write(new byte[sub_delay_diff], 0, sub_delay_diff);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            sub_delay_diff -= BUFFER_SIZE;
                        }
                    }
                }

                // ----- カウント設定 -----
                mCount++;
                mCount %= 2;
                checkCountDown();
            }
        }
    };

    /**
     * Three-beat measure, one slot per beat: mCount cycles 0, 1, 2. Beat 0 plays the accent clip
     * with sAddAccent, the others the beat clip; count-in plays mSoundCount then mSoundCount1
     * twice. Program mode scales the tempo by sProgramSpeedRate and queues a program entry every
     * beat; it also serves items with beat "3/4".
     */
    private final Runnable mRunnable2_0 = new Runnable() {
        public void run() {
            float bpm;
            byte[] sound, soundAccent, soundBeat;
            int size, wave_delay, sub_delay;

            while (mPlaying) {
                if (mCount == 0) {
                    if (update()) {
                        break;
                    }
                } else {
                    if (GlobalManager.sPlayMode == 2) {
                        if (update()) {
                            break;
                        }
                    }
                }
                // 75 BPM at rate 1 gives a 0.8 s beat; at rate 0.5 the same item plays at 37.5
                // BPM.
                bpm = mBpm * (GlobalManager.sPlayMode == 2 ? GlobalManager.sProgramSpeedRate : 1.0f);
                // ----- ビートワーク音生成 -----
                soundAccent = getSoundAccent();
                soundBeat = getSoundBeat();
                if (mCountDownFinished == false) {
                    // ----- カウントダウン時 -----
                    sound = (mCount == 0 ? mSoundCount : mSoundCount1);
                } else {
                    // Accent only on beat 0 and only with sAddAccent.
                    sound = (GlobalManager.sAddAccent && mCount == 0 ? soundAccent : soundBeat);
                }
                // Slot bytes: at 75 BPM, 0.8 s × 44100 = 35280 frames, 70560 bytes.
                size = (int) Math.round(mAudioTrack.getSampleRate() * (60.0 / bpm)) * 2;
                wave_delay = Math.min(sound.length, size);
                sub_delay = size - wave_delay;
                // ----- 同期情報を記録 -----
                synchronized (mFlushSyncs) {
                    if (mWrite > 0) {
                        mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                    }
                }
                if (GlobalManager.sPlayMode == 1) {
                    synchronized (mBellSyncs) {
                        if (mCount == 0) {
                            mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                        }
                    }
                } else if (GlobalManager.sPlayMode == 2) {
                    synchronized (mProgramSyncs) {
                        // Program entries carry mCount so the flash view shows the position within
                        // the three-beat measure.
                        mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurProgram, mCount, mCountDownFinished));
                    }
                }
                if (mCountDownFinished == true) {
                    synchronized (mSwingSyncs) {
                        if (GlobalManager.sPendulumEnd) {
                            mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                        } else {
                            // Both swing targets carry the full beat length in ms, 800 at 75 BPM.
                            mSwingSyncs.add(new SwingSyncSaver((mWrite + size / 2) / 2, (int) Math.round(60.0 / bpm * 1000.0)));
                        }
                    }
                }
                // ----- 音声書き込み開始 -----
                mWrite += mAudioTrack.write(sound, 0, wave_delay);
                // ----- BPM変化追従付きsub_delay再生ループ -----
                int sub_delay_diff = sub_delay;
                while (true) {
                    if (GlobalManager.sPlayMode != 2) {
                        if (bpm != mBpm) {
                            // ----- sub_delay算出 -----
                            size = (int) Math.round(60.0 / mBpm * mAudioTrack.getSampleRate()) * 2;
                            int newSubDelay = size - Math.min(sound.length, size);
                            sub_delay_diff = newSubDelay - (sub_delay - sub_delay_diff);
                            bpm = mBpm;
                            if (sub_delay_diff < 0) {
                                break;
                            }
                            sub_delay = newSubDelay;
                        }
                    }
                    // ----- BPM変化追従付きsub_delay再生ループ2 -----
                    if (BUFFER_SIZE >= sub_delay_diff) {
                        mWrite += mAudioTrack.write(new byte[sub_delay_diff], 0, sub_delay_diff);
                        break;
                    } else {
                        mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                        sub_delay_diff -= BUFFER_SIZE;
                    }
                }

                // ----- カウント設定 -----
                mCount++;
                // Wraps after the third beat so count 0 starts each measure.
                mCount %= 3;
                checkCountDown();
            }
        }
    };

    /**
     * Program items with beat "3/4" use the three-beat loop.
     */
    private final Runnable mRunnableForProgram3_4 = mRunnable2_0;

    /**
     * Three-beat measure with each beat split into two slots, one with voice pattern 9. The first
     * slot of beat 0 plays the accent clip with sAddAccent, other first slots the beat clip,
     * second slots the sub clip; count-in plays the count clips on first slots only. No program
     * speed rate applies.
     */
    private final Runnable mRunnable2_1 = new Runnable() {
        @Override
        public void run() {
        	// update() runs at each measure start, and on every beat in program mode; otherwise
        	// the ternary yields true and the loop goes on.
        	while(mPlaying &&
                    (mCount == 0 ? !update() :
                    GlobalManager.sPlayMode == 2 ? !update() : true)) {
                // Tempo at the start of the beat; the padding loop compares it with mBpm to spot
                // changes.
                float previousBpm = mBpm;
        	    // 2分音符でループ
                for (int j = 0, total = GlobalManager.sSoundPattern == 9 ? 1 : 2; j < total; ++j) {
                	byte[] SoundAccent = getSoundAccent();
                	byte[] SoundBeat = getSoundBeat();
                	byte[] SoundSub = getSoundSub();
                    // Nested choice: count clip while counting, else accent or beat on the
                    // measure's first slot, else beat on first slots and sub on the rest.
                    byte[] sound = !mCountDownFinished ?
                                (mCount == 0 ? mSoundCount : mSoundCount1) :
                                (mCount == 0 && j == 0) ?
                                (GlobalManager.sAddAccent ? SoundAccent : SoundBeat) :
                                (j == 0 ? SoundBeat : SoundSub);
                    // length1, length2 and length3 are slot, click and silence bytes: at 75 BPM
                    // with two slots, 0.4 s, 17640 frames, 35280 bytes per slot.
                    int length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                    int length2 = Math.min(sound.length, length1);
                    int length3 = length1 - length2;
                    if (j == 0) {
                        // TODO: lock時間が短いので，特に問題を起こすことはないはず
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                        	synchronized (mBellSyncs) {
                        	    if (mCount == 0) {
                        	        mBellSyncs.add(new BellSyncSaver((mWrite/2) + OFFSET_BELL,
                        	                GlobalManager.sCurRepeat,
                        	                mCountDownFinished));
                        	        }
                        	    }
                        	}
                        if (mCountDownFinished) {
                            synchronized (mSwingSyncs) {
                            	// The end case uses previousBpm, the tempo when the beat began;
                            	// the midpoint case uses mBpm.
                            	if (GlobalManager.sPendulumEnd){
                            		// pendulum : end
                            		mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int) Math.round(60d / previousBpm * 1000d)));	
                            	}else{
                            		// 音の始まりと終わりで1再生分．1秒の場合は，音の開始から1秒ごと
                            		mSwingSyncs.add(new SwingSyncSaver((mWrite + length1 * total/2) / 2, (int) Math.round(60D / mBpm * 1000D)));	
                            	}
                            }
                        }
                    }
                    if(mCountDownFinished) {
                        mWrite += mAudioTrack.write(sound, 0, length2);
                    } else if (j == 0) {
                        mWrite += mAudioTrack.write(sound, 0, length2);
                    } else {
                        // Second slot during count-in: zeros of the count clip's clipped length.
                        mWrite += mAudioTrack.write(new byte[length2], 0, length2);
                    }
                    int length = length3;
                    while (true) {
                        // update数を元にオリジナルのlength
                        // 差異ぶんlengthが狭まったり，広がったりする
                        if ((GlobalManager.sPlayMode != 2) && (previousBpm != mBpm)) {
                            length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                            length2 = Math.min(sound.length, length1);
                            // length3 - length is the silence already written; the new total minus
                            // it is what remains.
                            length = length1 - length2 - (length3 - length);
                            previousBpm = mBpm;
                            // Negative means the slot is already longer than the new tempo allows,
                            // so it stops here.
                            if (length < 0) {
                                break;
                            }
                            length3 = length1 - length2;
                        }
                        if (BUFFER_SIZE < length) {
                            mWrite += mAudioTrack.write(
                                    new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            length -= BUFFER_SIZE;
                        } else {
                            mWrite += mAudioTrack.write(
                                    new byte[length], 0, length);
                            break;
                        }
                    }
                }
                ++mCount;
                // Wraps after three beats.
                mCount %= 3;
                checkCountDown();
            }
        }
    };

    /**
     * Three-beat measure with each beat split into three slots, one with voice pattern 9. At 75
     * BPM a third is 20 / 75 s, 11760 frames, 23520 bytes, and three of them give the 70560-byte
     * beat exactly.
     */
    private final Runnable mRunnable2_2 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying &&
                    (mCount == 0 ? !update() :
                    GlobalManager.sPlayMode == 2 ? !update() : true)) {
                float previousBpm = mBpm;
                // 3連(3拍子)でループ
                for (int j = 0, total = GlobalManager.sSoundPattern == 9 ? 1 : 3; j < total; ++j) {
                	byte[] SoundAccent = getSoundAccent();
                	byte[] SoundBeat = getSoundBeat();
                	byte[] SoundSub = getSoundSub();
                    byte[] sound = !mCountDownFinished ?
                                (mCount == 0 ? mSoundCount : mSoundCount1) :
                                (mCount == 0 && j == 0) ?
                                (GlobalManager.sAddAccent ? SoundAccent : SoundBeat) :
                                (j == 0 ? SoundBeat : SoundSub);
                    // 60 / total / mBpm seconds per slot; with total 3 and 75 BPM, 0.2667 s.
                    int length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                    int length2 = Math.min(sound.length, length1);
                    int length3 = length1 - length2;
                    if (j == 0) {
                        // TODO: lock時間が短いので，特に問題を起こすことはないはず
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                        	synchronized (mBellSyncs) {
                        	    if (mCount == 0) {
                        	        mBellSyncs.add(new BellSyncSaver((mWrite/2) + OFFSET_BELL,
                        	                GlobalManager.sCurRepeat,
                        	                mCountDownFinished));
                        	        }
                        	    }
                        	}
                        if (mCountDownFinished) {
                            synchronized (mSwingSyncs) {
                            	if (GlobalManager.sPendulumEnd){
                            		// pendulum : end
                            		mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int) Math.round(60d / previousBpm * 1000d)));	
                            	}else{
                            		// 音の始まりと終わりで1再生分．1秒の場合は，音の開始から1秒ごと
                            		mSwingSyncs.add(new SwingSyncSaver((mWrite + length1 * total/2) / 2, (int) Math.round(60D / mBpm * 1000D)));	
                            	}
                            }
                        }
                    }
                    if(mCountDownFinished) {
                        mWrite += mAudioTrack.write(sound, 0, length2);
                    } else if (j == 0) {
                        mWrite += mAudioTrack.write(sound, 0, length2);
                    } else {
                        mWrite += mAudioTrack.write(new byte[length2], 0, length2);
                    }
                    int length = length3;
                    while (true) {
                        // update数を元にオリジナルのlength
                        // 差異ぶんlengthが狭まったり，広がったりする
                        if ((GlobalManager.sPlayMode != 2) && (previousBpm != mBpm)) {
                            // Only this slot is rescaled; following slots use the new tempo from
                            // their start.
                            length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                            length2 = Math.min(sound.length, length1);
                            length = length1 - length2 - (length3 - length);
                            previousBpm = mBpm;
                            if (length < 0) {
                                break;
                            }
                            length3 = length1 - length2;
                        }
                        if (BUFFER_SIZE < length) {
                            mWrite += mAudioTrack.write(
                                    new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            length -= BUFFER_SIZE;
                        } else {
                            mWrite += mAudioTrack.write(
                                    new byte[length], 0, length);
                            break;
                        }
                    }
                }
                ++mCount;
                mCount %= 3;
                checkCountDown();
            }
        }
    };

    /**
     * Three-beat measure with each beat split into four slots, one with voice pattern 9. At 75 BPM
     * a quarter beat is 15 / 75 s, 8820 frames, 17640 bytes.
     */
    private final Runnable mRunnable2_3 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying &&
                    (mCount == 0 ? !update() :
                    GlobalManager.sPlayMode == 2 ? !update() : true)) {
                float previousBpm = mBpm;
                // 4連でループ
                for (int j = 0, total = GlobalManager.sSoundPattern == 9 ? 1 : 4; j < total; ++j) {
                	byte[] SoundAccent = getSoundAccent();
                	byte[] SoundBeat = getSoundBeat();
                	byte[] SoundSub = getSoundSub();
                    byte[] sound = !mCountDownFinished ?
                                (mCount == 0 ? mSoundCount : mSoundCount1) :
                                (mCount == 0 && j == 0) ?
                                (GlobalManager.sAddAccent ? SoundAccent : SoundBeat) :
                                (j == 0 ? SoundBeat : SoundSub);
                    // Four slots of 17640 bytes make the 70560-byte beat at 75 BPM.
                    int length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                    int length2 = Math.min(sound.length, length1);
                    int length3 = length1 - length2;
                    if (j == 0) {
                        // TODO: lock時間が短いので，特に問題を起こすことはないはず
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                        	synchronized (mBellSyncs) {
                        	    if (mCount == 0) {
                        	        mBellSyncs.add(new BellSyncSaver((mWrite/2) + OFFSET_BELL,
                        	                GlobalManager.sCurRepeat,
                        	                mCountDownFinished));
                        	        }
                        	    }
                        	}
                        if (mCountDownFinished) {
                            synchronized (mSwingSyncs) {
                            	if (GlobalManager.sPendulumEnd){
                            		// pendulum : end
                            		mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int) Math.round(60d / previousBpm * 1000d)));	
                            	}else{
                            		// 音の始まりと終わりで1再生分．1秒の場合は，音の開始から1秒ごと
                            		mSwingSyncs.add(new SwingSyncSaver((mWrite + length1 * total/2) / 2, (int) Math.round(60D / mBpm * 1000D)));	
                            	}
                            }
                        }
                    }
                    if(mCountDownFinished) {
                        mWrite += mAudioTrack.write(sound, 0, length2);
                    } else if (j == 0) {
                        mWrite += mAudioTrack.write(sound, 0, length2);
                    } else {
                        mWrite += mAudioTrack.write(new byte[length2], 0, length2);
                    }
                    int length = length3;
                    while (true) {
                        // update数を元にオリジナルのlength
                        // 差異ぶんlengthが狭まったり，広がったりする
                        if ((GlobalManager.sPlayMode != 2) && (previousBpm != mBpm)) {
                            // Same remaining-silence bookkeeping as the other subdivided loops.
                            length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                            length2 = Math.min(sound.length, length1);
                            length = length1 - length2 - (length3 - length);
                            previousBpm = mBpm;
                            if (length < 0) {
                                break;
                            }
                            length3 = length1 - length2;
                        }
                        if (BUFFER_SIZE < length) {
                            mWrite += mAudioTrack.write(
                                    new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            length -= BUFFER_SIZE;
                        } else {
                            mWrite += mAudioTrack.write(
                                    new byte[length], 0, length);
                            break;
                        }
                    }
                }
                ++mCount;
                mCount %= 3;
                checkCountDown();
            }
        }
    };
    

    /**
     * Four-beat measure, one slot per beat: mCount cycles 0..3. Beat 0 plays the accent clip with
     * sAddAccent, the rest the beat clip; program mode scales the tempo by sProgramSpeedRate and
     * queues a program entry every beat. Also used for program items with beat "4/4".
     */
    private final Runnable mRunnable3_0 = new Runnable() {
        @Override
        public void run() {
        	// Same update() rule as the other measures: at count 0, and every beat in program
        	// mode.
        	while(mPlaying &&
                    (mCount == 0 ? !update() :
                    GlobalManager.sPlayMode == 2 ? !update() : true)) {
        		// 4拍子用
            	float previousBpm = mBpm * (GlobalManager.sPlayMode == 2 ? GlobalManager.sProgramSpeedRate : 1);
            	byte[] SoundAccent = getSoundAccent();
            	byte[] SoundBeat = getSoundBeat();
                // Count clips while counting; otherwise accent on beat 0 with sAddAccent, else the
                // beat clip.
                byte[] sound = !mCountDownFinished ?
                               (mCount == 0 ? mSoundCount : mSoundCount1) :
                               (GlobalManager.sAddAccent && mCount == 0 ?
                               SoundAccent : SoundBeat);
                // Seconds per beat at the effective tempo: 100 BPM at rate 1.2 is 120 BPM, 0.5 s.
                double unitTimeAsSecond = 60d / previousBpm;
                // 0.5 s gives 22050 frames, 44100 bytes.
                int length1 = (int) Math.round(unitTimeAsSecond *
                        mAudioTrack.getSampleRate()) * 2;
                int length2 = Math.min(sound.length, length1);
                int length3 = length1 - length2;
                synchronized (mFlushSyncs) {
                    if (mWrite > 0) {
                        mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
                    }
                }
                if (GlobalManager.sPlayMode == 1) {
                    synchronized (mBellSyncs) {
                        if (mCount == 0) {
                            mBellSyncs.add(new BellSyncSaver((mWrite/2) + OFFSET_BELL,
                                    GlobalManager.sCurRepeat,
                                    mCountDownFinished));
                        }
                    }
                } else if (GlobalManager.sPlayMode == 2) {
                    synchronized (mProgramSyncs) {
                        // Program entries carry sCurProgram and mCount for this beat.
                        mProgramSyncs.add(new ProgramSyncSaver((mWrite/2) + OFFSET_BELL,
                                GlobalManager.sCurProgram,
                                mCount,
                                mCountDownFinished));
                    }
                }
                if (mCountDownFinished) {
                    synchronized (mSwingSyncs) {
                    	if (GlobalManager.sPendulumEnd){
                    		mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int) Math.round(unitTimeAsSecond * 1000d)));	
                    	}else{
                    		// Midpoint target: half the slot bytes added before halving, 11025
                    		// frames into a 0.5 s beat.
                    		mSwingSyncs.add(new SwingSyncSaver((mWrite + length1/2) / 2, (int) Math.round(unitTimeAsSecond * 1000d)));	
                    	}
                    }
                }
                mWrite += mAudioTrack.write(sound, 0, length2);
                int length = length3;
                while (true) {
                    // update数を元にオリジナルのlength
                    // 差異ぶんlengthが狭まったり，広がったりする
                    if ((GlobalManager.sPlayMode != 2) && (previousBpm != mBpm)) {
                        // Rescale outside program mode only, where the speed rate plays no part.
                        length1 = (int) Math.round(60d / mBpm * mAudioTrack.getSampleRate())*2;
                        length2 = Math.min(sound.length, length1);
                        length = length1 - length2 - (length3 - length);
                        previousBpm = mBpm;
                        if (length < 0) {
                            break;
                        }
                        length3 = length1 - length2;
                    }
                    if (BUFFER_SIZE < length) {
                        mWrite += mAudioTrack.write(
                                new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                        length -= BUFFER_SIZE;
                    } else {
                        mWrite += mAudioTrack.write(
                                new byte[length], 0, length);
                        break;
                    }
                }
                ++mCount;
                // Four beats per measure.
                mCount %= 4;
                checkCountDown();
            }
        }
    };

    /**
     * Program items with beat "4/4" use the four-beat loop.
     */
    private final Runnable mRunnableForProgram4_4 = mRunnable3_0;

    //1拍を2分割（パターン9は分割なし）
    private final Runnable mRunnable3_1 = new Runnable() {
		// Four-beat measure, each beat split into two slots or one with voice pattern 9. The first
		// slot of beat 0 plays the accent clip with sAddAccent, other first slots the beat clip,
		// second slots the sub clip; count-in writes the count clips on first slots and silence on
		// second slots. Entries are queued from the first slot only.
		@Override
		public void run() {
			for (; mPlaying;) {
				// Leaves the loop when update() returns true; it is called at count 0 and, in
				// program mode, on every beat.
				if(!(mCount==0?!update():(GlobalManager.sPlayMode!=2?true:!update()))){break;}

				// Two slots per beat, one with voice pattern 9.
				int loop = (GlobalManager.sSoundPattern==9)?1:2;

				// Tempo at the beat's start, compared with mBpm before each silence chunk.
				float oldBpm = mBpm;
				for(int i=0; i<loop; i++){
                    byte[] soundAccent = getSoundAccent();
                    byte[] soundBeat = getSoundBeat();
                    byte[] soundSub = getSoundSub();
					byte[] sound = null;
					if(!mCountDownFinished){
						if(mCount==0){
							//切り替えカウント音
                                sound = mSoundCount;
						}else{
							//2拍目以降のカウント音
							sound = mSoundCount1;
						}
					}else{
						if(mCount==0 && i==0){
							sound = GlobalManager.sAddAccent?soundAccent:soundBeat;
                        }else{
							sound = (i==0)?soundBeat:soundSub;
						}
					}
					
					//バッファ出力Cの作成を行う
					double interTime = 60.0/loop;
					// At 100 BPM with two slots: 30 / 100 s = 0.3 s, 13230 frames, 26460 bytes.
					int bufferSize = (int)Math.round(interTime/mBpm*mAudioTrack.getSampleRate())*2;
					int end = Math.min(sound.length, bufferSize);
					int zeroData = bufferSize - end;
					
					if(i==0){
						//note-flush
						synchronized(mFlushSyncs){
							//0オフセット
							if(mWrite>0){
                                mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
							}
						}
						
						//bell
						if(GlobalManager.sPlayMode==1){
							synchronized(mBellSyncs){
								if(mCount==0){
									mBellSyncs.add(new BellSyncSaver((mWrite/2)+OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}

						//note-swing
						if(mCountDownFinished){
							synchronized(mSwingSyncs){
								if(GlobalManager.sPendulumEnd){
									mSwingSyncs.add(new SwingSyncSaver((mWrite/2), (int)Math.round(((double) 60/oldBpm)*1000)));
								}else{
									// bufferSize / 2 * loop is frames per beat, which as bytes is
									// half the beat, so the target is the beat's midpoint frame.
									mSwingSyncs.add(new SwingSyncSaver((mWrite+bufferSize/2*loop)/2,
                                            (int) Math.round(((double) 60 / mBpm) * 1000)));
								}
							}
						}
					}

                    if (mCountDownFinished) {
                        mWrite += mAudioTrack.write(sound, 0, end);
                    } else if (i == 0) {
                        mWrite += mAudioTrack.write(sound, 0, end);
                    } else {
                        // Silent second slot during counting, same length as the count clip
                        // written on the first.
                        mWrite += mAudioTrack.write(new byte[end], 0, end);
                    }
					
					//残りの無音データ
					int remain = zeroData;
					do{
						if(GlobalManager.sPlayMode!=2 && oldBpm!=mBpm){ //BPM変更対応
							bufferSize = (int)Math.round(interTime/mBpm*mAudioTrack.getSampleRate())*2;
							end = Math.min(sound.length, bufferSize);
							// zeroData - remain is the silence already written; the new total
							// minus it is still owed.
							remain = bufferSize - end - (zeroData - remain);
							oldBpm = mBpm;
							//負数をはじく
							if(remain<0){break;}
							zeroData = bufferSize - end;
						}

						if(BUFFER_SIZE>=remain){
							mWrite += mAudioTrack.write(new byte[remain], 0, remain);
							break;
						}

						mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
						remain -= BUFFER_SIZE;
					} while(true);
				}
				// Four beats per measure.
				mCount++;mCount%=4;
				checkCountDown();
			}
		}
	};
	
	//1拍を3分割（パターン9は分割なし）
    private final Runnable mRunnable3_2 = new Runnable() {
		// Four-beat measure with each beat split into three slots, one with voice pattern 9. At
		// 100 BPM a third of a beat is 0.2 s, 8820 frames, 17640 bytes. Clip choice and sync
		// entries follow the two-slot variant.
		@Override
		public void run() {
			for (; mPlaying;) {
				if(!(mCount==0?!update():(GlobalManager.sPlayMode!=2?true:!update()))){break;}

                // Three slots per beat unless voice pattern 9 is active.
                int loop = (GlobalManager.sSoundPattern == 9) ? 1 : 3;

				float oldBpm = mBpm;
				for(int i=0; i<loop; i++){
                    byte[] soundAccent = getSoundAccent();
                    byte[] soundBeat = getSoundBeat();
                    byte[] soundSub = getSoundSub();
                    byte[] sound = null;
					if(!mCountDownFinished){
						if(mCount==0){
							sound = mSoundCount;
						}else{
							sound = mSoundCount1;
						}
					}else{
						if(mCount==0 && i==0){
							sound = GlobalManager.sAddAccent?soundAccent:soundBeat;
                        }else{
							sound = (i==0)?soundBeat:soundSub;
						}
					}
					
					//バッファ出力Cの作成を行う
					double interTime = 60.0/loop;
					// Three slots of 17640 bytes make the 52920-byte beat at 100 BPM.
					int bufferSize = (int)Math.round(interTime/mBpm*mAudioTrack.getSampleRate())*2;
					int end = Math.min(sound.length, bufferSize);
					int zeroData = bufferSize - end;

					if(i==0){
						//note-flush
						synchronized(mFlushSyncs){
							//0オフセット
							if(mWrite>0){
                                mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
							}
						}
						
						//bell
						if(GlobalManager.sPlayMode==1){
							synchronized(mBellSyncs){
								if(mCount==0){
									mBellSyncs.add(new BellSyncSaver((mWrite/2)+OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}

						//note-swing
						if(mCountDownFinished){
							synchronized(mSwingSyncs){
								if(GlobalManager.sPendulumEnd){
									mSwingSyncs.add(new SwingSyncSaver((mWrite/2), (int)Math.round(((double) 60/oldBpm)*1000)));
								}else{
									// Midpoint target: 26460 frames... half of the 52920-byte
									// beat, so 13230 frames past the beat start.
									mSwingSyncs.add(new SwingSyncSaver((mWrite+bufferSize/2*loop)/2, (int)Math.round(((double) 60/mBpm)*1000)));
								}
							}
						}
					}

                    if (mCountDownFinished) {
                        mWrite += mAudioTrack.write(sound, 0, end);
                    } else if (i == 0) {
                        mWrite += mAudioTrack.write(sound, 0, end);
                    } else {
                        mWrite += mAudioTrack.write(new byte[end], 0, end);
                    }
					
					//残りの無音データ
					int remain = zeroData;
					do{
						if(GlobalManager.sPlayMode!=2 && oldBpm!=mBpm){ //BPM変更対応
							bufferSize = (int)Math.round(interTime/mBpm*mAudioTrack.getSampleRate())*2;
							end = Math.min(sound.length, bufferSize);
							// Remaining silence for this third after a tempo change.
							remain = bufferSize - end - (zeroData - remain);
							oldBpm = mBpm;
							//負数をはじく
							if(remain<0){break;}
							zeroData = bufferSize - end;
						}

						if(BUFFER_SIZE>=remain){
							mWrite += mAudioTrack.write(new byte[remain], 0, remain);
							break;
						}
						
						mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
						remain -= BUFFER_SIZE;
					} while(true);
				}
				mCount++;mCount%=4;
				checkCountDown();
			}
		}
	};
	
	//1拍を4分割（パターン9は分割なし）
    private final Runnable mRunnable3_3 = new Runnable() {
		// Four-beat measure with each beat split into four slots, one with voice pattern 9. At 100
		// BPM a quarter beat is 0.15 s, 6615 frames, 13230 bytes.
		@Override
		public void run() {
			for (; mPlaying;) {
				if(!(mCount==0?!update():(GlobalManager.sPlayMode!=2?true:!update()))){break;}

                // Four slots per beat unless voice pattern 9 is active.
                int loop = (GlobalManager.sSoundPattern == 9) ? 1 : 4;

				float oldBpm = mBpm;
				for(int i=0; i<loop; i++){
                    byte[] soundAccent = getSoundAccent();
                    byte[] soundBeat = getSoundBeat();
                    byte[] soundSub = getSoundSub();
                    byte[] sound = null;
					if(!mCountDownFinished){
						if(mCount==0){
							sound = mSoundCount;
						}else{
							sound = mSoundCount1;
						}
					}else{
						if(mCount==0 && i==0){
							sound = GlobalManager.sAddAccent?soundAccent:soundBeat;
                        }else{
							sound = (i==0)?soundBeat:soundSub;
						}
					}
					
					//バッファ出力Cの作成を行う
					double interTime = 60.0/loop;
					// Four slots of 13230 bytes make the 52920-byte beat at 100 BPM.
					int bufferSize = (int)Math.round(interTime/mBpm*mAudioTrack.getSampleRate())*2;
					int end = Math.min(sound.length, bufferSize);
					int zeroData = bufferSize - end;

					if(i==0){
						//note-flush
						synchronized(mFlushSyncs){
							//0オフセット
							if(mWrite>0){
                                mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
							}
						}
						
						//bell
						if(GlobalManager.sPlayMode==1){
							synchronized(mBellSyncs){
								if(mCount==0){
									mBellSyncs.add(new BellSyncSaver((mWrite/2)+OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}

						//note-swing
						if(mCountDownFinished){
							synchronized(mSwingSyncs){
								if(GlobalManager.sPendulumEnd){
									mSwingSyncs.add(new SwingSyncSaver((mWrite/2), (int)Math.round(((double) 60/oldBpm)*1000)));
								}else{
									// Target 13230 frames past the beat start at 100 BPM, the
									// middle of the beat.
									mSwingSyncs.add(new SwingSyncSaver((mWrite+bufferSize/2*loop)/2, (int)Math.round(((double) 60/mBpm)*1000)));
								}
							}
						}
					}

                    if (mCountDownFinished) {
                        mWrite += mAudioTrack.write(sound, 0, end);
                    } else if (i == 0) {
                        mWrite += mAudioTrack.write(sound, 0, end);
                    } else {
                        mWrite += mAudioTrack.write(new byte[end], 0, end);
                    }
					
					//残りの無音データ
					int remain = zeroData;
					do{
						if(GlobalManager.sPlayMode!=2 && oldBpm!=mBpm){ //BPM変更対応
							bufferSize = (int)Math.round(interTime/mBpm*mAudioTrack.getSampleRate())*2;
							end = Math.min(sound.length, bufferSize);
							// Rescales the silence for the current quarter only.
							remain = bufferSize - end - (zeroData - remain);
							oldBpm = mBpm;
							//負数をはじく
							if(remain<0){break;}
							zeroData = bufferSize - end;
						}

						if(BUFFER_SIZE>=remain){
							mWrite += mAudioTrack.write(new byte[remain], 0, remain);
							break;
						}
						
						mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
						remain -= BUFFER_SIZE;
					} while(true);
				}
				mCount++;mCount%=4;
				checkCountDown();
			}
		}
	};

	//1拍ずつ（プログラム再生の速度倍率に対応）
    private final Runnable mRunnable4_0 = new Runnable() {
		// Five-beat measure, one slot per beat: mCount cycles 0..4. Beat 0 plays the accent clip
		// with sAddAccent, the rest the beat clip. Program mode scales the tempo and queues a
		// program entry every beat; also used for items with beat "5/4".
		@Override
		public void run() {
			for (; mPlaying;) {
				// Exits when update() reports the end; called at count 0 and every beat in program
				// mode.
				if(!(mCount==0?!update():(GlobalManager.sPlayMode!=2?true:!update()))){break;}

				// 150 BPM at rate 1 gives a 0.4 s beat.
				float  oldBpm = mBpm * (GlobalManager.sPlayMode==2?GlobalManager.sProgramSpeedRate:1f);

				byte[] soundAccent = getSoundAccent();
                byte[] soundBeat = getSoundBeat();
                byte[] sound = null;

				if(!mCountDownFinished){
					if(mCount==0){
						sound = mSoundCount;
					}else{
						sound = mSoundCount1;
					}
				}else{
					// Accent clip only on beat 0 with sAddAccent.
					sound = (GlobalManager.sAddAccent && mCount==0)?soundAccent:soundBeat;
				}
				
				//バッファ出力Cの作成を行う
				double  beatSeconds = 60d/oldBpm;					//1拍の秒数
				// 0.4 s at 44100 Hz is 17640 frames, 35280 bytes.
				int bufferSize = (int)Math.round(beatSeconds*mAudioTrack.getSampleRate())*2;
				int end = Math.min(sound.length, bufferSize);
				int zeroData = bufferSize - end;

				//note-flush
				synchronized(mFlushSyncs){
					//0オフセット
					if(mWrite>0){
                        mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
					}
				}
				
				//bell
				switch(GlobalManager.sPlayMode){
				case 1:
					synchronized(mBellSyncs){
						if(mCount==0){
							mBellSyncs.add(new BellSyncSaver((mWrite/2)+OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
						}
					}
					break;
				case 2:
					synchronized(mProgramSyncs){
						// Mode 2 sends sCurProgram, mCount and the count-in state with each beat.
						mProgramSyncs.add(new ProgramSyncSaver((mWrite/2)+OFFSET_BELL, GlobalManager.sCurProgram, mCount, mCountDownFinished));     //再生中のプログラム情報を送る
					}
					break;
				default:
					break;
				}

				//note-swing
				if(mCountDownFinished){
					synchronized(mSwingSyncs){
						if(GlobalManager.sPendulumEnd){
							mSwingSyncs.add(new SwingSyncSaver((mWrite/2), (int)Math.round((beatSeconds*1000))));
						}else{
							// Midpoint target: 8820 frames into a 150 BPM beat.
							mSwingSyncs.add(new SwingSyncSaver((mWrite+bufferSize/2)/2, (int)Math.round((beatSeconds*1000))));
						}
					}
				}

                mWrite += mAudioTrack.write(sound, 0, end);

				//残りの無音データ
				int remain = zeroData;
				do{
					if(GlobalManager.sPlayMode!=2 && oldBpm!=mBpm){ //BPM変更対応
						// Computes the new slot and its click length in one step; the silence owed
						// follows below.
						end = Math.min(sound.length, bufferSize= (int)Math.round(60d/mBpm*mAudioTrack.getSampleRate())*2);
						oldBpm = mBpm;
						//負数をはじく
						if((remain = bufferSize - end - (zeroData - remain))<0){break;}
						zeroData = bufferSize - end;
					}

					if(BUFFER_SIZE>=remain){
						mWrite += mAudioTrack.write(new byte[remain], 0, remain);
						break;
					}
					mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
					remain -= BUFFER_SIZE;
				} while(true);

				// Five beats per measure.
				mCount++;mCount%=5;
				checkCountDown();
			}
		}
	};

	/**
	 * Program items with beat "5/4" use the five-beat loop.
	 */
	private final Runnable mRunnableForProgram5_4 = mRunnable4_0;


	/**
	 * Five-beat measure with each beat split into two slots, one with voice pattern 9. At 150 BPM
	 * a half beat is 0.2 s, 8820 frames, 17640 bytes. First slot of beat 0: accent with
	 * sAddAccent, else beat; other first slots beat; second slots sub. Count-in writes the count
	 * clips on first slots only.
	 */
	private final Runnable mRunnable4_1 = new Runnable() {
		@Override
		public void run() {
			while (true) {
				if (!mPlaying) {
					break;
				}
				// update() is checked on the first count, and on every count in program mode
				if (mCount == 0) {
					if (update()) {
						break;
					}
				} else {
					if (GlobalManager.sPlayMode == 2 && update()) {
						break;
					}
				}
				// Tempo at the beat's start; the end-case swing duration and the padding checks
				// use it.
				float saveBpm = mBpm;
				int subMax = GlobalManager.sSoundPattern == 9 ? 1 : 2;
				for (int sub = 0; sub < subMax; sub++) {
					// sound starts as the accent clip and keeps it only on beat 0 with sAddAccent.
					byte[] sound = getSoundAccent();
					byte[] soundBeat = getSoundBeat();
					byte[] soundSub = getSoundSub();
					
					if (!mCountDownFinished) {
						if (mCount == 0)
						sound = mSoundCount;
						else
						sound = mSoundCount1;
					}
					else if (mCount == 0 && sub == 0) {
						sound = GlobalManager.sAddAccent ? sound : soundBeat;
					}
					else {
						sound =  sub == 0 ? soundBeat : soundSub;
					}
					double interTime = 60.0 / subMax;
					// Slot bytes: (60 / subMax) / mBpm seconds times 44100, rounded, doubled.
					int slotWrite = (int)Math.round((interTime / mBpm) * mAudioTrack.getSampleRate()) * 2;
					int soundWrite = Math.min(sound.length, slotWrite);
					int subWrite = slotWrite - soundWrite;
					if (sub == 0) {
						synchronized (mFlushSyncs) {
							if (mWrite > 0) {
								mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
							}
						}
						if (GlobalManager.sPlayMode == 1) {
							synchronized (mBellSyncs) {
								if (mCount == 0) {
									// The mark is placed 5880 samples before the beat
									// start. It can be negative on the first beat.
									mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}
						if (mCountDownFinished) {
							synchronized (mSwingSyncs) {
								if (GlobalManager.sPendulumEnd) {
									mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round((60.0 / saveBpm) * 1000.0)));
								}
								else {
									// subMax * slotWrite / 2 is half the beat in bytes, giving the
									// beat's midpoint frame.
									mSwingSyncs.add(new SwingSyncSaver((mWrite + subMax * slotWrite / 2) / 2, (int)Math.round((60.0 / mBpm) * 1000.0)));
								}
							}
						}
					}
					if (mCountDownFinished) {
						mWrite += mAudioTrack.write(sound, 0, soundWrite);
					}
					else {
						if (sub == 0) {
							mWrite += mAudioTrack.write(sound, 0, soundWrite);
						}
						else {
							// Zero bytes keep later slots silent during the count-in.
							mWrite += mAudioTrack.write(new byte[soundWrite], 0, soundWrite);
						}
					}
					// pad the rest of the sub beat with silence, following tempo changes
					int restWrite = subWrite;
					while (true) {
						if (GlobalManager.sPlayMode != 2 && saveBpm != mBpm) {
							int newSlotWrite = (int)Math.round((interTime / mBpm) * mAudioTrack.getSampleRate()) * 2;
							int newSubWrite = newSlotWrite - Math.min(sound.length, newSlotWrite);
							// subWrite - restWrite is the silence already written in this slot.
							restWrite = newSubWrite - (subWrite - restWrite);
							saveBpm = mBpm;
							if (restWrite < 0) {
								break;
							}
							subWrite = newSubWrite;
						}
						if (BUFFER_SIZE >= restWrite) {
							mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
							break;
						}
						mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
						restWrite -= BUFFER_SIZE;
					}
				}
				mCount++;
				// Five beats per measure.
				mCount %= 5;
				checkCountDown();
			}
		}
	};
	/**
	 * Five-beat measure with each beat split into three slots, one with voice pattern 9. At 150
	 * BPM a third of a beat is 20 / 150 s, 5880 frames, 11760 bytes.
	 */
	private final Runnable mRunnable4_2 = new Runnable() {
		@Override
		public void run() {
			while (true) {
				if (!mPlaying) {
					break;
				}
				// update() is checked on the first count, and on every count in program mode
				if (mCount == 0) {
					if (update()) {
						break;
					}
				} else {
					if (GlobalManager.sPlayMode == 2 && update()) {
						break;
					}
				}
				float saveBpm = mBpm;
				// Three slots per beat unless voice pattern 9 is active.
				int subMax = GlobalManager.sSoundPattern == 9 ? 1 : 3;
				for (int sub = 0; sub < subMax; sub++) {
					byte[] sound = getSoundAccent();
					byte[] soundBeat = getSoundBeat();
					byte[] soundSub = getSoundSub();

					if (!mCountDownFinished) {
						if (mCount == 0)
						sound = mSoundCount;
						else
						sound = mSoundCount1;
					}
					else if (mCount == 0 && sub == 0) {
						sound = GlobalManager.sAddAccent ? sound : soundBeat;
					}
					else {
						sound =  sub == 0 ? soundBeat : soundSub;
					}
					double interTime = 60.0 / subMax;
					// Three slots of 11760 bytes make the 35280-byte beat at 150 BPM.
					int slotWrite = (int)Math.round((interTime / mBpm) * mAudioTrack.getSampleRate()) * 2;
					int soundWrite = Math.min(sound.length, slotWrite);
					int subWrite = slotWrite - soundWrite;
					if (sub == 0) {
						synchronized (mFlushSyncs) {
							if (mWrite > 0) {
								mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
							}
						}
						if (GlobalManager.sPlayMode == 1) {
							synchronized (mBellSyncs) {
								if (mCount == 0) {
									mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}
						if (mCountDownFinished) {
							synchronized (mSwingSyncs) {
								if (GlobalManager.sPendulumEnd) {
									mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round((60.0 / saveBpm) * 1000.0)));
								}
								else {
									// Target 8820 frames after the beat start at 150 BPM.
									mSwingSyncs.add(new SwingSyncSaver((mWrite + subMax * slotWrite / 2) / 2, (int)Math.round((60.0 / mBpm) * 1000.0)));
								}
							}
						}
					}
					if (mCountDownFinished) {
						mWrite += mAudioTrack.write(sound, 0, soundWrite);
					}
					else {
						if (sub == 0) {
							mWrite += mAudioTrack.write(sound, 0, soundWrite);
						}
						else {
							mWrite += mAudioTrack.write(new byte[soundWrite], 0, soundWrite);
						}
					}
					// pad the rest of the sub beat with silence, following tempo changes
					int restWrite = subWrite;
					while (true) {
						if (GlobalManager.sPlayMode != 2 && saveBpm != mBpm) {
							int newSlotWrite = (int)Math.round((interTime / mBpm) * mAudioTrack.getSampleRate()) * 2;
							int newSubWrite = newSlotWrite - Math.min(sound.length, newSlotWrite);
							// Silence still owed in this third at the new tempo.
							restWrite = newSubWrite - (subWrite - restWrite);
							saveBpm = mBpm;
							if (restWrite < 0) {
								break;
							}
							subWrite = newSubWrite;
						}
						if (BUFFER_SIZE >= restWrite) {
							mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
							break;
						}
						mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
						restWrite -= BUFFER_SIZE;
					}
				}
				mCount++;
				mCount %= 5;
				checkCountDown();
			}
		}
	};
	/**
	 * Five-beat measure with each beat split into four slots, one with voice pattern 9. At 150 BPM
	 * a quarter beat is 0.1 s, 4410 frames, 8820 bytes.
	 */
	private final Runnable mRunnable4_3 = new Runnable() {
		@Override
		public void run() {
			while (true) {
				if (!mPlaying) {
					break;
				}
				// update() is checked on the first count, and on every count in program mode
				if (mCount == 0) {
					if (update()) {
						break;
					}
				} else {
					if (GlobalManager.sPlayMode == 2 && update()) {
						break;
					}
				}
				float saveBpm = mBpm;
				// Four slots per beat unless voice pattern 9 is active.
				int subMax = GlobalManager.sSoundPattern == 9 ? 1 : 4;
				for (int sub = 0; sub < subMax; sub++) {
					byte[] sound = getSoundAccent();
					byte[] soundBeat = getSoundBeat();
					byte[] soundSub = getSoundSub();
					
					if (!mCountDownFinished) {
						if (mCount == 0)
						sound = mSoundCount;
						else
						sound = mSoundCount1;
					}
					else if (mCount == 0 && sub == 0) {
						sound = GlobalManager.sAddAccent ? sound : soundBeat;
					}
					else {
						sound =  sub == 0 ? soundBeat : soundSub;
					}
					double interTime = 60.0 / subMax;
					// Four slots of 8820 bytes make the 35280-byte beat at 150 BPM.
					int slotWrite = (int)Math.round((interTime / mBpm) * mAudioTrack.getSampleRate()) * 2;
					int soundWrite = Math.min(sound.length, slotWrite);
					int subWrite = slotWrite - soundWrite;
					if (sub == 0) {
						synchronized (mFlushSyncs) {
							if (mWrite > 0) {
								mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
							}
						}
						if (GlobalManager.sPlayMode == 1) {
							synchronized (mBellSyncs) {
								if (mCount == 0) {
									mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}
						if (mCountDownFinished) {
							synchronized (mSwingSyncs) {
								if (GlobalManager.sPendulumEnd) {
									mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round((60.0 / saveBpm) * 1000.0)));
								}
								else {
									// Midpoint target: half of four slots past mWrite, halved into
									// frames.
									mSwingSyncs.add(new SwingSyncSaver((mWrite + subMax * slotWrite / 2) / 2, (int)Math.round((60.0 / mBpm) * 1000.0)));
								}
							}
						}
					}
					if (mCountDownFinished) {
						mWrite += mAudioTrack.write(sound, 0, soundWrite);
					}
					else {
						if (sub == 0) {
							mWrite += mAudioTrack.write(sound, 0, soundWrite);
						}
						else {
							mWrite += mAudioTrack.write(new byte[soundWrite], 0, soundWrite);
						}
					}
					// pad the rest of the sub beat with silence, following tempo changes
					int restWrite = subWrite;
					while (true) {
						if (GlobalManager.sPlayMode != 2 && saveBpm != mBpm) {
							int newSlotWrite = (int)Math.round((interTime / mBpm) * mAudioTrack.getSampleRate()) * 2;
							int newSubWrite = newSlotWrite - Math.min(sound.length, newSlotWrite);
							// Silence still owed in this quarter at the new tempo.
							restWrite = newSubWrite - (subWrite - restWrite);
							saveBpm = mBpm;
							if (restWrite < 0) {
								break;
							}
							subWrite = newSubWrite;
						}
						if (BUFFER_SIZE >= restWrite) {
							mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
							break;
						}
						mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
						restWrite -= BUFFER_SIZE;
					}
				}
				mCount++;
				mCount %= 5;
				checkCountDown();
			}
		}
	};

	/**
	 * Six-beat measure, one slot per beat: mCount cycles 0..5. Beat 0 keeps the accent clip with
	 * sAddAccent, others play the beat clip. Program mode scales the tempo and queues a program
	 * entry every beat; also used for items with beat "6/4".
	 */
	private final Runnable mRunnable5_0 = new Runnable() {
		@Override
		public void run() {
			while (true) {
				if (!mPlaying) {
					break;
				}
				// update() is checked on the first count, and on every count in program mode
				if (mCount == 0) {
					if (update()) {
						break;
					}
				} else {
					if (GlobalManager.sPlayMode == 2 && update()) {
						break;
					}
				}
				// 90 BPM at rate 1 gives a 0.6667 s beat.
				float bpm = mBpm * (GlobalManager.sPlayMode == 2 ? GlobalManager.sProgramSpeedRate : 1.0f);
				byte[] sound = getSoundAccent();
				byte[] soundBeat = getSoundBeat();

				if (!mCountDownFinished) {
					if (mCount == 0)
					sound = mSoundCount;
					else
					sound = mSoundCount1;
				}
				else if (GlobalManager.sAddAccent && mCount == 0) {
					// keep the accent sound
				}
				else {
					sound = soundBeat;
				}
				double beatSeconds = 60.0 / bpm;
				// 0.6667 s at 44100 Hz is 29400 frames, 58800 bytes.
				int slotWrite = (int)Math.round(beatSeconds * mAudioTrack.getSampleRate()) * 2;
				int soundWrite = Math.min(sound.length, slotWrite);
				int subWrite = slotWrite - soundWrite;
				synchronized (mFlushSyncs) {
					if (mWrite > 0) {
						mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
					}
				}
				if (GlobalManager.sPlayMode == 1) {
					synchronized (mBellSyncs) {
						if (mCount == 0) {
							mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
						}
					}
				}
				else if (GlobalManager.sPlayMode == 2) {
					synchronized (mProgramSyncs) {
						mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurProgram, mCount, mCountDownFinished));
					}
				}
				if (mCountDownFinished) {
					synchronized (mSwingSyncs) {
						if (GlobalManager.sPendulumEnd) {
							mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(beatSeconds * 1000.0)));
						}
						else {
							// Midpoint target: 14700 frames into a 90 BPM beat.
							mSwingSyncs.add(new SwingSyncSaver((mWrite + slotWrite / 2) / 2, (int)Math.round(beatSeconds * 1000.0)));
						}
					}
				}
				mWrite += mAudioTrack.write(sound, 0, soundWrite);
				// pad the rest of the beat with silence, following tempo changes
				int restWrite = subWrite;
				while (true) {
					if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
						// Outside program mode the speed rate is 1, so 60 / mBpm matches the
						// initial slot formula.
						int newSlotWrite = (int)Math.round((60.0 / mBpm) * mAudioTrack.getSampleRate()) * 2;
						int newSubWrite = newSlotWrite - Math.min(sound.length, newSlotWrite);
						restWrite = newSubWrite - (subWrite - restWrite);
						bpm = mBpm;
						if (restWrite < 0) {
							break;
						}
						subWrite = newSubWrite;
					}
					if (BUFFER_SIZE >= restWrite) {
						mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
						break;
					}
					mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
					restWrite -= BUFFER_SIZE;
				}
				mCount++;
				// Six beats per measure.
				mCount %= 6;
				checkCountDown();
			}
		}
	};
	/**
	 * Program items with beat "6/4" use the six-beat loop.
	 */
	private final Runnable mRunnableForProgram6_4 = mRunnable5_0;

	/**
	 * Seven-beat measure used only for program items with beat "7/4": mCount cycles 0..6, beat 0
	 * keeps the accent clip with sAddAccent, and each beat queues program and swing entries like
	 * the other program loops.
	 */
	private final Runnable mRunnableForProgram7_4 = new Runnable() {
		@Override
		public void run() {
			while (true) {
				if (!mPlaying) {
					break;
				}
				// update() is checked on the first count, and on every count in program mode
				if (mCount == 0) {
					if (update()) {
						break;
					}
				} else {
					if (GlobalManager.sPlayMode == 2 && update()) {
						break;
					}
				}
				// 140 BPM at rate 0.5 plays at 70 BPM, a beat of 60 / 70 s.
				float bpm = mBpm * (GlobalManager.sPlayMode == 2 ? GlobalManager.sProgramSpeedRate : 1.0f);
				byte[] sound = getSoundAccent();
				byte[] soundBeat = getSoundBeat();

				if (!mCountDownFinished) {
					if (mCount == 0)
					sound = mSoundCount;
					else
					sound = mSoundCount1;
				}
				else if (GlobalManager.sAddAccent && mCount == 0) {
					// keep the accent sound
				}
				else {
					sound = soundBeat;
				}
				double beatSeconds = 60.0 / bpm;
				// 60 / 70 s is 37800 frames, 75600 bytes.
				int slotWrite = (int)Math.round(beatSeconds * mAudioTrack.getSampleRate()) * 2;
				int soundWrite = Math.min(sound.length, slotWrite);
				int subWrite = slotWrite - soundWrite;
				synchronized (mFlushSyncs) {
					if (mWrite > 0) {
						mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
					}
				}
				if (GlobalManager.sPlayMode == 1) {
					synchronized (mBellSyncs) {
						if (mCount == 0) {
							mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
						}
					}
				}
				else if (GlobalManager.sPlayMode == 2) {
					synchronized (mProgramSyncs) {
						mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurProgram, mCount, mCountDownFinished));
					}
				}
				if (mCountDownFinished) {
					synchronized (mSwingSyncs) {
						if (GlobalManager.sPendulumEnd) {
							mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(beatSeconds * 1000.0)));
						}
						else {
							mSwingSyncs.add(new SwingSyncSaver((mWrite + slotWrite / 2) / 2, (int)Math.round(beatSeconds * 1000.0)));
						}
					}
				}
				mWrite += mAudioTrack.write(sound, 0, soundWrite);
				// pad the rest of the beat with silence, following tempo changes
				int restWrite = subWrite;
				while (true) {
					if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
						int newSlotWrite = (int)Math.round((60.0 / mBpm) * mAudioTrack.getSampleRate()) * 2;
						int newSubWrite = newSlotWrite - Math.min(sound.length, newSlotWrite);
						restWrite = newSubWrite - (subWrite - restWrite);
						bpm = mBpm;
						if (restWrite < 0) {
							break;
						}
						subWrite = newSubWrite;
					}
					if (BUFFER_SIZE >= restWrite) {
						mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
						break;
					}
					mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
					restWrite -= BUFFER_SIZE;
				}
				mCount++;
				// Seven beats per measure.
				mCount %= 7;
				checkCountDown();
			}
		}
	};


    /**
     * Nine-beat measure used for program items with beat "9/4": mCount cycles 0..8 with one slot
     * per beat. It follows the same count-in, accent, sync and padding rules as the other
     * single-slot program loops.
     */
    private final Runnable mRunnableForProgram9_4 = new Runnable() {
        @Override
        public void run() {

            while (mPlaying) {

                // True continues with one beat; false, when update() signals the end, falls to the
                // break below.
                if (((mCount == 0) ? !update() : GlobalManager.sPlayMode != 2 || !update())) {

                    // 180 BPM at rate 1 gives a beat of 1 / 3 s.
                    float afterPlayBpm = mBpm * ((GlobalManager.sPlayMode == 2) ? GlobalManager.sProgramSpeedRate : 1.0f);

                    byte[] sound = getSoundAccent();
                    byte[] beat = getSoundBeat();

                    if (!mCountDownFinished) {
                        if (mCount == 0) {
                            sound = mSoundCount;
                        } else {
                            sound = mSoundCount1;
                        }
                    } else if (!GlobalManager.sAddAccent || mCount != 0) {
                        sound = beat;
                    }

                    double v = 60.0 / afterPlayBpm;
                    // 1 / 3 s is 14700 frames, 29400 bytes.
                    int beatFrame = (int) Math.round(mAudioTrack.getSampleRate() * v) * 2; // 2byte
                    int oldSoundFrame = Math.min(sound.length, beatFrame);
                    int oldRestFrame = beatFrame - oldSoundFrame;

                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) {
                            mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                        }
                    }

                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (mBellSyncs) {
                            if (mCount == 0) {
                                mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                            }
                        }
                    } else if (GlobalManager.sPlayMode == 2) {
                        synchronized (mProgramSyncs) {
                            mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurProgram, mCount, mCountDownFinished));
                        }
                    }

                    if (mCountDownFinished) {
                        synchronized (mSwingSyncs) {
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(v * 1000))); // Todo:sample rateを考慮すべき。
                            } else {
                                mSwingSyncs.add(new SwingSyncSaver((mWrite + beatFrame / 2) / 2, (int) Math.round(v * 1000)));
                            }
                        }
                    }

                    mWrite += mAudioTrack.write(sound, 0, oldSoundFrame);

                    int tempFrame = oldRestFrame;

                    while (true) {

                        if (GlobalManager.sPlayMode != 2 && afterPlayBpm != mBpm) { // tempo changed outside program mode: recompute the remaining silence
                            afterPlayBpm = mBpm;

                            int l = (int) Math.round(60.0 / afterPlayBpm * mAudioTrack.getSampleRate()) * 2;
                            int newRestFrame = l - Math.min(sound.length, l);

                            // New silence minus silence already written, as in the other loops.
                            tempFrame = newRestFrame - (oldRestFrame - tempFrame);
                            if (tempFrame < 0) {
                                break;
                            } else {
                                oldRestFrame = newRestFrame;
                            }

                        }

                        if (BUFFER_SIZE >= tempFrame) {
                            mWrite += mAudioTrack.write(new byte[tempFrame], 0, tempFrame);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            tempFrame -= BUFFER_SIZE;
                        }

                    }

                    mCount++;
                    // Nine beats per measure.
                    mCount %= 9;

                    checkCountDown();

                } else {
                    // Reached when update() returns true: this thread ends, either because the
                    // program ended or a new stream thread took over.
                    break;
                }

            }

        }
    };
    /**
     * Program loop for eighth-note and compound meters. Each pass writes one eighth-note unit: it
     * calls update(), walks the program items to find the one under sCurProgram, derives that
     * item's measure length in units, whether this unit is accented and whether its group is a
     * pair, picks the clip, and writes the unit at the speed-scaled tempo. Accented units start a
     * swing spanning their group. Only program and swing entries are queued, and padding ignores
     * mid-unit tempo changes.
     */
    private final Runnable mRunnableForProgramX_8 = new Runnable() {
        @Override
        public void run() {

            while (mPlaying) {

                // Called every unit, since the program position counts units here.
                if (update()) {
                    break;
                }

                // Defaults used when no item is read; measure 0 disables the wrap at the end of
                // the pass.
                int beatMode = 0;
                int measure = 0;
                boolean swing = false;

                Program program = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);

                ArrayList<ProgramItem> programItems = program.getProgramItems();

                // Start from the current set's clips; the voice pattern may replace them per unit
                // below.
                byte[] sound = getSoundAccent();
                byte[] beat = getSoundBeat();
                byte[] beatSub = getSoundSub();
                boolean accent = false;

                // Non-fixed programs look up the item under the current position; fixed ones read
                // only their first item.
                if (!program.isFixedMode()) {

                    // offset accumulates the units of each item walked; the walk stops at the item
                    // whose span holds sCurProgram, leaving its beatMode, measure, accent and
                    // swing in place.
                    for (int i = GlobalManager.sProgramStartNo - 1, offset = 0;
                         i < (GlobalManager.sProgramEndNo == -1 ? programItems.size() :
                                 GlobalManager.sProgramEndNo);
                         i++) {

                        ProgramItem item = programItems.get(i);

                        // An item with an empty beat, measure or tempo ends the walk.
                        if (!item.getBeat().equals("") && !item.getMeasure().equals("") && !item.getTempo().equals("")) {

                            // Maps beat strings to internal codes: eighth meters keep their
                            // numerator (12, 9, 6, 3, 2), quarter meters get other codes, and
                            // anything else counts as a compound "a+b/8" string.
                            switch (item.getBeat()) {
                                case "12/8":
                                    beatMode = 12;
                                    break;
                                case "9/8":
                                    beatMode = 9;
                                    break;
                                case "9/4":
                                    beatMode = 10;
                                    break;
                                case "7/4":
                                    beatMode = 11;
                                    break;
                                case "6/8":
                                    beatMode = 6;
                                    break;
                                case "6/4":
                                    beatMode = 7;
                                    break;
                                case "5/4":
                                    beatMode = 8;
                                    break;
                                case "4/4":
                                    beatMode = 4;
                                    break;
                                case "3/8":
                                    beatMode = 3;
                                    break;
                                case "3/4":
                                    beatMode = 5;
                                    break;
                                case "2/8":
                                    beatMode = 2;
                                    break;
                                case "2/4":
                                    beatMode = 13;
                                    break;
                                case "1/4":
                                    beatMode = 1;
                                    break;
                                default:
                                    beatMode = 100;
                                    break;
                            }

                            // quarter-note beats keep the accent and swing of the previous item
                            switch (beatMode) {
                                case 12:
                                    measure = 12;
                                    // Triplet groupings accent every third unit: in 12/8, units 0,
                                    // 3, 6 and 9.
                                    accent = mCount % 3 == 0;
                                    swing = false;
                                    break;
                                case 9:
                                    measure = 9;
                                    accent = mCount % 3 == 0;
                                    swing = false;
                                    break;
                                case 10:
                                    measure = 9;
                                    break;
                                case 11:
                                    measure = 7;
                                    break;
                                case 6:
                                    measure = 6;
                                    accent = mCount % 3 == 0;
                                    swing = false;
                                    break;
                                case 7:
                                    measure = 6;
                                    break;
                                case 8:
                                    measure = 5;
                                    break;
                                case 4:
                                    measure = 4;
                                    break;
                                case 3:
                                    measure = 3;
                                    accent = mCount % 3 == 0;
                                    swing = false;
                                    break;
                                case 5:
                                    measure = 3;
                                    break;
                                case 2:
                                    measure = 2;
                                    // 2/8 is a single pair: unit 0 accented and marked as swing.
                                    accent = mCount == 0;
                                    swing = true;
                                    break;
                                case 13:
                                    measure = 2;
                                    break;
                                case 1:
                                    measure = 1;
                                    break;
                                case 100:
                                    // Splits e.g. "3+2/8" into ["3", "2"] and finds the group
                                    // holding mCount: with mCount 4, the second group covers units
                                    // 3..4 and is a pair, so swing is set and unit 4 is
                                    // unaccented, while unit 3 would be accented. measure ends as
                                    // the total, 5.
                                    String[] patterns = item.getBeat().replace("/8", "").split("\\+");
                                    int m = 0;
                                    for (String s : patterns) {
                                        int nextM = Integer.parseInt(s) + m;

                                        if (m <= mCount && mCount < nextM) {
                                            if (Integer.parseInt(s) == 2) {
                                                accent = mCount - m == 0;
                                                swing = true;
                                            } else {
                                                accent = (mCount - m) % 3 == 0;
                                                swing = false;
                                            }
                                        }
                                        m = nextM;
                                    }
                                    measure = m;
                                    break;
                            }

                            // With voice pattern 9 each unit speaks its index within its group:
                            // 12/8 cycles voice1..voice3 per triplet, 2/8 alternates voice1 and
                            // voice2; quarter meters keep the clips chosen above.
                            if (GlobalManager.sSoundPattern == 9) {

                                switch (item.getBeat()) {
                                    case "12/8":
                                    case "9/8":
                                    case "6/8":
                                    case "3/8":
                                        sound = getSoundVoice(mCount % 3);
                                        beat = sound;
                                        beatSub = sound;
                                        break;
                                    case "9/4":
                                    case "7/4":
                                    case "6/4":
                                    case "5/4":
                                    case "4/4":
                                    case "3/4":
                                    case "2/4":
                                    case "1/4":
                                        break;
                                    case "2/8":
                                        sound = getSoundVoice(mCount % 2);
                                        beat = sound;
                                        beatSub = sound;
                                        break;
                                    default:
                                        // For compound beats the voice restarts at each group: in
                                        // "3+2/8" units 0..4 get voice1, voice2, voice3, voice1,
                                        // voice2.
                                        String[] patterns = item.getBeat().replace("/8", "").split("\\+");
                                        int m = 0;
                                        for (String s : patterns) {
                                            int nextM = Integer.parseInt(s) + m;

                                            if (m <= mCount && mCount < nextM) {
                                                if (Integer.parseInt(s) == 2) {
                                                    sound = getSoundVoice((mCount - m) % 2);
                                                } else {
                                                    sound = getSoundVoice((mCount - m) % 3);
                                                }
                                                beat = sound;
                                                beatSub = sound;
                                                break;
                                            }
                                            m = nextM;
                                        }
                                        break;
                                }

                            }

                            // Example: items 3/8 × 2 (6 units) then 2/4 × 1 (2 units) give offsets
                            // 6 and 8; sCurProgram 7 misses the first span 0..6 and matches 6..8
                            // of the second.
                            offset += measure * Integer.parseInt(item.getMeasure());

                            // Todo: Accentなパターンを実装する
                            if ((offset - measure * Integer.parseInt(item.getMeasure())) <= GlobalManager.sCurProgram && GlobalManager.sCurProgram <= offset) {

                                break;
                            }

                        } else {
                            // An incomplete item ends the walk, leaving the values of the last
                            // item mapped.
                            break;
                        }

                    }

                } else {

                    // Todo:最初の要素しか見ない。
                    ProgramItem item = programItems.get(0);

                    // Same beat-string mapping as the non-fixed branch, applied to the first item
                    // only.
                    switch (item.getBeat()) {
                        case "12/8":
                            beatMode = 12;
                            break;
                        case "9/8":
                            beatMode = 9;
                            break;
                        case "9/4":
                            beatMode = 10;
                            break;
                        case "7/4":
                            beatMode = 11;
                            break;
                        case "6/8":
                            beatMode = 6;
                            break;
                        case "6/4":
                            beatMode = 7;
                            break;
                        case "5/4":
                            beatMode = 8;
                            break;
                        case "4/4":
                            beatMode = 4;
                            break;
                        case "3/8":
                            beatMode = 3;
                            break;
                        case "3/4":
                            beatMode = 5;
                            break;
                        case "2/8":
                            beatMode = 2;
                            break;
                        case "2/4":
                            beatMode = 13;
                            break;
                        case "1/4":
                            beatMode = 1;
                            break;
                        default:
                            beatMode = 100;
                            break;
                    }

                    // In a fixed program quarter meters are set unaccented explicitly, and swing
                    // is set only for pairs.
                    switch (beatMode) {
                        case 12:
                            measure = 12;
                            accent = mCount % 3 == 0;
                            break;
                        case 9:
                            measure = 9;
                            accent = mCount % 3 == 0;
                            break;
                        case 10:
                            measure = 9;
                            accent = false;
                            break;
                        case 11:
                            measure = 7;
                            accent = false;
                            break;
                        case 6:
                            measure = 6;
                            accent = mCount % 3 == 0;
                            break;
                        case 7:
                            measure = 6;
                            accent = false;
                            break;
                        case 8:
                            measure = 5;
                            accent = false;
                            break;
                        case 4:
                            measure = 4;
                            accent = false;
                            break;
                        case 3:
                            measure = 3;
                            accent = mCount % 3 == 0;
                            break;
                        case 5:
                            measure = 3;
                            accent = false;
                            break;
                        case 2:
                            measure = 2;
                            accent = mCount == 0;
                            swing = true;
                            break;
                        case 13:
                            measure = 2;
                            accent = false;
                            break;
                        case 1:
                            measure = 1;
                            accent = false;
                            break;

                        case 100:
                            String[] patterns = item.getBeat().replace("/8", "").split("\\+");
                            int m = 0;

                            for (String s : patterns) {
                                int nextM = Integer.parseInt(s) + m;

                                if (m <= mCount && mCount < nextM) {

                                    if (Integer.parseInt(s) == 2) {
                                        accent = mCount - m == 0;
                                        swing = true;
                                    } else {
                                        accent = (mCount - m) % 3 == 0;
                                    }

                                }

                                m = nextM;
                            }
                            measure = m;
                            break;
                    }

                    if (GlobalManager.sSoundPattern == 9) {

                        switch (item.getBeat()) {
                            case "12/8":
                            case "9/8":
                            case "6/8":
                            case "3/8":
                                sound = getSoundVoice(mCount % 3);
                                beat = sound;
                                beatSub = sound;
                                break;
                            case "9/4":
                            case "7/4":
                            case "6/4":
                            case "5/4":
                            case "4/4":
                            case "3/4":
                            case "2/4":
                            case "1/4":
                                break;
                            case "2/8":
                                sound = getSoundVoice(mCount % 2);
                                beat = sound;
                                beatSub = sound;
                                break;
                            default:
                                String[] patterns = item.getBeat().replace("/8", "").split("\\+");
                                int m = 0;
                                for (String s : patterns) {
                                    int nextM = Integer.parseInt(s) + m;

                                    if (m <= mCount && mCount < nextM) {
                                        if (Integer.parseInt(s) == 2) {
                                            sound = getSoundVoice((mCount - m) % 2);
                                        } else {
                                            sound = getSoundVoice((mCount - m) % 3);
                                        }
                                        beat = sound;
                                        beatSub = sound;
                                        break;
                                    }
                                    m = nextM;
                                }
                                break;
                        }

                    }
                }

                // Unit tempo scaled by the program speed rate outside... program mode multiplies
                // mBpm by sProgramSpeedRate; other modes use mBpm.
                float afterPlayBpm = mBpm * ((GlobalManager.sPlayMode == 2) ? GlobalManager.sProgramSpeedRate : 1.0f);

                // Count-in plays mSoundCount on unit 0 and mSoundCount1 elsewhere; with sAddAccent
                // unit 0 keeps the accent clip; otherwise accented units play the beat clip and
                // the rest the sub clip.
                if (!mCountDownFinished) {
                    if (mCount == 0) {
                        sound = mSoundCount;
                    } else {
                        sound = mSoundCount1;
                    }
                } else if (GlobalManager.sAddAccent && mCount == 0) {
                    // the first beat keeps the accent sound
                } else {
                    if (accent) {
                        sound = beat;
                    } else {
                        sound = beatSub;
                    }
                }

                double v = 60.0 / afterPlayBpm;

                // One unit at 200 BPM and rate 1 is 0.3 s, 13230 frames, 26460 bytes.
                int beatFrame = (int) Math.round(mAudioTrack.getSampleRate() * v) * 2;
                int oldSoundFrame = Math.min(sound.length, beatFrame);
                int oldRestFrame = beatFrame - oldSoundFrame;

                // A program entry is queued every unit, tagged with sCurProgram and mCount, at the
                // unit's start frame shifted by OFFSET_BELL.
                synchronized (mProgramSyncs) {
                    mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurProgram, mCount, mCountDownFinished));
                }

                if (mCountDownFinished) {
                    synchronized (mSwingSyncs) {
                        // Only accented units start a swing: pairs last 2 units, other groups 3,
                        // e.g. 600 or 900 ms at 200 BPM.
                        if (swing) { // 2/8 Beat

                            if (accent) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(v * 1000 * 2))); // Todo:sample rateを考慮すべき。
                                } else {
                                    // mWrite + beatFrame, halved, lies one unit into the pair: its
                                    // midpoint.
                                    mSwingSyncs.add(new SwingSyncSaver((mWrite + beatFrame) / 2, (int) Math.round(v * 1000 * 2)));
                                }
                            }

                        } else {

                            if (accent) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(v * 1000 * 3))); // Todo:sample rateを考慮すべき。
                                } else {
                                    // 1.5 units in, the midpoint of a three-unit group.
                                    mSwingSyncs.add(new SwingSyncSaver((int) ((mWrite + beatFrame * 1.5) / 2), (int) Math.round(v * 1000 * 3)));
                                }
                            }
                        }
                    }
                }

                mWrite += mAudioTrack.write(sound, 0, oldSoundFrame);

                // The silence length fixed at the start of the unit is written out in chunks; a
                // tempo change applies from the next unit.
                while (BUFFER_SIZE < oldRestFrame) {
                    mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                    oldRestFrame -= BUFFER_SIZE;
                }
                mWrite += mAudioTrack.write(new byte[oldRestFrame], 0, oldRestFrame);

                mCount++;

                // measure is 0 only when no item was mapped; skipping the modulo then avoids a
                // division by zero.
                if (measure != 0) mCount %= measure;

                checkCountDown();

            }

        }
    };


    /**
     * Six-beat measure with each beat split into two slots, one with voice pattern 9; mCount
     * cycles 0..5. The first slot of beat 0 plays the accent clip with sAddAccent, other first
     * slots the beat clip, second slots the sub clip; count-in plays the count clips on first
     * slots and silence on the rest.
     */
    private final Runnable mRunnable5_1 = new Runnable() {
        @Override
        public void run() {
            int subdivisions;
            // update() at each measure start, and every beat in program mode; true ends the
            // thread.
            while (mPlaying && ((mCount == 0) ? !update() : ((GlobalManager.sPlayMode != 2) || !update()))) {
                float bpm = mBpm;
                if (GlobalManager.sSoundPattern == 9) {
                    subdivisions = 1;
                }
                else {
                    subdivisions = 2;
                }
                for (int i = 0; i < subdivisions; i++) {
                    byte[] sound = Metronome.this.getSoundAccent();
                    byte[] soundBeat = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    if (!Metronome.this.mCountDownFinished) {
                        if (Metronome.this.mCount == 0) {
                            sound = Metronome.this.mSoundCount;
                        }
                        else {
                            sound = Metronome.this.mSoundCount1;
                        }
                    }
                    else {
                        // Every slot except the measure's first takes the beat or sub clip; the
                        // measure's first keeps the accent clip only with sAddAccent.
                        if ((Metronome.this.mCount != 0) || (i != 0)) {
                            sound = (i == 0)? soundBeat : soundSub;
                        }
                        else if (!GlobalManager.sAddAccent) {
                            sound = soundBeat;
                        }
                    }

                    final double interTime = 60.0 / subdivisions;
                    // Bytes per subdivision: frames = (60 / subdivisions) / bpm * sampleRate,
                    // times two bytes per frame. At 120 BPM, 44100 Hz and 2 subdivisions: 30 / 120
                    // * 44100 = 11025 frames = 22050 bytes. Rounding happens before the doubling,
                    // so the count is always even and stays frame-aligned.
                    final int totalBytes = (int) Math.round(interTime / Metronome.this.mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    if (i == 0) {
                        synchronized (Metronome.this.mFlushSyncs) {
                            if (Metronome.this.mWrite > 0) {
                                Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (Metronome.this.mBellSyncs) {
                                if (Metronome.this.mCount == 0) {
                                    Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                                }
                            }
                        }
                        if (Metronome.this.mCountDownFinished) {
                            synchronized (Metronome.this.mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    // totalBytes * subdivisions is the whole beat in bytes, so
                                    // half of it marks the beat's midpoint. At 120 BPM, 44100 Hz
                                    // and 2 subdivisions that is 44100 / 2 = 22050 bytes, or 11025
                                    // frames after the beat start. Because totalBytes is rounded,
                                    // the beat with 3 subdivisions can be off from the real
                                    // midpoint by a few bytes.
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * subdivisions / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            // paddingBytes - remainBytes is the silence already written in this
                            // slot; the new silence minus it is what remains.
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            if (remainBytes < 0) {
                                break;
                            }
                            paddingBytes = newRemainBytes;
                        }
                        if (BUFFER_SIZE >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            remainBytes -= BUFFER_SIZE;
                        }
                    }
                }
                Metronome.this.mCount++;
                // Six beats per measure.
                Metronome.this.mCount %= 6;
                checkCountDown();
            }
        }
    };

    /**
     * Six-beat measure with each beat split into three slots, one with voice pattern 9. At 80 BPM
     * a third of a beat is 20 / 80 s = 0.25 s, 11025 frames, 22050 bytes.
     */
    private final Runnable mRunnable5_2 = new Runnable() {
        @Override
        public void run() {
            int subdivisions;
            while (mPlaying && ((mCount == 0) ? !update() : ((GlobalManager.sPlayMode != 2) || !update()))) {
                float bpm = mBpm;
                if (GlobalManager.sSoundPattern == 9) {
                    subdivisions = 1;
                }
                else {
                    // Three slots per beat unless voice pattern 9 is active.
                    subdivisions = 3;
                }
                for (int i = 0; i < subdivisions; i++) {
                    byte[] sound = Metronome.this.getSoundAccent();
                    byte[] soundBeat = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    if (!Metronome.this.mCountDownFinished) {
                        if (Metronome.this.mCount == 0) {
                            sound = Metronome.this.mSoundCount;
                        }
                        else {
                            sound = Metronome.this.mSoundCount1;
                        }
                    }
                    else {
                        if ((Metronome.this.mCount != 0) || (i != 0)) {
                            sound = (i == 0)? soundBeat : soundSub;
                        }
                        else if (!GlobalManager.sAddAccent) {
                            sound = soundBeat;
                        }
                    }
                    final double interTime = 60.0 / subdivisions;
                    // Three slots of 22050 bytes make the 66150-byte beat at 80 BPM.
                    final int totalBytes = (int) Math.round(interTime / Metronome.this.mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    if (i == 0) {
                        synchronized (Metronome.this.mFlushSyncs) {
                            if (Metronome.this.mWrite > 0) {
                                Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (Metronome.this.mBellSyncs) {
                                if (Metronome.this.mCount == 0) {
                                    Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                                }
                            }
                        }
                        if (Metronome.this.mCountDownFinished) {
                            synchronized (Metronome.this.mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    // Midpoint target: half of the three slots, 33075 bytes,
                                    // halved to 16537 frames past mWrite / 2 once the integer
                                    // division rounds down.
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * subdivisions / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            if (remainBytes < 0) {
                                break;
                            }
                            paddingBytes = newRemainBytes;
                        }
                        if (BUFFER_SIZE >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            remainBytes -= BUFFER_SIZE;
                        }
                    }
                }
                Metronome.this.mCount++;
                Metronome.this.mCount %= 6;
                checkCountDown();
            }
        }
    };

    /**
     * Six-beat measure with each beat split into four slots, one with voice pattern 9. At 80 BPM a
     * quarter beat is 0.1875 s, 8268.75 frames rounded to 8269, 16538 bytes.
     */
    private final Runnable mRunnable5_3 = new Runnable() {
        @Override
        public void run() {
            int subdivisions;
            while (mPlaying && ((mCount == 0) ? !update() : ((GlobalManager.sPlayMode != 2) || !update()))) {
                float bpm = mBpm;
                if (GlobalManager.sSoundPattern == 9) {
                    subdivisions = 1;
                }
                else {
                    // Four slots per beat unless voice pattern 9 is active.
                    subdivisions = 4;
                }
                for (int i = 0; i < subdivisions; i++) {
                    byte[] sound = Metronome.this.getSoundAccent();
                    byte[] soundBeat = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    if (!Metronome.this.mCountDownFinished) {
                        if (Metronome.this.mCount == 0) {
                            sound = Metronome.this.mSoundCount;
                        }
                        else {
                            sound = Metronome.this.mSoundCount1;
                        }
                    }
                    else {
                        if ((Metronome.this.mCount != 0) || (i != 0)) {
                            sound = (i == 0)? soundBeat : soundSub;
                        }
                        else if (!GlobalManager.sAddAccent) {
                            sound = soundBeat;
                        }
                    }
                    final double interTime = 60.0 / subdivisions;
                    // Four rounded slots of 16538 bytes total 66152 bytes at 80 BPM, one frame
                    // more than the undivided beat.
                    final int totalBytes = (int) Math.round(interTime / Metronome.this.mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    if (i == 0) {
                        synchronized (Metronome.this.mFlushSyncs) {
                            if (Metronome.this.mWrite > 0) {
                                Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (Metronome.this.mBellSyncs) {
                                if (Metronome.this.mCount == 0) {
                                    Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                                }
                            }
                        }
                        if (Metronome.this.mCountDownFinished) {
                            synchronized (Metronome.this.mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    // Half of the four slots past mWrite, halved into frames: the
                                    // beat's midpoint.
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * subdivisions / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            if (remainBytes < 0) {
                                break;
                            }
                            paddingBytes = newRemainBytes;
                        }
                        if (BUFFER_SIZE >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            remainBytes -= BUFFER_SIZE;
                        }
                    }
                }
                Metronome.this.mCount++;
                Metronome.this.mCount %= 6;
                checkCountDown();
            }
        }
    };

    /**
     * One beat per pass split into three slots, one with voice pattern 9; mCount stays at the 0
     * set by startStreamThread and update() runs every beat. During count-in the count clip plays
     * on the first slot only. Bells are queued on every beat in repeat mode; no program entries
     * are queued. At 60 BPM a slot is 20 / 60 s, 14700 frames, 29400 bytes.
     */
    private final Runnable mRunnable6_2 = new Runnable() {
        @Override
        public void run() {
            int subdivisions;
            // update() on every beat, since each pass is a whole measure here.
            while (mPlaying && !update()) {
                float bpm = mBpm;
                if (GlobalManager.sSoundPattern == 9) {
                    subdivisions = 1;
                }
                else {
                    subdivisions = 3;
                }
                for (int i = 0; i < subdivisions; i++) {
                    byte[] sound = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    // First slot beat clip, the others sub clip.
                    if (i != 0) {
                        sound = soundSub;
                    }
                    final double interTime = 60.0 / subdivisions;
                    final int totalBytes = (int) Math.round(interTime / Metronome.this.mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    // The count clip replaces all slots' sounds while counting; later slots write
                    // zeros of its clipped length.
                    if (!Metronome.this.mCountDownFinished) {
                        sound = Metronome.this.mSoundCount;
                    }
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    synchronized (Metronome.this.mFlushSyncs) {
                        if (Metronome.this.mWrite > 0 && i == 0) {
                            Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                        }
                    }
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (Metronome.this.mBellSyncs) {
                            if (i == 0) {
                                // Every pass is a measure, so each beat's first slot queues a bell
                                // in repeat mode.
                                Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        synchronized (Metronome.this.mSwingSyncs) {
                            if (i == 0) {
                                if (GlobalManager.sPendulumEnd) {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * subdivisions / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            // Silent later slots during the count-in.
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            if (remainBytes < 0) {
                                break;
                            }
                            paddingBytes = newRemainBytes;
                        }
                        if (BUFFER_SIZE >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            remainBytes -= BUFFER_SIZE;
                        }
                    }
                }
                // mCount is not advanced; it stays 0 for the flush entries and voice choice.
                checkCountDown();
            }
        }
    };

    /**
     * One beat per pass split into six slots, one with voice pattern 9; otherwise as the
     * three-slot single-beat loop. At 60 BPM a sixth of a beat is 10 / 60 s, 7350 frames, 14700
     * bytes.
     */
    private final Runnable mRunnable6_3 = new Runnable() {
        @Override
        public void run() {
            int subdivisions;
            while (mPlaying && !update()) {
                float bpm = mBpm;
                if (GlobalManager.sSoundPattern == 9) {
                    subdivisions = 1;
                }
                else {
                    // Six slots per beat unless voice pattern 9 is active.
                    subdivisions = 6;
                }
                for (int i = 0; i < subdivisions; i++) {
                    byte[] sound = Metronome.this.getSoundBeat();
                    byte[] soundSub = Metronome.this.getSoundSub();
                    if (i != 0) {
                        sound = soundSub;
                    }
                    final double interTime = 60.0 / subdivisions;
                    // Slot bytes at 60 / 6 / mBpm seconds each.
                    final int totalBytes = (int) Math.round(interTime / Metronome.this.mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                    if (!Metronome.this.mCountDownFinished) {
                        sound = Metronome.this.mSoundCount;
                    }
                    final int writeBytes = Math.min(sound.length, totalBytes);
                    int paddingBytes = totalBytes - writeBytes;
                    synchronized (Metronome.this.mFlushSyncs) {
                        if (Metronome.this.mWrite > 0 && i == 0) {
                            Metronome.this.mFlushSyncs.add(new FlushSyncSaver(Metronome.this.mWrite / 2, Metronome.this.mCount));
                        }
                    }
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (Metronome.this.mBellSyncs) {
                            if (i == 0) {
                                // Bell on every beat's first slot in repeat mode.
                                Metronome.this.mBellSyncs.add(new BellSyncSaver(Metronome.this.mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, Metronome.this.mCountDownFinished));
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        synchronized (Metronome.this.mSwingSyncs) {
                            if (i == 0) {
                                if (GlobalManager.sPendulumEnd) {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver(Metronome.this.mWrite / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                                else {
                                    Metronome.this.mSwingSyncs.add(new SwingSyncSaver((Metronome.this.mWrite + totalBytes * subdivisions / 2) / 2, (int)Math.round(60.0 / Metronome.this.mBpm * 1000)));
                                }
                            }
                        }
                    }
                    if (Metronome.this.mCountDownFinished) {
                        Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                    }
                    else {
                        if (i == 0) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(sound, 0, writeBytes);
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[writeBytes], 0, writeBytes);
                        }
                    }
                    int remainBytes = paddingBytes;
                    while (true) {
                        // Tempo changed while padding: rescale the remaining silence to the new tempo
                        if ((GlobalManager.sPlayMode != 2) && (bpm != mBpm)) {
                            int newTotalBytes = (int) Math.round(interTime / mBpm * Metronome.this.mAudioTrack.getSampleRate()) * 2;
                            int newWriteBytes = Math.min(sound.length, newTotalBytes);
                            int newRemainBytes = newTotalBytes - newWriteBytes;
                            remainBytes = newRemainBytes - (paddingBytes - remainBytes);
                            bpm = mBpm;
                            if (remainBytes < 0) {
                                break;
                            }
                            paddingBytes = newRemainBytes;
                        }
                        if (BUFFER_SIZE >= remainBytes) {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[remainBytes], 0, remainBytes);
                            break;
                        }
                        else {
                            Metronome.this.mWrite += Metronome.this.mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            remainBytes -= BUFFER_SIZE;
                        }
                    }
                }
                checkCountDown();
            }
        }
    };


    /**
     * Five half-beat slots per cycle grouped 3 + 2: slots 0 and 3 start groups. update() runs once
     * per cycle and mCount is not used; flush entries carry the slot index 0..4. At 120 BPM a slot
     * is 30 / 120 s, 11025 frames, 22050 bytes, so a cycle is 2.5 beats.
     */
    private final Runnable mRunnable7_7 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                // Returning ends the thread when update() signals the end.
                if (update()) return;

                float keepBpm = mBpm;

                // count is the slot index within the 3 + 2 cycle.
                for (int count = 0; count < 5; count++) {
                    byte[] first, second, third;
                    // With voice pattern 9 the voice follows count % 3: slots 0..4 speak voice1,
                    // voice2, voice3, voice1, voice2, restarting at each group.
                    first = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count % 3) : getSoundAccent();
                    second = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count % 3) : getSoundBeat();
                    third = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count % 3) : getSoundSub();
                    // During counting, group starts play mSoundCount and other slots mSoundCount1,
                    // every slot audible.
                    if (!mCountDownFinished) {
                        first = count == 0 || count == 3 ? mSoundCount : mSoundCount1;
                        second = first;
                    } else if (count == 0) {
                        first = !GlobalManager.sAddAccent ? second : first;
                        second = first;
                    } else {
                        // Group start at slot 3 plays the beat clip; the other non-first slots
                        // play the sub clip.
                        second = count == 3 ? second : third;
                    }

                    // offset is frames per half-beat slot and duration its byte count.
                    double countSec = 30.0 / mBpm;
                    double countFrames = countSec * mAudioTrack.getSampleRate();
                    int offset = (int)Math.round(countFrames);
                    // duration is offset * 2 bytes: 22050 at 120 BPM.
                    int duration = offset * 2;
                    int writeSize1 = Math.min(second.length, duration);
                    int adjustSize = duration - writeSize1;

                    synchronized (mFlushSyncs) {
                        // Every slot queues a flush with its index, so the flash view steps
                        // through 0..4.
                        if (mWrite > 0) mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, count));
                    }
                    if (GlobalManager.sPlayMode == 1) synchronized (mBellSyncs) {
                        if (count == 0) {
                            mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                        }
                    }
                    // Swings start at the two group starts.
                    if (mCountDownFinished) synchronized (mSwingSyncs) {
                        if (count == 0) {
                            // End case: the three-slot group lasts 1.5 beats, 750 ms at 120 BPM.
                            // Midpoint case: mWrite + offset * 6 - duration * 1.5 is mWrite + 3 *
                            // offset bytes, halved, so 1.5 slots into the group, its middle.
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2,
                                        (int)Math.round(60.0 / mBpm * 1000.0 * 1.5)));
                            } else mSwingSyncs.add(new SwingSyncSaver((int)((mWrite + offset * 6 - duration * 1.5) / 2.0), (int)Math.round(30.0 / mBpm * 1000.0 * 2.0)));
                        } else if (count == 3) {
                            // Two-slot group: midpoint case is mWrite + 2 * offset bytes, halved,
                            // one slot in, the group's middle.
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                            } else mSwingSyncs.add(new SwingSyncSaver((mWrite + offset * 4 - duration) / 2, (int)Math.round(30.0 / mBpm * 1000.0 * 2.0)));
                        }
                    }

                    mWrite += mAudioTrack.write(second, 0, writeSize1);

                    // Fill the rest of the beat with silence, re-timing it if the tempo changes meanwhile
                    int writeSizeRemain1 = adjustSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && keepBpm != mBpm) {
                            double countSec2 = 30.0 / mBpm;
                            double countFrames2 = countSec2 * mAudioTrack.getSampleRate();
                            int offset2 = (int)Math.round(countFrames2);
                            int duration2 = offset2 * 2;
                            int writeSize2 = Math.min(second.length, duration2);
                            int adjustSize2 = duration2 - writeSize2;
                            // New silence minus silence already written, recomputed with the
                            // half-beat slot formula.
                            writeSizeRemain1 = adjustSize2 - (adjustSize - writeSizeRemain1);
                            keepBpm = mBpm;
                            if (writeSizeRemain1 < 0) break;
                            adjustSize = adjustSize2;
                        }

                        // Silence goes out in 1024-byte chunks so a tempo change is seen between
                        // chunks, not only after the whole gap.
                        if (BUFFER_SIZE >= writeSizeRemain1) {
                            mWrite += mAudioTrack.write(new byte[writeSizeRemain1], 0, writeSizeRemain1);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            writeSizeRemain1 -= BUFFER_SIZE;
                        }
                    }
                }

                checkCountDown();
            }
        }
    };

    /**
     * Five half-beat slots per cycle grouped 2 + 3: slots 0 and 2 start groups. update() runs once
     * per cycle; flush entries carry the slot index, and mCount is not used.
     */
    private final Runnable mRunnable7_8 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                if (update()) return;

                float keepBpm = mBpm;

                for (int count = 0; count < 5; count++) {
                    byte[] first, second, third;
                    // With voice pattern 9 the voice index is count for slots 0..1 and count - 2
                    // for slots 2..4: voice1, voice2, then voice1, voice2, voice3.
                    first = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count < 2 ? count : count - 2) : getSoundAccent();
                    second = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count < 2 ? count : count - 2) : getSoundBeat();
                    third = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count < 2 ? count : count - 2) : getSoundSub();
                    if (!mCountDownFinished) {
                        // Group starts at slots 0 and 2 get mSoundCount while counting; the others
                        // mSoundCount1.
                        first = count == 0 || count == 2 ? mSoundCount : mSoundCount1;
                        second = first;
                    } else if (count == 0) {
                        first = !GlobalManager.sAddAccent ? second : first;
                        second = first;
                    } else {
                        // Slot 2 starts the second group and takes the beat clip; the rest take
                        // the sub clip.
                        second = count == 2 ? second : third;
                    }

                    double countSec = 30.0 / mBpm;
                    double countFrames = countSec * mAudioTrack.getSampleRate();
                    int offset = (int)Math.round(countFrames);
                    int duration = offset * 2;
                    int writeSize1 = Math.min(second.length, duration);
                    int adjustSize = duration - writeSize1;

                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, count));
                    }
                    if (GlobalManager.sPlayMode == 1) synchronized (mBellSyncs) {
                        if (count == 0) {
                            mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                        }
                    }
                    if (mCountDownFinished) synchronized (mSwingSyncs) {
                        // The two-slot first group swings for one beat; its midpoint lies one slot
                        // in.
                        if (count == 0) {
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                            } else mSwingSyncs.add(new SwingSyncSaver((mWrite + offset * 4 - duration) / 2, (int)Math.round(30.0 / mBpm * 1000.0 * 2.0)));
                        } else if (count == 2) {
                            // The three-slot group swings for 1.5 beats at its end setting; its
                            // midpoint lies 1.5 slots in.
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2,
                                        (int)Math.round(60.0 / mBpm * 1000.0 * 1.5)));
                            } else mSwingSyncs.add(new SwingSyncSaver((int)((mWrite + offset * 6 - duration * 1.5) / 2.0), (int)Math.round(30.0 / mBpm * 1000.0 * 2.0)));
                        }
                    }

                    mWrite += mAudioTrack.write(second, 0, writeSize1);

                    // Fill the rest of the beat with silence, re-timing it if the tempo changes meanwhile
                    int writeSizeRemain1 = adjustSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && keepBpm != mBpm) {
                            double countSec2 = 30.0 / mBpm;
                            double countFrames2 = countSec2 * mAudioTrack.getSampleRate();
                            int offset2 = (int)Math.round(countFrames2);
                            int duration2 = offset2 * 2;
                            int writeSize2 = Math.min(second.length, duration2);
                            int adjustSize2 = duration2 - writeSize2;
                            writeSizeRemain1 = adjustSize2 - (adjustSize - writeSizeRemain1);
                            keepBpm = mBpm;
                            if (writeSizeRemain1 < 0) break;
                            adjustSize = adjustSize2;
                        }

                        if (BUFFER_SIZE >= writeSizeRemain1) {
                            mWrite += mAudioTrack.write(new byte[writeSizeRemain1], 0, writeSizeRemain1);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            writeSizeRemain1 -= BUFFER_SIZE;
                        }
                    }
                }

                checkCountDown();
            }
        }
    };

    /**
     * Two-beat measure for beat pattern 8 with divide pattern 4: mCount alternates 0 and 1.
     * Normally one slot per beat; with voice pattern 9 three slots per beat, each speaking
     * voice1..voice3. Sync entries come from the first slot of each beat.
     */
    private final Runnable mRunnable8_1 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                // update() at each measure start, and every beat in program mode; true returns and
                // ends the thread.
                if (mCount == 0 ? update() : GlobalManager.sPlayMode == 2 ? update() : false) return;

                float keepBpm = mBpm;

                // max slots per beat: 3 with voices, otherwise 1.
                int max = GlobalManager.sSoundPattern == 9 ? 3 : 1;
                for (int count = 0; count < max; count++) {
                    byte[] first, second, third;
                    first = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundAccent();
                    second = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundBeat();
                    third = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundSub();
                    if (!mCountDownFinished) {
                        // While counting, both clip variables take the count clip for this beat.
                        first = mCount == 0 ? mSoundCount : mSoundCount1;
                        second = first;
                    } else if (mCount == 0 && count == 0) {
                        first = !GlobalManager.sAddAccent ? second : first;
                        second = first;
                    } else {
                        second = count == 0 ? second : third;
                    }

                    double countSec = 60.0 / max;
                    // Frames per slot: at 90 BPM with one slot, 60 / 90 s × 44100 = 29400.
                    double countFrames = countSec / mBpm * mAudioTrack.getSampleRate();
                    int offset = (int)Math.round(countFrames);
                    int duration = offset * 2;
                    int writeSize1 = Math.min(second.length, duration);
                    int adjustSize = duration - writeSize1;

                    if (count == 0) {
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                        }
                        if (GlobalManager.sPlayMode == 1) synchronized (mBellSyncs) {
                            if (mCount == 0) {
                                mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                            }
                        }
                        // Midpoint target: offset * max frames is a whole beat, which as bytes is
                        // half the beat.
                        if (mCountDownFinished) synchronized (mSwingSyncs) {
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                            } else mSwingSyncs.add(new SwingSyncSaver((mWrite + offset * max) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                        }
                    }

                    // During counting only the first slot is audible; later slots write zeros of
                    // the same length.
                    if (mCountDownFinished) mWrite += mAudioTrack.write(second, 0, writeSize1);
                    else {
                        if (count == 0) mWrite += mAudioTrack.write(second, 0, writeSize1);
                        else mWrite += mAudioTrack.write(new byte[writeSize1], 0, writeSize1);
                    }

                    // Fill the rest of the beat with silence, re-timing it if the tempo changes meanwhile
                    int writeSizeRemain1 = adjustSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && keepBpm != mBpm) {
                            double countSec2 = 60.0 / max;
                            double countFrames2 = countSec2 / mBpm * mAudioTrack.getSampleRate();
                            int offset2 = (int)Math.round(countFrames2);
                            int duration2 = offset2 * 2;
                            int writeSize2 = Math.min(second.length, duration2);
                            int adjustSize2 = duration2 - writeSize2;
                            writeSizeRemain1 = adjustSize2 - (adjustSize - writeSizeRemain1);
                            keepBpm = mBpm;
                            if (writeSizeRemain1 < 0) break;
                            adjustSize = adjustSize2;
                        }

                        if (BUFFER_SIZE >= writeSizeRemain1) {
                            mWrite += mAudioTrack.write(new byte[writeSizeRemain1], 0, writeSizeRemain1);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            writeSizeRemain1 -= BUFFER_SIZE;
                        }
                    }
                }

                mCount++;
                // Two beats per measure.
                mCount %= 2;

                checkCountDown();
            }
        }
    };

    /**
     * Two-beat measure with each beat split into three slots of 20 / mBpm seconds. With voice
     * pattern 9 the slots speak voice1..voice3; otherwise the first slot plays the beat clip and
     * the others the sub clip. At 90 BPM a slot is 9800 frames, 19600 bytes.
     */
    private final Runnable mRunnable8_2 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                if (mCount == 0 ? update() : GlobalManager.sPlayMode == 2 ? update() : false) return;

                float keepBpm = mBpm;

                // Three slots per beat whatever the sound set.
                int max = 3;
                for (int count = 0; count < max; count++) {
                    byte[] first, second, third;
                    first = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundAccent();
                    second = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundBeat();
                    third = GlobalManager.sSoundPattern == 9 ? getSoundVoice(count) : getSoundSub();
                    if (!mCountDownFinished) {
                        first = mCount == 0 ? mSoundCount : mSoundCount1;
                        second = first;
                    } else if (mCount == 0 && count == 0) {
                        first = !GlobalManager.sAddAccent ? second : first;
                        second = first;
                    } else {
                        second = count == 0 ? second : third;
                    }

                    // 20 / mBpm seconds is a third of a beat.
                    double countSec = 20.0 / mBpm;
                    double countFrames = countSec * mAudioTrack.getSampleRate();
                    int offset = (int)Math.round(countFrames);
                    int duration = offset * 2;
                    int writeSize1 = Math.min(second.length, duration);
                    int adjustSize = duration - writeSize1;

                    if (count == 0) {
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                        }
                        if (GlobalManager.sPlayMode == 1) synchronized (mBellSyncs) {
                            if (mCount == 0) {
                                mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                            }
                        }
                        // offset * 6 / 2 is three slots of frames, a whole beat, which as bytes is
                        // half of it: the beat's midpoint frame.
                        if (mCountDownFinished) synchronized (mSwingSyncs) {
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                            } else mSwingSyncs.add(new SwingSyncSaver((mWrite + offset * 6 / 2) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
                        }
                    }

                    if (mCountDownFinished) mWrite += mAudioTrack.write(second, 0, writeSize1);
                    else {
                        if (count == 0) mWrite += mAudioTrack.write(second, 0, writeSize1);
                        else mWrite += mAudioTrack.write(new byte[writeSize1], 0, writeSize1);
                    }

                    // Fill the rest of the beat with silence, re-timing it if the tempo changes meanwhile
                    int writeSizeRemain1 = adjustSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && keepBpm != mBpm) {
                            double countSec2 = 20.0 / mBpm;
                            double countFrames2 = countSec2 * mAudioTrack.getSampleRate();
                            int offset2 = (int)Math.round(countFrames2);
                            int duration2 = offset2 * 2;
                            int writeSize2 = Math.min(second.length, duration2);
                            int adjustSize2 = duration2 - writeSize2;
                            writeSizeRemain1 = adjustSize2 - (adjustSize - writeSizeRemain1);
                            keepBpm = mBpm;
                            if (writeSizeRemain1 < 0) break;
                            adjustSize = adjustSize2;
                        }

                        if (BUFFER_SIZE >= writeSizeRemain1) {
                            mWrite += mAudioTrack.write(new byte[writeSizeRemain1], 0, writeSizeRemain1);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                            writeSizeRemain1 -= BUFFER_SIZE;
                        }
                    }
                }

                mCount++;
                mCount %= 2;

                checkCountDown();
            }
        }
    };


    /**
     * Two-beat measure with each beat split into six slots, or three with voice pattern 9 speaking
     * voice1..voice3. The first slot of beat 0 plays the accent clip with sAddAccent, other first
     * slots the beat clip, later slots the sub clip. At 60 BPM a sixth of a beat is 7350 frames,
     * 14700 bytes.
     */
    private final Runnable mRunnable8_3 = new Runnable() {
        @Override
        public void run() {
            // update() at each measure start, and every beat in program mode.
            while (mPlaying && ((mCount == 0) ?
                    !update() :
                    GlobalManager.sPlayMode != 2 || !update()))
            {
                float oldTempo = mBpm;

                // 一小節を構成する分割数
                int div = GlobalManager.sSoundPattern == 9 ? 3 : 6;

                // i is the slot within the beat; sync entries come only from slot 0.
                for (int i = 0; i < div; i++) {
                    // 一拍分の音データ. 最初はダウンビート、他はアップビートの音データ
                    final byte[] sound = GlobalManager.sSoundPattern == 9 ?
                        getSoundVoice(i) :
                        getSoundAccent();
                    // 一拍分の音のデータ
                    byte[] beat = GlobalManager.sSoundPattern == 9 ?
                        getSoundVoice(i) :
                        getSoundBeat();
                    // 16部音符のデータ
                    byte[] sub = GlobalManager.sSoundPattern == 9 ?
                        getSoundVoice(i) :
                        getSoundSub();
                    byte[] writeBuf;
                    // Count-in clip by beat: mSoundCount on beat 0, mSoundCount1 on beat 1.
                    if (!mCountDownFinished) {
                        writeBuf = (mCount == 0) ?
                            mSoundCount :
                            mSoundCount1;
                    }
                    else if (mCount == 0 && i == 0) {
                        writeBuf = GlobalManager.sAddAccent ?
                            sound :
                            beat;
                    }
                    else {
                        writeBuf = (i == 0 ?
                            beat :
                            sub);
                    }

                    // 書き込むデータのバイト数(BPMの変化がない場合)
                    double playDur = 60.0 / div;     //拍のdouble表現
                    // Slot bytes: (60 / div) / mBpm seconds times 44100, rounded, doubled.
                    int writeSize = (int) Math.round(
                                    playDur / mBpm
                                    * mAudioTrack.getSampleRate())
                                    * 2;
                    int length = Math.min(writeBuf.length, writeSize);
                    // 損補正用データをあらかじめ作成しておく
                    int pdSize = writeSize - length;

                    if (i == 0) {
                        // flush用同期
                        synchronized (mFlushSyncs) {
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                        }
                        // bell用同期
                        if (GlobalManager.sPlayMode == 1) {
                            synchronized (mBellSyncs) {
                                if (mCount == 0) {
                                    mBellSyncs.add(new BellSyncSaver(
                                        mWrite / 2 /* sizeof(short) */ + OFFSET_BELL,
                                        GlobalManager.sCurRepeat,
                                        mCountDownFinished));
                                }
                            }
                        }
                        if (mCountDownFinished) {
                            synchronized (mSwingSyncs) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                }
                                else {
                                    // writeSize * div / 2 is half the beat in bytes, so the target
                                    // is the beat's midpoint frame.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                        (mWrite + writeSize * div / 2) / 2 /* sizeof(short) */,
                                        (int) Math.round(60.0d / mBpm * 1000d)));
                                }
                            }
                        }
                    }

                    if(mCountDownFinished){
                        mWrite += mAudioTrack.write(writeBuf, 0, length);
                    }
                    else{
                        if (i == 0) {
                            mWrite += mAudioTrack.write(writeBuf, 0, length);
                        }
                        else {
                            mWrite += mAudioTrack.write(new byte[length], 0, length);
                        }
                    }

                    // 損を補正
                    int rest = pdSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && oldTempo != mBpm) {
                            int newSize = (int) Math.round(
                                    playDur / mBpm
                                    * mAudioTrack.getSampleRate())
                                    * 2;
                            int newPdSize = newSize - Math.min(writeBuf.length, newSize);
                            // pdSize - rest is the silence already written in this slot.
                            rest = newPdSize - (pdSize - rest);
                            oldTempo = mBpm;

                            // 負の場合は早送した
                            if (rest < 0) {
                                break;
                            }
                            pdSize = newPdSize;
                        }
                        if (BUFFER_SIZE >= rest) {
                            mWrite += mAudioTrack.write(new byte[rest], 0, rest);
                            break;
                        }
                        mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                        rest -= BUFFER_SIZE;
                    }
                }
                mCount++;
                // Two beats per measure.
                mCount %= 2;

                checkCountDown();
            }
        }
    };

    /**
     * Seven half-beat slots per cycle grouped 3 + 2 + 2, with group starts at slots 0, 3 and 5.
     * update() runs once per cycle, mCount is not used, and flush entries carry the slot index. At
     * 100 BPM a slot is 0.3 s, 13230 frames, 26460 bytes.
     */
    private final Runnable mRunnable9_9 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying && !update()) {
                float oldTempo = mBpm;

                // Seven slots per cycle whatever the sound set.
                int div = 7;

                for (int i = 0; i < div; i++) {
                    // 一拍分の音データ. 最初はダウンビート
                    // 他はアップビートの音データ
                    byte[] sound;
                    // 一拍分の音のデータ
                    byte[] beat;
                    // 16部音符のデータ
                    byte[] sub;

                    // Voice pattern 9 restarts the voice at each group: voice1..voice3,
                    // voice1..voice2, voice1..voice2.
                    if (GlobalManager.sSoundPattern == 9) {
                        // 音声パターンの場合、各拍の音声を使う
                        if (i < 3) {
                            sound = getSoundVoice(i);
                            beat = sound;
                            sub = sound;
                        }
                        else if (i < 5) {
                            sound = getSoundVoice(i - 3);
                            beat = sound;
                            sub = sound;
                        }
                        else {
                            sound = getSoundVoice(i - 5);
                            beat = sound;
                            sub = sound;
                        }
                    }
                    else {
                        sound = getSoundAccent();
                        beat = getSoundBeat();
                        sub = getSoundSub();
                    }

                    byte[] writeBuf;
                    // While counting, group starts play mSoundCount and the rest mSoundCount1.
                    if (!mCountDownFinished) {
                        writeBuf = (i == 0 || i == 3 || i == 5) ?
                            mSoundCount :
                            mSoundCount1;
                    }
                    else if (i == 0) {
                        // Slot 0 plays the accent clip with sAddAccent, else the beat clip.
                        writeBuf = GlobalManager.sAddAccent ?
                            sound :
                            beat;
                    }
                    else {
                        // Other group starts play the beat clip, slots inside groups the sub clip.
                        writeBuf = (i == 3 || i == 5) ?
                            beat :
                            sub;
                    }


                    // 書き込むデータのバイト数(BPMの変化がない場合)
                    int sampleNum = (int) Math.round(
                            30.0 / mBpm
                            * mAudioTrack.getSampleRate());
                    // Bytes per half-beat slot; sampleNum keeps the frame count for the swing
                    // targets.
                    int writeSize = sampleNum * 2;
                    int length = Math.min(writeBuf.length, writeSize);
                    // 損補正用データをあらかじめ作成しておく
                    int pdSize = writeSize - length;

                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) {
                            // Every slot queues a flush entry tagged with its index 0..6.
                            mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, i));
                        }
                    }

                    // bell用同期
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (mBellSyncs) {
                            if (i == 0) {
                                mBellSyncs.add(new BellSyncSaver(
                                        mWrite / 2 /* sizeof(short) */ + OFFSET_BELL,
                                        GlobalManager.sCurRepeat,
                                        mCountDownFinished));
                            }
                        }
                    }
                    // Swings start at each group: 1.5 beats for the three-slot group at its end
                    // setting, one beat for the pairs.
                    if (mCountDownFinished) {
                        synchronized (mSwingSyncs) {
                            if (i == 0) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d * 1.5d)));
                                }
                                else {
                                    // Midpoint of the three-slot group: sampleNum * 6 - writeSize
                                    // * 1.5 is three slots of frames as bytes, so 1.5 slots after
                                    // the group start.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (int) ((mWrite
                                            + sampleNum * 6
                                            - writeSize * 1.5d) / 2d),
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 3) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                }
                                else {
                                    // Midpoint of a pair: sampleNum * 4 - writeSize is two slots
                                    // of frames as bytes, one slot after the group start.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                            + sampleNum * 4
                                            - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 5) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                }
                                else {
                                    // The last pair uses the same one-slot midpoint offset.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                            + sampleNum * 4
                                            - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                        }
                    }

                    mWrite += mAudioTrack.write(writeBuf, 0, length);

                    // 損を補正
                    int rest = pdSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && oldTempo != mBpm) {
                            int newSize = (int) Math.round(
                                    30.0 / mBpm
                                    * mAudioTrack.getSampleRate())
                                    * 2;
                            int newPdSize = newSize - Math.min(writeBuf.length, newSize);
                            rest = newPdSize - (pdSize - rest);
                            oldTempo = mBpm;

                            // 負の場合は早送した
                            if (rest < 0) {
                                break;
                            }
                            pdSize = newPdSize;
                        }
                        if (BUFFER_SIZE >= rest) {
                            mWrite += mAudioTrack.write(new byte[rest], 0, rest);
                            break;
                        }
                        mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                        rest -= BUFFER_SIZE;
                    }
                }
                checkCountDown();
            }
        }
    };

    /**
     * Seven half-beat slots per cycle grouped 2 + 3 + 2, with group starts at slots 0, 2 and 5;
     * otherwise the same as the 3 + 2 + 2 loop.
     */
    private final Runnable mRunnable9_10 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying && !update()) {
                float oldTempo = mBpm;

                int div = 7;

                for (int i = 0; i < div; i++) {
                    // 一拍分の音データ. 最初はダウンビート
                    // 他はアップビートの音データ
                    byte[] sound;
                    // 一拍分の音のデータ
                    byte[] beat;
                    // 16部音符のデータ
                    byte[] sub;

                    // Voice pattern 9 restarts the voice at each group: voice1..voice2,
                    // voice1..voice3, voice1..voice2.
                    if (GlobalManager.sSoundPattern == 9)
                    {
                        // 音声パターンの場合、各拍の音声を使う
                        if (i < 2) {
                            sound = getSoundVoice(i);
                            beat = sound;
                            sub = sound;
                        }
                        else if (i < 5) {
                            sound = getSoundVoice(i - 2);
                            beat = sound;
                            sub = sound;
                        }
                        else {
                            sound = getSoundVoice(i - 5);
                            beat = sound;
                            sub = sound;
                        }
                    }
                    else {
                        sound = getSoundAccent();
                        beat = getSoundBeat();
                        sub = getSoundSub();
                    }

                    // Count用処理
                    byte[] writeBuf;
                    if (!mCountDownFinished) {
                        // Count-in: group starts at slots 0, 2 and 5 play mSoundCount.
                        writeBuf = (i == 0 || i == 2 || i == 5) ?
                                mSoundCount :
                                mSoundCount1;
                    }
                    else if (i == 0) {
                        writeBuf = GlobalManager.sAddAccent ?
                                sound :
                                beat;
                    }
                    else {
                        writeBuf = (i == 2 || i == 5) ?
                                beat :
                                sub;
                    }


                    // 書き込むデータのバイト数(BPMの変化がない場合)
                    int sampleNum = (int) Math.round(
                            30.0 / mBpm
                                    * mAudioTrack.getSampleRate());
                    int writeSize = sampleNum * 2;
                    int length = Math.min(writeBuf.length, writeSize);
                    // 損補正用データをあらかじめ作成しておく
                    int pdSize = writeSize - length;

                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) {
                            mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, i));
                        }
                    }

                    // bell用同期
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (mBellSyncs) {
                            if (i == 0) {
                                mBellSyncs.add(new BellSyncSaver(
                                        mWrite / 2 /* sizeof(short) */ + OFFSET_BELL,
                                        GlobalManager.sCurRepeat,
                                        mCountDownFinished));
                            }
                        }
                    }

                    if (mCountDownFinished) {
                        synchronized (mSwingSyncs) {
                            if (i == 0) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                } else {
                                    // First pair: midpoint one slot in, swing of one beat.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                                    + sampleNum * 4
                                                    - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 2) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d * 1.5d)));
                                } else {
                                    // Three-slot group starting at slot 2: midpoint 1.5 slots in,
                                    // and 1.5 beats at its end setting.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (int) ((mWrite
                                                    + sampleNum * 6
                                                    - writeSize * 1.5d) / 2d),
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 5) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                                    + sampleNum * 4
                                                    - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                        }
                    }

                    mWrite += mAudioTrack.write(writeBuf, 0, length);

                    // 損を補正
                    int rest = pdSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && oldTempo != mBpm) {
                            int newSize = (int) Math.round(
                                    30.0 / mBpm
                                            * mAudioTrack.getSampleRate())
                                    * 2;
                            int newPdSize = newSize - Math.min(writeBuf.length, newSize);
                            rest = newPdSize - (pdSize - rest);
                            oldTempo = mBpm;

                            // 負の場合は早送した
                            if (rest < 0) {
                                break;
                            }
                            pdSize = newPdSize;
                        }
                        if (BUFFER_SIZE >= rest) {
                            mWrite += mAudioTrack.write(new byte[rest], 0, rest);
                            break;
                        }
                        mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                        rest -= BUFFER_SIZE;
                    }
                }
                checkCountDown();
            }
        }
    };

    /**
     * Seven half-beat slots per cycle grouped 2 + 2 + 3, with group starts at slots 0, 2 and 4;
     * otherwise the same as the other seven-slot loops.
     */
    private final Runnable mRunnable9_11 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying && !update()) {
                float oldTempo = mBpm;

                int div = 7;

                for (int i = 0; i < div; i++) {
                    // 一拍分の音データ. 最初はダウンビート
                    // 他はアップビートの音データ
                    byte[] sound;
                    // 一拍分の音のデータ
                    byte[] beat;
                    // 16部音符のデータ
                    byte[] sub;

                    // Voice pattern 9 restarts the voice at each group: voice1..voice2,
                    // voice1..voice2, voice1..voice3.
                    if (GlobalManager.sSoundPattern == 9) {
                        // 音声パターンの場合、各拍の音声を使う
                        if (i < 2) {
                            sound = getSoundVoice(i);
                            beat = sound;
                            sub = sound;
                        } else if (i < 4) {
                            sound = getSoundVoice(i - 2);
                            beat = sound;
                            sub = sound;
                        } else {
                            sound = getSoundVoice(i - 4);
                            beat = sound;
                            sub = sound;
                        }
                    } else {
                        sound = getSoundAccent();
                        beat = getSoundBeat();
                        sub = getSoundSub();
                    }

                    // Count clips at group starts 0, 2 and 4, mSoundCount1 elsewhere.
                    byte[] writeBuf;
                    if (!mCountDownFinished) {
                        // Count用処理
                        writeBuf = (i == 0 || i == 2 || i == 4) ?
                                mSoundCount :
                                mSoundCount1;
                    } else if (i == 0) {
                        // Click初回時処理
                        writeBuf = GlobalManager.sAddAccent ?
                                sound :
                                beat;
                    } else {
                        // 最初の拍以外
                        writeBuf = (i == 2 || i == 4) ?
                                beat :
                                sub;
                    }


                    // 書き込むデータのバイト数(BPMの変化がない場合)
                    int sampleNum = (int) Math.round(
                            30.0 / mBpm
                                    * mAudioTrack.getSampleRate());
                    int writeSize = sampleNum * 2;
                    int length = Math.min(writeBuf.length, writeSize);
                    // 損補正用データをあらかじめ作成しておく
                    int pdSize = writeSize - length;

                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) {
                            mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, i));
                        }
                    }

                    // bell用同期
                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (mBellSyncs) {
                            if (i == 0) {
                                mBellSyncs.add(new BellSyncSaver(
                                        mWrite / 2 /* sizeof(short) */ + OFFSET_BELL,
                                        GlobalManager.sCurRepeat,
                                        mCountDownFinished));
                            }
                        }
                    }

                    if (mCountDownFinished) {
                        synchronized (mSwingSyncs) {
                            if (i == 0) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                } else {
                                    // First pair: midpoint one slot in.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                                    + sampleNum * 4
                                                    - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 2) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d)));
                                } else {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (mWrite
                                                    + sampleNum * 4
                                                    - writeSize) / 2,
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                            else if (i == 4) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            mWrite / 2 /* sizeof(short) */,
                                            (int) Math.round(60.0d / mBpm * 1000d * 1.5d)));
                                } else {
                                    // Final three-slot group: midpoint 1.5 slots in, and 1.5 beats
                                    // at its end setting.
                                    mSwingSyncs.add(new SwingSyncSaver(
                                            (int) ((mWrite
                                                    + sampleNum * 6
                                                    - writeSize * 1.5d) / 2d),
                                            (int) Math.round(30.0d / mBpm * 1000d * 2d)));
                                }
                            }
                        }
                    }

                    mWrite += mAudioTrack.write(writeBuf, 0, length);

                    // 損を補正
                    int rest = pdSize;
                    while (true) {
                        if (GlobalManager.sPlayMode != 2 && oldTempo != mBpm) {
                            int newSize = (int) Math.round(
                                    30.0 / mBpm
                                            * mAudioTrack.getSampleRate())
                                    * 2;
                            int newPdSize = newSize - Math.min(writeBuf.length, newSize);
                            rest = newPdSize - (pdSize - rest);
                            oldTempo = mBpm;

                            // 負の場合は早送した
                            if (rest < 0) {
                                break;
                            }
                            pdSize = newPdSize;
                        }
                        if (BUFFER_SIZE >= rest) {
                            mWrite += mAudioTrack.write(new byte[rest], 0, rest);
                            break;
                        }
                        mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                        rest -= BUFFER_SIZE;
                    }
                }
                checkCountDown();
            }
        }
    };


    /**
     * Three-beat measure for beat pattern 10 with divide pattern 4: mCount cycles 0..2. Normally
     * one slot per beat; with voice pattern 9 three slots per beat speaking voice1..voice3. Sync
     * entries come from the first slot of each beat.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable mRunnable10_1 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                // update() at each measure start, and every beat in program mode; a true result
                // breaks out below.
                if (mCount == 0 ? !update() : GlobalManager.sPlayMode != 2 || !update()) {
                    float bpm = mBpm;
                    // One slot unless voice pattern 9 asks for three.
                    int num_sound = 1;
                    if (GlobalManager.sSoundPattern == 9) {
                        num_sound = 3;
                    }
                    for (int sound_i = 0; sound_i < num_sound; sound_i++) {
                        byte[] sound;
                        if (GlobalManager.sSoundPattern == 9) {
                            sound = getSoundVoice(sound_i);
                        } else {
                            sound = getSoundAccent();
                        }

                        byte[] soundBeat;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundBeat = getSoundVoice(sound_i);
                        } else {
                            soundBeat = getSoundBeat();
                        }

                        byte[] soundSub;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundSub = getSoundVoice(sound_i);
                        } else {
                            soundSub = getSoundSub();
                        }

                        // While counting, mSoundCount on beat 0 and mSoundCount1 on the others.
                        if (!mCountDownFinished) {
                            if (mCount == 0) {
                                sound = mSoundCount;
                            } else {
                                sound = mSoundCount1;
                            }
                        } else {
                            // Measure's first slot: accent with sAddAccent, else beat; later slots
                            // of a beat switch to the sub clip.
                            if (mCount == 0 && sound_i == 0) {
                                if (!GlobalManager.sAddAccent)
                                    sound = soundBeat;
                            } else {
                                if (sound_i != 0)
                                    soundBeat = soundSub;
                                sound = soundBeat;
                            }
                        }
                        double push_time = 60.0 / num_sound;
                        // Slot bytes: at 120 BPM with one slot, 0.5 s, 22050 frames, 44100 bytes.
                        int push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                        int write = Math.min(sound.length, push);
                        int pad = push - write;
                        if (sound_i == 0) {
                            synchronized (mFlushSyncs) {
                                if (mWrite > 0)
                                    mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                            if (GlobalManager.sPlayMode == 1) {
                                synchronized (mBellSyncs) {
                                    if (mCount == 0) {
                                        mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                                    }
                                }
                            }
                            // Swings start at beat starts only.
                            if (mCountDownFinished) {
                                synchronized (mSwingSyncs) {
                                    if (GlobalManager.sPendulumEnd)
                                        mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60d / mBpm * 1000d)));

                                    else
                                        mSwingSyncs.add(new SwingSyncSaver((mWrite + num_sound * push / 2) / 2, (int) Math.round(60d / mBpm * 1000d)));
                                }

                            }
                        }
                        if (mCountDownFinished) {
                            mWrite += mAudioTrack.write(sound, 0, write);
                        } else {
                            if (sound_i == 0) {
                                mWrite += mAudioTrack.write(sound, 0, write);
                            } else {
                                mWrite += mAudioTrack.write(new byte[write], 0, write);
                            }
                        }
                        // Fill the rest of the beat with silence, rescaling it if the tempo changes
                        int pad_first = pad;
                        while (true) {
                            if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
                                push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                                int new_pad = push - Math.min(sound.length, push);
                                // pad_first - pad is the silence already written; new silence
                                // minus it remains.
                                pad = new_pad - (pad_first - pad);
                                bpm = mBpm;
                                if (pad < 0) {
                                    break;
                                }
                                pad_first = new_pad;
                            }
                            if (BUFFER_SIZE >= pad) {
                                mWrite += mAudioTrack.write(new byte[pad], 0, pad);
                                break;
                            } else {
                                mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                                pad -= BUFFER_SIZE;
                            }
                        }
                    }
                    mCount++;
                    mCount %= 3;
                    checkCountDown();
                } else {
                    break;
                }
            }
        }
    };
    /**
     * Three-beat measure with each beat split into three slots of 20 / mBpm seconds. With voice
     * pattern 9 the slots speak voice1..voice3; otherwise the measure's first slot plays the
     * accent or beat clip and later slots the sub clip. At 120 BPM a slot is 7350 frames, 14700
     * bytes.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable mRunnable10_2 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                if (mCount == 0 ? !update() : GlobalManager.sPlayMode != 2 || !update()) {
                    float bpm = mBpm;
                    // Three slots per beat whatever the sound set.
                    int num_sound = 3;
                    for (int sound_i = 0; sound_i < num_sound; sound_i++) {
                        byte[] sound;
                        if (GlobalManager.sSoundPattern == 9) {
                            sound = getSoundVoice(sound_i);
                        } else {
                            sound = getSoundAccent();
                        }
                        byte[] soundBeat;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundBeat = getSoundVoice(sound_i);
                        } else {
                            soundBeat = getSoundBeat();
                        }
                        byte[] soundSub;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundSub = getSoundVoice(sound_i);
                        } else {
                            soundSub = getSoundSub();
                        }

                        // The written clip is soundBeat; it is set to the count clip while
                        // counting.
                        if (!mCountDownFinished) {
                            if (mCount == 0) {
                                sound = mSoundCount;
                            } else {
                                sound = mSoundCount1;
                            }
                            soundBeat = sound;
                        } else {
                            if (mCount == 0 && sound_i == 0) {
                                if (!GlobalManager.sAddAccent)
                                    sound = soundBeat;
                                soundBeat = sound;
                            } else {
                                if (sound_i != 0)
                                    soundBeat = soundSub;
                            }
                        }
                        // 20 seconds per minute of tempo: a third of a beat.
                        double push_time = 20d;
                        int push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                        int write = Math.min(soundBeat.length, push);
                        int pad = push - write;
                        if (sound_i == 0) {
                            synchronized (mFlushSyncs) {
                                if (mWrite > 0)
                                    mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                            if (GlobalManager.sPlayMode == 1) {
                                synchronized (mBellSyncs) {
                                    if (mCount == 0) {
                                        mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                                    }
                                }
                            }
                            if (mCountDownFinished) {
                                synchronized (mSwingSyncs) {
                                    if (GlobalManager.sPendulumEnd)
                                        mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60d / mBpm * 1000d)));

                                    else
                                        mSwingSyncs.add(new SwingSyncSaver((mWrite + num_sound * push / 2) / 2, (int) Math.round(60d / mBpm * 1000d)));
                                }
                            }
                        }
                        if (mCountDownFinished) {
                            // Writes soundBeat, whichever clip it ended up holding.
                            mWrite += mAudioTrack.write(soundBeat, 0, write);
                        } else {
                            if (sound_i == 0) {
                                mWrite += mAudioTrack.write(soundBeat, 0, write);
                            } else {
                                mWrite += mAudioTrack.write(new byte[write], 0, write);
                            }
                        }

                        // Fill the rest of the beat with silence, rescaling it if the tempo changes
                        int pad_first = pad;
                        while (true) {
                            if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
                                push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                                int new_pad = push - Math.min(soundBeat.length, push);
                                pad = new_pad - (pad_first - pad);
                                bpm = mBpm;
                                if (pad < 0) {
                                    break;
                                }
                                pad_first = new_pad;
                            }
                            if (BUFFER_SIZE >= pad) {
                                mWrite += mAudioTrack.write(new byte[pad], 0, pad);
                                break;
                            } else {
                                mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                                pad -= BUFFER_SIZE;
                            }
                        }
                    }
                    mCount++;
                    mCount %= 3;
                    checkCountDown();
                } else {
                    break;
                }
            }
        }
    };

    /**
     * Three-beat measure with each beat split into six slots, or three with voice pattern 9. At
     * 120 BPM a sixth of a beat is 10 / 120 s, 3675 frames, 7350 bytes.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable mRunnable10_3 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                if (mCount == 0 ? !update() : GlobalManager.sPlayMode != 2 || !update()) {
                    float bpm = mBpm;
                    // Six slots per beat, three with voice pattern 9.
                    int num_sound = 3 * 2;
                    if (GlobalManager.sSoundPattern == 9) {
                        num_sound = 3;
                    }
                    for (int sound_i = 0; sound_i < num_sound; sound_i++) {
                        byte[] sound;
                        if (GlobalManager.sSoundPattern == 9) {
                            sound = getSoundVoice(sound_i);
                        } else {
                            sound = getSoundAccent();
                        }
                        byte[] soundBeat;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundBeat = getSoundVoice(sound_i);
                        } else {
                            soundBeat = getSoundBeat();
                        }
                        byte[] soundSub;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundSub = getSoundVoice(sound_i);
                        } else {
                            soundSub = getSoundSub();
                        }

                        if (!mCountDownFinished) {
                            if (mCount == 0) {
                                sound = mSoundCount;
                            } else {
                                sound = mSoundCount1;
                            }
                        } else {
                            if (mCount == 0 && sound_i == 0) {
                                if (!GlobalManager.sAddAccent)
                                    sound = soundBeat;
                            } else {
                                if (sound_i != 0)
                                    soundBeat = soundSub;
                                sound = soundBeat;
                            }
                        }
                        double push_time = 60.0 / num_sound;
                        // Six slots of 7350 bytes make the 44100-byte beat at 120 BPM.
                        int push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                        int write = Math.min(sound.length, push);
                        int pad = push - write;
                        if (sound_i == 0) {
                            synchronized (mFlushSyncs) {
                                if (mWrite > 0)
                                    mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                            if (GlobalManager.sPlayMode == 1) {
                                synchronized (mBellSyncs) {
                                    if (mCount == 0) {
                                        mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                                    }
                                }
                            }
                            if (mCountDownFinished) {
                                synchronized (mSwingSyncs) {
                                    if (GlobalManager.sPendulumEnd)
                                        mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60d / mBpm * 1000d)));

                                    else
                                        mSwingSyncs.add(new SwingSyncSaver((mWrite + num_sound * push / 2) / 2, (int) Math.round(60d / mBpm * 1000d)));
                                }
                            }
                        }
                        if (mCountDownFinished) {
                            mWrite += mAudioTrack.write(sound, 0, write);
                        } else {
                            if (sound_i == 0) {
                                mWrite += mAudioTrack.write(sound, 0, write);
                            } else {
                                mWrite += mAudioTrack.write(new byte[write], 0, write);
                            }
                        }

                        // Fill the rest of the beat with silence, rescaling it if the tempo changes
                        int pad_first = pad;
                        while (true) {
                            if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
                                push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                                int new_pad = push - Math.min(sound.length, push);
                                pad = new_pad - (pad_first - pad);
                                bpm = mBpm;
                                if (pad < 0) {
                                    break;
                                }
                                pad_first = new_pad;
                            }
                            if (BUFFER_SIZE >= pad) {
                                mWrite += mAudioTrack.write(new byte[pad], 0, pad);
                                break;
                            } else {
                                mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                                pad -= BUFFER_SIZE;
                            }
                        }
                    }
                    mCount++;
                    mCount %= 3;
                    checkCountDown();
                } else {
                    break;
                }
            }
        }
    };

    /**
     * Four-beat measure for beat pattern 11 with divide pattern 4: mCount cycles 0..3, one slot
     * per beat, or three voiced slots with voice pattern 9. At 60 BPM a beat is 44100 frames,
     * 88200 bytes.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Runnable mRunnable11_1 = new Runnable() {
        @Override
        public void run() {
            while (mPlaying) {
                if (mCount == 0 ? !update() : GlobalManager.sPlayMode != 2 || !update()) {
                    float bpm = mBpm;
                    // One slot unless voice pattern 9 asks for three.
                    int num_sound = 1;
                    if (GlobalManager.sSoundPattern == 9) {
                        num_sound = 3;
                    }
                    for (int sound_i = 0; sound_i < num_sound; sound_i++) {
                        byte[] sound;
                        if (GlobalManager.sSoundPattern == 9) {
                            sound = getSoundVoice(sound_i);
                        } else {
                            sound = getSoundAccent();
                        }
                        byte[] soundBeat;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundBeat = getSoundVoice(sound_i);
                        } else {
                            soundBeat = getSoundBeat();
                        }
                        byte[] soundSub;
                        if (GlobalManager.sSoundPattern == 9) {
                            soundSub = getSoundVoice(sound_i);
                        } else {
                            soundSub = getSoundSub();
                        }

                        if (!mCountDownFinished) {
                            if (mCount == 0) {
                                sound = mSoundCount;
                            } else {
                                sound = mSoundCount1;
                            }
                        } else {
                            if (mCount == 0 && sound_i == 0) {
                                if (!GlobalManager.sAddAccent)
                                    sound = soundBeat;
                            } else {
                                if (sound_i != 0)
                                    soundBeat = soundSub;
                                sound = soundBeat;
                            }
                        }
                        double push_time = 60.0 / num_sound;
                        int push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                        int write = Math.min(sound.length, push);
                        int pad = push - write;
                        if (sound_i == 0) {
                            synchronized (mFlushSyncs) {
                                if (mWrite > 0)
                                    mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                            }
                            if (GlobalManager.sPlayMode == 1) {
                                synchronized (mBellSyncs) {
                                    if (mCount == 0) {
                                        mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
                                    }
                                }
                            }
                            if (mCountDownFinished) {
                                synchronized (mSwingSyncs) {
                                    if (GlobalManager.sPendulumEnd)
                                        mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(60d / mBpm * 1000d)));

                                    else
                                        mSwingSyncs.add(new SwingSyncSaver((mWrite + num_sound * push / 2) / 2, (int) Math.round(60d / mBpm * 1000d)));
                                }
                            }
                        }
                        if (mCountDownFinished) {
                            mWrite += mAudioTrack.write(sound, 0, write);
                        } else {
                            if (sound_i == 0) {
                                mWrite += mAudioTrack.write(sound, 0, write);
                            } else {
                                mWrite += mAudioTrack.write(new byte[write], 0, write);
                            }
                        }
                        // Fill the rest of the beat with silence, rescaling it if the tempo changes
                        int pad_first = pad;
                        while (true) {
                            if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
                                push = 2 * ((int) Math.round((push_time / mBpm) * mAudioTrack.getSampleRate()));
                                int new_pad = push - Math.min(sound.length, push);
                                pad = new_pad - (pad_first - pad);
                                bpm = mBpm;
                                if (pad < 0) {
                                    break;
                                }
                                pad_first = new_pad;
                            }
                            if (BUFFER_SIZE >= pad) {
                                mWrite += mAudioTrack.write(new byte[pad], 0, pad);
                                break;
                            } else {
                                mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
                                pad -= BUFFER_SIZE;
                            }
                        }
                    }
                    mCount++;
                    // Four beats per measure.
                    mCount %= 4;
                    checkCountDown();
                } else {
                    break;
                }
            }
        }
    };


	/**
	 * Runs on the check thread at urgent-audio priority. Each pass estimates the playing frame
	 * mPos and looks at the head of each of the four queues: a null head is dropped, a due head
	 * fires its event and is dropped, and a future head's frame feeds nextSyncPos. If nothing
	 * fired, the thread sleeps via waitForNextSync; otherwise it loops again at once, so a backlog
	 * of due entries drains quickly. Each queue handles at most one entry per pass.
	 */
	private final Runnable mRunnableCheckPos = new Runnable() {
        public void run() {
        	boolean doEvent;
        	long nextSyncPos;
        	// Raises this thread's priority so events are not delayed behind ordinary work.
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); // Priority
        	while (mPlaying) {
        		doEvent = false;
        		// Elapsed nanoseconds × 44100 / 1e9: 0.5 s after play() gives frame 22050,
        		// directly comparable with mWrite / 2 targets.
        		mPos = (long)(((System.nanoTime() - mStartTime) * 44100) / 1000000000.0);
        		nextSyncPos = Long.MAX_VALUE;

        		synchronized(mSwingSyncs) {
	        		if (mSwingSyncs.size()==0) {
	        			// do nothing
	        		} else if (mSwingSyncs.get(0)==null) {
	        			mSwingSyncs.remove(0);
	        			doEvent = true;
	        		} else {
						// Keeps the polling loop alive if the swing call throws; the entry is dropped.
						try {
							if (mPos<mSwingSyncs.get(0).getPos()) {
			        			// nextSyncPos holds the earliest pending target position in frames.
			        			// It stays Long.MAX_VALUE when no list has a future entry.
			        			nextSyncPos = Math.min(nextSyncPos, mSwingSyncs.get(0).getPos());
			        		} else {
			        			// The pendulum is moved only when the activity and its view exist;
			        			// the entry is dropped either way.
			        			if (MainActivity.sActivity!=null && MainActivity.sActivity.getPendulumView()!=null) {
			        				MainActivity.sActivity.getPendulumView().swing(mSwingSyncs.get(0).getDuration());
			        			}
			        			mSwingSyncs.remove(0);
		        				doEvent = true;
		        			}
						} catch (Exception e) {
							e.printStackTrace();
							mSwingSyncs.remove(0);
						}
	        		}
        		}

        		synchronized(mFlushSyncs) {
	        		if (mFlushSyncs.size()==0) {
	        			// do nothing
	        		} else if (mFlushSyncs.get(0)==null) {
	        			mFlushSyncs.remove(0);
	        			doEvent = true;
	        		} else {
	        			// Future head: only its frame is noted for the sleep length.
	        			if (mPos<mFlushSyncs.get(0).getPos()) {
	        				nextSyncPos = Math.min(nextSyncPos, mFlushSyncs.get(0).getPos());
	        			} else {
	        				if (MainActivity.sActivity!=null && MainActivity.sActivity.getFlashView()!=null) {
	        					MainActivity.sActivity.getFlashView().setCount(mFlushSyncs.get(0).getCount());
	        				}
	        				// Passes the beat count to the service's flush(), after the flash view
	        				// has been updated when present.
	        				mService.flush(mFlushSyncs.get(0).getCount());
	        				mFlushSyncs.remove(0);
	        				doEvent = true;
	        			}
	        		}
        		}

        		synchronized(mBellSyncs) {
	        		if (mBellSyncs.size()==0) {
	        			// do nothing
	        		} else if (mBellSyncs.get(0)==null) {
	        			mBellSyncs.remove(0);
	        			doEvent = true;
	        		} else {
	        			if (mPos<mBellSyncs.get(0).getPos()) {
	        				nextSyncPos = Math.min(nextSyncPos, mBellSyncs.get(0).getPos());
	        			} else {
	        				// Bell events carry the repeat number and whether the count-in was
	        				// over when the beat was written.
	        				mService.playBell(mBellSyncs.get(0).getRepeatCount(), mBellSyncs.get(0).isCountDownFinished());
	        				mBellSyncs.remove(0);
	        				doEvent = true;
	        			}
	        		}
        		}

        		synchronized(mProgramSyncs) {
	        		if (mProgramSyncs.size()==0) {
	        			// do nothing
	        		} else if (mProgramSyncs.get(0)==null) {
	        			mProgramSyncs.remove(0);
	        			doEvent = true;
	        		} else {
	        			if (mPos<mProgramSyncs.get(0).getPos()) {
	        				nextSyncPos = Math.min(nextSyncPos, mProgramSyncs.get(0).getPos());
	        			} else {
	        				if (MainActivity.sActivity!=null && MainActivity.sActivity.getFlashView()!=null) {
	        					MainActivity.sActivity.getFlashView().setCount(mProgramSyncs.get(0).getCount());
	        				}
	        				// Passes the entry's stored values and count-in state to the service;
	        				// update() queues an entry with count -1 when the program ends without
	        				// repeat.
	        				mService.updateProgram(mProgramSyncs.get(0).getRepeatCount(), mProgramSyncs.get(0).getCount(), mProgramSyncs.get(0).isCountDownFinished());
	        				mProgramSyncs.remove(0);
	        				doEvent = true;
	        			}
	        		}
        		}

        		// sleep only when no event was handled in this pass
        		if (!doEvent) {
        			// Only when no queue fired; sleeps until about the next due frame, between 1
        			// and 4 ms.
        			waitForNextSync(nextSyncPos);
        		}
        	}
        }
	};
	/**
	 * Service that created this metronome; supplies resources for readAudioData and receives
	 * flush, bell and program events from the check thread.
	 */
	private final ForegroundService mService;
	/**
	 * Preloaded PCM of each sound set, three clips per set: Accent for accented first beats, Beat
	 * for beats, Sub for subdivisions. getSoundAccent, getSoundBeat and getSoundSub pick a set by
	 * sSoundPattern.
	 */
	private final byte[] mSoundMet1Accent;
	private final byte[] mSoundMet1Beat;
	private final byte[] mSoundMet1Sub;
	private final byte[] mSoundMet2Accent;
	private final byte[] mSoundMet2Beat;
	private final byte[] mSoundMet2Sub;
	private final byte[] mSoundMet3Accent;
	private final byte[] mSoundMet3Beat;
	private final byte[] mSoundMet3Sub;
	private final byte[] mSoundMet4Accent;
	private final byte[] mSoundMet4Beat;
	private final byte[] mSoundMet4Sub;
	private final byte[] mSoundWoodAccent;
	private final byte[] mSoundWoodBeat;
	private final byte[] mSoundWoodSub;
	private final byte[] mSoundDrumsAccent;
	private final byte[] mSoundDrumsBeat;
	private final byte[] mSoundDrumsSub;
	private final byte[] mSoundDigital1Accent;
	private final byte[] mSoundDigital1Beat;
	private final byte[] mSoundDigital1Sub;
	private final byte[] mSoundDigital2Accent;
	private final byte[] mSoundDigital2Beat;
	private final byte[] mSoundDigital2Sub;
	private final byte[] mSoundTaikoAccent;
	private final byte[] mSoundTaikoBeat;
	private final byte[] mSoundTaikoSub;
	/**
	 * First voice clip: getSoundVoice's default and voice pattern 9's sub clip.
	 */
	private final byte[] mSoundVoice1;

    /**
     * Four-beat measure with each beat split into three slots of 20 / mBpm seconds: mCount cycles
     * 0..3. With voice pattern 9 the slots speak voice1..voice3. The measure's first slot plays
     * the accent clip with sAddAccent, other first slots the beat clip, the rest the sub clip.
     */
    private final Runnable mRunnable11_2 = new Runnable() {
        public void run() {
		  // update() at each measure start, and every beat in program mode.
		  while(mPlaying && (mCount==0 ? !update() : (GlobalManager.sPlayMode!=2 || !update())) ) {
			  byte[] sound;
			  float previousBpm = mBpm;

			  // Three slots per beat whatever the sound set.
			  for (int i=0; i<3; i++) {
				  final byte[] sAccent;
				  if (GlobalManager.sSoundPattern==9) {
					  sAccent = getSoundVoice(i);
				  } else {
					  sAccent = getSoundAccent();
				  }
				  final byte[] sBeat=(GlobalManager.sSoundPattern==9? getSoundVoice(i): getSoundBeat());
				  final byte[] sSub=(GlobalManager.sSoundPattern==9? getSoundVoice(i): getSoundSub());


				  if (!mCountDownFinished) {
					  if (mCount==0) {
						  sound = mSoundCount;
					  } else {
						  sound = mSoundCount1;
					  }
				  } else if (mCount==0 && i==0) {
					  if (GlobalManager.sAddAccent) {
						  sound = sAccent;
					  } else {
						  sound = sBeat;
					  }
				  } else if (i==0) {
					  sound = sBeat;
				  } else {
					  sound = sSub;
				  }
				  int dataSize = sound.length;
				  // A third of a beat in seconds: 0.3333 s at 60 BPM.
				  double interval = 20.0 / mBpm;
				  // 0.3333 s is 14700 frames, 29400 bytes.
				  int write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;
				  int soundWrite = Math.min(dataSize, write);
				  int extra = write - soundWrite;

				  if (i==0) {
					  synchronized(mFlushSyncs) {
						  if (mWrite>0) {
							  mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
						  }
					  }
					  if (GlobalManager.sPlayMode==1) {
						  synchronized (mBellSyncs) {
							  if (mCount==0) {
								  mBellSyncs.add(new BellSyncSaver(mWrite/2+OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
							  }
						  }
					  }
					  if (mCountDownFinished) {
						  synchronized(mSwingSyncs) {
							  if (GlobalManager.sPendulumEnd) {
								  mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int)Math.round(60.0 / mBpm * 1000.0)));
							  } else {
								  // write * 3 / 2 is half the beat in bytes, giving the beat's
								  // midpoint frame.
								  mSwingSyncs.add(new SwingSyncSaver((mWrite + write * 3 / 2) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
							  }
						  }
					  }
				  }
				  if (mCountDownFinished) {
					  mWrite += mAudioTrack.write(sound, 0, soundWrite);
				  } else if (i==0) {
					  mWrite += mAudioTrack.write(sound, 0, soundWrite);
				  } else {
					  mWrite += mAudioTrack.write(new byte[soundWrite], 0, soundWrite);
				  }
				  // pad with silence in chunks, recalculating the gap if the tempo changes
				  int ext = extra;
				  while (true) {
					  if (GlobalManager.sPlayMode!=2 && previousBpm!=mBpm) {
						  interval = 20.0 / mBpm;
						  write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;
						  int newExtra = write - Math.min(dataSize, write);
						  // extra - ext is the silence already written in this slot.
						  ext = newExtra - (extra-ext);
						  previousBpm = mBpm;
						  if (ext<0) {
							  break;
						  }
						  extra = newExtra;
					  }
					  if (BUFFER_SIZE>=ext) {
						  mWrite += mAudioTrack.write(new byte[ext], 0, ext);
						  break;
					  }
					  mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
					  ext -= BUFFER_SIZE;
				  }
			  }
			  mCount++;
			  // Four beats per measure.
			  mCount%=4;
			  checkCountDown();
		  }
	  }
    };

    /**
     * Four-beat measure with each beat split into six slots, or three with voice pattern 9
     * speaking voice1..voice3. At 60 BPM a sixth of a beat is 7350 frames, 14700 bytes.
     */
    private final Runnable mRunnable11_3 = new Runnable() {
        public void run() {
		  while(mPlaying && (mCount==0 ? !update() : (GlobalManager.sPlayMode!=2 || !update())) ) {
			  byte[] sound;
			  float previousBpm = mBpm;
			  int p;

			  // p is the slot count per beat: 3 with voices, otherwise 6.
			  if (GlobalManager.sSoundPattern==9) {
				  p = 3;
			  } else {
				  p = 6;
			  }

			  for (int i=0; i<p; i++) {
				  final byte[] sAccent;
				  if (GlobalManager.sSoundPattern==9) {
					  sAccent = getSoundVoice(i);
				  } else {
					  sAccent = getSoundAccent();
				  }
				  final byte[] sBeat=(GlobalManager.sSoundPattern==9? getSoundVoice(i): getSoundBeat());
				  final byte[] sSub=(GlobalManager.sSoundPattern==9? getSoundVoice(i): getSoundSub());

				  if (!mCountDownFinished) {
					  if (mCount==0) {
						  sound = mSoundCount;
					  } else {
						  sound = mSoundCount1;
					  }
				  } else if (mCount==0 && i==0) {
					  if (GlobalManager.sAddAccent) {
						  sound = sAccent;
					  } else {
						  sound = sBeat;
					  }
				  } else if (i==0) {
					  sound = sBeat;
				  } else {
					  sound = sSub;
				  }	
				  int dataSize = sound.length;
				  // Seconds per slot: 60 / p / mBpm, 0.1667 s for p = 6 at 60 BPM.
				  double interval = 60.0 / p / mBpm;
				  int write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;
				  int soundWrite = Math.min(dataSize, write);
				  int extra = write - soundWrite;

				  if (i==0) {
					  synchronized(mFlushSyncs) {
						  if (mWrite>0) {
							  mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
						  }
					  }
					  if (GlobalManager.sPlayMode==1) {
						  synchronized (mBellSyncs) {
							  if (mCount==0) {
								  mBellSyncs.add(new BellSyncSaver(mWrite/2+OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
							  }
						  }
					  }
					  if (mCountDownFinished) {
						  synchronized(mSwingSyncs) {
							  if (GlobalManager.sPendulumEnd) {
								  mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int)Math.round(60.0 / mBpm * 1000.0)));
							  } else {
								  // write * p / 2 is half the beat in bytes: the midpoint target.
								  mSwingSyncs.add(new SwingSyncSaver((mWrite + write * p / 2) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
							  }
						  }
					  }
				  }
				  if (mCountDownFinished) {
					  mWrite += mAudioTrack.write(sound, 0, soundWrite);
				  } else if (i==0) {
					  mWrite += mAudioTrack.write(sound, 0, soundWrite);
				  } else {
					  mWrite += mAudioTrack.write(new byte[soundWrite], 0, soundWrite);
				  }
				  // pad with silence in chunks, recalculating the gap if the tempo changes
				  int ext = extra;
				  while (true) {
					  if (GlobalManager.sPlayMode!=2 && previousBpm!=mBpm) {
						  interval = 60.0 / p / mBpm;
						  write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;
						  int newExtra = write - Math.min(dataSize, write);
						  ext = newExtra - (extra-ext);
						  previousBpm = mBpm;
						  if (ext<0) {
							  break;
						  }
						  extra = newExtra;
					  }
					  if (BUFFER_SIZE>=ext) {
						  mWrite += mAudioTrack.write(new byte[ext], 0, ext);
						  break;
					  }
					  mWrite += mAudioTrack.write(new byte[BUFFER_SIZE], 0, BUFFER_SIZE);
					  ext -= BUFFER_SIZE;
				  }
			  }
			  mCount++;
			  mCount%=4;
			  checkCountDown();
		  }
	  }
    };

    /**
     * Drum loop: each pass writes one step, sliced from the pre-mixed mDrumsSound. Steps per beat
     * come from the pattern's subdivision and mCount wraps at numberOfBars × measures ×
     * subdivision. Patterns 111 and 112 swing from hit to hit on instrument 0 and queue no flash;
     * other patterns flash and swing once per beat.
     */
    private final Runnable mRunnableDrums = new Runnable() {
        public void run() {
		  // Leaves the loop when drum mode ends or update() reports the end; update() runs at step
		  // 0 and every step in program mode.
		  while(mPlaying && GlobalManager.sBeatPattern>=100 && (mCount==0 ? !update() : (GlobalManager.sPlayMode!=2 || !update())) ) {
			  // Drum pattern 100 + k is entry k of sDrumPatterns.
			  final DrumPattern p = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern-100); 
			  byte[] sound;
			  // Seconds per step: 60 / subdivision / mBpm.
			  double interval = 60.0 / p.subdivision / mBpm;
			  int write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;

			  synchronized(mFlushSyncs) {
				  // A flash only on the first step of each beat, skipping patterns 111 and 112.
				  if (GlobalManager.sBeatPattern!=111 && GlobalManager.sBeatPattern!=112 && mWrite>0 && mCount%p.subdivision==0) {
					  // Beat index in the bar: with subdivision 4 and measures 4, mCount 9 is step
					  // 9 of 16, beat 2.
					  int count = (int)(mCount%(p.measures*p.subdivision));
					  mFlushSyncs.add(new FlushSyncSaver(mWrite/2, count/p.subdivision));
				  }
			  }
			  synchronized(mSwingSyncs) {
				  // Patterns 111 and 112 swing only on steps where instrument 0 hits, for the span
				  // to its next hit.
				  if (GlobalManager.sBeatPattern==111 || GlobalManager.sBeatPattern==112) {
					  // Bit 0 of a step's value is instrument 0.
					  if (mCount<p.patterns.length && (p.patterns[mCount]&(int)Math.pow(2, 0))!=0) {
						  int swing=0;
						  int pos = 0;
						  // find the next step that has a beat, wrapping around to the start of the pattern
						  for (int j=mCount+1; j<p.numberOfBars*p.measures*p.subdivision; j++) {
							  if (j<p.patterns.length && (p.patterns[j]&(int)Math.pow(2, 0))!=0) {
								  // At 120 BPM with 4 steps per beat a step is 125 ms; a hit at
								  // step 0 with the next at step 3 swings for 375 ms.
								  swing = (int)Math.round(60.0 / mBpm * 1000.0 / p.subdivision) * (j-mCount);
								  // Midpoint target: half the span's bytes past mWrite, halved
								  // into frames.
								  pos = (mWrite + (int)Math.round(60.0 / mBpm / p.subdivision * mAudioTrack.getSampleRate()) * 2 * (j-mCount) / 2) / 2;
								  break;
							  }
						  }
						  // No later hit in the loop: the search wraps to the first hit of the
						  // next pass, span = total steps - mCount + j.
						  if (swing==0) {
							  for (int j=0; j<p.numberOfBars*p.measures*p.subdivision; j++) {
								  if ((p.patterns[j]&(int)Math.pow(2, 0))!=0) {
									  swing = (int)(Math.round(60.0 / mBpm * 1000.0 / p.subdivision) * (p.numberOfBars*p.measures*p.subdivision-mCount+j));
									  pos = (mWrite + (int)(Math.round(60.0 / mBpm / p.subdivision * mAudioTrack.getSampleRate()) * 2 * (p.numberOfBars*p.measures*p.subdivision-mCount+j)) / 2) / 2;
									  break;
								  }
							  }
						  }
						  if (GlobalManager.sPendulumEnd) {
							  mSwingSyncs.add(new SwingSyncSaver(mWrite/2, swing));
						  } else {
							  mSwingSyncs.add(new SwingSyncSaver(pos, swing));
						  }
					  }
				  } else {
					  // Other patterns swing once per beat at the beat's first step.
					  if (mCount%p.subdivision==0) {
						  if (GlobalManager.sPendulumEnd) {
							  mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int)Math.round(60.0 / mBpm * 1000.0)));
						  } else {
							  // subdivision * write / 2 is half a beat in bytes: the beat's
							  // midpoint frame.
							  mSwingSyncs.add(new SwingSyncSaver((mWrite + p.subdivision * write / 2) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
						  }
					  }
				  }
			  }

			  // Copies this step's bytes from the loop; bytes past the end of mDrumsSound stay
			  // zero.
			  sound = new byte[write];
			  for (int i=0; i<write; i++) {
				  // At 100 BPM with 4 steps per beat both the step here and play()'s step size are
				  // 6615 frames, 13230 bytes, so the slices line up.
				  if (mCount*write+i<mDrumsSound.length) {
					  sound[i] = mDrumsSound[mCount*write+i];
				  }
			  }

			  mWrite += mAudioTrack.write(sound, 0, write);

			  // Advances to the next step; the wrap below restarts the loop.
			  mCount++;
			  if (GlobalManager.sBeatPattern>=100) {
				  // Total steps: numberOfBars × measures × subdivision.
				  mCount%=p.numberOfBars*p.measures*p.subdivision;
			  }
			  checkCountDown();
		  }
	  }
    };

	/**
	 * Voice clips 2 to 9, returned by getSoundVoice for indices 1 to 8.
	 */
	private final byte[] mSoundVoice2;
	private final byte[] mSoundVoice3;
	private final byte[] mSoundVoice4;
	private final byte[] mSoundVoice5;
	private final byte[] mSoundVoice6;
	private final byte[] mSoundVoice7;
	private final byte[] mSoundVoice8;
	private final byte[] mSoundVoice9;


	/**
	 * Loads every sound clip once from raw resources and sets a stopped state at 60 BPM.
	 */
	public Metronome(Context context) {
		// The context must be the ForegroundService; the cast throws ClassCastException otherwise.
		mService = (ForegroundService) context;

		// read wave resources
		mSoundMet1Accent = readAudioData(R.raw.click1);
		// Each sound set loads three clips: accent, beat and sub.
		mSoundMet1Beat = readAudioData(R.raw.click2);
		mSoundMet1Sub = readAudioData(R.raw.click3);

		mSoundMet2Accent = readAudioData(R.raw.real1);
		mSoundMet2Beat = readAudioData(R.raw.real2);
		mSoundMet2Sub = readAudioData(R.raw.real3);

		mSoundMet3Accent = readAudioData(R.raw.nikko1);
		mSoundMet3Beat = readAudioData(R.raw.nikko2);
		mSoundMet3Sub = readAudioData(R.raw.nikko3);

		mSoundMet4Accent = readAudioData(R.raw.wittner1);
		mSoundMet4Beat = readAudioData(R.raw.wittner2);
		mSoundMet4Sub = readAudioData(R.raw.wittner3);

		mSoundWoodAccent = readAudioData(R.raw.wood1);
		mSoundWoodBeat = readAudioData(R.raw.wood2);
		mSoundWoodSub = readAudioData(R.raw.wood3);

		mSoundDrumsAccent = readAudioData(R.raw.sb1);
		mSoundDrumsBeat = readAudioData(R.raw.sb2);
		mSoundDrumsSub = readAudioData(R.raw.sb3);

		mSoundDigital1Accent = readAudioData(R.raw.denshi1);
		mSoundDigital1Beat = readAudioData(R.raw.denshi2);
		mSoundDigital1Sub = readAudioData(R.raw.denshi3);

		mSoundDigital2Accent = readAudioData(R.raw.boss1);
		mSoundDigital2Beat = readAudioData(R.raw.boss2);
		mSoundDigital2Sub = readAudioData(R.raw.boss3);

		mSoundTaikoAccent = readAudioData(R.raw.taiko1);
		mSoundTaikoBeat = readAudioData(R.raw.taiko2);
		mSoundTaikoSub = readAudioData(R.raw.taiko3);

		mSoundVoice1 = readAudioData(R.raw.voice1);
		mSoundVoice2 = readAudioData(R.raw.voice2);
		mSoundVoice3 = readAudioData(R.raw.voice3);
		mSoundVoice4 = readAudioData(R.raw.voice4);
		mSoundVoice5 = readAudioData(R.raw.voice5);
		mSoundVoice6 = readAudioData(R.raw.voice6);
		mSoundVoice7 = readAudioData(R.raw.voice7);
		mSoundVoice8 = readAudioData(R.raw.voice8);
		mSoundVoice9 = readAudioData(R.raw.voice9);

		// Count-in clips used by every loop while mCountDownFinished is false.
		mSoundCount = readAudioData(R.raw.count);
		mSoundCount1 = readAudioData(R.raw.count1);

		// Nothing plays until play() is called.
		mPlaying = false;

		// Default tempo until setBpm is called.
		mBpm = 60f;
	}

	/**
	 * Takes effect at the next slot, or at the next silence chunk outside program mode; update()
	 * can override it in repeat and program modes.
	 */
	public void setBpm(float bpm) {
		mBpm = bpm;
	}

	/**
	 * Returns the payload of the first "data" chunk of a RIFF WAVE resource, or null when the
	 * stream ends before one is found.
	 */
	private byte[] readAudioData(int resourceId) {
		// The stream is closed in finally on every path.
		InputStream in = mService.getResources().openRawResource(resourceId);
		byte[] data = null;
		try {
			// buff holds one 4-byte field at a time: a chunk id or a little-endian 32-bit size.
			byte[] buff = new byte[4];

			// chunk_id = "RIFF"
			if (in.read(buff) < 0) {
				// An empty resource yields null.
				return null;
			}

			// Skips the RIFF size and "WAVE" tag, 8 of the 12 header bytes.
			in.skip(4); // file size
			in.skip(4); // wave_id = "WAVE"

			// Walks the chunks after the header: each is a 4-byte id, a 4-byte size and that many
			// bytes. Returns on the first "data" chunk and skips every other chunk, such as the
			// format chunk.
			for (;;) {
				if (in.read(buff) < 0) {
					break;
				}
				if (buff[0] == 'd' && buff[1] == 'a' && buff[2] == 't'
						&& buff[3] == 'a') { // chunk_id
					// wave data
					in.read(buff);
					// Assembles the size little-endian: bytes 0x10 0x27 0x00 0x00 give 0x2710 =
					// 10000. The masks stop each byte's sign from spreading into the higher bits.
					int size = (buff[0] & 0xFF) | (buff[1] & 0xFF) << 8
							| (buff[2] & 0xFF) << 16 | (buff[3] & 0xFF) << 24;
					// The array holds only the PCM payload, so a caller's sound.length is the clip
					// length in bytes.
					data = new byte[size];
					in.read(data);
					return data;
				}
				if (in.read(buff) < 0) {
					break;
				}
				// Size of a chunk to skip, assembled the same way.
				int skip = (buff[0] & 0xFF) | (buff[1] & 0xFF) << 8
						| (buff[2] & 0xFF) << 16 | (buff[3] & 0xFF) << 24;
				// Masking with 0xFFFFFFFFL reads the size as unsigned, so a size with the top bit
				// set skips forward instead of passing a negative count.
				in.skip(skip & 0xFFFFFFFFL);
			}
		} catch (Exception e) {
			// On an I/O error the data read so far is returned: null if the data chunk was not
			// reached, otherwise the array, possibly only partly filled.
			e.printStackTrace();
			return data;
		} finally {
			try { in.close(); } catch (Exception ignored) { }
		}
		// Reached when the stream ends before a "data" chunk.
		return null;
	}

	/**
	 * Maps 1..8 to voice2..voice9; 0 and any other value give voice1. Callers pass a 0-based index
	 * within a group, so index 0 speaks voice1 and index 2 voice3.
	 */
	private byte[] getSoundVoice(int number) {
		switch (number) {
			case 1:
				return mSoundVoice2;
			case 2:
				return mSoundVoice3;
			case 3:
				return mSoundVoice4;
			case 4:
				return mSoundVoice5;
			case 5:
				return mSoundVoice6;
			case 6:
				return mSoundVoice7;
			case 7:
				return mSoundVoice8;
			case 8:
				return mSoundVoice9;
			default:
				return mSoundVoice1;
		}
	}

	/**
	 * Accent clip of the set selected by sSoundPattern; values outside 1..9 fall back to the first
	 * set. Pattern 9 has no fixed clip and returns the voice for mCount, so mCount 2 gives voice3.
	 */
	private byte[] getSoundAccent() {
		switch (GlobalManager.sSoundPattern) {
			case 1:
				return mSoundMet2Accent;
			case 2:
				return mSoundWoodAccent;
			case 3:
				return mSoundDrumsAccent;
			case 4:
				return mSoundDigital1Accent;
			case 5:
				return mSoundMet3Accent;
			case 6:
				return mSoundMet4Accent;
			case 7:
				return mSoundTaikoAccent;
			case 8:
				return mSoundDigital2Accent;
			case 9:
				return getSoundVoice(mCount);
			default:
				return mSoundMet1Accent;
		}
	}

	/**
	 * Beat clip for the same sets; pattern 9 again voices mCount, so with voices the accent and
	 * beat clips are the same array.
	 */
	private byte[] getSoundBeat() {
		switch (GlobalManager.sSoundPattern) {
			case 1:
				return mSoundMet2Beat;
			case 2:
				return mSoundWoodBeat;
			case 3:
				return mSoundDrumsBeat;
			case 4:
				return mSoundDigital1Beat;
			case 5:
				return mSoundMet3Beat;
			case 6:
				return mSoundMet4Beat;
			case 7:
				return mSoundTaikoBeat;
			case 8:
				return mSoundDigital2Beat;
			case 9:
				return getSoundVoice(mCount);
			default:
				return mSoundMet1Beat;
		}
	}

	/**
	 * Subdivision clip; pattern 9 returns voice1 whatever mCount is.
	 */
	private byte[] getSoundSub() {
		switch (GlobalManager.sSoundPattern) {
			case 1:
				return mSoundMet2Sub;
			case 2:
				return mSoundWoodSub;
			case 3:
				return mSoundDrumsSub;
			case 4:
				return mSoundDigital1Sub;
			case 5:
				return mSoundMet3Sub;
			case 6:
				return mSoundMet4Sub;
			case 7:
				return mSoundTaikoSub;
			case 8:
				return mSoundDigital2Sub;
			case 9:
				return mSoundVoice1;
			default:
				return mSoundMet1Sub;
		}
	}

	/**
	 * Stores the volume for later tracks and applies it to the running track if there is one;
	 * AudioTrack.setVolume takes a gain where 0 is silence and 1 is unity.
	 */
	public void setVol(float volume) {
		mVol = volume;

		if (mAudioTrack != null) {
			mAudioTrack.setVolume(mVol);
		}
	}

	/**
	 * Mute sets the track gain to 0 without touching mVol; with no track it does nothing, and the
	 * next play() applies mVol again.
	 */
	public void setMute(boolean mute) {
		// Unmuting restores the value last passed to setVol.
		if (mAudioTrack != null) {
			mAudioTrack.setVolume(mute ? 0f : mVol);
		}
	}

	/**
	 * Starts a run from scratch: stops any previous run, builds a new track and the drum loop if
	 * needed, seeds the queues, starts the stream thread, then starts playback and the check
	 * thread. The stream thread begins writing before AudioTrack.play(), so the buffer fills first
	 * and frame 0 plays from the moment mStartTime is taken.
	 */
	public void play() {
		// stop() joins the previous threads and releases the old track before anything below
		// resets mWrite or the queues.
		stop();

		// 88200 bytes: 44100 frames × 2 bytes × 1 channel, one second of audio; write() blocks
		// once it is full.
		int bufferSize = 44100 * 2 * 1;
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.setVolume(mVol);
		// mPlaying must be true before the threads start, because both loops test it first.
		mPlaying = true;

		// Count-in by mode: mode 0 has none, mode 1 follows sCountDown, mode 2 skips it for fixed
		// programs or when sProgramCount is 0; other modes keep the previous run's value.
		switch (GlobalManager.sPlayMode) {
			case 0:
				mCountDownFinished = true;
				break;
			case 1:
				mCountDownFinished = !GlobalManager.sCountDown;
				break;
			case 2:  // プログラム
				Program program = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
				mCountDownFinished = program.isFixedMode() || GlobalManager.sProgramCount == 0;
				break;
		}

		mWrite = 0;
		mPos = 0;
		// The program position at start, to which the count-in rewinds.
		mFirstCount = GlobalManager.sCurProgram;

		synchronized (mSwingSyncs) {

			mSwingSyncs.clear();

			// Unless swings fall at beat ends, a swing is seeded at frame 0 with the first beat's
			// length; it fires just before playback, while the loops' own entries for that beat
			// target its midpoint.
			if (!GlobalManager.sPendulumEnd) {
				if (GlobalManager.sPlayMode == 2) { // プログラム
					if (mCountDownFinished) {
						// Program mode uses the speed-scaled tempo: 100 BPM at rate 1.5 gives 60 /
						// 150 s, 400 ms.
						mSwingSyncs.add(new SwingSyncSaver(0, (int) Math.round(60.0 / (mBpm * GlobalManager.sProgramSpeedRate) * 1000.0)));
					}

				} else {
					if (mCountDownFinished) {
						if (GlobalManager.sBeatPattern >= 111 && GlobalManager.sBeatPattern <= 112) {

							DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
							// For drum patterns 111 and 112 the first swing spans half the loop:
							// at 120 BPM with 4 steps per beat a step is round(500 / 4) = 125 ms,
							// and a 16-step loop gives 125 × 16 / 2 = 1000 ms.
							int duration = (int) Math.round((60.0 / mBpm * 1000) / drumPattern.subdivision);

							mSwingSyncs.add(new SwingSyncSaver(0, (int) (duration * (drumPattern.numberOfBars * drumPattern.measures * drumPattern.subdivision)) / 2));
						} else {
							mSwingSyncs.add(new SwingSyncSaver(0, (int) Math.round(60.0 / mBpm * 1000.0)));
						}
					}
				}
			}
		}

		synchronized (mFlushSyncs) {
			// The other queues restart empty, so targets from a previous run, measured against the
			// old track, cannot fire.
			mFlushSyncs.clear();
		}
		synchronized (mBellSyncs) {
			mBellSyncs.clear();
		}
		synchronized (mProgramSyncs) {
			mProgramSyncs.clear();
		}

		// Drum patterns are pre-mixed here into one PCM loop at the current tempo.
		if (GlobalManager.sBeatPattern >= 100) {
			mSoundDrumLists.clear();
			DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);

			for (int i=0; i<drumPattern.instResources.length; i++) {
				// Instrument i's clip sits at index i, matching bit i of each step's value.
				mSoundDrumLists.add(readAudioData(drumPattern.instResources[i]));
			}

			// Frames per step, rounded up: at 120 BPM with 4 steps per beat, 60 / 4 / 120 × 44100
			// = 5512.5, so 5513; drumLength is that times the total step count.
			int stepSamples = (int)Math.ceil(60.0 / drumPattern.subdivision / mBpm * mAudioTrack.getSampleRate());
			int drumLength = (int)(drumPattern.numberOfBars * stepSamples * drumPattern.measures * drumPattern.subdivision);

			short[] drumData = new short[drumLength];
			int count = 0;

			// For each step, every instrument whose bit is set is added starting at the step's
			// first frame; clips longer than a step run on into later steps.
			while (count < drumPattern.numberOfBars * drumPattern.measures * drumPattern.subdivision) {
				for (int i = 0 ;i<drumPattern.numberOfInstrument; i++) {

					// Steps beyond patterns.length count as empty.
					if (count >= drumPattern.patterns.length || (drumPattern.patterns[count] & (int) Math.pow(2, i)) == 0) {
						continue;
					}

					byte[] sound = mSoundDrumLists.get(i);

					short[] soundData = new short[sound.length/2];
					// Decodes the clip bytes as little-endian 16-bit samples; an odd trailing byte
					// is left out by the length / 2.
					ByteBuffer.wrap(sound).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(soundData);
					int soundSize = soundData.length;

					// instrument 3 is cut off at the next hit of instrument 2
					if (i == 3) {
						for (int k = count + 1; k < drumPattern.numberOfBars * drumPattern.measures * drumPattern.subdivision; k++) {
							if (k >= drumPattern.patterns.length) {
								continue;
							}
							if ((drumPattern.patterns[k] & (int) Math.pow(2, 2)) != 0) {
								// The cut only ever shortens the sample, to the gap in steps times
								// stepSamples.
								int size = (k - count) * stepSamples;
								if (size < soundSize) {
									soundSize = size;
								}
								break;
							}
						}
					}

					for (int j = 0; j<soundSize; j++) {
						// Mixing stops at the loop end, so a tail past the last step is cut, and
						// instruments without a vols entry are skipped.
						if (count * stepSamples + j < drumPattern.numberOfBars * stepSamples * drumPattern.measures * drumPattern.subdivision && count * stepSamples + j < drumLength && j < soundData.length && i < drumPattern.vols.length) {
							// Adds the scaled sample and clamps to the 16-bit range: 30000 plus
							// 10000 × 1.0 is 40000, stored as 32767; -30000 plus -10000 is stored
							// as -32768.
							int sum = (int) (drumData[count * stepSamples + j] + soundData[j] * drumPattern.vols[i]);
							if (sum > 0) {
								sum = Math.min(sum, Short.MAX_VALUE);
							} else {
								sum = Math.max(sum, Short.MIN_VALUE);
							}
							drumData[count * stepSamples + j] = (short) sum;
						}
					}
				}
				count++;
			}

			// Two bytes per frame for every mixed sample.
			mDrumsSound = new byte[(int) (stepSamples * 2 * drumPattern.numberOfBars * drumPattern.measures * drumPattern.subdivision)];

			for (int i=0; i<drumLength; i++) {
				// Low byte first, the little-endian order of the 16-bit PCM track.
				mDrumsSound[i * 2] = (byte) (drumData[i]);
				mDrumsSound[i * 2 + 1] = (byte) (drumData[i] >> 8);
			}
		}

		// Created now but started only after playback begins, so mStartTime is set before the
		// check thread reads it.
		mCheckPosThread = new Thread(mRunnableCheckPos);
		if (GlobalManager.sPlayMode == 2) { // プログラム

			Program program = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
			ArrayList<ProgramItem> programItems = program.getProgramItems();
			int count = 0;
			// The first update() will increment sCurProgram, so the item is looked up for the next
			// position. Items 4/4 × 2 (positions 0..8) and 3/4 × 2 (8..14) with sCurProgram 8 give
			// totalCount 9, inside the second item only, so a "3/4" stream starts.
			int totalCount = GlobalManager.sCurProgram + 1;
			if(!program.isFixedMode()) {
				// Same item walk as update(): from sProgramStartNo - 1 to sProgramEndNo, or to the
				// end when it is -1, stopping at an incomplete item.
				for (int i=GlobalManager.sProgramStartNo-1; i<(GlobalManager.sProgramEndNo == -1 ? programItems.size(): GlobalManager.sProgramEndNo); i++) {
					ProgramItem programItem = programItems.get(i);
					if (programItem.getBeat().equals("") || programItem.getMeasure().equals("") || programItem.getTempo().equals("")) {
						break;
					}

					// Beats per measure from the beat string; eighth meters count eighths, so
					// "6/8" counts 6 like "6/4".
					int beat = 1;
					switch (programItem.getBeat()) {
						case "1/4":
							beat = 1;
							break;
						case "2/4":
						case "2/8":
							beat = 2;
							break;
						case "3/4":
						case "3/8":
							beat = 3;
							break;
						case "4/4":
							beat = 4;
							break;
						case "5/4":
							beat = 5;
							break;
						case "6/4":
						case "6/8":
							beat = 6;
							break;
						case "7/4":
							beat = 7;
							break;
						case "9/4":
						case "9/8":
							beat = 9;
							break;
						case "12/8":
							beat = 12;
							break;
						default:
							// compound beats such as "3+2/8": sum of the parts
							beat = 0;
							String[] lengths = programItem.getBeat().replace("/8", "").split("\\+");
							for (String s : lengths) {
								beat += Integer.parseInt(s);
							}
					}

					int nextTotalCount = count + (Integer.parseInt(programItem.getMeasure()) * beat);
					// Ranges are inclusive at both ends, so a boundary position belongs to the
					// earlier item, which the loop reaches first.
					if (count <= totalCount && totalCount <= nextTotalCount) {
						startStreamThread(programItem.getBeat());
						break;
					}

					count = nextTotalCount;
				}
			} else {
				// A fixed program plays its first item; with its beat or tempo empty no stream
				// thread starts.
				ProgramItem programItem = programItems.get(0);
				if (programItem.getBeat().equals("") || programItem.getTempo().equals("")) {
					// error
				} else {
					startStreamThread(programItem.getBeat());
				}
			}
		} else {
			// Outside program mode the thread comes from sBeatPattern and sDividePattern.
			startStreamThread();
		}

		// Fires the seeded frame-0 swing before playback: mPos is 0, so an entry at frame 0 is
		// already due and goes to the pendulum at once.
		if (mSwingSyncs.size() != 0) {
			if (mSwingSyncs.get(0) == null) {
				mSwingSyncs.remove(0);
			} else {
				if (mPos >= mSwingSyncs.get(0).getPos()) {
					if (MainActivity.sActivity != null && MainActivity.sActivity.getPendulumView() != null) {
						MainActivity.sActivity.getPendulumView().swing(mSwingSyncs.get(0).getDuration());
					}
					mSwingSyncs.remove(0);
				}
			}
		}

		// Plays what the stream thread has already written; taking mStartTime right after keeps
		// mPos close to the frame actually playing.
		mAudioTrack.play();
		mStartTime = System.nanoTime();
		// From here the check thread starts firing queued events.
		mCheckPosThread.start();
	}

    /**
     * Resets the counter and starts the stream loop for the current settings: patterns 100 and
     * above use the drum loop; otherwise sBeatPattern picks the meter family and sDividePattern
     * its subdivision, matching the runnable names, except that divide 4 of patterns 6, 8, 10 and
     * 11 selects mRunnable0_0, mRunnable8_1, mRunnable10_1 and mRunnable11_1.
     */
    public void startStreamThread() {
        // Loops start a new measure at count 0, and most call update() only there.
        mCount = 0;
        if(GlobalManager.sBeatPattern >= 100) mStreamThread = new Thread(mRunnableDrums);
        else if (GlobalManager.sBeatPattern == 0) {
            if (GlobalManager.sDividePattern == 0) mStreamThread = new Thread(mRunnable0_0);
            else if (GlobalManager.sDividePattern == 1) mStreamThread = new Thread(mRunnable0_1);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable0_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable0_3);
        } else if (GlobalManager.sBeatPattern == 1) {
            if (GlobalManager.sDividePattern == 0) mStreamThread = new Thread(mRunnable1_0);
            else if (GlobalManager.sDividePattern == 1) mStreamThread = new Thread(mRunnable1_1);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable1_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable1_3);
        } else if (GlobalManager.sBeatPattern == 2) {
            if (GlobalManager.sDividePattern == 0) mStreamThread = new Thread(mRunnable2_0);
            else if (GlobalManager.sDividePattern == 1) mStreamThread = new Thread(mRunnable2_1);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable2_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable2_3);
        } else if (GlobalManager.sBeatPattern == 3) {
            if (GlobalManager.sDividePattern == 0) mStreamThread = new Thread(mRunnable3_0);
            else if (GlobalManager.sDividePattern == 1) mStreamThread = new Thread(mRunnable3_1);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable3_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable3_3);
        } else if (GlobalManager.sBeatPattern == 4) {
            if (GlobalManager.sDividePattern == 0) mStreamThread = new Thread(mRunnable4_0);
            else if (GlobalManager.sDividePattern == 1) mStreamThread = new Thread(mRunnable4_1);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable4_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable4_3);
        } else if (GlobalManager.sBeatPattern == 5) {
            if (GlobalManager.sDividePattern == 0) mStreamThread = new Thread(mRunnable5_0);
            else if (GlobalManager.sDividePattern == 1) mStreamThread = new Thread(mRunnable5_1);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable5_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable5_3);
        } else if (GlobalManager.sBeatPattern == 6) {
            if (GlobalManager.sDividePattern == 4) mStreamThread = new Thread(mRunnable0_0);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable6_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable6_3);
        } else if (GlobalManager.sBeatPattern == 7) {
            if(GlobalManager.sDividePattern == 7) mStreamThread = new Thread((mRunnable7_7));
            else if(GlobalManager.sDividePattern == 8) mStreamThread = new Thread(mRunnable7_8);
        } else if (GlobalManager.sBeatPattern == 8) {
            if (GlobalManager.sDividePattern == 4) mStreamThread = new Thread(mRunnable8_1);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable8_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable8_3);
        } else if (GlobalManager.sBeatPattern == 9) {
            if(GlobalManager.sDividePattern == 9) mStreamThread = new Thread(mRunnable9_9);
            else if(GlobalManager.sDividePattern == 10) mStreamThread = new Thread(mRunnable9_10);
            else if(GlobalManager.sDividePattern == 11) mStreamThread = new Thread(mRunnable9_11);
        } else if (GlobalManager.sBeatPattern == 10) {
            if (GlobalManager.sDividePattern == 4) mStreamThread = new Thread(mRunnable10_1);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable10_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable10_3);
        } else if (GlobalManager.sBeatPattern == 11) {
            if (GlobalManager.sDividePattern == 4) mStreamThread = new Thread(mRunnable11_1);
            else if (GlobalManager.sDividePattern == 2) mStreamThread = new Thread(mRunnable11_2);
            else if (GlobalManager.sDividePattern == 3) mStreamThread = new Thread(mRunnable11_3);
        }
        mStreamThread.start();
    }

    /**
     * Starts the stream loop for a program item's beat string: quarter meters map to their own
     * loops and any other string, the /8 meters and compound ones such as "3+2/8", goes to
     * mRunnableForProgramX_8. Called from play() and from update() on the stream thread when an
     * item boundary changes the beat.
     */
    public void startStreamThread(String beat) {
        mCount = 0;
        // Records the beat that now has its own thread; update() compares later items with it.
        curBeat = beat;

        switch (beat) {
            case "1/4":
                mStreamThread = new Thread(mRunnableForProgram1_4);
                break;
            case "2/4":
                mStreamThread = new Thread((mRunnableForProgram2_4));
                break;
            case "3/4":
                mStreamThread = new Thread((mRunnableForProgram3_4));
                break;
            case "4/4":
                mStreamThread = new Thread((mRunnableForProgram4_4));
                break;
            case "5/4":
                mStreamThread = new Thread((mRunnableForProgram5_4));
                break;
            case "6/4":
                mStreamThread = new Thread((mRunnableForProgram6_4));
                break;
            case "7/4":
                mStreamThread = new Thread((mRunnableForProgram7_4));
                break;
            case "9/4":
                mStreamThread = new Thread((mRunnableForProgram9_4));
                break;
            default:
                mStreamThread = new Thread((mRunnableForProgramX_8));
        }

        mStreamThread.start();
    }

    /**
     * Advances tempo and position once per call and returns true when the calling stream loop must
     * end. Mode 1 counts repeats and sets mBpm along a geometric ramp; mode 2 advances the program
     * position, applies the matching item's tempo and may hand over to a new stream thread; other
     * modes return false.
     */
    public boolean update() {
        if (GlobalManager.sPlayMode == 1) {

            // During the count-in the repeat counter stays put, so the ramp starts with the first
            // counted measure.
            if (!mCountDownFinished) return false;

            GlobalManager.sCurRepeat++;

            // Zero-based tempo step: each step lasts sRepeatMeasure calls, so with sRepeatMeasure
            // 2 calls 1 and 2 are step 0 and calls 3 and 4 step 1.
            final int curMeasure = (GlobalManager.sCurRepeat-1)/GlobalManager.sRepeatMeasure;

            // After sRepeatMeasure × sRepeatCount calls the goal tempo holds for the rest of the
            // run.
            if (GlobalManager.sCurRepeat > (GlobalManager.sRepeatMeasure*GlobalManager.sRepeatCount)) {
                mBpm = GlobalManager.sGoalTempo;
                return false;
            }
            else {
                mBpm = GlobalManager.sStartTempo;

                // Each step multiplies by c = (goal / start)^(1 / (sRepeatCount - 1)), so the last
                // step reaches the goal. With start 80, goal 120 and 4 steps, c = 1.5^(1/3) ≈
                // 1.1447 and step 2 plays 80 × 1.3104 ≈ 104.8 BPM.
                final float t = (float) GlobalManager.sGoalTempo/GlobalManager.sStartTempo;
                final double c = Math.pow(t, 1.0f /(GlobalManager.sRepeatCount-1.0f));

                for (int i = 0; i < curMeasure; i++){
                    mBpm = (float) (mBpm* c);
                }

            }
        }
        else if (GlobalManager.sPlayMode == 2) {
            // sCurProgram counts beats across the whole program; incrementing first makes the
            // lookup find the item for the beat about to be written.
            GlobalManager.sCurProgram++;

            final Program mProgram = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
            final ArrayList<ProgramItem> mProgramItems = mProgram.getProgramItems();

            // Walks items from sProgramStartNo - 1 up to sProgramEndNo, or the end when it is -1,
            // summing beats to find the item whose range holds sCurProgram; an item with an empty
            // beat, measure or tempo ends the walk as if the program had ended.
            int cnt = GlobalManager.sProgramStartNo-1;
            int curBeatPos = 0;
            boolean itemFound = false;
            boolean streamRestarted = false;
            String mCurBeat = "";
            int nextBeatPos;

            if (!mProgram.isFixedMode()) {
                LOOP:
                for(;(GlobalManager.sProgramEndNo == -1 ? cnt < mProgramItems.size() : cnt < GlobalManager.sProgramEndNo); cnt++) {
                    final ProgramItem item = mProgramItems.get(cnt);

                    if (item.getBeat().equals("") || (item.getMeasure().equals("")) || (item.getTempo().equals(""))) {
                        itemFound = false;
                        break;
                    }

                    // Compound beats such as "3+2+2/8" count the sum of their parts, 7 here.
                    int mBeatNum;
                    switch (item.getBeat()) {
                        case "1/4":
                            mBeatNum = 1;
                            break;
                        case "2/4":
                        case "2/8":
                            mBeatNum = 2;
                            break;
                        case "3/4":
                        case "3/8":
                            mBeatNum = 3;
                            break;
                        case "4/4":
                            mBeatNum = 4;
                            break;
                        case "5/4":
                            mBeatNum = 5;
                            break;
                        case "6/4":
                        case "6/8":
                            mBeatNum = 6;
                            break;
                        case "7/4":
                            mBeatNum = 7;
                            break;
                        case "9/4":
                        case "9/8":
                            mBeatNum = 9;
                            break;
                        case "12/8":
                            mBeatNum = 12;
                            break;
                        default:
                            final String beatStr = item.getBeat().replace("/8", "");
                            final String[] split = beatStr.split("\\+");
                            mBeatNum = 0;

                            for (String value : split) {
                                mBeatNum += Integer.parseInt(value);
                            }

                            break;
                    }

                    nextBeatPos = curBeatPos + (Integer.parseInt(item.getMeasure()) * mBeatNum);

                    // Inclusive bounds: a boundary position matches the earlier item first.
                    if (curBeatPos <= GlobalManager.sCurProgram && GlobalManager.sCurProgram <= nextBeatPos) {
                        itemFound = true;

                        // During the count-in only the position advances; the item's tempo is not
                        // applied.
                        if(!mCountDownFinished) break LOOP;

                        mBpm = Float.parseFloat(item.getTempo());

                        //加速・減速する場合

                        if (!item.getTempoAfter().equals("")) {

                            // Tempo glides geometrically from getTempo to getTempoAfter over the
                            // item: t is the step count, one less than its beats, c the per-beat
                            // factor. With 2 measures of 4/4 from 100 to 120, t = 7, c = 1.2^(1/7)
                            // ≈ 1.0264, and the fourth beat (a = 3) plays about 108.1 BPM.
                            final float t = Float.parseFloat(item.getMeasure()) * mBeatNum - 1;
                            final float s = Float.parseFloat(item.getTempoAfter())/Float.parseFloat(item.getTempo());
                            final double c = Math.pow(s, 1.0f /t);

                            final int a = (GlobalManager.sCurProgram - curBeatPos - 1);
                            for(int i = 0; i < a; i++){
                                mBpm *= c;
                            }

                            // The item's last position is set to getTempoAfter exactly, free of
                            // the rounding in the repeated products.
                            if (GlobalManager.sCurProgram == nextBeatPos) mBpm = Float.parseFloat(item.getTempoAfter());
                        }

                        //小節をまたぐ場合
                        if (curBeatPos == GlobalManager.sCurProgram-1 &&
                                !((mCurBeat.equals("") || item.getBeat().equals(mCurBeat)) && !mProgramRepeated || item.getBeat().equals(curBeat))) {
                            final String beat = item.getBeat();
                            mProgramRepeated = false;
                            // Steps back so the new thread's first update() increments to this
                            // same beat.
                            GlobalManager.sCurProgram--;

                            startStreamThread(beat);
                            // Returning true below makes the current loop exit while the new
                            // thread writes from here on.
                            streamRestarted = true;
                        }

                        break;
                    }

                    // mCurBeat holds the previous item's beat for the next item's boundary test.
                    mCurBeat = item.getBeat();
                    curBeatPos = nextBeatPos;
                }

                if (!itemFound) {
                    // With repeat on, the program wraps to position 0 and the lookup runs again;
                    // otherwise an entry with count -1 goes into the program queue and true ends
                    // the stream loop.
                    if (GlobalManager.sProgramRepeat) {
                        GlobalManager.sCurProgram =0;
                        mProgramRepeated = true;
                        return update();
                    }
                    else {
                        synchronized (mProgramSyncs) {
                            mProgramSyncs.add(new ProgramSyncSaver(mWrite/2+OFFSET_BELL, GlobalManager.sCurProgram,-1, mCountDownFinished));
                        }
                        return true;
                    }
                }
                // While items remain, only a thread handover ends the calling loop.
                return streamRestarted;
            }
        }

        // Fixed programs, repeat mode and other modes reach here, and the stream keeps going.
        return false;
    }

    /**
     * Called by the stream loops after each beat or cycle; does nothing once the count-in is over
     * and dispatches by mode while it runs.
     */
    private void checkCountDown() {
        if (!mCountDownFinished) {
            if (GlobalManager.sPlayMode == 1) checkCountDownForRepeat();
            if (GlobalManager.sPlayMode == 2) checkCountDownForProgram();
        }
    }

    /**
     * Ends a repeat-mode count-in at the first measure boundary after 2.4 s of audio is written.
     * At 120 BPM in 4/4 a measure is 2 s, so the check at 2.0 s fails and the one at 4.0 s ends it
     * after two measures; at 60 BPM one 4 s measure suffices.
     */
    private void checkCountDownForRepeat() {
        if (GlobalManager.sCountDown) {
            // Seconds written: bytes / 44100 / 2 bytes per frame; 176400 bytes is 2.0 s.
            final float mCurPlayTime = ((float) mWrite/mAudioTrack.getSampleRate())/2;
            if (mCount == 0) {
                if(mCurPlayTime >= 2.4f) {
                    // The loops queue swings only once this is true, so the pendulum is restarted
                    // here: half the loop for drum patterns 111 and 112, one beat otherwise.
                    mCountDownFinished = true;

                    if(GlobalManager.sBeatPattern == 111 || GlobalManager.sBeatPattern == 112){
                        final DrumPattern pattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern-100);
                        mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int) (Math.round(60.0/mBpm*1000.0/pattern.subdivision)*(pattern.numberOfBars * pattern.measures * pattern.subdivision))/2));
                    }
                    else mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int) Math.round(60.0/mBpm*1000.0)));
                }
            }
        }
    }

    /**
     * Tracks the program count-in: finds the item under sCurProgram, gets its beats per measure
     * and whether it groups eighths in twos or threes, and at the end of each count measure either
     * ends the count-in, when enough audio is written, or rewinds to mFirstCount for another
     * measure.
     */
    private void checkCountDownForProgram() {
        // sProgramCount 0 means no count-in; play() then starts with it already finished.
        if (GlobalManager.sProgramCount == 0) return;

        final Program mProgram = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
        final ArrayList<ProgramItem> mProgramItems = mProgram.getProgramItems();

        int cnt = GlobalManager.sProgramStartNo - 1;
        int curBeatPos = 0;
        for (; (GlobalManager.sProgramEndNo == -1 ? cnt < mProgramItems.size() : cnt < GlobalManager.sProgramEndNo); cnt++) {
            final ProgramItem item = mProgramItems.get(cnt);

            if (item.getBeat().equals("") || (item.getMeasure().equals("")) || (item.getTempo().equals("")))
                break;

            // swing2 and swing3 mark eighth groupings of two or three; they stretch the first
            // swing to 2 or 3 beats.
            boolean swing2 = false;
            boolean swing3 = false;

            int mBeatNum = 0;
            switch (item.getBeat()) {
                case "1/4":
                    mBeatNum = 1;
                    break;
                case "2/4":
                    mBeatNum = 2;
                    break;
                case "2/8":
                    mBeatNum = 2;
                    swing2 = true;
                    break;
                case "3/4":
                    mBeatNum = 3;
                    break;
                case "3/8":
                    mBeatNum = 3;
                    swing3 = true;
                    break;
                case "4/4":
                    mBeatNum = 4;
                    break;
                case "5/4":
                    mBeatNum = 5;
                    break;
                case "6/4":
                    mBeatNum = 6;
                    break;
                case "6/8":
                    mBeatNum = 6;
                    swing3 = true;
                    break;
                case "7/4":
                    mBeatNum = 7;
                    break;
                case "9/4":
                    mBeatNum = 9;
                    break;
                case "9/8":
                    mBeatNum = 9;
                    swing3 = true;
                    break;
                case "12/8":
                    mBeatNum = 12;
                    swing3 = true;
                    break;
                default:
                    final String beatStr = item.getBeat().replace("/8", "");
                    final String[] split = beatStr.split("\\+");

                    int i = 0;

                    for (String value : split) {
                        int mBeat = Integer.parseInt(value);
                        i += mBeat;

                        // For compound beats only the group holding mCount sets a flag; in "3+2/8"
                        // mCount 4 lies in the pair.
                        if (i-mBeat <= mCount && mCount < i) {
                            if (mBeat == 2) swing2 = true;
                            else swing3 = true;
                        }
                    }

                    mBeatNum = i;
                    break;
            }

            final int nextBeatPos = curBeatPos + (Integer.parseInt(item.getMeasure()) * mBeatNum);

            if (curBeatPos <= GlobalManager.sCurProgram && GlobalManager.sCurProgram <= nextBeatPos) {

                if (!mCountDownFinished) {
                    float mCountDownDuration;

                    // Minimum count-in length in seconds by sProgramCount: 2.4 for 1, 3.3 for 2,
                    // 5.5 otherwise.
                    if(GlobalManager.sProgramCount == 1){
                        mCountDownDuration = 2.4f;
                    }
                    else if (GlobalManager.sProgramCount == 2) {
                        mCountDownDuration = 3.3f;
                    }
                    else {
                        mCountDownDuration = 5.5f;
                    }

                    float mCurPlayTime = ((float) mWrite/mAudioTrack.getSampleRate())/2;

                    // A count measure ends once the position is one measure past mFirstCount, e.g.
                    // position 4 with mFirstCount 0 in 4/4.
                    if (GlobalManager.sCurProgram == mBeatNum+mFirstCount) {
                        if(mCurPlayTime >= mCountDownDuration) {
                            mCountDownFinished = true;

                            GlobalManager.sCurProgram = mFirstCount;

                            // Swing length from the speed-scaled tempo: at 120 BPM and rate 1, 500
                            // ms per beat, 1000 for pairs, 1500 for triplets.
                            if(swing2) mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int)Math.round(60.0/(mBpm*GlobalManager.sProgramSpeedRate)*1000.0*2.0)));
                            else if(swing3) mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int)Math.round(60.0/(mBpm*GlobalManager.sProgramSpeedRate)*1000.0*3.0)));
                            else mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int)Math.round(60.0/(mBpm*GlobalManager.sProgramSpeedRate)*1000.0)));
                        }
                        else {
                            GlobalManager.sCurProgram = mFirstCount;
                        }
                    }
                }

                break;
            }

            curBeatPos = nextBeatPos;
        }
    }

    /**
     * Sleeps the check thread until about the next due frame, clamped to 1..4 ms. A target 88
     * frames ahead is about 1.995 ms; 500 frames ahead would be 11.3 ms and is cut to 4 ms; a
     * target already passed waits 1 ms.
     */
    private void waitForNextSync(long writePos) {
        //check for sync starting timing
        long targetNanoSec = Long.MAX_VALUE;

        // Long.MAX_VALUE means nothing is pending, and the wait falls to the 4 ms cap below.
        if (writePos != Long.MAX_VALUE)
            targetNanoSec = (long) (1000_000_000.0 * (writePos-mPos) / 44100);
        if (targetNanoSec > SYNC_WAIT_MAX_NANOS)
            targetNanoSec = SYNC_WAIT_MAX_NANOS;
        if (targetNanoSec < SYNC_WAIT_MIN_NANOS)
            targetNanoSec = SYNC_WAIT_MIN_NANOS;
        // parkNanos may return early; the caller then simply polls again.
        LockSupport.parkNanos(targetNanoSec);
    }

    /**
     * Ends a run and waits for it: clears mPlaying, pauses the track, joins the stream and check
     * threads, then flushes and releases the track. After a run has already ended it only joins
     * finished threads.
     */
    public void stop() {
        mPlaying = false;
        // Pausing stops the sound at once; the stream thread leaves its loop at its next mPlaying
        // check.
        if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.pause();
        }
        if (mStreamThread != null){
            try {
                // Joins the thread last stored in mStreamThread.
                mStreamThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mCheckPosThread != null){
            try {
                mCheckPosThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The track is released after both joins, once the stream thread no longer writes to it;
        // play() creates a new one.
        if (mAudioTrack != null){
            mAudioTrack.flush();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
}
