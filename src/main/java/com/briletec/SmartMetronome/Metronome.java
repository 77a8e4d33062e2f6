package com.briletec.SmartMetronome;
import android.media.AudioTrack;
import java.util.ArrayList;

/**
 * Streams the metronome as 16-bit audio written straight into an AudioTrack, and records sample
 * positions in the sync lists so another thread can match its visuals to what is heard.
 */
public class Metronome {

	/**
	 * Offset in frames added to bell and program marks, so they fall 5880 frames before the start
	 * of their beat.
	 */
	private static final int OFFSET_BELL = - 5880;

	private float mVol;

    private final ArrayList<byte[]> mSoundDrumLists = new ArrayList<byte[]>();
	private byte[] mDrumsSound;
	
	private long mPos;
	private long mStartTime;
	private float mBpm;
	private boolean mPlaying;
	private int mCount;
	private boolean mProgramRepeated;
	private boolean mCountDownFinished;
	private int mFirstCount;
	/**
	 * Total bytes returned by AudioTrack.write so far. Every mark halves it to get a frame
	 * position, so the code assumes two bytes per frame.
	 */
	private int mWrite;
	private AudioTrack mAudioTrack;
	private Thread mStreamThread;
	private Thread mCheckPosThread;
	private String curBeat;
	
	/**
	 * Silence is written in chunks of at most this many bytes, so a tempo change is noticed within
	 * one chunk rather than at the next beat.
	 */
	private static final int BUFFER_SIZE = 0x400; 

	private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<SwingSyncSaver>();
	private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<FlushSyncSaver>();
	private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<BellSyncSaver>();
	private final ArrayList<ProgramSyncSaver> mProgramSyncs = new ArrayList<ProgramSyncSaver>();
	
	private final byte[] mSoundCount;
	private final byte[] mSoundCount1;
	
	private static final long SYNC_WAIT_MIN_NANOS = 1 * 1000000;
	private static final long SYNC_WAIT_MAX_NANOS = 4 * 1000000;
	
