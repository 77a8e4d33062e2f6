package com.briletec.SmartMetronome;
import android.media.AudioTrack;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

public class Metronome {

    private final ArrayList<SwingSyncSaver> mSwingSyncs = new ArrayList<>();
    private final ArrayList<ProgramSyncSaver> mProgramSyncs = new ArrayList<>();

    private long mPos;
    private boolean mPlaying;
    private int mCount;
    private int mFirstCount;
    private int mWrite;
    private float mBpm;
    private AudioTrack mAudioTrack;
    private Thread mStreamThread;
    private Thread mCheckPosThread;

    private String curBeat;
    private boolean mProgramRepeated;
    private boolean mCountDownFinished;

    /**
     * Program beats 1/4 to 6/4 reuse the plain-division stream runnables of beat patterns 0 to 5.
     */
    private final Runnable mRunnableForProgram1_4 = mRunnable0_0;
    private final Runnable mRunnableForProgram2_4 = mRunnable1_0;
    private final Runnable mRunnableForProgram3_4 = mRunnable2_0;
    private final Runnable mRunnableForProgram4_4 = mRunnable3_0;
    private final Runnable mRunnableForProgram5_4 = mRunnable4_0;
    private final Runnable mRunnableForProgram6_4 = mRunnable5_0;

    /**
     * Picks the stream runnable from sBeatPattern and sDividePattern, resets the beat counter and
     * starts the thread. Any pattern of 100 or more uses the drum runnable whatever the division.
     */
    public void startStreamThread() {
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
            // Patterns 6, 8, 10 and 11 use division 4 for the plain case, not 0. Pattern 6 with
            // division 4 shares the 0_0 runnable.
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
     * Program-mode variant. curBeat records which beat the running stream plays, so update() can
     * tell whether a later item needs a restart.
     */
    public void startStreamThread(String beat) {
        mCount = 0;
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
            // Every eighth-note or compound beat, such as 6/8 or 3+2/8, goes to the shared X_8
            // runnable.
            default:
                mStreamThread = new Thread((mRunnableForProgramX_8));
        }

        mStreamThread.start();
    }

