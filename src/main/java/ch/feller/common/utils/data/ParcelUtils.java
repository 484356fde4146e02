/*
 * Encodes a boolean as a single Parcel byte, 1 or 0; reading treats any nonzero byte as true.
 */
package ch.feller.common.utils.data;

import android.os.Parcel;

public class ParcelUtils {

    public static boolean readBoolean(Parcel in) {
        return in.readByte() != 0;
    }

    public static void writeBoolean(Parcel out, boolean b) {
        out.writeByte((byte) (b ? 1 : 0));
    }

}
