package mq;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** File helpers of the speech library. */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Streamed WAV audio carries placeholder sizes in its header; this writes the RIFF and data
     * sizes that the file really has. Files that are not RIFF/WAVE are left alone.
     */
    public static void processWavFile(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long length = raf.length();
            byte[] id = new byte[4];
            if (length < 12) {
                return;
            }
            raf.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return;
            }
            raf.seek(8);
            raf.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                return;
            }
            writeLe(raf, 4, length - 8);
            long pos = 12;
            while (pos + 8 <= length) {
                raf.seek(pos);
                raf.readFully(id);
                long size = readLe(raf);
                if ("data".equals(new String(id, "US-ASCII"))) {
                    writeLe(raf, pos + 4, length - pos - 8);
                    return;
                }
                pos += 8 + size + (size & 1);
            }
        } catch (IOException ignored) {
            // A file that cannot be read is played as it is.
        }
    }

    private static long readLe(RandomAccessFile raf) throws IOException {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (long) (raf.read() & 0xff) << (8 * i);
        }
        return value;
    }

    private static void writeLe(RandomAccessFile raf, long offset, long value) throws IOException {
        raf.seek(offset);
        for (int i = 0; i < 4; i++) {
            raf.write((int) (value >>> (8 * i)) & 0xff);
        }
    }
}
