package com.briletec.SmartMetronome;
import android.media.AudioTrack;
import java.util.ArrayList;

/**
 * Streams click audio into an AudioTrack and queues UI and service events at the frame where each
 * beat was written. Positions are in frames, which is written bytes / 2, so two bytes per frame.
 */
public class Metronome {
	private final Runnable mRunnableCheckPos = new Runnable() {
        public void run() {
        	boolean doEvent;
        	long sleepTime;
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); // Priority
        	while (mPlaying) {
        		doEvent = false;
        		// Converts elapsed wall-clock time to a sample-frame position at 44100 Hz. For
        		// example, 0.5 s elapsed gives 22050. Queued positions are compared against this,
        		// not against the frames the track has actually played.
        		mPos = (long)(((System.nanoTime() - mStartTime) * 44100) / 1000000000.0);
        		sleepTime = Long.MAX_VALUE;

        		// Each list gives up at most one entry per pass, so several due events are drained
        		// over consecutive passes without sleeping. A null entry is dropped and also
        		// forces another pass.
        		synchronized(mSwingSyncs) {
	        		if (mSwingSyncs.size()==0) {
	        			// do nothing
	        		} else if (mSwingSyncs.get(0)==null) {
	        			mSwingSyncs.remove(0);
	        			doEvent = true;
	        		} else {
						// Keeps the polling loop alive if the swing call throws.
						try {
							if (mPos<mSwingSyncs.get(0).getPos()) {
			        			// sleepTime holds the earliest pending target position in frames,
			        			// not a duration. It stays Long.MAX_VALUE when no list has a
			        			// future entry.
			        			sleepTime = Math.min(sleepTime, mSwingSyncs.get(0).getPos());
			        		} else {
			        			if (MainActivity.sActivity!=null && MainActivity.sActivity.getSurfaceViewBPM()!=null) {
			        				MainActivity.sActivity.getSurfaceViewBPM().swing(mSwingSyncs.get(0).getDuration());
			        			}
			        			mSwingSyncs.remove(0);
		        				doEvent = true;
		        			}
						} catch (Exception e) {
							e.printStackTrace();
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
	        			if (mPos<mFlushSyncs.get(0).getPos()) {
	        				sleepTime = Math.min(sleepTime, mFlushSyncs.get(0).getPos());
	        			} else {
	        				if (MainActivity.sActivity!=null && MainActivity.sActivity.getSurfaceViewFlush()!=null) {
	        					MainActivity.sActivity.getSurfaceViewFlush().setCount(mFlushSyncs.get(0).getCount());
	        				}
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
	        				sleepTime = Math.min(sleepTime, mBellSyncs.get(0).getPos());
	        			} else {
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
	        				sleepTime = Math.min(sleepTime, mProgramSyncs.get(0).getPos());
	        			} else {
	        				if (MainActivity.sActivity!=null && MainActivity.sActivity.getSurfaceViewFlush()!=null) {
	        					MainActivity.sActivity.getSurfaceViewFlush().setCount(mProgramSyncs.get(0).getCount());
	        				}
	        				mService.updateProgram(mProgramSyncs.get(0).getRepeatCount(), mProgramSyncs.get(0).getCount(), mProgramSyncs.get(0).isCountDownFinished());
	        				mProgramSyncs.remove(0);
	        				doEvent = true;
	        			}
	        		}
        		}

        		// sleep only when no event was handled in this pass
        		if (!doEvent) {
        			waitForNextSync(sleepTime);
        		}
        	}
        }
	};

	/**
	 * Written by the audio runnables and drained by mRunnableCheckPos. Every access locks the list
	 * itself. Entries are appended in write order, so index 0 is always the earliest.
	 */
	private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<SwingSyncSaver>();
	private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<FlushSyncSaver>();
	private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<BellSyncSaver>();
	private final ArrayList<ProgramSyncSaver> mProgramSyncs = new ArrayList<ProgramSyncSaver>();

	private AudioTrack mAudioTrack;
	private int mCount;
	private boolean mCountDownFinished;
	private boolean mPlaying;
	private byte[] mDrumsSound;
	private float mBpm;
	private int mWrite;
	private final byte[] mSoundCount;
	private final byte[] mSoundCount1;
	private long mStartTime;
	private long mPos;
	private final ForegroundService mService;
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
	private final byte[] mSoundVoice1;

