package com.briletec.SmartMetronome;
import android.media.AudioTrack;
import java.util.ArrayList;

/**
 * Each runnable below renders audio in a loop by writing 16-bit mono PCM to mAudioTrack, so mWrite
 * / 2 is the sample position. Every sync list is appended to while holding that list's own lock,
 * and any reader must take the same lock.
 */
public class Metronome {
	/**
	 * Entries in these lists carry the sample position (mWrite / 2) where a beat or sub beat
	 * begins.
	 */
	private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<SwingSyncSaver>();
	private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<FlushSyncSaver>();
	private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<BellSyncSaver>();
	private final ArrayList<ProgramSyncSaver> mProgramSyncs = new ArrayList<ProgramSyncSaver>();

	private final byte[] mSoundCount;
	private final byte[] mSoundCount1;

	private float mBpm;
	private boolean mPlaying;
	private int mWrite;
	private int mCount;

	private AudioTrack mAudioTrack;
	private boolean mCountDownFinished;

	/**
	 * Each beat is split into two sub beats, or one when the sound pattern is 9. The count wraps
	 * at 5, so count 0 recurs every fifth beat.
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
				// Holds the tempo this beat started with, so the padding loop can detect a tempo
				// change made while it is writing.
				float saveBpm = mBpm;
				int subMax = GlobalManager.sSoundPattern == 9 ? 1 : 2;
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
					double bpmSub = 60.0 / (double)subMax;
					// This is the length of one sub beat in bytes. At 120 bpm, 44100 Hz and two
					// sub beats: 30 / 120 = 0.25 s, 0.25 * 44100 = 11025 samples, which is 22050
					// bytes.
					int minWrite = (int)Math.round((bpmSub / mBpm) * (double)mAudioTrack.getSampleRate()) * 2;
					// A sound longer than the slot is cut to fit, so the sub beat never grows
					// beyond its length.
					int maxWrite = Math.min(sound.length, minWrite);
					int subWrite = minWrite - maxWrite;
					// Sync marks are recorded only at the start of a beat, before its samples are
					// written, so they point at the beat onset.
					if (sub == 0) {
						synchronized (mFlushSyncs) {
							// Nothing is recorded before the first write, which keeps the position
							// at the very start out of the flush list.
							if (mWrite > 0) {
								mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
							}
						}
						if (GlobalManager.sPlayMode == 1) {
							synchronized (mBellSyncs) {
								if (mCount == 0) {
									// The mark is placed 42 * 140 = 5880 samples before the beat
									// start. It can be negative on the first beat.
									mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 42 * 140, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}
						if (mCountDownFinished) {
							synchronized (mSwingSyncs) {
								if (GlobalManager.sPendulumEnd) {
									mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round((60.0 / (double)saveBpm) * 1000.0)));
								}
								else {
									// Adds half a beat in bytes before converting to samples. At
									// 22050 bytes per sub beat with two sub beats that is 22050
									// bytes, so the mark falls mid-beat.
									mSwingSyncs.add(new SwingSyncSaver((mWrite + subMax * minWrite / 2) / 2, (int)Math.round((60.0 / (double)mBpm) * 1000.0)));
								}
							}
						}
					}
					if (mCountDownFinished) {
						mWrite += mAudioTrack.write(sound, 0, maxWrite);
					}
					else {
						if (sub == 0) {
							mWrite += mAudioTrack.write(sound, 0, maxWrite);
						}
						else {
							// During the countdown, sub beats after the first are written as
							// silence of the same length, so timing is unchanged.
							mWrite += mAudioTrack.write(new byte[maxWrite], 0, maxWrite);
						}
					}
					// pad the rest of the sub beat with silence, following tempo changes
					int restWrite = subWrite;
					// Silence is written in chunks of 1024 bytes, so a tempo change is picked up
					// between chunks instead of after the whole gap.
					while (true) {
						// Tempo tracking is skipped in program mode.
						if (GlobalManager.sPlayMode != 2 && saveBpm != mBpm) {
							int newMinWrite = (int)Math.round((bpmSub / mBpm) * (double)mAudioTrack.getSampleRate()) * 2;
							int newSubWrite = newMinWrite - Math.min(sound.length, newMinWrite);
							// The silence already written is subWrite - restWrite. What remains is
							// the new total minus that. If the new total is already exceeded, the
							// sub beat ends at once.
							restWrite = newSubWrite - (subWrite - restWrite);
							saveBpm = mBpm;
							if (restWrite < 0) {
								break;
							}
							subWrite = newSubWrite;
						}
						if (1024 >= restWrite) {
							mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
							break;
						}
						mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
						restWrite -= 1024;
					}
				}
				mCount++;
				// Wraps the count so that the first-count branch and the countdown check see 0
				// again.
				mCount %= 5;
				checkCountDown();
			}
		}
	};
	/**
	 * Same as mRunnable4_1, but with three sub beats per beat unless the pattern is 9.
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
					double bpmSub = 60.0 / (double)subMax;
					int minWrite = (int)Math.round((bpmSub / mBpm) * (double)mAudioTrack.getSampleRate()) * 2;
					int maxWrite = Math.min(sound.length, minWrite);
					int subWrite = minWrite - maxWrite;
					if (sub == 0) {
						synchronized (mFlushSyncs) {
							if (mWrite > 0) {
								mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
							}
						}
						if (GlobalManager.sPlayMode == 1) {
							synchronized (mBellSyncs) {
								if (mCount == 0) {
									mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 42 * 140, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}
						if (mCountDownFinished) {
							synchronized (mSwingSyncs) {
								if (GlobalManager.sPendulumEnd) {
									mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round((60.0 / (double)saveBpm) * 1000.0)));
								}
								else {
									mSwingSyncs.add(new SwingSyncSaver((mWrite + subMax * minWrite / 2) / 2, (int)Math.round((60.0 / (double)mBpm) * 1000.0)));
								}
							}
						}
					}
					if (mCountDownFinished) {
						mWrite += mAudioTrack.write(sound, 0, maxWrite);
					}
					else {
						if (sub == 0) {
							mWrite += mAudioTrack.write(sound, 0, maxWrite);
						}
						else {
							mWrite += mAudioTrack.write(new byte[maxWrite], 0, maxWrite);
						}
					}
					// pad the rest of the sub beat with silence, following tempo changes
					int restWrite = subWrite;
					while (true) {
						if (GlobalManager.sPlayMode != 2 && saveBpm != mBpm) {
							int newMinWrite = (int)Math.round((bpmSub / mBpm) * (double)mAudioTrack.getSampleRate()) * 2;
							int newSubWrite = newMinWrite - Math.min(sound.length, newMinWrite);
							restWrite = newSubWrite - (subWrite - restWrite);
							saveBpm = mBpm;
							if (restWrite < 0) {
								break;
							}
							subWrite = newSubWrite;
						}
						if (1024 >= restWrite) {
							mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
							break;
						}
						mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
						restWrite -= 1024;
					}
				}
				mCount++;
				mCount %= 5;
				checkCountDown();
			}
		}
	};
	/**
	 * Same as mRunnable4_1, but with four sub beats per beat unless the pattern is 9.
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
					double bpmSub = 60.0 / (double)subMax;
					int minWrite = (int)Math.round((bpmSub / mBpm) * (double)mAudioTrack.getSampleRate()) * 2;
					int maxWrite = Math.min(sound.length, minWrite);
					int subWrite = minWrite - maxWrite;
					if (sub == 0) {
						synchronized (mFlushSyncs) {
							if (mWrite > 0) {
								mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
							}
						}
						if (GlobalManager.sPlayMode == 1) {
							synchronized (mBellSyncs) {
								if (mCount == 0) {
									mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 42 * 140, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}
						if (mCountDownFinished) {
							synchronized (mSwingSyncs) {
								if (GlobalManager.sPendulumEnd) {
									mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round((60.0 / (double)saveBpm) * 1000.0)));
								}
								else {
									mSwingSyncs.add(new SwingSyncSaver((mWrite + subMax * minWrite / 2) / 2, (int)Math.round((60.0 / (double)mBpm) * 1000.0)));
								}
							}
						}
					}
					if (mCountDownFinished) {
						mWrite += mAudioTrack.write(sound, 0, maxWrite);
					}
					else {
						if (sub == 0) {
							mWrite += mAudioTrack.write(sound, 0, maxWrite);
						}
						else {
							mWrite += mAudioTrack.write(new byte[maxWrite], 0, maxWrite);
						}
					}
					// pad the rest of the sub beat with silence, following tempo changes
					int restWrite = subWrite;
					while (true) {
						if (GlobalManager.sPlayMode != 2 && saveBpm != mBpm) {
							int newMinWrite = (int)Math.round((bpmSub / mBpm) * (double)mAudioTrack.getSampleRate()) * 2;
							int newSubWrite = newMinWrite - Math.min(sound.length, newMinWrite);
							restWrite = newSubWrite - (subWrite - restWrite);
							saveBpm = mBpm;
							if (restWrite < 0) {
								break;
							}
							subWrite = newSubWrite;
						}
						if (1024 >= restWrite) {
							mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
							break;
						}
						mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
						restWrite -= 1024;
					}
				}
				mCount++;
				mCount %= 5;
				checkCountDown();
			}
		}
	};

	/**
	 * There is one sound per beat with no sub beats. The count wraps at 6. In program mode the
	 * tempo is scaled by sProgramSpeedRate.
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
				// In program mode bpm includes the speed rate, so it differs from mBpm whenever
				// the rate is not 1. This is why the tempo check in the padding loop excludes mode
				// 2.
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
				double bpm1 = 60.0 / (double)bpm;
				// This is one full beat in bytes. At 60 bpm and 44100 Hz that is 44100 samples, or
				// 88200 bytes.
				int minWrite = (int)Math.round(bpm1 * (double)mAudioTrack.getSampleRate()) * 2;
				int maxWrite = Math.min(sound.length, minWrite);
				int subWrite = minWrite - maxWrite;
				synchronized (mFlushSyncs) {
					if (mWrite > 0) {
						mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
					}
				}
				if (GlobalManager.sPlayMode == 1) {
					synchronized (mBellSyncs) {
						if (mCount == 0) {
							mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 42 * 140, GlobalManager.sCurRepeat, mCountDownFinished));
						}
					}
				}
				else if (GlobalManager.sPlayMode == 2) {
					synchronized (mProgramSyncs) {
						// Program mode records a mark on every count, not only count 0, together
						// with the current program and count.
						mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 - 42 * 140, GlobalManager.sCurProgram, mCount, mCountDownFinished));
					}
				}
				if (mCountDownFinished) {
					synchronized (mSwingSyncs) {
						if (GlobalManager.sPendulumEnd) {
							mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(bpm1 * 1000.0)));
						}
						else {
							// The mark is half a beat after the beat start, converted from bytes
							// to samples.
							mSwingSyncs.add(new SwingSyncSaver((mWrite + minWrite / 2) / 2, (int)Math.round(bpm1 * 1000.0)));
						}
					}
				}
				mWrite += mAudioTrack.write(sound, 0, maxWrite);
				// pad the rest of the beat with silence, following tempo changes
				int restWrite = subWrite;
				while (true) {
					// bpm is reset to mBpm after the first change, so later chunks compare against
					// the newest tempo only.
					if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
						int newMinWrite = (int)Math.round((60.0 / (double)mBpm) * (double)mAudioTrack.getSampleRate()) * 2;
						int newSubWrite = newMinWrite - Math.min(sound.length, newMinWrite);
						restWrite = newSubWrite - (subWrite - restWrite);
						bpm = mBpm;
						if (restWrite < 0) {
							break;
						}
						subWrite = newSubWrite;
					}
					if (1024 >= restWrite) {
						mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
						break;
					}
					mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
					restWrite -= 1024;
				}
				mCount++;
				mCount %= 6;
				checkCountDown();
			}
		}
	};
	/**
	 * Shares the five-beat loop, so its count also wraps at 6.
	 */
	private final Runnable mRunnableForProgram6_4 = mRunnable5_0;

