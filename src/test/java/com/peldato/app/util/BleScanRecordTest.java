package com.peldato.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The beacon check-in finds an Eddystone frame under the 16-bit service UUID 0xFEAA. */
@RunWith(RobolectricTestRunner.class)
public class BleScanRecordTest {

    @Test
    public void eddystoneServiceDataIsKeyedByTheFullFeaaUuid() {
        byte[] frame = {0x00, (byte) 0xE7,
                (byte) 0xED, (byte) 0xD1, (byte) 0xEB, (byte) 0xEA, (byte) 0xC0, 0x4E, 0x5D, (byte) 0xEF, (byte) 0xA0, 0x17,
                0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xA1, 0x00, 0x00};
        byte[] record = new byte[11 + frame.length];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, (byte) (frame.length + 3), 0x16, (byte) 0xAA, (byte) 0xFE};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(frame, 0, record, head.length, frame.length);

        BleScanRecord parsed = BleScanRecord.parseFromBytes(record);

        byte[] data = parsed.getServiceData(ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB"));
        assertArrayEquals(frame, data);
        assertEquals("EDD1EBEAC04E5DEFA017-0000000000A1", HexUtils.toHexString(Arrays.copyOfRange(data, 2, 12))
                + "-" + HexUtils.toHexString(Arrays.copyOfRange(data, 12, 18)));
    }
}