    /**
     * Triplet mode: three slots per beat, four beats per bar. update() runs at every bar start,
     * and mid-bar only in play mode 2. The loop ends when update() returns true.
     */
    private final Runnable mRunnable11_2 = new Runnable() {
        public void run() {
		  while(mPlaying && (mCount==0 ? !update() : (GlobalManager.sPlayMode!=2 || !update())) ) {
			  byte[] sound;
			  float previousData = mBpm;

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
				  double interval = 20.0 / mBpm;
				  // Slot length in bytes. At 120 bpm and 44100 Hz this is round(0.1667 * 44100) =
				  // 7350 frames, or 14700 bytes.
				  int write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;
				  // The sound is cut to the slot length, and the rest of the slot becomes silence.
				  int samw = Math.min(dataSize, write);
				  int extra = write - samw;

				  if (i==0) {
					  synchronized(mFlushSyncs) {
						  // No flush entry for the very first beat, at mWrite 0.
						  if (mWrite>0) {
							  mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
						  }
					  }
					  if (GlobalManager.sPlayMode==1) {
						  synchronized (mBellSyncs) {
							  if (mCount==0) {
								  // The bell is queued 5880 frames ahead of the bar start, about
								  // 133 ms at 44100 Hz. On the first bar this can be negative, and
								  // then it fires at once.
								  mBellSyncs.add(new BellSyncSaver(mWrite/2-5880, GlobalManager.sCurRepeat, mCountDownFinished));
							  }
						  }
					  }
					  if (mCountDownFinished) {
						  synchronized(mSwingSyncs) {
							  if (GlobalManager.sPendulumEnd) {
								  mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int)Math.round(60.0 / mBpm * 1000.0)));
							  } else {
								  // write*3/2 bytes is half a beat. At 120 bpm the swing lands
								  // 11025 frames after the beat and lasts 500 ms.
								  mSwingSyncs.add(new SwingSyncSaver((mWrite + write * 3 / 2) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
							  }
						  }
					  }
				  }
				  // During the count-in only the first slot sounds. The other slots are written as
				  // zeros of the same length to keep timing.
				  if (mCountDownFinished) {
					  mWrite += mAudioTrack.write(sound, 0, samw);
				  } else if (i==0) {
					  mWrite += mAudioTrack.write(sound, 0, samw);
				  } else {
					  mWrite += mAudioTrack.write(new byte[samw], 0, samw);
				  }
				  // pad with silence in chunks, recalculating the gap if the tempo changes
				  int ext = extra;
				  while (true) {
					  if (GlobalManager.sPlayMode!=2 && previousData!=mBpm) {
						  interval = 20.0 / mBpm;
						  write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;
						  int newExtra = write - Math.min(dataSize, write);
						  // Already-written padding is subtracted from the gap for the new tempo.
						  // If more was written than the new gap allows, this slot simply ends
						  // longer.
						  ext = newExtra - (extra-ext);
						  previousData = mBpm;
						  if (ext<0) {
							  break;
						  }
						  extra = newExtra;
					  }
					  // Silence goes out in 1024-byte chunks so a tempo change is picked up
					  // between chunks.
					  if (1024>=ext) {
						  mWrite += mAudioTrack.write(new byte[ext], 0, ext);
						  break;
					  }
					  mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
					  ext -= 1024;
				  }
			  }
			  mCount++;
			  // mCount is the beat within a four-beat bar.
			  mCount%=4;
			  checkCountDown();
		  }
	  }
    };

    private final Runnable mRunnable11_3 = new Runnable() {
        public void run() {
		  while(mPlaying && (mCount==0 ? !update() : (GlobalManager.sPlayMode!=2 || !update())) ) {
			  byte[] sound;
			  float previousData = mBpm;
			  int p;

			  // The voice pattern uses three slots per beat; the others use six.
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
				  double interval = 60.0 / p / mBpm;
				  int write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;
				  int samw = Math.min(dataSize, write);
				  int extra = write - samw;

				  if (i==0) {
					  synchronized(mFlushSyncs) {
						  if (mWrite>0) {
							  mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
						  }
					  }
					  if (GlobalManager.sPlayMode==1) {
						  synchronized (mBellSyncs) {
							  if (mCount==0) {
								  mBellSyncs.add(new BellSyncSaver(mWrite/2-5880, GlobalManager.sCurRepeat, mCountDownFinished));
							  }
						  }
					  }
					  if (mCountDownFinished) {
						  synchronized(mSwingSyncs) {
							  if (GlobalManager.sPendulumEnd) {
								  mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int)Math.round(60.0 / mBpm * 1000.0)));
							  } else {
								  // write*p/2 bytes is half a beat, so the swing is centred
								  // between beats.
								  mSwingSyncs.add(new SwingSyncSaver((mWrite + write * p / 2) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
							  }
						  }
					  }
				  }
				  if (mCountDownFinished) {
					  mWrite += mAudioTrack.write(sound, 0, samw);
				  } else if (i==0) {
					  mWrite += mAudioTrack.write(sound, 0, samw);
				  } else {
					  mWrite += mAudioTrack.write(new byte[samw], 0, samw);
				  }
				  // pad with silence in chunks, recalculating the gap if the tempo changes
				  int ext = extra;
				  while (true) {
					  if (GlobalManager.sPlayMode!=2 && previousData!=mBpm) {
						  interval = 60.0 / p / mBpm;
						  write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;
						  int newExtra = write - Math.min(dataSize, write);
						  ext = newExtra - (extra-ext);
						  previousData = mBpm;
						  if (ext<0) {
							  break;
						  }
						  extra = newExtra;
					  }
					  if (1024>=ext) {
						  mWrite += mAudioTrack.write(new byte[ext], 0, ext);
						  break;
					  }
					  mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
					  ext -= 1024;
				  }
			  }
			  mCount++;
			  mCount%=4;
			  checkCountDown();
		  }
	  }
    };

    private final Runnable mRunnableDrums = new Runnable() {
        public void run() {
		  // The loop also stops once sBeatPattern drops below 100, whose offset indexes
		  // sDrumPatterns. Here mCount counts subdivision steps across the whole pattern.
		  while(mPlaying && GlobalManager.sBeatPattern>=100 && (mCount==0 ? !update() : (GlobalManager.sPlayMode!=2 || !update())) ) {
			  final DrumPattern p = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern-100); 
			  byte[] sound;
			  double interval = 60.0 / p.subdivision / mBpm;
			  int write = (int)Math.round(interval * mAudioTrack.getSampleRate()) * 2;

			  synchronized(mFlushSyncs) {
				  // Patterns 111 and 112 queue no flush. Others queue one only on beat boundaries.
				  if (GlobalManager.sBeatPattern!=111 && GlobalManager.sBeatPattern!=112 && mWrite>0 && mCount%p.subdivision==0) {
					  // count/subdivision is the beat within the measure. For example, with
					  // subdivision 4 and 4 measures, mCount 20 gives 20 % 16 = 4, which is beat
					  // 1.
					  int count = (int)(mCount%(p.measures*p.subdivision));
					  mFlushSyncs.add(new FlushSyncSaver(mWrite/2, count/p.subdivision));
				  }
			  }
			  synchronized(mSwingSyncs) {
				  if (GlobalManager.sBeatPattern==111 || GlobalManager.sBeatPattern==112) {
					  // Bit 0 of a step marks a pendulum beat. Swings start only on such steps and
					  // last until the next one.
					  if (mCount<p.patterns.length && (p.patterns[mCount]&(int)Math.pow(2, 0))!=0) {
						  int swing=0;
						  int pos = 0;
						  // find the next step that has a beat, wrapping around to the start of the pattern
						  for (int j=mCount+1; j<p.numberOfBars*p.measures*p.subdivision; j++) {
							  if (j<p.patterns.length && (p.patterns[j]&(int)Math.pow(2, 0))!=0) {
								  // Step length in ms times the step distance. At 120 bpm with
								  // subdivision 4: 125 ms * 2 steps = 250 ms.
								  swing = (int)Math.round(60.0 / mBpm * 1000.0 / p.subdivision) * (j-mCount);
								  pos = (mWrite + (int)Math.round(60.0 / mBpm / p.subdivision * mAudioTrack.getSampleRate()) * 2 * (j-mCount) / 2) / 2;
								  break;
							  }
						  }
						  // Nothing marked lies ahead, so the search wraps to the start and the
						  // distance becomes total - mCount + j.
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
					  if (mCount%p.subdivision==0) {
						  if (GlobalManager.sPendulumEnd) {
							  mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int)Math.round(60.0 / mBpm * 1000.0)));
						  } else {
							  // subdivision*write/2 bytes is half a beat.
							  mSwingSyncs.add(new SwingSyncSaver((mWrite + p.subdivision * write / 2) / 2, (int)Math.round(60.0 / mBpm * 1000.0)));
						  }
					  }
				  }
			  }

			  // Copies the slice of mDrumsSound for step mCount. Past its end the new array stays
			  // zero, which is silence.
			  sound = new byte[write];
			  for (int i=0; i<write; i++) {
				  if (mCount*write+i<mDrumsSound.length) {
					  sound[i] = mDrumsSound[mCount*write+i];
				  }
			  }

			  mWrite += mAudioTrack.write(sound, 0, write);

			  mCount++;
			  if (GlobalManager.sBeatPattern>=100) {
				  // The modulo applies only while a drum pattern is still selected.
				  mCount%=p.numberOfBars*p.measures*p.subdivision;
			  }
			  checkCountDown();
		  }
	  }
    };


}
