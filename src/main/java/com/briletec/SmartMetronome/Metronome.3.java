package com.briletec.SmartMetronome;
import android.media.AudioTrack;
import java.util.ArrayList;

public class Metronome {
    private float mBpm;
    private boolean mPlaying;
    private boolean mCountDownFinished;
	private AudioTrack mAudioTrack;

    /**
     * Each sync list is locked on itself for every add, so all access to it has to hold the same
     * lock.
     */
    private final ArrayList< SwingSyncSaver> mSwingSyncs =
            new ArrayList< SwingSyncSaver>();
    
    private final ArrayList<FlushSyncSaver> mFlushSyncs =
            new ArrayList<FlushSyncSaver>();
    
    private final ArrayList<BellSyncSaver> mBellSyncs =
            new ArrayList<BellSyncSaver>();

    private final ArrayList<ProgramSyncSaver> mProgramSyncs =
            new ArrayList<ProgramSyncSaver>();

    private final byte[] mSoundCount;
    private final byte[] mSoundCount1;
    
    /**
     * Total bytes handed to the track. Positions in the sync savers are in samples, mWrite/2,
     * because every sample takes two bytes here.
     */
    private int mWrite;
    
    /**
     * Beat index within the bar: 0..2 in the 2_x runnables, 0..3 in mRunnable3_0. Beat 0 gets the
     * count-in or accent sound and the bell sync.
     */
    private int mCount;    

