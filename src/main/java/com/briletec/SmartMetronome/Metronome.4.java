package com.briletec.SmartMetronome;

import android.media.AudioTrack;
import java.util.ArrayList;

public class Metronome {
	//音源生成
    private AudioTrack mAudioTrack;
    /**
     * Total bytes returned by mAudioTrack writes. Half of it is the frame position used for the
     * sync queues.
     */
    private int mWrite;

    private int mCount;
    private float mBpm;
    private boolean mCountDownFinished;
    
    /**
     * Sync points queued by the playback thread. Each list is guarded by locking the list itself,
     * so readers must lock the same object.
     */
    private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<SwingSyncSaver>(); 
	private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<FlushSyncSaver>();
	private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<BellSyncSaver>();
	private final ArrayList<ProgramSyncSaver> mProgramSyncs = new ArrayList<ProgramSyncSaver>();

    private boolean mPlaying;
    
    private final byte[] mSoundCount;
    private final byte[] mSoundCount1;

    //1拍を2分割（パターン9は分割なし）
    private final Runnable mRunnable3_1 = new Runnable() {
		@Override
		public void run() {
			// mPlaying is checked only between beats, so a stop takes effect after the current
			// beat has been fully written.
			for (; mPlaying;) {
				// update() returning true ends playback. It runs only at the start of a bar
				// (mCount 0), except in play mode 2, where it runs on every beat.
				if(!(mCount==0?!update():(GlobalManager.sPlayMode!=2?true:!update()))){break;}

				// Subdivisions per beat. Pattern 9 plays the beat only.
				int loop = (GlobalManager.sSoundPattern==9)?1:2;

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
					double bufC = 60.0/loop;
					// Bytes for one subdivision at 2 bytes per frame. For example, 120 BPM with 2
					// subdivisions at 44100 Hz gives 0.25 s = 11025 frames = 22050 bytes. The
					// sound is clipped to this size and the rest is padded with silence.
					int bufferSize = (int)Math.round(bufC/mBpm*mAudioTrack.getSampleRate())*2;
					int end = Math.min(sound.length, bufferSize);
					int zeroData = bufferSize - end;
					
					if(i==0){
						//note-flush
						synchronized(mFlushSyncs){
							//0オフセット
							if(mWrite>0){
                                // Frame position where this beat starts. Nothing is queued before
                                // the first write.
                                mFlushSyncs.add(new FlushSyncSaver(mWrite/2, mCount));
							}
						}
						
						//bell
						if(GlobalManager.sPlayMode==1){
							synchronized(mBellSyncs){
								if(mCount==0){
									// Queued only at the start of a bar in play mode 1, shifted
									// 5880 frames earlier.
									mBellSyncs.add(new BellSyncSaver((mWrite/2)-5880, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}

						//note-swing
						if(mCountDownFinished){
							synchronized(mSwingSyncs){
								if(GlobalManager.sPendulumEnd){
									// The duration is one beat in milliseconds at the tempo before
									// any change. For example, 120 BPM gives 500.
									mSwingSyncs.add(new SwingSyncSaver((mWrite/2), (int)Math.round(((double) 60/oldBpm)*1000)));
								}else{
									// This marks a point half a beat ahead. bufferSize/2*loop is
									// frames per beat, and it is added to the byte count before
									// halving, so only half of it counts. For example, 22050
									// frames per beat gives mWrite/2 + 11025.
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
                        // During the count-down only the first subdivision sounds. The others
                        // write silence of the same length so the beat timing does not change.
                        mWrite += mAudioTrack.write(new byte[end], 0, end);
                    }
					
					//残りの無音データ
					int remain = zeroData;
					do{
						if(GlobalManager.sPlayMode!=2 && oldBpm!=mBpm){ //BPM変更対応
							bufferSize = (int)Math.round(bufC/mBpm*mAudioTrack.getSampleRate())*2;
							end = Math.min(sound.length, bufferSize);
							// After a tempo change the slot is resized: the new length minus the
							// sound minus the silence already written. If that is already past,
							// padding stops at once.
							remain = bufferSize - end - (zeroData - remain);
							oldBpm = mBpm;
							//負数をはじく
							if(remain<0){break;}
							zeroData = bufferSize - end;
						}

						// Silence is written in 1024-byte chunks, so a tempo change is picked up
						// between blocking writes instead of after the whole gap.
						if(1024>=remain){
							mWrite += mAudioTrack.write(new byte[remain], 0, remain);
							break;
						}

						mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
						remain -= 1024;
					} while(true);
				}
				// The beat index runs 0 to 3.
				mCount++;mCount%=4;
				checkCountDown();
			}
		}
	};
	
	//1拍を3分割（パターン9は分割なし）
    private final Runnable mRunnable3_2 = new Runnable() {
		@Override
		public void run() {
			for (; mPlaying;) {
				if(!(mCount==0?!update():(GlobalManager.sPlayMode!=2?true:!update()))){break;}

                // Same flow as mRunnable3_1, with three subdivisions.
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
					double bufC = 60.0/loop;
					int bufferSize = (int)Math.round(bufC/mBpm*mAudioTrack.getSampleRate())*2;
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
									mBellSyncs.add(new BellSyncSaver((mWrite/2)-5880, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}

						//note-swing
						if(mCountDownFinished){
							synchronized(mSwingSyncs){
								if(GlobalManager.sPendulumEnd){
									mSwingSyncs.add(new SwingSyncSaver((mWrite/2), (int)Math.round(((double) 60/oldBpm)*1000)));
								}else{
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
							bufferSize = (int)Math.round(bufC/mBpm*mAudioTrack.getSampleRate())*2;
							end = Math.min(sound.length, bufferSize);
							remain = bufferSize - end - (zeroData - remain);
							oldBpm = mBpm;
							//負数をはじく
							if(remain<0){break;}
							zeroData = bufferSize - end;
						}

						if(1024>=remain){
							mWrite += mAudioTrack.write(new byte[remain], 0, remain);
							break;
						}
						
						mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
						remain -= 1024;
					} while(true);
				}
				mCount++;mCount%=4;
				checkCountDown();
			}
		}
	};
	
	//1拍を4分割（パターン9は分割なし）
    private final Runnable mRunnable3_3 = new Runnable() {
		@Override
		public void run() {
			for (; mPlaying;) {
				if(!(mCount==0?!update():(GlobalManager.sPlayMode!=2?true:!update()))){break;}

                // Same flow as mRunnable3_1, with four subdivisions.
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
					double bufC = 60.0/loop;
					int bufferSize = (int)Math.round(bufC/mBpm*mAudioTrack.getSampleRate())*2;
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
									mBellSyncs.add(new BellSyncSaver((mWrite/2)-5880, GlobalManager.sCurRepeat, mCountDownFinished));
								}
							}
						}

						//note-swing
						if(mCountDownFinished){
							synchronized(mSwingSyncs){
								if(GlobalManager.sPendulumEnd){
									mSwingSyncs.add(new SwingSyncSaver((mWrite/2), (int)Math.round(((double) 60/oldBpm)*1000)));
								}else{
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
							bufferSize = (int)Math.round(bufC/mBpm*mAudioTrack.getSampleRate())*2;
							end = Math.min(sound.length, bufferSize);
							remain = bufferSize - end - (zeroData - remain);
							oldBpm = mBpm;
							//負数をはじく
							if(remain<0){break;}
							zeroData = bufferSize - end;
						}

						if(1024>=remain){
							mWrite += mAudioTrack.write(new byte[remain], 0, remain);
							break;
						}
						
						mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
						remain -= 1024;
					} while(true);
				}
				mCount++;mCount%=4;
				checkCountDown();
			}
		}
	};

	//1拍ずつ（プログラム再生の速度倍率に対応）
    private final Runnable mRunnable4_0 = new Runnable() {
		@Override
		public void run() {
			for (; mPlaying;) {
				if(!(mCount==0?!update():(GlobalManager.sPlayMode!=2?true:!update()))){break;}

				// In play mode 2 the tempo is scaled by the program speed rate. For example, 100
				// BPM at 1.5 plays 150 BPM, 0.4 s per beat.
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
					sound = (GlobalManager.sAddAccent && mCount==0)?soundAccent:soundBeat;
				}
				
				//バッファ出力Cの作成を行う
				double  bufC = 60d/oldBpm;					//1拍の秒数
				int bufferSize = (int)Math.round(bufC*mAudioTrack.getSampleRate())*2;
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
							mBellSyncs.add(new BellSyncSaver((mWrite/2)-5880, GlobalManager.sCurRepeat, mCountDownFinished));
						}
					}
					break;
				case 2:
					synchronized(mProgramSyncs){
						// Queued on every beat in play mode 2, with the same 5880-frame shift as
						// the bell.
						mProgramSyncs.add(new ProgramSyncSaver((mWrite/2)-5880, GlobalManager.sCurProgram, mCount, mCountDownFinished));     //再生中のプログラム情報を送る
					}
					break;
				default:
					break;
				}

				//note-swing
				if(mCountDownFinished){
					synchronized(mSwingSyncs){
						if(GlobalManager.sPendulumEnd){
							mSwingSyncs.add(new SwingSyncSaver((mWrite/2), (int)Math.round((bufC*1000))));
						}else{
							// This is half a beat ahead of the current position, as bufferSize/4
							// frames.
							mSwingSyncs.add(new SwingSyncSaver((mWrite+bufferSize/2)/2, (int)Math.round((bufC*1000))));
						}
					}
				}

                mWrite += mAudioTrack.write(sound, 0, end);

				//残りの無音データ
				int remain = zeroData;
				do{
					// The speed rate applies only in play mode 2, which this check excludes, so
					// here oldBpm is the plain tempo.
					if(GlobalManager.sPlayMode!=2 && oldBpm!=mBpm){ //BPM変更対応
						end = Math.min(sound.length, bufferSize= (int)Math.round(60d/mBpm*mAudioTrack.getSampleRate())*2);
						oldBpm = mBpm;
						//負数をはじく
						if((remain = bufferSize - end - (zeroData - remain))<0){break;}
						zeroData = bufferSize - end;
					}

					if(1024>=remain){
						mWrite += mAudioTrack.write(new byte[remain], 0, remain);
						break;
					}
					mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
					remain -= 1024;
				} while(true);

				// The beat index runs 0 to 4 here, unlike the 0 to 3 of the subdivided runnables.
				mCount++;mCount%=5;
				checkCountDown();
			}
		}
	};

	/**
	 * This is the same instance as mRunnable4_0, so both names run identical code.
	 */
	private final Runnable mRunnableForProgram5_4 = mRunnable4_0;

}
