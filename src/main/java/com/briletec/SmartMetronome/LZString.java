/*
 * Compresses text into characters of KEY_STR_URI_SAFE, six bits per character, and restores it,
 * using an LZW-style coder whose codes are written as variable-width bit fields. The two public
 * methods plug the alphabet in through CharProvider and IntProvider: _compress turns each 6-bit
 * group into an alphabet character, and _decompress turns characters back into 6-bit values
 * through BASE_REVERSE_URI_SAFE, which readBits then splits into codes. Codes 0 and 1 introduce an
 * 8-bit or 16-bit literal character, code 2 ends the stream, and dictionary phrases take codes
 * from 3 upward. Both sides widen the code field in the same step pattern, so the encoder and
 * decoder counters must stay in lockstep.
 */
package com.briletec.SmartMetronome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal LZ-String compressToEncodedURIComponent / decompressFromEncodedURIComponent 移植。
 */
public final class LZString {

    /**
     * Private constructor: the class only offers static helpers.
     */
    private LZString() {}

    /**
     * Null input yields an empty string; the 6 makes each output character carry six bits, used as
     * an index into KEY_STR_URI_SAFE.
     */
    public static String compressToEncodedURIComponent(String input) {
        if (input == null) return "";
        return _compress(input, 6, value -> KEY_STR_URI_SAFE.charAt(value));
    }

    /**
     * Null stays null and empty stays empty, so callers can tell absent input from blank input.
     */
    public static String decompressFromEncodedURIComponent(String input) {
        if (input == null) return null;
        if (input.isEmpty()) return "";
        // Turns spaces back into '+', undoing form-style URL decoding that turns the alphabet's
        // '+' into a space; input.length() still fits s because the replacement is one-for-one.
        String s = input.replace(" ", "+");
        // resetValue 32 is the mask of the top bit of a 6-bit value, so readBits takes bits 32,
        // 16, 8, 4, 2, 1 of each character, most significant first; characters outside the
        // alphabet read as 0.
        return _decompress(input.length(), 32, index -> BASE_REVERSE_URI_SAFE.containsKey(s.charAt(index))
                ? BASE_REVERSE_URI_SAFE.get(s.charAt(index)) : 0);
    }

    /**
     * Hooks that keep the coder independent of the alphabet: CharProvider turns a 6-bit value into
     * a character, IntProvider returns the value of the input character at an index.
     */
    private interface CharProvider { char get(int value); }
    private interface IntProvider { int get(int index); }

    /**
     * Output alphabet: a 6-bit group with value v becomes the character at index v.
     */
    private static final String KEY_STR_URI_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-$";
    /**
     * Reverse lookup of KEY_STR_URI_SAFE, filled once in the static block below and only read
     * afterwards.
     */
    private static final Map<Character, Integer> BASE_REVERSE_URI_SAFE = new HashMap<>();
    static {
        for (int i = 0; i < KEY_STR_URI_SAFE.length(); i++) {
            BASE_REVERSE_URI_SAFE.put(KEY_STR_URI_SAFE.charAt(i), i);
        }
    }