    /**
     * Advances tempo state by one step. Returns true when the program stream was restarted, or
     * when a non-repeating program has run out. Otherwise it returns false, and always does so for
     * play modes other than 1 and 2.
     */
    public boolean update() {
        if (GlobalManager.sPlayMode == 1) {

            // Repeat mode does not advance during the count-down.
            if (!mCountDownFinished) return false;

            // Incremented before use, so sCurRepeat is 1-based and curMeasure starts at 0.
            GlobalManager.sCurRepeat++;

            final int curMeasure = (GlobalManager.sCurRepeat-1)/GlobalManager.sRepeatMeasure;

            // After the last block the tempo stays at the goal tempo.
            if (GlobalManager.sCurRepeat > (GlobalManager.sRepeatMeasure*GlobalManager.sRepeatCount)) {
                mBpm = (float) GlobalManager.sGoalTempo;
                return false;
            }
            else {
                mBpm = (float) GlobalManager.sStartTempo;

                // Geometric steps from start to goal across sRepeatCount blocks. For start 100,
                // goal 121 and count 3, c is 1.1, giving blocks at 100, 110 and 121.
                final float t = (float) GlobalManager.sGoalTempo/GlobalManager.sStartTempo;
                final double c = Math.pow(t, 1.0f /(GlobalManager.sRepeatCount-1.0f));

                for (int i = 0; i < curMeasure; i++){
                    mBpm = (float) (mBpm* c);
                }

            }
        }
        else if (GlobalManager.sPlayMode == 2) {
            GlobalManager.sCurProgram++;

            final Program mProgram = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
            final ArrayList<ProgramItem> mProgramItems = mProgram.getProgramItems();

            // sProgramStartNo is 1-based. sProgramEndNo of -1 means run to the last item.
            int cnt = GlobalManager.sProgramStartNo-1;
            int curBeatPos = 0;
            boolean processEnded = false;
            boolean streamRestarted = false;
            String mCurBeat = "";
            int writePos;

            if (!mProgram.isFixedMode()) {
                LOOP:
                for(;(GlobalManager.sProgramEndNo == -1 ? cnt < mProgramItems.size() : cnt < GlobalManager.sProgramEndNo); cnt++) {
                    final ProgramItem item = mProgramItems.get(cnt);

                    // An item with an empty beat, measure or tempo ends the walk and is handled
                    // like the end of the program.
                    if (item.getBeat().equals("") || (item.getMeasure().equals("")) || (item.getTempo().equals(""))) {
                        processEnded = false;
                        break;
                    }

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
                            // A compound beat counts the sum of its groups. "3+2+2/8" gives 7.
                            // Integer.parseInt throws on a non-numeric group.
                            final String beatStr = item.getBeat().replace("/8", "");
                            final String[] split = beatStr.split("\\+");
                            mBeatNum = 0;

                            for (String value : split) {
                                mBeatNum += Integer.parseInt(value);
                            }

                            break;
                    }

                    // Each item spans measure times beats. curBeatPos is the running total before
                    // it.
                    writePos = curBeatPos + (Integer.parseInt(item.getMeasure()) * mBeatNum);

                    // Both bounds are inclusive, so a beat on a boundary belongs to the earlier
                    // item, because the loop breaks on the first match.
                    if (curBeatPos <= GlobalManager.sCurProgram && GlobalManager.sCurProgram <= writePos) {
                        processEnded = true;

                        // During the count-down the item is only located. Tempo and stream are
                        // left alone.
                        if(!mCountDownFinished) break LOOP;

                        mBpm = Float.parseFloat(item.getTempo());

                        //加速・減速する場合

                        if (!item.getTempoAfter().equals("")) {

                            // The tempo ramps geometrically over the item's beats. For 100 to 200
                            // over one 4/4 measure, t is 3 and c is 2^(1/3), about 1.26, giving
                            // 100, 126 and 159 on the first three beats.
                            final float t = (float) Float.parseFloat(item.getMeasure()) * mBeatNum - 1;
                            final float s = Float.parseFloat(item.getTempoAfter())/Float.parseFloat(item.getTempo());
                            final double c = Math.pow(s, 1.0f /t);

                            final int a = (GlobalManager.sCurProgram - curBeatPos - 1);
                            for(int i = 0; i < a; i++){
                                mBpm *= c;
                            }

                            // The last beat is pinned to the target, so rounding in the repeated
                            // multiply never leaves it off.
                            if (GlobalManager.sCurProgram == writePos) mBpm = Float.parseFloat(item.getTempoAfter());
                        }

                        //小節をまたぐ場合
                        if (curBeatPos == GlobalManager.sCurProgram-1 &&
                                !((mCurBeat.equals("") || item.getBeat().equals(mCurBeat)) && !mProgramRepeated || item.getBeat().equals(curBeat))) {
                            final String beat = item.getBeat();
                            mProgramRepeated = false;
                            // Undoes this call's increment before the new stream takes over.
                            GlobalManager.sCurProgram--;

                            startStreamThread(beat);
                            streamRestarted = true;
                        }

                        break;
                    }

                    mCurBeat = item.getBeat();
                    curBeatPos = writePos;
                }

                if (!processEnded) {
                    if (GlobalManager.sProgramRepeat) {
                        // Wrapping resets the counter to 0, so the recursive call's increment
                        // lands on beat 1. mProgramRepeated forces the beat-change check on the
                        // first item.
                        GlobalManager.sCurProgram =0;
                        mProgramRepeated = true;
                        return update();
                    }
                    else {
                        synchronized (mProgramSyncs) {
                            // mWrite counts two units per frame, so mWrite/2 is a frame position.
                            mProgramSyncs.add(new ProgramSyncSaver(mWrite/2-5880, GlobalManager.sCurProgram,-1, mCountDownFinished));
                        }
                        return true;
                    }
                }
                return streamRestarted;
            }
        }

