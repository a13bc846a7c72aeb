/*
 * Converts between ints and four bytes with the high byte first, and joins byte arrays.
 */
package util;

/** Big-endian ints and byte-array joins for the speech service's frames. */
public final class ByteUtils {
    private ByteUtils() {
    }

    public static byte[] toBytes(int value) {
        // For example, 258 becomes 00 00 01 02.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int readInt(byte[] bytes, int offset) {
        // Masking with 0xff stops bytes of 0x80 or more from sign-extending. Four bytes are needed
        // from the offset, and readInt(toBytes(x), 0) gives back x.
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        // The first array's bytes come first, then the second's, so the result's length is the sum
        // of both.
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