    /**
     * Builds phrases greedily: w grows while w + c is already known; when it can't, w's code is
     * emitted, w + c gets the next code and w restarts at c. A character seen for the first time
     * is flagged in dictToCreate and, at its first emission, written as a literal (marker code,
     * then raw bits) instead of a dictionary code. Bits enter value most significant first and a
     * character is appended each time bitsPerChar of them are collected, while code values are
     * written least significant bit first.
     */
    private static String _compress(String uncompressed, int bitsPerChar, CharProvider getCharFromInt) {
        if (uncompressed == null) return "";

        // dict maps every known phrase to its code; dictToCreate holds single characters whose
        // literal has not been sent yet, which the decoder needs before any code can refer to
        // them.
        Map<String, Integer> dict = new HashMap<>();
        Map<String, Boolean> dictToCreate = new HashMap<>();
        String w = "";
        // Codes 0 to 2 are reserved, so dictSize starts at 3; codes start 2 bits wide, and
        // enlargeIn counts how many more codes fit before the width must grow.
        int enlargeIn = 2;
        int dictSize = 3;
        int numBits = 2;
        StringBuilder result = new StringBuilder();
        int value = 0;
        int position = 0;

        for (int i = 0; i < uncompressed.length(); i++) {
            // Each UTF-16 char is one symbol, so a surrogate pair becomes two symbols.
            String c = String.valueOf(uncompressed.charAt(i));
            // A new character gets a code at once so the lookup of wc below can match it, but it
            // stays flagged until its literal is written.
            if (!dict.containsKey(c)) {
                dict.put(c, dictSize++);
                dictToCreate.put(c, true);
            }
            String wc = w + c;
            if (dict.containsKey(wc)) {
                w = wc;
            } else {
                // w is never empty here: on the first character wc equals c, which was just added,
                // so the branch above is taken.
                if (dictToCreate.containsKey(w)) {
                    // Characters below 256 use marker code 0 (numBits zero bits) and an 8-bit
                    // body; others use marker code 1 and a 16-bit body.
                    if (w.charAt(0) < 256) {
                        for (int k = 0; k < numBits; k++) {
                            value <<= 1;
                            if (position == bitsPerChar - 1) {
                                position = 0;
                                result.append(getCharFromInt.get(value));
                                value = 0;
                            } else {
                                position++;
                            }
                        }
                        int wVal = w.charAt(0);
                        for (int k = 0; k < 8; k++) {
                            value = (value << 1) | wVal & 1;
                            if (position == bitsPerChar - 1) {
                                position = 0;
                                result.append(getCharFromInt.get(value));
                                value = 0;
                            } else {
                                position++;
                            }
                            wVal >>= 1;
                        }
                    } else {
                        // Marker code 1 written least significant bit first: the first bit is 1
                        // and wVal drops to 0 for the rest.
                        int wVal = 1;
                        for (int k = 0; k < numBits; k++) {
                            value = (value << 1) | wVal;
                            if (position == bitsPerChar - 1) {
                                position = 0;
                                result.append(getCharFromInt.get(value));
                                value = 0;
                            } else {
                                position++;
                            }
                            wVal = 0;
                        }
                        wVal = w.charAt(0);
                        for (int k = 0; k < 16; k++) {
                            value = (value << 1) | wVal & 1;
                            if (position == bitsPerChar - 1) {
                                position = 0;
                                result.append(getCharFromInt.get(value));
                                value = 0;
                            } else {
                                position++;
                            }
                            wVal >>= 1;
                        }
                    }
                    // A literal uses up one slot of the current width by itself, besides the
                    // decrement below for the new phrase; when enlargeIn reaches 0 the width grows
                    // by one and the next run lasts 2^old width codes, e.g. width 2 gives
                    // enlargeIn 4 and width 3.
                    enlargeIn--;
                    if (enlargeIn == 0) {
                        enlargeIn = 1 << numBits;
                        numBits++;
                    }
                    // Once sent, later occurrences of the character use its dictionary code.
                    dictToCreate.remove(w);
                } else {
                    // Known phrase: its code is written in numBits bits, least significant first.
                    int wVal = dict.get(w);
                    for (int k = 0; k < numBits; k++) {
                        value = (value << 1) | wVal & 1;
                        if (position == bitsPerChar - 1) {
                            position = 0;
                            result.append(getCharFromInt.get(value));
                            value = 0;
                        } else {
                            position++;
                        }
                        wVal >>= 1;
                    }
                }
                enlargeIn--;
                if (enlargeIn == 0) {
                    enlargeIn = 1 << numBits;
                    numBits++;
                }
                // wc gets the next code only after w's code was written, the same order in which
                // the decoder adds its entry.
                dict.put(wc, dictSize++);
                w = c;
            }
        }

        // Flushes the phrase still pending when input ends, with the same literal-or-code rule and
        // width bookkeeping; empty input skips it and yields only the end marker.
        if (!w.isEmpty()) {
            if (dictToCreate.containsKey(w)) {
                if (w.charAt(0) < 256) {
                    for (int k = 0; k < numBits; k++) {
                        value <<= 1;
                        if (position == bitsPerChar - 1) {
                            position = 0;
                            result.append(getCharFromInt.get(value));
                            value = 0;
                        } else {
                            position++;
                        }
                    }
                    int wVal = w.charAt(0);
                    for (int k = 0; k < 8; k++) {
                        value = (value << 1) | wVal & 1;
                        if (position == bitsPerChar - 1) {
                            position = 0;
                            result.append(getCharFromInt.get(value));
                            value = 0;
                        } else {
                            position++;
                        }
                        wVal >>= 1;
                    }
                } else {
                    int wVal = 1;
                    for (int k = 0; k < numBits; k++) {
                        value = (value << 1) | wVal;
                        if (position == bitsPerChar - 1) {
                            position = 0;
                            result.append(getCharFromInt.get(value));
                            value = 0;
                        } else {
                            position++;
                        }
                        wVal = 0;
                    }
                    wVal = w.charAt(0);
                    for (int k = 0; k < 16; k++) {
                        value = (value << 1) | wVal & 1;
                        if (position == bitsPerChar - 1) {
                            position = 0;
                            result.append(getCharFromInt.get(value));
                            value = 0;
                        } else {
                            position++;
                        }
                        wVal >>= 1;
                    }
                }
                enlargeIn--;
                if (enlargeIn == 0) {
                    enlargeIn = 1 << numBits;
                    numBits++;
                }
                dictToCreate.remove(w);
            } else {
                int wVal = dict.get(w);
                for (int k = 0; k < numBits; k++) {
                    value = (value << 1) | wVal & 1;
                    if (position == bitsPerChar - 1) {
                        position = 0;
                        result.append(getCharFromInt.get(value));
                        value = 0;
                    } else {
                        position++;
                    }
                    wVal >>= 1;
                }
            }
            enlargeIn--;
            if (enlargeIn == 0) {
                enlargeIn = 1 << numBits;
                numBits++;
            }
        }

        // End marker: code 2 in numBits bits, least significant first.
        int wVal = 2;
        for (int k = 0; k < numBits; k++) {
            value = (value << 1) | wVal & 1;
            if (position == bitsPerChar - 1) {
                position = 0;
                result.append(getCharFromInt.get(value));
                value = 0;
            } else {
                position++;
            }
            wVal >>= 1;
        }

        // Pads the unfinished character with zero bits and emits it; at least one padding bit is
        // always added, and with no bits pending a whole zero character is appended. Example: "a"
        // gives 2 marker bits, 8 character bits and a 3-bit end marker (the width has grown to 3
        // by then), 13 bits padded to 18, so 3 characters.
        while (true) {
            value <<= 1;
            if (position == bitsPerChar - 1) {
                result.append(getCharFromInt.get(value));
                break;
            } else {
                position++;
            }
        }
        return result.toString();
    }

