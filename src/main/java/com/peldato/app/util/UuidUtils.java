package com.peldato.app.util;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * UUID helpers for BLE advertising data.
 */
public class UuidUtils {

    /** The Bluetooth base UUID that 16-bit and 32-bit service UUIDs are short forms of. */
    public static final ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

    /**
     * Reads a 16-bit, 32-bit or 128-bit service UUID, given as 2, 4 or 16 little-endian bytes. Short
     * forms are placed into the base UUID, so {0xAA, 0xFE} gives 0000FEAA-0000-1000-8000-00805F9B34FB.
     * Any other length throws IllegalArgumentException.
     */
    public static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length != 2 && length != 4 && length != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }

        if (length == 16) {
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            // For 16 bytes the whole UUID is reversed. The last 8 bytes read little-endian give
            // the high half, so byte 15 becomes the first byte of the UUID text.
            long msb = buf.getLong(8);
            long lsb = buf.getLong(0);
            return new ParcelUuid(new UUID(msb, lsb));
        }

        // Masking with 0xFF keeps each byte unsigned. Without it, 0xAA would sign-extend and set
        // every higher bit.
        long shortUuid = (uuidBytes[0] & 0xFF) | ((uuidBytes[1] & 0xFF) << 8);
        if (length == 4) {
            // The casts keep 0xFF << 24 from turning into a negative int, which would set the top
            // 32 bits of the long.
            shortUuid |= ((long) (uuidBytes[2] & 0xFF) << 16) | ((long) (uuidBytes[3] & 0xFF) << 24);
        }
        UUID base = BASE_UUID.getUuid();
        // Adding works like OR here because the top 32 bits of the base are zero. For example,
        // 0x1000 + (0xFEAA << 32) gives 0x0000FEAA00001000.
        long msb = base.getMostSignificantBits() + (shortUuid << 32);
        return new ParcelUuid(new UUID(msb, base.getLeastSignificantBits()));
    }
}
