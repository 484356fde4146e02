/*
 * Converts a short or an int into its 2 or 4 bytes in big-endian order, ByteBuffer's default, so
 * (short) 0x0102 becomes {0x01, 0x02}.
 */
package ch.feller.common.utils.data;

import java.nio.ByteBuffer;

public class BinaryUtils {
    public static byte[] converthtons(short paramShort) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[2]);
        bb.putShort(paramShort);
        return bb.array();
    }

    public static byte[] converthtons(int paramInt) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
        bb.putInt(paramInt);
        return bb.array();
    }
}