	/**
	 * Plays one sound per beat, followed by silence up to the next beat.
	 */
	private final Runnable mRunnable0_0 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int sample, delta, write, rest;
        	float bpm;
        	// Stops once mPlaying is cleared or update() returns true, which is checked before
        	// every beat.
        	while (mPlaying && !update()) {
                // In program mode the tempo is scaled by the program speed rate. The tempo
                // tracking in the padding loop is skipped in that mode.
                bpm = mBpm * ((GlobalManager.sPlayMode == 2) ? GlobalManager.sProgramSpeedRate : 1f);
        		time = 60.0 / bpm;
        		// Bytes per beat, two per frame. For example, at 44100 Hz and 120 bpm, 0.5 s gives
        		// 22050 frames, which is 44100 bytes.
        		sample = (int) Math.round(mAudioTrack.getSampleRate() * time) * 2;
        		byte[] sound = getSoundBeat();
        		if (!mCountDownFinished)
        			sound = mSoundCount;
        		// A sound longer than the beat is cut off, so the beat never runs long at fast
        		// tempos. Whatever the sound leaves of the beat becomes silence.
        		write = Math.min(sound.length, sample);
        		delta = sample - write;	
        		// Marks are taken before the sound is written, so mWrite still points at the first
        		// frame of this beat. No flush mark is added before anything has been written.
        		synchronized (mFlushSyncs) {
        			if (mWrite > 0)
        				mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
        		}
        		if (GlobalManager.sPlayMode == 1) {
        			synchronized (mBellSyncs) {
        				mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
        			}
        		} else if (GlobalManager.sPlayMode == 2) {
        			synchronized (mProgramSyncs) {
        				mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurProgram, mCount, mCountDownFinished));
        			}
        		}
        		if (mCountDownFinished) {
	        		synchronized (mSwingSyncs) {
						// A pendulum-end mark sits at the beat start. Otherwise it sits at
						// mid-beat: half of sample is added in bytes, then the sum is halved to
						// frames. The duration is in ms, for example 0.5 s gives 500.
						if (GlobalManager.sPendulumEnd) {
		        			mSwingSyncs.add(new SwingSyncSaver(mWrite / 2,
		        					(int) Math.round(time * 1000)));
						} else {
							mSwingSyncs.add(new SwingSyncSaver((mWrite + sample / 2) / 2,
									(int) Math.round(time * 1000)));
						}	
	        		}
        		}
        		mWrite += mAudioTrack.write(sound, 0, write);
        		// pad with silence up to the next beat, following tempo changes on the way
        		rest = delta;
        		while (true) {
        			if ((GlobalManager.sPlayMode != 2)
        					&& (bpm != mBpm)) {
        				time = 60.0 / mBpm;
        				sample = (int) Math.round(mAudioTrack.getSampleRate() * time) * 2;
        				write = Math.min(sound.length, sample);
        				// New silence total minus the silence already written. For example, with
        				// delta 40000 and rest 30000, 10000 bytes are already out; if the new
        				// tempo needs 20000, then 10000 remain. If the result is negative, the
        				// beat is already longer than the new tempo allows, and the loop only
        				// stops.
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
        		checkCountDown();
        	}
        }
    };
	
	/**
	 * Program pattern 1_4 shares this runnable with 0_0.
	 */
	private final Runnable mRunnableForProgram1_4 = mRunnable0_0;
	
	/**
	 * Splits each beat into n equal parts: the beat sound first, then sub sounds.
	 */
	private final Runnable mRunnable0_1 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int n, sample, delta, write, rest;
        	float bpm;
        	while (mPlaying && !update()) {
                bpm = mBpm;
        		// Pattern 9 turns off subdivision, so only the beat sound plays.
        		n = GlobalManager.sSoundPattern == 9 ? 1: 2;
        		for (int j = 0; j < n; j++) {
	        		byte[] sound = getSoundBeat();
	        		byte[] sound1 = getSoundSub();
	        		if (j != 0) {
	        			sound = sound1;
	        		}
	        		time = 60.0 / n;
	        		// Bytes per subdivision. For example, n=2 at 120 bpm and 44100 Hz gives 0.25
	        		// s, which is 11025 frames or 22050 bytes.
	        		sample = (int) Math.round(time / mBpm * mAudioTrack.getSampleRate()) * 2;
	        		if (!mCountDownFinished)
	        			sound = mSoundCount;
	        		write = Math.min(sound.length, sample);
	        		delta = sample - write;	
	    			synchronized (mFlushSyncs) {
	    				// Flush and bell marks are taken only on the first subdivision, so there
	    				// is one of each per beat.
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
			        				// sample * n is the whole beat in bytes. Halving it gives
			        				// mid-beat, and halving again turns bytes into frames.
			        				mSwingSyncs.add(new SwingSyncSaver((mWrite + sample * n / 2) / 2,
			                        (int) Math.round(60.0 / mBpm * 1000)));
			        			}	
		        			}
			        	}
	        		}
	        		// During the countdown only the first subdivision sounds. The rest write
	        		// silence of the same length, so the timing is unchanged.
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
    
    private final Runnable mRunnable0_2 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int n, sample, delta, write, rest;
        	float bpm;
        	while (mPlaying && !update()) {
                bpm = mBpm;
        		n = GlobalManager.sSoundPattern == 9 ? 1: 3;
        		for (int j = 0; j < n; j++) {
	        		byte[] sound = getSoundBeat();
	        		byte[] sound1 = getSoundSub();
	        		if (j != 0) {
	        			sound = sound1;
	        		}
	        		time = 60.0 / n;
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
    
    private final Runnable mRunnable0_3 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int n, sample, delta, write, rest;
        	float bpm;
        	while (mPlaying && !update()) {
                bpm = mBpm;
        		n = GlobalManager.sSoundPattern == 9 ? 1: 4;
        		for (int j = 0; j < n; j++) {
	        		byte[] sound = getSoundBeat();
	        		byte[] sound1 = getSoundSub();
	        		if (j != 0) {
	        			sound = sound1;
	        		}
	        		time = 60.0 / n;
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
	 * Alternates two beats with mCount 0 and 1. Beat 0 may carry an accent, and the countdown uses
	 * a separate sound for each beat.
	 */
	private final Runnable mRunnable1_0 = new Runnable() {
        @Override
        public void run() {
        	double time;
        	int sample, delta, write, rest;
        	float bpm;
    		byte[] sound;
    		byte[] sound1;
    		
        	// update() is checked only before beat 0, except in program mode, where it is checked
        	// before every beat.
        	while (mPlaying && (mCount == 0 ? !update() :
        			GlobalManager.sPlayMode != 2 || !update())) {
        		
                bpm = mBpm * ((GlobalManager.sPlayMode == 2) ? GlobalManager.sProgramSpeedRate : 1f);
        		sound = getSoundAccent();
        		sound1 = getSoundBeat();

        		// During the countdown the count sounds replace the beat sounds. After it, the
        		// accent plays only on beat 0, and only when sAddAccent is set.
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
        		if (GlobalManager.sPlayMode == 1) {
        			synchronized (mBellSyncs) {
        				// Bell marks are recorded only on beat 0.
        				if (mCount == 0)
        					mBellSyncs.add(new BellSyncSaver(mWrite / 2 + OFFSET_BELL, GlobalManager.sCurRepeat, mCountDownFinished));
        			}
        		} else if (GlobalManager.sPlayMode == 2) {
        			synchronized (mProgramSyncs) {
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
        		mWrite += mAudioTrack.write(sound, 0, write);
        		// pad with silence up to the next beat, following tempo changes on the way
        		rest = delta;
        		while (true) {
        			if ((GlobalManager.sPlayMode != 2)
        					&& (bpm != mBpm)) {
        				time = 60.0 / mBpm;
        				sample = (int) Math.round(mAudioTrack.getSampleRate() * time) * 2;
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
        		// Advance before checkCountDown() so that it sees the next beat's count.
        		mCount = (mCount + 1) % 2;
        		checkCountDown();
        	}
        }
	};
    
    /**
     * Program pattern 2_4 shares this runnable with 1_0.
     */
    private final Runnable mRunnableForProgram2_4 = mRunnable1_0;
}
