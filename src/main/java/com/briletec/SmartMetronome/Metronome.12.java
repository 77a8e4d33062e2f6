package com.briletec.SmartMetronome;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class Metronome {

	private final ForegroundService mService;
	private boolean mPlaying;

	private AudioTrack mAudioTrack;

	private float mBpm;
	private float mVol;

	private Thread mCheckPosThread;

	private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<>();
	private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<>();
	private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<>();
	private final ArrayList<ProgramSyncSaver> mProgramSyncs = new ArrayList<>();
	private long mStartTime;

	private long mPos;
	private int mCount;
	private int mWrite;
	private boolean mCountDownFinished;
	private int mFirstCount;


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
	private byte[] mDrumsSound;
	private final ArrayList<byte[]> mSoundDrumLists = new ArrayList<>();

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
	private final byte[] mSoundVoice2;
	private final byte[] mSoundVoice3;
	private final byte[] mSoundVoice4;
	private final byte[] mSoundVoice5;
	private final byte[] mSoundVoice6;
	private final byte[] mSoundVoice7;
	private final byte[] mSoundVoice8;
	private final byte[] mSoundVoice9;

	private final byte[] mSoundCount;
	private final byte[] mSoundCount1;


	public Metronome(Context context) {
		// The context must be the ForegroundService itself; any other Context fails this cast with
		// a ClassCastException.
		mService = (ForegroundService) context;

		// read wave resources
		mSoundMet1Accent = readAudioData(R.raw.click1);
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

		mSoundCount = readAudioData(R.raw.count);
		mSoundCount1 = readAudioData(R.raw.count1);

		mPlaying = false;

		mBpm = 60f;
	}

	public void setBpm(float bpm) {
		mBpm = bpm;
	}

	/**
	 * Parses a RIFF/WAVE resource and returns only the bytes of its "data" chunk. Returns null if
	 * the stream is empty, has no data chunk, or the chunk size is negative as an int.
	 */
	private byte[] readAudioData(int resourceId) {
		InputStream in = mService.getResources().openRawResource(resourceId);
		byte[] data = null;
		try {
			byte[] buff = new byte[4];

			// chunk_id = "RIFF"
			if (in.read(buff) < 0) {
				return null;
			}

			in.skip(4); // file size
			in.skip(4); // wave_id = "WAVE"

			// Chunks are walked as a 4-byte id followed by a 4-byte little-endian size, until
			// "data" is found.
			for (;;) {
				if (in.read(buff) < 0) {
					break;
				}
				if (buff[0] == 'd' && buff[1] == 'a' && buff[2] == 't'
						&& buff[3] == 'a') { // chunk_id
					// wave data
					in.read(buff);
					int size = (buff[0] & 0xFF) | (buff[1] & 0xFF) << 8
							| (buff[2] & 0xFF) << 16 | (buff[3] & 0xFF) << 24;
					// A size with the top bit set is negative here, so the array allocation throws
					// and the catch returns the still-null data.
					data = new byte[size];
					in.read(data);
					return data;
				}
				if (in.read(buff) < 0) {
					break;
				}
				int skip = (buff[0] & 0xFF) | (buff[1] & 0xFF) << 8
						| (buff[2] & 0xFF) << 16 | (buff[3] & 0xFF) << 24;
				// The size is masked to an unsigned long so chunk sizes of 2^31 or more are not
				// skipped as negative counts.
				in.skip(skip & 0xFFFFFFFFL);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return data;
		}
		return null;
	}

	/**
	 * Numbers 1 to 8 select voice2 to voice9; any other number, including 0, falls back to voice1.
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

	public void setVol(float volume) {
		mVol = volume;

		if (mAudioTrack != null) {
			mAudioTrack.setVolume(mVol);
		}
	}

	public void setMute(boolean mute) {
		// Unmuting always sets full volume 1f, not the value last passed to setVol.
		mVol = mute ? 0f : 1f;

		if (mAudioTrack != null) {
			mAudioTrack.setVolume(mVol);
		}
	}

	public void play() {
		stop();

		// One second of audio: 44100 samples × 2 bytes per 16-bit sample × 1 channel = 88200
		// bytes.
		int bufferSize = 44100 * 2 * 1;
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.setVolume(mVol);
		mPlaying = true;

		switch (GlobalManager.sPlayMode) {
			case 0:
				mCountDownFinished = true;
				break;
			case 1:
				mCountDownFinished = !GlobalManager.sCountDown;
				break;
			case 2:  // プログラム
				Program program = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
				// The countdown is skipped in fixed mode or when sProgramCount is 0.
				mCountDownFinished = program.isFixedMode() || GlobalManager.sProgramCount == 0;
				break;
		}

		mWrite = 0;
		mPos = 0;
		mFirstCount = GlobalManager.sCurProgram;

		synchronized (mSwingSyncs) {

			mSwingSyncs.clear();

			if (!GlobalManager.sPendulumEnd) {
				if (GlobalManager.sPlayMode == 2) { // プログラム
					if (mCountDownFinished) {
						// Pendulum period in ms is one beat at the rate-scaled tempo, for example
						// 120 bpm × 1.0 gives 500 ms.
						mSwingSyncs.add(new SwingSyncSaver(0, (int) Math.round(60.0 / (mBpm * GlobalManager.sProgramSpeedRate) * 1000.0)));
					}

				} else {
					if (mCountDownFinished) {
						if (GlobalManager.sBeatPattern >= 111 && GlobalManager.sBeatPattern <= 112) {

							DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
							// Milliseconds per subdivision step. The pendulum swing then spans
							// half of the whole drum loop.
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
			mFlushSyncs.clear();
		}
		synchronized (mBellSyncs) {
			mBellSyncs.clear();
		}
		synchronized (mProgramSyncs) {
			mProgramSyncs.clear();
		}

		if (GlobalManager.sBeatPattern >= 100) {
			mSoundDrumLists.clear();
			DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);

			for (int i=0; i<drumPattern.instResources.length; i++) {
				mSoundDrumLists.add(readAudioData(drumPattern.instResources[i]));
			}

			// Samples per subdivision step, rounded up. For example, 120 bpm with subdivision 4 at
			// 44100 Hz gives 5512.5, so 5513. Every step is then slightly long.
			int singleTime = (int)Math.ceil(60.0 / drumPattern.subdivision / mBpm * mAudioTrack.getSampleRate());
			int drumLength = (int)(drumPattern.numberOfBars * singleTime * drumPattern.measures * drumPattern.subdivision);

			short[] drumData = new short[drumLength];
			int count = 0;

			while (count < drumPattern.numberOfBars * drumPattern.measures * drumPattern.subdivision) {
				for (int i = 0 ;i<drumPattern.numberOfInstrument; i++) {

					// Bit i of a step's pattern value marks instrument i as sounding; steps beyond
					// the patterns array are silent.
					if (count >= drumPattern.patterns.length || (drumPattern.patterns[count] & (int) Math.pow(2, i)) == 0) {
						continue;
					}

					byte[] sound = mSoundDrumLists.get(i);

					short[] soundData = new short[sound.length/2];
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
								// singleTime.
								int size = (int)(k - count) * singleTime;
								if (size < soundSize) {
									soundSize = size;
								}
								break;
							}
						}
					}

					for (int j = 0; j<soundSize; j++) {
						if (count * singleTime + j < drumPattern.numberOfBars * singleTime * drumPattern.measures * drumPattern.subdivision && count * singleTime + j < drumLength && j < soundData.length && i < drumPattern.vols.length) {
							// Hits are mixed by adding volume-scaled samples, then clamped to the
							// 16-bit range so loud overlaps saturate instead of wrapping around.
							int sum = (int) (drumData[count * singleTime + j] + soundData[j] * drumPattern.vols[i]);
							if (sum > 0) {
								sum = Math.min(sum, Short.MAX_VALUE);
							} else {
								sum = Math.max(sum, Short.MIN_VALUE);
							}
							drumData[count * singleTime + j] = (short) sum;
						}
					}
				}
				count++;
			}

			// Two bytes per sample, matching ENCODING_PCM_16BIT.
			mDrumsSound = new byte[(int) (singleTime * 2 * drumPattern.numberOfBars * drumPattern.measures * drumPattern.subdivision)];

			for (int i=0; i<drumLength; i++) {
				// Low byte first: PCM 16-bit data is little-endian.
				mDrumsSound[i * 2] = (byte) (drumData[i]);
				mDrumsSound[i * 2 + 1] = (byte) (drumData[i] >> 8);
			}
		}

		mCheckPosThread = new Thread(mRunnableCheckPos);
		if (GlobalManager.sPlayMode == 2) { // プログラム

			Program program = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
			ArrayList<ProgramItem> programItems = program.getProgramItems();
			int count = 0;
			// Locates the program item that contains the current beat. count is the running total
			// of beats (measures × beats per measure) before each item. Both bounds are inclusive,
			// so a totalCount equal to a boundary matches the earlier item.
			int totalCount = GlobalManager.sCurProgram + 1;
			if(!program.isFixedMode()) {
				// sProgramStartNo is 1-based; an sProgramEndNo of -1 means run to the last item.
				for (int i=GlobalManager.sProgramStartNo-1; i<(GlobalManager.sProgramEndNo == -1 ? programItems.size(): GlobalManager.sProgramEndNo); i++) {
					ProgramItem programItem = programItems.get(i);
					// An item with an empty field ends the search, and no stream thread is
					// started.
					if (programItem.getBeat().equals("") || programItem.getMeasure().equals("") || programItem.getTempo().equals("")) {
						break;
					}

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
							// For example, "3+2/8" gives 3 + 2 = 5. A part that is not a number
							// makes parseInt throw NumberFormatException.
							String[] lengths = programItem.getBeat().replace("/8", "").split("\\+");
							for (String s : lengths) {
								beat += Integer.parseInt(s);
							}
					}

					int nextTotalCount = count + (Integer.parseInt(programItem.getMeasure()) * beat);
					if (count <= totalCount && totalCount <= nextTotalCount) {
						startStreamThread(programItem.getBeat());
						break;
					}

					count = nextTotalCount;
				}
			} else {
				ProgramItem programItem = programItems.get(0);
				if (programItem.getBeat().equals("") || programItem.getTempo().equals("")) {
					// error
				} else {
					startStreamThread(programItem.getBeat());
				}
			}
		} else {
			startStreamThread();
		}

		// The first swing entry sits at position 0 and mPos was just reset to 0, so the pendulum
		// is started before audio begins. A null entry is discarded instead.
		if (mSwingSyncs.size() != 0) {
			if (mSwingSyncs.get(0) == null) {
				mSwingSyncs.remove(0);
			} else {
				if (mPos >= mSwingSyncs.get(0).getPos()) {
					if (MainActivity.sActivity != null && MainActivity.sActivity.getSurfaceViewBPM() != null) {
						MainActivity.sActivity.getSurfaceViewBPM().swing(mSwingSyncs.get(0).getDuration());
					}
					mSwingSyncs.remove(0);
				}
			}
		}

		mAudioTrack.play();
		// The start time is taken right after the track starts, before the position-check thread
		// that runs against it.
		mStartTime = System.nanoTime();
		mCheckPosThread.start();
	}
}
