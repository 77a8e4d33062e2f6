package com.briletec.SmartMetronome;

import android.media.AudioTrack;
import java.util.ArrayList;

/**
 * Renders the click track by writing 16-bit PCM bytes into an AudioTrack from a playback loop.
 * Alongside the audio it records frame positions that mark beats, bells, program steps and
 * pendulum swings. Each sync list is appended only while holding its own monitor.
 */
public class Metronome {

    private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<>();

    private final ArrayList<FlushSyncSaver> mFlushSyncs = new ArrayList<>();
    private final ArrayList<BellSyncSaver> mBellSyncs = new ArrayList<>();
    private final ArrayList<ProgramSyncSaver> mProgramSyncs = new ArrayList<>();

    private boolean mPlaying;
    private AudioTrack mAudioTrack;
    private float mBpm;
    /**
     * Beat index within the current measure. It is reset by the modulo after each beat.
     */
    private int mCount;
    /**
     * Total bytes handed to the AudioTrack. Halved, it gives frame positions, since each frame is
     * 2 bytes.
     */
    private int mWrite;
    private boolean mCountDownFinished;
    private final byte[] mSoundCount;
    private final byte[] mSoundCount1;
    /**
     * Plays a 9-beat cycle. Each beat's rest can be stretched or shortened when mBpm changes
     * outside program mode.
     */
    private final Runnable mRunnableForProgram9_4 = new Runnable() {
        @Override
        public void run() {

            while (mPlaying) {

                // The first beat of a measure always calls update() and stops when it returns
                // true. Later beats call it only in play mode 2, because of short-circuiting. In
                // other modes it is skipped until the measure wraps.
                if (((mCount == 0) ? !update() : GlobalManager.sPlayMode != 2 || !update())) {

                    // The program speed rate scales the tempo only in play mode 2.
                    float afterPlayBpm = mBpm * ((GlobalManager.sPlayMode == 2) ? GlobalManager.sProgramSpeedRate : 1.0f);

                    byte[] sound = getSoundAccent();
                    byte[] beat = getSoundBeat();

                    // During the countdown the count sounds replace every other sound: mSoundCount
                    // on the first beat, mSoundCount1 on the rest.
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
                    double length = v;
                    // Bytes per beat are samples per beat times 2. Rounding before doubling keeps
                    // the count even, on a sample boundary. Example: 44100 Hz at 120 bpm gives
                    // 22050 samples, or 44100 bytes.
                    int beatFrame = (int) Math.round(mAudioTrack.getSampleRate() * length) * 2; // 2byte
                    // The sound is cut to the beat length so that a long sample never delays the
                    // next beat.
                    int oldSoundFrame = Math.min(sound.length, beatFrame);
                    int oldRestFrame = beatFrame - oldSoundFrame;

                    synchronized (mFlushSyncs) {
                        if (mWrite > 0) {
                            // Marks the frame where this beat starts. Nothing is recorded before
                            // the first write.
                            mFlushSyncs.add(new FlushSyncSaver(mWrite / 2, mCount));
                        }
                    }

                    if (GlobalManager.sPlayMode == 1) {
                        synchronized (mBellSyncs) {
                            if (mCount == 0) {
                                // Bell syncs are recorded only on the first beat of a measure in
                                // mode 1, placed 5880 frames before the write position. The value
                                // is negative until 5880 frames have been written.
                                mBellSyncs.add(new BellSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurRepeat, mCountDownFinished));
                            }
                        }
                    } else if (GlobalManager.sPlayMode == 2) {
                        synchronized (mProgramSyncs) {
                            mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurProgram, mCount, mCountDownFinished));
                        }
                    }

                    if (mCountDownFinished) {
                        synchronized (mSwingSyncs) {
                            if (GlobalManager.sPendulumEnd) {
                                mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(v * 1000))); // Todo:sample rateを考慮すべき。
                            } else {
                                // Without a pendulum end, the swing point is half a beat into this
                                // beat, as a frame position. Example: 120 bpm at 44100 Hz gives
                                // mWrite/2 + 11025, with a 500 ms period.
                                mSwingSyncs.add(new SwingSyncSaver((mWrite + beatFrame / 2) / 2, (int) Math.round(v * 1000)));
                            }
                        }
                    }

                    // Advances by the count the AudioTrack reports, not by the requested length.
                    mWrite += mAudioTrack.write(sound, 0, oldSoundFrame);

                    int tempFrame = oldRestFrame;

                    // Silence goes out in 1024-byte chunks so that a tempo change made during the
                    // rest can shorten or stretch the current beat before it ends.
                    while (true) {

                        if (GlobalManager.sPlayMode != 2 && afterPlayBpm != mBpm) { // tempo changed outside program mode: recompute the remaining silence
                            afterPlayBpm = mBpm;

                            int l = (int) Math.round(60.0 / afterPlayBpm * mAudioTrack.getSampleRate()) * 2;
                            int beatFrameOfNew = l - Math.min(sound.length, l);

                            // Subtracts the silence already written from the new rest length.
                            // Example: old rest 40000 bytes with 30000 still left (10000 written)
                            // and a new rest of 20000 gives 20000 - 10000 = 10000 left. A negative
                            // result means the new beat is already over, so the beat ends at once.
                            tempFrame = beatFrameOfNew - (oldRestFrame - tempFrame);
                            if (tempFrame < 0) {
                                break;
                            } else {
                                // Keeps the rest length in step with tempFrame, so a second tempo
                                // change in the same beat still works out the bytes already
                                // written correctly.
                                oldRestFrame = beatFrameOfNew;
                            }

                        }

                        if (1024 >= tempFrame) {
                            mWrite += mAudioTrack.write(new byte[tempFrame], 0, tempFrame);
                            break;
                        } else {
                            mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                            tempFrame -= 1024;
                        }

                    }

                    // The 9/4 cycle is fixed at 9 beats.
                    mCount++;
                    mCount %= 9;

                    // Runs after the count advances, so it sees the index of the next beat.
                    checkCountDown();

                } else {
                    break;
                }

            }

        }
    };
    /**
     * Plays the current program item beat by beat. The meter, accent, swing and voice are worked
     * out again on every beat from the program and mCount.
     */
    private final Runnable mRunnableForProgramX_8 = new Runnable() {
        @Override
        public void run() {

            while (mPlaying) {

                if (update()) {
                    break;
                }

                int beatMode = 0;
                int measure = 0;
                boolean swing = false;

                Program program = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);

                ArrayList<ProgramItem> programItems = program.getProgramItems();

                byte[] sound = getSoundAccent();
                byte[] beat = getSoundBeat();
                byte[] beatSub = getSoundSub();
                // Accent and swing start false on each beat. During the item walk they carry over
                // from earlier items whose meter does not set them.
                boolean accent = false;

                if (!program.isFixedMode()) {

                    // sProgramStartNo is 1-based. An sProgramEndNo of -1 means up to the last
                    // item.
                    for (int i = GlobalManager.sProgramStartNo - 1, offset = 0;
                         i < (GlobalManager.sProgramEndNo == -1 ? programItems.size() :
                                 GlobalManager.sProgramEndNo);
                         i++) {

                        ProgramItem item = programItems.get(i);

                        if (!item.getBeat().equals("") && !item.getMeasure().equals("") && !item.getTempo().equals("")) {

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
                                    // Compound meters such as "3+3+2/8" become the groups [3, 3,
                                    // 2], starting at beats 0, 3 and 6, with a measure of 8. A
                                    // group of 2 accents its first eighth and sets swing. Other
                                    // groups accent every third eighth. A part that is not a
                                    // number throws NumberFormatException.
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

                            // Voice pattern 9 picks a voice by position within the group and uses
                            // it for the accent, beat and sub sounds alike. Quarter-note meters
                            // keep the normal sounds.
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

                            // Offset is the running total of beats across items: beats per bar
                            // times the bar count, so "6/8" with measure "4" adds 24. The walk
                            // stops at the first item whose range [offset - 24, offset] holds
                            // sCurProgram. A boundary value therefore belongs to the earlier item.
                            offset += measure * Integer.parseInt(item.getMeasure());

                            // Todo: Accentなパターンを実装する
                            if ((offset - measure * Integer.parseInt(item.getMeasure())) <= GlobalManager.sCurProgram && GlobalManager.sCurProgram <= offset) {

                                break;
                            }

                        } else {
                            // An item with an empty beat, measure or tempo ends the walk. The
                            // meter then stays as the earlier items left it, or stays 0 if none
                            // was read.
                            break;
                        }

                    }

                } else {

                    // Todo:最初の要素しか見ない。
                    ProgramItem item = programItems.get(0);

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

                float afterPlayBpm = mBpm * ((GlobalManager.sPlayMode == 2) ? GlobalManager.sProgramSpeedRate : 1.0f);

                if (!mCountDownFinished) {
                    if (mCount == 0) {
                        sound = mSoundCount;
                    } else {
                        sound = mSoundCount1;
                    }
                } else if (GlobalManager.sAddAccent && mCount == 0) {
                    // the first beat keeps the accent sound
                } else {
                    // Accented beats use the beat sound and the others use the sub sound.
                    if (accent) {
                        sound = beat;
                    } else {
                        sound = beatSub;
                    }
                }

                double v = 60.0 / afterPlayBpm;
                double length = v;

                int beatFrame = (int) Math.round(mAudioTrack.getSampleRate() * length) * 2;
                int oldSoundFrame = Math.min(sound.length, beatFrame);
                int oldRestFrame = beatFrame - oldSoundFrame;

                synchronized (mProgramSyncs) {
                    // A program sync is recorded on every beat, 5880 frames before the write
                    // position.
                    mProgramSyncs.add(new ProgramSyncSaver(mWrite / 2 - 5880, GlobalManager.sCurProgram, mCount, mCountDownFinished));
                }

                if (mCountDownFinished) {
                    synchronized (mSwingSyncs) {
                        // Swing syncs are recorded only on accented beats and span the whole
                        // group: 2 eighths for 2/8-style groups and 3 otherwise. Example: 120 bpm
                        // gives v = 0.5 s, so a group of 3 lasts 1500 ms.
                        if (swing) { // 2/8 Beat

                            if (accent) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(v * 1000 * 2))); // Todo:sample rateを考慮すべき。
                                } else {
                                    // mWrite + beatFrame bytes is one beat ahead, the middle of a
                                    // two-beat group, given as a frame position.
                                    mSwingSyncs.add(new SwingSyncSaver((mWrite + beatFrame) / 2, (int) Math.round(v * 1000 * 2)));
                                }
                            }

                        } else {

                            if (accent) {
                                if (GlobalManager.sPendulumEnd) {
                                    mSwingSyncs.add(new SwingSyncSaver(mWrite / 2, (int) Math.round(v * 1000 * 3))); // Todo:sample rateを考慮すべき。
                                } else {
                                    // One and a half beats ahead is the middle of a three-beat
                                    // group.
                                    mSwingSyncs.add(new SwingSyncSaver((int) ((mWrite + beatFrame * 1.5) / 2), (int) Math.round(v * 1000 * 3)));
                                }
                            }
                        }
                    }
                }

                mWrite += mAudioTrack.write(sound, 0, oldSoundFrame);

                // Here the rest is never recomputed for tempo changes. The final write may be zero
                // bytes long.
                while (1024 < oldRestFrame) {
                    mWrite += mAudioTrack.write(new byte[1024], 0, 1024);
                    oldRestFrame -= 1024;
                }
                mWrite += mAudioTrack.write(new byte[oldRestFrame], 0, oldRestFrame);

                mCount++;

                // Measure stays 0 when no item set it. This guard avoids a division by zero, but
                // mCount then grows without wrapping.
                if (measure != 0) mCount %= measure;

                checkCountDown();

            }

        }
    };

}
