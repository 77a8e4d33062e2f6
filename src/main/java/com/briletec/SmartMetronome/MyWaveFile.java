/*
 * Streams 16-bit mono PCM samples into a WAV file at a given path. createFile writes a 44-byte
 * header with sizes of zero, addLittleEndianData appends samples and counts their bytes, and close
 * rewrites the header with the final sizes. The calls must come in that order. I/O errors are
 * printed and otherwise ignored.
 */
package com.briletec.SmartMetronome;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 16 bit、44100 Hz、モノラルの WAV ファイルを書く。ヘッダのサイズは close() で確定する。
 */
public class MyWaveFile {

    private static final int SAMPLING_RATE = 44100;

    private RandomAccessFile mFile;
    private long mDataSize; // 書いた PCM のバイト数

    public void createFile(String path) {
        try {
            mFile = new RandomAccessFile(path, "rw");
            // Truncates any older file at the path so leftover bytes don't follow the new data.
            mFile.setLength(0);
            mFile.write(header(0));
            mDataSize = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Samples are stored little-endian, as WAV requires and as RecorderView and TunerFragment read them.
    public void addLittleEndianData(short[] data) {
        // Two bytes per sample: 1000 samples become 2000 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(data);
        try {
            mFile.write(buffer.array());
            mDataSize += data.length * 2;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public long getDataSize() {
        return mDataSize;
    }

    public void close() {
        try {
            // Goes back to the start to overwrite the placeholder header written by createFile.
            mFile.seek(0);
            mFile.write(header(mDataSize));
            mFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] header(long dataSize) {
        ByteBuffer buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, that is the 36 header bytes after it plus the
        // data: 2000 data bytes give 2036.
        buffer.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
        buffer.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is 44100 × 2 = 88200 per second, each frame is 2 bytes and each sample 16
        // bits; format 1 and 1 channel come just before.
        buffer.putInt(SAMPLING_RATE).putInt(SAMPLING_RATE * 2).putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes()).putInt((int) dataSize);
        return buffer.array();
    }
}