    /**
     * Plays a bar of three beats, each split into two sounds (one when sSoundPattern is 9). Every
     * beat is a sound clipped to its slot, then zero-filled padding, so timing comes from byte
     * counts alone.
     */
    private final Runnable mRunnable2_1 = new Runnable() {
        @Override
        public void run() {
        	// The loop ends once update() returns true. update() runs only at the start of a bar,
        	// or on every beat in play mode 2. Because of short-circuiting it is never called
        	// after mPlaying turns false.
        	while(mPlaying &&
                    (mCount == 0 ? !update() :
                    GlobalManager.sPlayMode == 2 ? !update() : true)) {
                float previousBpm = mBpm;
        	    // 2分音符でループ
                for (int j = 0, total = GlobalManager.sSoundPattern == 9 ? 1 : 2; j < total; ++j) {
                	byte[] SoundAccent = getSoundAccent();
                	byte[] SoundBeat = getSoundBeat();
                	byte[] SoundSub = getSoundSub();
                    // During the count-in only j == 0 uses a count sound. Later subdivisions write
                    // the same number of zero bytes instead, which keeps the grid.
                    byte[] sound = !mCountDownFinished ?
                                (mCount == 0 ? mSoundCount : mSoundCount1) :
                                (mCount == 0 && j == 0) ?
                                (GlobalManager.sAddAccent ? SoundAccent : SoundBeat) :
                                (j == 0 ? SoundBeat : SoundSub);
                    // Slot length in bytes for one subdivision. At 120 bpm, 44100 Hz and total 2:
                    // 60/2/120 = 0.25 s, which is 11025 samples or 22050 bytes. The *2 is applied
                    // after rounding, so the length stays even and on a sample boundary.
                    int length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                    // A sound longer than the slot is cut off. length3 is the padding that fills
                    // the rest of the slot.
                    int length2 = Math.min(sound.length, length1);
                    int length3 = length1 - length2;
                    if (j == 0) {
                        // TODO: lock時間が短いので，特に問題を起こすことはないはず
                        synchronized (mFlushSyncs) {
                            // No flush sync is recorded before the first write, so the very first
                            // beat has none.
                            if (mWrite > 0) {
                                mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
                            }
                        }
                        if (GlobalManager.sPlayMode == 1) {
                        	synchronized (mBellSyncs) {
                        	    if (mCount == 0) {
                        	        // Bell positions are placed 5880 samples before the write
                        	        // position, and only on beat 0.
                        	        mBellSyncs.add(new BellSyncSaver((mWrite/2) - 5880,
                        	                GlobalManager.sCurRepeat,
                        	                mCountDownFinished));
                        	        }
                        	    }
                        	}
                        if (mCountDownFinished) {
                            synchronized (mSwingSyncs) {
                            	// With sPendulumEnd the swing is anchored at the start of the
                            	// beat. Otherwise it is anchored at the middle, length1 * total /
                            	// 2 bytes later. The period is in ms, for example 60/120*1000 =
                            	// 500.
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
                        // Padding is zero-filled, so it is silent.
                        mWrite += mAudioTrack.write(new byte[length2], 0, length2);
                    }
                    int length = length3;
                    // Padding is written in chunks of 1024 bytes so that a BPM change can shorten
                    // or stretch the current slot before it ends. Play mode 2 skips this and keeps
                    // the slot it started with.
                    while (true) {
                        // update数を元にオリジナルのlength
                        // 差異ぶんlengthが狭まったり，広がったりする
                        if ((GlobalManager.sPlayMode != 2) && (previousBpm != mBpm)) {
                            length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                            length2 = Math.min(sound.length, length1);
                            // New padding = new slot - sound written - padding already written
                            // (length3 - length). Example: the BPM rises from 120 to 240 at 44100
                            // Hz with total 2, giving a new slot of 11026. With 4000 bytes of
                            // sound and 8192 bytes of padding already written, this gives -1166.
                            length = length1 - length2 - (length3 - length);
                            previousBpm = mBpm;
                            // The new slot is already used up, so the next sound starts at once
                            // with no further padding.
                            if (length < 0) {
                                break;
                            }
                            length3 = length1 - length2;
                        }
                        if (1024 < length) {
                            mWrite += mAudioTrack.write(
                                    new byte[1024], 0, 1024);
                            length -= 1024;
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
     * Same as mRunnable2_1, but each beat is split into three.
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
                        	        mBellSyncs.add(new BellSyncSaver((mWrite/2) - 5880,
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
                            length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                            length2 = Math.min(sound.length, length1);
                            length = length1 - length2 - (length3 - length);
                            previousBpm = mBpm;
                            if (length < 0) {
                                break;
                            }
                            length3 = length1 - length2;
                        }
                        if (1024 < length) {
                            mWrite += mAudioTrack.write(
                                    new byte[1024], 0, 1024);
                            length -= 1024;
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
     * Same as mRunnable2_1, but each beat is split into four.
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
                        	        mBellSyncs.add(new BellSyncSaver((mWrite/2) - 5880,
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
                            length1 = (int) Math.round(60d/total / mBpm * mAudioTrack.getSampleRate())*2;
                            length2 = Math.min(sound.length, length1);
                            length = length1 - length2 - (length3 - length);
                            previousBpm = mBpm;
                            if (length < 0) {
                                break;
                            }
                            length3 = length1 - length2;
                        }
                        if (1024 < length) {
                            mWrite += mAudioTrack.write(
                                    new byte[1024], 0, 1024);
                            length -= 1024;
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
     * Plays one sound per beat, four beats per bar. In play mode 2 the beat length uses mBpm
     * scaled by sProgramSpeedRate. The BPM change check is off in that mode, so the scaled value
     * is never compared with mBpm.
     */
    private final Runnable mRunnable3_0 = new Runnable() {
        @Override
        public void run() {
        	while(mPlaying &&
                    (mCount == 0 ? !update() :
                    GlobalManager.sPlayMode == 2 ? !update() : true)) {
        		// 4拍子用
            	float previousBpm = mBpm * (GlobalManager.sPlayMode == 2 ? GlobalManager.sProgramSpeedRate : 1);
            	byte[] SoundAccent = getSoundAccent();
            	byte[] SoundBeat = getSoundBeat();
                byte[] sound = !mCountDownFinished ?
                               (mCount == 0 ? mSoundCount : mSoundCount1) :
                               (GlobalManager.sAddAccent && mCount == 0 ?
                               SoundAccent : SoundBeat);
                // Beat length in seconds. The same value gives the slot in bytes and the swing
                // period in ms.
                double unitTimeAsSecond = 60d / previousBpm;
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
                            mBellSyncs.add(new BellSyncSaver((mWrite/2) - 5880,
                                    GlobalManager.sCurRepeat,
                                    mCountDownFinished));
                        }
                    }
                } else if (GlobalManager.sPlayMode == 2) {
                    // In play mode 2 a program sync is recorded on every beat, 5880 samples before
                    // the write position, along with the beat index.
                    synchronized (mProgramSyncs) {
                        mProgramSyncs.add(new ProgramSyncSaver((mWrite/2) - 5880,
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
                    		// length1 here covers the whole beat, so length1/2 puts the swing
                    		// anchor at mid-beat, the same as in the 2_x runnables.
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
                        // The recomputed slot uses the plain mBpm, because this branch never runs
                        // in play mode 2.
                        length1 = (int) Math.round(60d / mBpm * mAudioTrack.getSampleRate())*2;
                        length2 = Math.min(sound.length, length1);
                        length = length1 - length2 - (length3 - length);
                        previousBpm = mBpm;
                        if (length < 0) {
                            break;
                        }
                        length3 = length1 - length2;
                    }
                    if (1024 < length) {
                        mWrite += mAudioTrack.write(
                                new byte[1024], 0, 1024);
                        length -= 1024;
                    } else {
                        mWrite += mAudioTrack.write(
                                new byte[length], 0, length);
                        break;
                    }
                }
                ++mCount;
                // Wraps at 4, unlike the 2_x runnables, which wrap at 3.
                mCount %= 4;
                checkCountDown();
            }
        }
    };

    /**
     * The same instance as mRunnable3_0, not a copy.
     */
    private final Runnable mRunnableForProgram4_4 = mRunnable3_0;
}
