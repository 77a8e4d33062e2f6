/*
 * Turns a list of parsed MusicXML measures into SmartMetronome program text: one tab-separated row
 * per run of alike measures, giving a comment, a time signature, a measure count, a start BPM and
 * an end BPM. convertMeasures first unrolls repeats and first/second endings through
 * expandRepeats, then groups consecutive measures. For each group it picks a time signature,
 * either from the declared one through convertTimeSignature or, when the measure's real length
 * disagrees, from that length. BPM is doubled whenever the chosen signature counts eighths, and
 * eighth totals with no direct form become sums built by additiveExpressionForEighth. Measures
 * with several tempo marks get an end tempo solved by findTempo2, and a measure with a cue part is
 * followed by an extra one-measure row.
 */
package com.briletec.SmartMetronome.musicxml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MusicXMLProgram {
    /**
     * Holds only static methods; the private constructor prevents instances.
     */
    private MusicXMLProgram() {
    }

    /**
     * Filled by convertMeasures. programText holds the rows, each ending in a newline.
     * convertedTimeSignatureCount grows when convertTimeSignature rewrites a declared signature or
     * when a cue row uses something other than n/4. unsupportedFallbackCount grows each time a row
     * falls back to 4/4.
     */
    public static final class Result {
        public String programText = "";
        public int convertedTimeSignatureCount = 0;
        public int unsupportedFallbackCount = 0;
    }

    /**
     * Quarter-note beat counts a row may use as n/4. Because 8 is absent, 8/4 or 2/1 ends in a 4/4
     * fallback.
     */
    private static final Set<Integer> SUPPORTED_QUARTER =
            new HashSet<>(Arrays.asList(1,2,3,4,5,6,7,9));
    /**
     * Eighth counts usable directly as n/8; other totals go through additiveExpressionForEighth.
     */
    private static final Set<Integer> SUPPORTED_EIGHTH =
            new HashSet<>(Arrays.asList(2,3,6,9,12));
    /**
     * Building blocks for additive eighth signatures, listed largest first. When two sums have the
     * same number of parts, the unit tried earlier wins in additiveExpressionForEighth.
     */
    private static final int[] ADDITIVE_SUPPORTED = new int[]{12,9,6,3,2};

    /**
     * Null or empty input returns a Result with empty text. Rows are built in score order, and i
     * jumps past each whole group, so no measure is emitted twice.
     */
    public static Result convertMeasures(List<MXLMeasureInfo> inputMeasures) {
        Result result = new Result();
        if (inputMeasures == null || inputMeasures.isEmpty()) {
            result.programText = "";
            return result;
        }

        // 繰り返し展開（リピート記号・1st/2ndエンディング）
        List<MXLMeasureInfo> measures = expandRepeats(inputMeasures);
        // Falls back to the unexpanded list if expansion produced nothing.
        if (measures.isEmpty()) measures = inputMeasures;

        StringBuilder sb = new StringBuilder();
        boolean isFirstRow = true; // 最初の小節は必ずテンポを記録
        int i = 0;
        while (i < measures.size()) {
            MXLMeasureInfo first = measures.get(i);
            // テキスト複数テンポまたはキューイベントがある小節は1小節1行で処理
            boolean hasMultiTempo = first.tempoMarks.size() > 1;
            // A positive cue length forces a single-measure row, because the cue line written
            // after it uses that one measure's data and a count of 1.
            boolean hasCue = first.cueLengthInBeats > 0;
            int groupStart = i;
            int j = i + 1;
            // A group ends at the first later measure that differs from the first one in
            // signature, BPM, real length (by more than 0.01 quarter) or end fermata, or that has
            // a rehearsal mark, several tempo marks or a cue. The first measure's own rehearsal
            // mark does not end the group.
            if (!hasMultiTempo && !hasCue) {
                // 同一条件（拍子・BPM・リハーサルマークなし）の連続小節を結合
                while (j < measures.size()) {
                    MXLMeasureInfo mi = measures.get(j);
                    if (!mi.timeSignature.equals(first.timeSignature)) break;
                    if (mi.tempoBpm != first.tempoBpm) break;
                    if (mi.rehearsalMark != null) break;
                    if (mi.tempoMarks.size() > 1) break;
                    if (mi.cueLengthInBeats > 0) break;
                    if (Math.abs(mi.measureLengthInBeats - first.measureLengthInBeats) > 0.01) break;
                    if (mi.hasFermataAtEnd != first.hasFermataAtEnd) break;
                    j++;
                }
            }
            // Always at least 1, since j starts at i + 1.
            int count = j - groupStart;
            MXLMeasureInfo info = measures.get(groupStart);

            // Comment column priority: rehearsal mark, then tempo text (only on the first row),
            // then the measure number when positive, otherwise empty. The result is cut to its
            // first 20 characters.
            String comment = "";
            if (info.rehearsalMark != null && !info.rehearsalMark.isEmpty()) {
                comment = info.rehearsalMark;
            } else if (isFirstRow && info.tempoText != null && !info.tempoText.isEmpty()) {
                comment = info.tempoText;
            } else if (info.measureNumber > 0) {
                comment = Long.toString(info.measureNumber);
            }
            if (comment.length() > 20) comment = comment.substring(0, 20);

            // 小節の実拍長が拍子と合わない場合（小節末フェルマータを除く）は実拍長に合わせた拍子を使う
            boolean nonstandardMeasure = false;
            {
                // For example, a declared 4/4 gives 4*4/4 = 4 quarters. A 3-quarter pickup differs
                // from that by 1, which is more than 0.05, so it is rebuilt below as 3/4. A
                // signature without exactly one slash skips the check.
                String[] chkParts = info.timeSignature.split("/");
                if (chkParts.length == 2) {
                    long chkBeats = MusicXMLParser.parseLong(chkParts[0]);
                    long chkBt    = MusicXMLParser.parseLong(chkParts[1]);
                    if (chkBeats > 0 && chkBt > 0) {
                        double chkLengthBeats = chkBeats * 4.0 / chkBt;
                        if (Math.abs(info.measureLengthInBeats - chkLengthBeats) > 0.05 && !info.hasFermataAtEnd) {
                            nonstandardMeasure = true;
                        }
                    }
                }
            }

            String ts;
            double tempoFactor;
            if (nonstandardMeasure) {
                // 小節の実際のxml拍数に合わせる
                double xmlBeats = info.measureLengthInBeats;
                String[] xmlBtParts = info.timeSignature.split("/");
                // Only the denominator is kept. A signature without exactly one slash is treated
                // as quarter-based.
                long xmlBt = (xmlBtParts.length == 2) ? MusicXMLParser.parseLong(xmlBtParts[1]) : 4L;

                // Eighth-based measures are counted in eighths. A length of 1.5 quarters gives 3
                // eighths, which is supported, so the row becomes 3/8 with doubled BPM. A length
                // not within 0.05 of a whole eighth count falls back to 4/4 at unscaled BPM.
                if (xmlBt == 8) {
                    double eighths = xmlBeats * 2.0;
                    long eighthsR = Math.round(eighths);
                    if (Math.abs(eighths - eighthsR) < 0.05 && eighthsR >= 2) {
                        if (SUPPORTED_EIGHTH.contains((int)eighthsR)) {
                            ts = eighthsR + "/8";
                            tempoFactor = 2.0;
                        } else {
                            String additive = additiveExpressionForEighth((int)eighthsR);
                            if (additive != null) { ts = additive; tempoFactor = 2.0; }
                            else { ts = "4/4"; tempoFactor = 2.0; result.unsupportedFallbackCount++; }
                        }
                    } else {
                        ts = "4/4"; tempoFactor = 1.0; result.unsupportedFallbackCount++;
                    }
                } else {
                    // A length within 0.05 of a supported whole quarter count is used as n/4.
                    // Otherwise it is retried in eighths: 2.5 quarters gives 5 eighths, written
                    // 2/8+3/8 with doubled BPM.
                    long xmlBeatsR = Math.round(xmlBeats);
                    if (Math.abs(xmlBeats - xmlBeatsR) < 0.05 && SUPPORTED_QUARTER.contains((int)xmlBeatsR)) {
                        ts = xmlBeatsR + "/4";
                        tempoFactor = 1.0;
                    } else {
                        // 4分音符単位で不正数の場合、8分音符単位に変換
                        double eighths = xmlBeats * 2.0;
                        long eighthsR = Math.round(eighths);
                        if (Math.abs(eighths - eighthsR) < 0.05 && eighthsR >= 2) {
                            if (SUPPORTED_EIGHTH.contains((int)eighthsR)) {
                                ts = eighthsR + "/8";
                            } else {
                                String additive = additiveExpressionForEighth((int)eighthsR);
                                ts = (additive != null) ? additive : "4/4";
                                if (additive == null) result.unsupportedFallbackCount++;
                            }
                            tempoFactor = 2.0;
                        } else {
                            ts = "4/4"; tempoFactor = 1.0; result.unsupportedFallbackCount++;
                        }
                    }
                }
            } else {
                // The declared length matches, so the declared signature is normalized and the
                // counters are updated from the conversion flags.
                TimeSigConversion conv = convertTimeSignature(info.timeSignature);
                ts = conv.converted;
                tempoFactor = conv.tempoFactor;
                if (conv.wasConverted) result.convertedTimeSignatureCount++;
                if (conv.wasFallback) result.unsupportedFallbackCount++;
            }

            // ---- テンポ決定 ----
            double tempo2 = 0.0;
            // tempoFactor is 2 whenever the row counts eighths, so a tempoBpm of 60 becomes 120. A
            // missing BPM leaves 0, which prints as an empty column.
            double tempo = (info.tempoBpm > 0) ? info.tempoBpm * tempoFactor : 0.0;

            if (hasMultiTempo && !info.tempoMarks.isEmpty()) {
                int beatCount = beatCountFromSmartMetronomeTimeSignature(ts);
                // midPoint is the length of one row beat in quarters. Four quarters over 4 beats
                // gives 1; a 3-quarter 6/8 measure over 6 beats gives 0.5.
                double midPoint = (beatCount > 0)
                        ? (info.measureLengthInBeats / beatCount)  // 1拍分の長さ（小節長÷拍数）
                        : 1.0;                                      // 拍数不明時は1拍

                // 小節内のテンポ記号を1拍目以内とそれ以降に分ける（小節末のものは無視）
                List<MXLMeasureInfo.TempoMark> firstMarks = new ArrayList<>();  // position < midPoint
                List<MXLMeasureInfo.TempoMark> secondMarks = new ArrayList<>(); // midPoint <= position < measureLength
                for (MXLMeasureInfo.TempoMark tm : info.tempoMarks) {
                    if (tm.positionInBeats >= info.measureLengthInBeats) continue; // 小節末はスキップ
                    if (tm.positionInBeats < midPoint) firstMarks.add(tm);
                    else secondMarks.add(tm);
                }

                // 1拍目以内の最後のテンポ記号を開始テンポとする
                if (!firstMarks.isEmpty()) {
                    // The latest mark inside the first beat wins. If there is none, the scaled
                    // tempoBpm set above remains the start tempo.
                    tempo = firstMarks.get(firstMarks.size() - 1).tempoBpm * tempoFactor;
                }

                // tempo2 と secondsBeforeFirstMark の計算
                if (!secondMarks.isEmpty() && beatCount > 0) {
                    // 最初の変化点までは開始テンポで進む
                    MXLMeasureInfo.TempoMark sm = secondMarks.get(0);

                    // 1拍目の終わりから最初の変化点までの時間(秒)
                    double secondsBeforeFirstMark = 0;
                    // Positions are in quarters, so the gap from the end of the first beat to the
                    // first later mark is timed at the start tempo converted back to quarter BPM.
                    if (sm.positionInBeats > midPoint && tempo > 0) {
                        double beatsBetween = sm.positionInBeats - midPoint;
                        double quarterTempo = tempo / tempoFactor;
                        secondsBeforeFirstMark = (quarterTempo > 0) ? beatsBetween * 60.0 / quarterTempo : 0.0;
                    }

                    // 区間ごとの時間(秒)を積算し、終了テンポ(tempo2)を逆算する
                    double totalSeconds = secondsBeforeFirstMark;
                    // Each later mark lasts until the next mark or the measure end, and is timed
                    // at its own unscaled BPM.
                    for (int k = 0; k < secondMarks.size(); k++) {
                        MXLMeasureInfo.TempoMark tm = secondMarks.get(k);
                        double segEnd = (k + 1 < secondMarks.size())
                                      ? secondMarks.get(k + 1).positionInBeats
                                      : info.measureLengthInBeats;
                        double segBeats = segEnd - tm.positionInBeats;
                        if (segBeats > 0 && tm.tempoBpm > 0)
                            totalSeconds += segBeats * 60.0 / tm.tempoBpm;
                    }
                    // 1拍目の時間を加える
                    totalSeconds += 60.0 / tempo;

                    // Example in 4/4 with 120 at position 0 and 60 at position 2: the start is
                    // 120, the 1-quarter gap takes 0.5 s, the 2 quarters at 60 take 2 s, and the
                    // first beat takes 0.5 s, for 3 s in total. findTempo2 then picks the end
                    // tempo whose 4-beat exponential ramp from 120 lasts 3 s.
                    if (totalSeconds > 0) {
                        tempo2 = findTempo2(tempo, beatCount, totalSeconds);
                    }
                }
            } else {
                // 終了テンポが開始テンポと異なる場合は加減速
                if (info.tempoEndBpm > 0 && info.tempoEndBpm != info.tempoBpm) {
                    // The end BPM is scaled by the same tempoFactor as the start.
                    tempo2 = info.tempoEndBpm * tempoFactor;
                }
            }

            // ---- テンポ文字列生成 ----
            String tempoStr = (tempo > 0) ? formatTempo(tempo) : "";
            // The end column stays empty unless it differs from the start. Both values are rounded
            // to whole BPM.
            String tempo2Str = (tempo2 > 0 && tempo2 != tempo) ? formatTempo(tempo2) : "";

            // Columns are comment, signature, measure count, start BPM and end BPM, separated by
            // tabs.
            sb.append(comment).append('\t')
              .append(ts).append('\t')
              .append(count).append('\t')
              .append(tempoStr).append('\t')
              .append(tempo2Str).append('\n');
            isFirstRow = false;

            // キューパートの専用小節を出力
            if (hasCue && info.cueLengthInBeats > 0) {
                appendCuePartLine(sb, info, comment, result);
            }

            i = groupStart + count;
        }

        result.programText = sb.toString();
        return result;
    }

    /**
     * Convenience wrapper that discards the counters.
     */
    public static String tabSeparatedTextFromMeasures(List<MXLMeasureInfo> measures) {
        return convertMeasures(measures).programText;
    }

    /** キューパートの小節行を親パートの直後に挿入する */
    private static void appendCuePartLine(StringBuilder sb, MXLMeasureInfo info, String comment, Result result) {
        double cueBeats = info.cueLengthInBeats;
        if (cueBeats <= 0) return;
        // The cue length is rounded to whole quarters. A length under 0.5 rounds to 0, and then no
        // row is written.
        long cueBeatsR = Math.round(cueBeats);
        if (cueBeatsR <= 0) return;

        String ts;
        double tempoFactor;
        // A cue length of n quarters is read as n/4 when n is a supported quarter count and
        // otherwise as 2n eighths. For example, 12 is not a quarter count, so it becomes 24
        // eighths, 12/8+12/8, with doubled BPM. The cue row always has a count of 1.
        if (SUPPORTED_QUARTER.contains((int)cueBeatsR)) {
            ts = cueBeatsR + "/4";
            tempoFactor = 1.0;
        } else if (SUPPORTED_EIGHTH.contains((int)cueBeatsR * 2)) {
            ts = cueBeatsR * 2 + "/8";
            tempoFactor = 2.0;
        } else {
            String additive = additiveExpressionForEighth((int)cueBeatsR * 2);
            if (additive != null) {
                ts = additive;
                tempoFactor = 2.0;
            } else {
                ts = "4/4";
                tempoFactor = 1.0;
                result.unsupportedFallbackCount++;
            }
        }
        // Any cue signature other than a plain n/4 counts as converted, including a 4/4 fallback
        // for a length that was not 4.
        if (!ts.equals(cueBeatsR + "/4")) result.convertedTimeSignatureCount++;

        double tempo = 0;
        double tempo2 = 0;
        // Only the first and last cue marks matter; any marks between them are ignored.
        if (!info.cueTempoMarks.isEmpty()) {
            // cueTempoMarks が存在する場合: 先頭をtempo、末尾が異なれば tempo2 にセット
            MXLMeasureInfo.TempoMark first = info.cueTempoMarks.get(0);
            tempo = first.tempoBpm * tempoFactor;
            if (info.cueTempoMarks.size() > 1) {
                MXLMeasureInfo.TempoMark last = info.cueTempoMarks.get(info.cueTempoMarks.size() - 1);
                if (last.tempoBpm != first.tempoBpm)
                    tempo2 = last.tempoBpm * tempoFactor;
            }
        } else {
            // cueTempoMarks がない場合: 親パートのテンポを使用
            tempo = info.tempoBpm * tempoFactor;
        }

        String tempoStr = tempo > 0 ? formatTempo(tempo) : "";
        String tempo2Str = (tempo2 > 0 && tempo2 != tempo) ? formatTempo(tempo2) : "";

        sb.append(comment).append('\t')
          .append(ts).append('\t')
          .append(1).append('\t')
          .append(tempoStr).append('\t')
          .append(tempo2Str).append('\n');
    }

    /**
     * startBpm から endBpm へ指数的にテンポ変化するとき、durationBeats 拍を演奏するのに
     * かかる時間(秒)を計算する。
     */
    private static double durationSecondsWithExponentialTempo(double startBpm, double endBpm, int durationBeats) {
        // A single beat lasts 60/start seconds whatever the end tempo is. An equal or missing end
        // tempo gives a constant-tempo sum.
        if (durationBeats <= 0 || startBpm <= 0) return 0.0;
        if (durationBeats == 1) return 60.0 / startBpm;
        if (endBpm <= 0 || Math.abs(startBpm - endBpm) < 1e-4)
            return durationBeats * 60.0 / startBpm;
        // r is the per-beat ratio, so beat 0 plays at startBpm and beat n-1 at endBpm. For 120 to
        // 60 over 3 beats, r is about 0.707, the beats run at 120, 84.85 and 60 BPM, and the total
        // is 0.5 + 0.707 + 1.0, about 2.21 s.
        double r = Math.pow(endBpm / startBpm, 1.0 / (durationBeats - 1));
        double total = 0.0;
        for (int i = 0; i < durationBeats; i++) {
            double t = startBpm * Math.pow(r, i);
            if (t <= 0) return 0.0;
            total += 60.0 / t;
        }
        return total;
    }

    /**
     * 指定した時間(秒)に収まる endTempo を二分探索で求める。
     */
    private static double findTempo2(double startBpm, int beats, double targetSeconds) {
        // Invalid input returns the start tempo, which convertMeasures then prints as no end
        // tempo.
        if (startBpm <= 0 || beats <= 0 || targetSeconds <= 0) return startBpm;
        double low = 0.01;
        // The end tempo is searched between 0.01 and 1000 times the start. A faster end tempo
        // shortens the measure, so a duration that is too long moves low up and one that is too
        // short moves high down. After 80 halvings the range is far narrower than whole-BPM
        // rounding.
        double high = startBpm * 1000.0;
        for (int iter = 0; iter < 80; iter++) {
            double mid = (low + high) / 2.0;
            double duration = durationSecondsWithExponentialTempo(startBpm, mid, beats);
            if (duration > targetSeconds) low = mid;
            else high = mid;
        }
        return (low + high) / 2.0;
    }

    /**
     * SmartMetronome の timeSignature 文字列から拍数を算出する。
     * 各項の分子の合計を返す（例: 3/8+2/8 → 5 拍、3/8 → 3 拍）。
     */
    public static int beatCountFromSmartMetronomeTimeSignature(String ts) {
        // Denominators do not affect the count, so 5/4 also gives 5. Null or empty gives 0, which
        // convertMeasures treats as an unknown beat count.
        if (ts == null || ts.isEmpty()) return 0;
        String[] parts = ts.split("\\+");
        int total = 0;
        for (String p : parts) {
            String[] nd = p.split("/");
            if (nd.length >= 1) total += (int) MusicXMLParser.parseLong(nd[0]);
        }
        return total;
    }

    // ----------------------------------------------------------------
    // 拍子変換
    // ----------------------------------------------------------------
    private static final class TimeSigConversion {
        String converted;
        double tempoFactor;
        boolean wasConverted;
        boolean wasFallback;
    }

    /**
     * Only denominators 1, 2, 4, 8 and 16 are handled. Any other denominator, a non-positive part,
     * or a string without exactly one slash becomes 4/4 with the fallback flag set.
     */
    static TimeSigConversion convertTimeSignature(String original) {
        TimeSigConversion result = new TimeSigConversion();
        String raw = original;
        String[] parts = raw.split("/");
        if (parts.length != 2) {
            result.converted = "4/4";
            result.tempoFactor = 1.0;
            result.wasConverted = !raw.equals("4/4");
            result.wasFallback = true;
            return result;
        }
        long beats = MusicXMLParser.parseLong(parts[0]);
        long bt    = MusicXMLParser.parseLong(parts[1]);
        if (beats <= 0 || bt <= 0) {
            result.converted = "4/4";
            result.tempoFactor = 1.0;
            result.wasConverted = true;
            result.wasFallback = true;
            return result;
        }

        long outBeats;
        int outBt;
        double tempoFactor;
        // Whole and half notes are re-expressed in quarters. 3/2 gives 6/4; 2/1 gives 8/4, which
        // then fails the supported check.
        if (bt == 1) {
            outBeats = beats * 4;
            outBt = 4;
            tempoFactor = 1.0;
        } else if (bt == 2) {
            outBeats = beats * 2;
            outBt = 4;
            tempoFactor = 1.0;
        } else if (bt == 4) {
            outBeats = beats;
            outBt = 4;
            tempoFactor = 1.0;
        } else if (bt == 8) {
            outBeats = beats;
            outBt = 8;
            tempoFactor = 2.0;
        } else if (bt == 16) {
            // 16分音符基準: 2 で割って8分音符に変換（奇数拍は4/4へフォールバック）
            if (beats % 2 == 0) {
                // For example, 6/16 becomes 3/8 with doubled BPM, while 7/16 falls back.
                outBeats = beats / 2;
                outBt = 8;
                tempoFactor = 2.0;
            } else {
                result.converted = "4/4";
                result.tempoFactor = 1.0;
                result.wasConverted = true;
                result.wasFallback = true;
                return result;
            }
        } else {
            result.converted = "4/4";
            result.tempoFactor = 1.0;
            result.wasConverted = true;
            result.wasFallback = true;
            return result;
        }

        String converted;
        // Quarter counts outside SUPPORTED_QUARTER fall back to 4/4. Eighth counts outside
        // SUPPORTED_EIGHTH try an additive form instead, so 7/8 becomes 2/8+2/8+3/8.
        if (outBt == 4) {
            if (!SUPPORTED_QUARTER.contains((int)outBeats)) {
                result.converted = "4/4";
                result.tempoFactor = 1.0;
                result.wasConverted = true;
                result.wasFallback = true;
                return result;
            }
            converted = outBeats + "/4";
        } else {
            if (SUPPORTED_EIGHTH.contains((int)outBeats)) {
                converted = outBeats + "/8";
            } else {
                String additive = additiveExpressionForEighth((int)outBeats);
                if (additive == null) {
                    result.converted = "4/4";
                    result.tempoFactor = 1.0;
                    result.wasConverted = true;
                    result.wasFallback = true;
                    return result;
                }
                converted = additive;
            }
        }

        result.converted = converted;
        result.tempoFactor = tempoFactor;
        // wasConverted is true only if the output text differs, so 3/4 and 6/8 pass through
        // unchanged and are not counted.
        result.wasConverted = !converted.equals(raw);
        result.wasFallback = false;
        return result;
    }

    // ----------------------------------------------------------------
    // 8分音符の加算表記
    // ----------------------------------------------------------------
    public static String additiveExpressionForEighth(int totalEighths) {
        if (totalEighths < 2) return null;
        if (totalEighths > 100) return null;

        List<List<Integer>> dp = new ArrayList<>(totalEighths + 1);
        for (int i = 0; i <= totalEighths; i++) dp.add(null);
        dp.set(0, new ArrayList<>());

        for (int i = 1; i <= totalEighths; i++) {
            List<Integer> best = null;
            for (int unit : ADDITIVE_SUPPORTED) {
                if (i < unit) continue;
                List<Integer> prev = dp.get(i - unit);
                if (prev == null) continue;
                List<Integer> candidate = new ArrayList<>(prev);
                candidate.add(unit);
                // Strict less-than keeps the first shortest candidate in unit order 12, 9, 6, 3,
                // 2. For 15 that gives 3 then 12.
                if (best == null || candidate.size() < best.size()) best = candidate;
            }
            if (best != null) dp.set(i, best);
        }

        List<Integer> best = dp.get(totalEighths);
        if (best == null) return null;
        // Parts are printed smallest first, so 15 becomes 3/8+12/8 and 5 becomes 2/8+3/8.
        List<Integer> sorted = new ArrayList<>(best);
        Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++) {
            if (i > 0) sb.append('+');
            sb.append(sorted.get(i)).append("/8");
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------
    // 繰り返し展開
    // ----------------------------------------------------------------
    public static List<MXLMeasureInfo> expandRepeats(List<MXLMeasureInfo> measures) {
        if (measures == null || measures.isEmpty()) return new ArrayList<>();

        // The first pass pairs each repeat-end index with the nearest open repeat start. The stack
        // starts with 0, so an end without a start repeats from the top, and that base entry is
        // never popped.
        Map<Integer, Integer> repeatStartForEnd = new HashMap<>();
        List<Integer> repeatStartStack = new ArrayList<>();
        repeatStartStack.add(0);
        for (int i = 0; i < measures.size(); i++) {
            MXLMeasureInfo m = measures.get(i);
            if (m.repeatStart) repeatStartStack.add(i);
            if (m.repeatEnd && !repeatStartStack.isEmpty()) {
                repeatStartForEnd.put(i, repeatStartStack.get(repeatStartStack.size() - 1));
                if (repeatStartStack.size() > 1)
                    repeatStartStack.remove(repeatStartStack.size() - 1);
            }
        }

        List<MXLMeasureInfo> expanded = new ArrayList<>();
        Map<Integer, Integer> playCountMap = new HashMap<>();
        // The loop is capped at five steps per measure, so malformed repeat marks cannot loop
        // forever. Hitting the cap returns what was built so far.
        int maxIterations = measures.size() * 5;
        int idx = 0;
        int safeCount = 0;

        while (idx < measures.size() && ++safeCount <= maxIterations) {
            MXLMeasureInfo measure = measures.get(idx);

            // 2回目の通過では1番括弧の小節を飛ばす
            boolean shouldSkipMeasure = false;
            // A playCountMap value of 1 marks a repeat already taken once. If the current index
            // lies inside such a span and starts a first ending, the scan skips forward through
            // the measure whose endingStop is 1, or up to a measure that starts ending 2. Only the
            // first in-span entry is examined.
            for (Map.Entry<Integer, Integer> entry : playCountMap.entrySet()) {
                if (entry.getValue() != 1) continue;
                int endIdx = entry.getKey();
                Integer startIdxBoxed = repeatStartForEnd.get(endIdx);
                int startIdx = (startIdxBoxed != null) ? startIdxBoxed : 0;
                if (idx < startIdx || idx > endIdx) continue;
                if (measure.endingStart == 1) {
                    shouldSkipMeasure = true;
                    idx++;
                    while (idx < measures.size()) {
                        MXLMeasureInfo next = measures.get(idx);
                        if (next.endingStop == 1) { idx++; break; }
                        if (next.endingStart == 2) break;
                        idx++;
                    }
                }
                break;
            }
            if (shouldSkipMeasure) continue;

            expanded.add(measure);

            // On its first visit a repeat-end measure is recorded as played and playback jumps
            // back to its start; on the second visit it is passed through. For example, measures 0
            // to 3, with a repeat end and first ending on 1 and ending 2 on 2, expand to 0, 1, 0,
            // 2, 3.
            if (measure.repeatEnd) {
                Integer played = playCountMap.get(idx);
                if (played == null || played == 0) {
                    playCountMap.put(idx, 1);
                    Integer startIdxBoxed = repeatStartForEnd.get(idx);
                    if (startIdxBoxed != null) {
                        idx = startIdxBoxed;
                        continue;
                    } else {
                        idx = 0;
                        continue;
                    }
                }
            }

            idx++;
        }

        return expanded;
    }

    /**
     * Rounds to the nearest whole BPM with halves going up, so 120.5 prints as 121.
     */
    private static String formatTempo(double tempo) {
        return Long.toString(Math.round(tempo));
    }
}