	/**
	 * Same as mRunnable5_0 except that the count wraps at 7.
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
				double bpm1 = 60.0 / (double)bpm;
				int minWrite = (int)Math.round(bpm1 * (double)mAudioTrack.getSampleRate()) * 2;
				int maxWrite = Math.min(sound.length, minWrite);
				int subWrite = minWrite - maxWrite;
				synchronized (mFlushSyncs) {
					if (mWrite > 0) {
						mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
					}
				}
				if (GlobalManager.sPlayMode == 1) {
					synchronized (mBellSyncs) {
						if (mCount == 0) {
							mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 42 * 140, GlobalManager.sCurRepeat, mCountDownFinished));
						}
					}
				}
				else if (GlobalManager.sPlayMode == 2) {
					synchronized (mProgramSyncs) {
						mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 - 42 * 140, GlobalManager.sCurProgram, mCount, mCountDownFinished));
					}
				}
				if (mCountDownFinished) {
					synchronized (mSwingSyncs) {
						if (GlobalManager.sPendulumEnd) {
							mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int)Math.round(bpm1 * 1000.0)));
						}
						else {
							mSwingSyncs.add(new SwingSyncSaver((mWrite + minWrite / 2) / 2, (int)Math.round(bpm1 * 1000.0)));
						}
					}
				}
				mWrite += mAudioTrack.write(sound, 0, maxWrite);
				// pad the rest of the beat with silence, following tempo changes
				int restWrite = subWrite;
				while (true) {
					if (GlobalManager.sPlayMode != 2 && bpm != mBpm) {
						int newMinWrite = (int)Math.round((60.0 / (double)mBpm) * (double)mAudioTrack.getSampleRate()) * 2;
						int newSubWrite = newMinWrite - Math.min(sound.length, newMinWrite);
						restWrite = newSubWrite - (subWrite - restWrite);
						bpm = mBpm;
						if (restWrite < 0) {
							break;
						}
						subWrite = newSubWrite;
					}
					if (1024 >= restWrite) {
						mWrite += mAudioTrack.write(new byte[restWrite], 0, restWrite);
						break;
					}
					mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
					restWrite -= 1024;
				}
				mCount++;
				mCount %= 7;
				checkCountDown();
			}
		}
	};

}