        return false;
    }

    private void checkCountDown() {
        if (!mCountDownFinished) {
            if (GlobalManager.sPlayMode == 1) checkCountDownForRepeat();
            if (GlobalManager.sPlayMode == 2) checkCountDownForProgram();
        }
    }

    /**
     * The count-down ends only on a bar start (mCount 0) once 2.4 s have played.
     */
    private void checkCountDownForRepeat() {
        if (GlobalManager.sCountDown) {
            // Seconds played. For example, mWrite 211680 at 44100 Hz gives 2.4 s.
            final float mCurPlayTime = ((float) mWrite/mAudioTrack.getSampleRate())/2;
            if (mCount == 0) {
                if(mCurPlayTime >= 2.4f) {
                    mCountDownFinished = true;

                    if(GlobalManager.sBeatPattern == 111 || GlobalManager.sBeatPattern == 112){
                        final DrumPattern pattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern-100);
                        // For drum patterns 111 and 112, the period is the rounded subdivision
                        // length times the pattern's total subdivisions, halved. At 120 bpm,
                        // subdivision 4, one bar and two measures: 125 ms × 8 / 2 = 500 ms.
                        mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int) (Math.round(60.0/mBpm*1000.0/pattern.subdivision)*(pattern.numberOfBars * pattern.measures * pattern.subdivision))/2));
                    }
                    else mSwingSyncs.add(new SwingSyncSaver(mWrite/2, (int) Math.round(60.0/mBpm*1000.0)));
                }
            }
        }
    }

    private void checkCountDownForProgram() {
        // A program count of 0 means no count-down.
        if (GlobalManager.sProgramCount == 0) return;

        final Program mProgram = GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected);
        final ArrayList<ProgramItem> mProgramItems = mProgram.getProgramItems();

        int cnt = GlobalManager.sProgramStartNo - 1;
        int curBeatPos = 0;
        for (; (GlobalManager.sProgramEndNo == -1 ? cnt < mProgramItems.size() : cnt < GlobalManager.sProgramEndNo); cnt++) {
            final ProgramItem item = mProgramItems.get(cnt);

            if (item.getBeat().equals("") || (item.getMeasure().equals("")) || (item.getTempo().equals("")))
                break;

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

                        // In a compound beat, the group that holds the current beat sets the
                        // swing. For "3+2/8" at mCount 3, the group of 2 is found, so swing2 is
                        // set.
                        if (i-mBeat <= mCount && mCount < i) {
                            if (mBeat == 2) swing2 = true;
                            else swing3 = true;
                        }
                    }

                    mBeatNum = i;
                    break;
            }

            final int writePos = curBeatPos + (Integer.parseInt(item.getMeasure()) * mBeatNum);

            if (curBeatPos <= GlobalManager.sCurProgram && GlobalManager.sCurProgram <= writePos) {

                if (!mCountDownFinished) {
                    float mCountDownDuration;

                    // The count-down length grows with the program count: 1 gives 2.4 s, 2 gives
                    // 3.3 s, and anything else 5.5 s.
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

                    // The first measure loops as a count-in. Each time the counter passes one
                    // measure past mFirstCount, it is rewound until the count-down time has
                    // played.
                    if (GlobalManager.sCurProgram == mBeatNum+mFirstCount) {
                        if(mCurPlayTime >= mCountDownDuration) {
                            mCountDownFinished = true;

                            GlobalManager.sCurProgram = mFirstCount;

                            // The sync period is one beat scaled by the speed rate, times 2 or 3
                            // for swing. At 120 bpm, rate 1.0 and swing3, it is 1500 ms.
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

            curBeatPos = writePos;
        }
    }

    /**
     * Sleeps until the next sync position, measured in 44100 Hz frames, but clamped to 1 to 4 ms.
     * For example, 88 frames ahead gives about 2 ms. With no sync pending (Long.MAX_VALUE), or a
     * position already passed, the clamp gives 4 ms or 1 ms.
     */
    private void waitForNextSync(long writePos) {
        //check for sync starting timing
        long targetNanoSec = Long.MAX_VALUE;

        if (writePos != Long.MAX_VALUE)
            targetNanoSec = (long) (1000_000_000.0 * (writePos-mPos) / 44100);
        if (targetNanoSec > 4000_000)
            targetNanoSec = 4000_000;
        if (targetNanoSec < 1000_000)
            targetNanoSec = 1000_000;
        LockSupport.parkNanos(targetNanoSec);
    }

    /**
     * mPlaying is cleared before the joins. The track is flushed and released only after both
     * threads are joined, and the field is nulled so a second call skips it. An interrupted join
     * is only printed, and teardown continues.
     */
    public void stop() {
        mPlaying = false;
        if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.pause();
        }
        if (mStreamThread != null){
            try {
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
        if (mAudioTrack != null){
            mAudioTrack.flush();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
}