    /**
     * Mirrors _compress: slots 0 to 2 hold placeholders for the reserved codes, and each step
     * reads a numBits-wide code, maps it to a string, appends it and adds the previous string plus
     * the current one's first character. Returns "" when input runs out before the first character
     * or inside a literal, the text so far when it runs out between codes or meets code 2, and
     * null for a code the dictionary cannot yet hold.
     */
    private static String _decompress(int length, int resetValue, IntProvider getNextValue) {
        List<String> dictionary = new ArrayList<>();
        StringBuilder result = new StringBuilder();
        // Decoding starts on character 0 with mask resetValue; index 1 is the next character to
        // load.
        Data data = new Data(getNextValue.get(0), resetValue, 1);
        // Matches the encoder after its first literal: that literal holds code 3, so dictSize 4
        // counts it, and the encoder's two decrements have widened codes from 2 to 3 bits with
        // enlargeIn reset to 4.
        int dictSize = 4;
        int numBits = 3;
        int enlargeIn = 4;

        for (int i = 0; i < 3; i++) {
            dictionary.add(String.valueOf((char) i));
        }

        // next = readBits(2)
        int next = readBits(data, 2, length, resetValue, getNextValue);
        // The first code is read 2 bits wide because the encoder emits its first code at width 2.
        if (next < 0) return "";
        switch (next) {
            case 0: next = readBits(data, 8, length, resetValue, getNextValue); break;
            case 1: next = readBits(data, 16, length, resetValue, getNextValue); break;
            case 2: return "";
            // A 2-bit read can return 3, which the encoder never writes first; it is taken as
            // character 0.
            default: next = 0; break;
        }
        if (next < 0) return "";
        dictionary.add(String.valueOf((char) next));
        String w = String.valueOf((char) next);
        result.append(w);

        while (true) {
            // Stops once the cursor is past the declared length; readBits normally reports the end
            // first.
            if (data.index > length) return "";
            next = readBits(data, numBits, length, resetValue, getNextValue);
            // Running out of input between codes keeps what was decoded so far.
            if (next < 0) return result.toString();
            int c = next;
            switch (next) {
                case 0:
                    next = readBits(data, 8, length, resetValue, getNextValue);
                    if (next < 0) return "";
                    dictionary.add(String.valueOf((char) next));
                    // The literal becomes a new entry and c points at it, so the step below
                    // appends the character itself.
                    c = dictSize++;
                    enlargeIn--;
                    break;
                case 1:
                    next = readBits(data, 16, length, resetValue, getNextValue);
                    if (next < 0) return "";
                    dictionary.add(String.valueOf((char) next));
                    c = dictSize++;
                    enlargeIn--;
                    break;
                case 2:
                    return result.toString();
                default:
                    // c is a valid dictionary index already
                    break;
            }
            // Width check right after a literal, matching the encoder's decrement after writing
            // one.
            if (enlargeIn == 0) {
                enlargeIn = 1 << numBits;
                numBits++;
            }
            String entry;
            // dictSize always equals dictionary.size() between steps, so the branch below handles
            // exactly the code one past the last entry.
            if (c < dictionary.size() && dictionary.get(c) != null) {
                entry = dictionary.get(c);
            } else if (c == dictSize) {
                entry = w + w.charAt(0);
            } else {
                // Any other unknown code cannot come from the encoder and yields null.
                return null;
            }
            result.append(entry);
            // Adds the phrase the encoder created at this point, under the code dictSize had
            // before the increment.
            dictionary.add(w + entry.charAt(0));
            dictSize++;
            enlargeIn--;
            if (enlargeIn == 0) {
                enlargeIn = 1 << numBits;
                numBits++;
            }
            w = entry;
        }
    }

    /** readBits(bits) を 1 ビットずつ読む。入力が尽きたら -1 を返す。 */
    private static int readBits(Data data, int bits, int length, int resetValue, IntProvider getNextValue) {
        // Assembles the result least significant bit first while taking each character's bits most
        // significant first, loading the next character when the mask shifts out to 0. It returns
        // -1 when that reload would pass length, even if the bit just taken was the last one
        // needed; the encoder's padding always leaves at least one trailing bit, so the end marker
        // is read before that happens.
        int result = 0;
        int power = 1;
        for (int i = 0; i < bits; i++) {
            int resb = data.val & data.position;
            data.position >>= 1;
            if (data.position == 0) {
                data.position = resetValue;
                if (data.index >= length) return -1;
                data.val = getNextValue.get(data.index++);
            }
            result |= (resb > 0 ? 1 : 0) * power;
            power <<= 1;
        }
        return result;
    }

    /**
     * Read cursor shared by all readBits calls of one decode: val is the current character's 6-bit
     * value, position the mask of its next bit, index the next character to load.
     */
    private static class Data {
        int val;
        int position;
        int index;
        Data(int val, int position, int index) {
            this.val = val;
            this.position = position;
            this.index = index;
        }
    }
}
