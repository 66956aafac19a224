/*
 * Parses a raw Bluetooth LE advertising payload into its service UUIDs, manufacturer data, service
 * data, flags, TX power and local name. parseFromBytes walks the bytes as a series of
 * length-type-value structures and collects each recognised field into local collections. It then
 * builds a record with final fields that also keeps the raw bytes. Any exception during the walk
 * yields a record holding only the raw bytes and default values, so a malformed packet never
 * escapes as an exception. getServiceData is the only reader of the parsed fields.
 */
package com.peldato.app.util;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class BleScanRecord {

    private static final String TAG = "ScanRecord";


    private final List<ParcelUuid> serviceUuids;

    private final SparseArray<byte[]> manufacturerData;

    private final Map<ParcelUuid, byte[]> serviceData;

    /**
     * -1 when the packet has no flags field or failed to parse.
     */
    private final int advertiseFlags;

    /**
     * Integer.MIN_VALUE marks a packet without a TX power field.
     */
    private final int txPowerLevel;

    private final String deviceName;

    private final byte[] bytes;

    /**
     * Throws ArrayIndexOutOfBoundsException when start+length runs past the array, or
     * NegativeArraySizeException for a negative length; parseFromBytes catches both.
     */
    private static byte[] copyBytes(byte[] bytes, int start, int length) {
        byte[] newBytes = new byte[length];
        System.arraycopy(bytes, start, newBytes, 0, length);
        return newBytes;
    }

    private BleScanRecord(List<ParcelUuid> serviceUuids,
                         SparseArray<byte[]> manufacturerData,
                         Map<ParcelUuid, byte[]> serviceData,
                         int advertiseFlags, int txPowerLevel,
                         String localName, byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.deviceName = localName;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
        this.bytes = bytes;
    }



    /**
     * Reads consecutive UUIDs of uuidLength bytes until dataLength is used up; e.g. dataLength 4
     * with uuidLength 2 yields two 16-bit UUIDs. The returned position is ignored here, because
     * the caller advances by dataLength instead.
     */
    private static int parseUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
        while (dataLength > 0) {
            byte[] uuidBytes = copyBytes(scanRecord, currentPos, uuidLength);
            serviceUuids.add(UuidUtils.parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }


    public static BleScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        int advertiseFlag = -1;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        String localName = null;
        int txPowerLevel = Integer.MIN_VALUE;

        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
        Map<ParcelUuid, byte[]> serviceData = new ArrayMap<>();

        try {
            while (currentPos < scanRecord.length) {
                // length is unsigned int.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length ends the walk, so any trailing padding after the last field is
                // ignored.
                if (length == 0) {
                    break;
                }
                // Note the length includes the length of the field type itself.
                int dataLength = length - 1;
                // fieldType is unsigned int.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                // Unrecognised field types match no case and are skipped by the shared advance
                // below.
                switch (fieldType) {
                    case ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE:
                    case ScanRecord.DATA_TYPE_LOCAL_NAME_SHORT:
                        localName = new String(copyBytes(scanRecord, currentPos, dataLength));
                        break;
                    case ScanRecord.DATA_TYPE_TX_POWER_LEVEL:
                        // Tx Power
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case ScanRecord.DATA_TYPE_FLAGS:
                        // Flags
                        advertiseFlag = scanRecord[currentPos] & 0xFF;
                        break;
                    case ScanRecord.DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case ScanRecord.DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                            parseUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case ScanRecord.DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case ScanRecord.DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                            parseUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                            parseUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        {
                            byte[] manufacturerDataBytes = copyBytes(scanRecord, currentPos + 2, dataLength - 2);
                            // The first two bytes are the company identifier, low byte first; e.g.
                            // bytes 0x4C 0x00 give key 0x004C = 76, and the data starts after
                            // them. A later field with the same identifier replaces the earlier
                            // one.
                            manufacturerData.put(((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF), manufacturerDataBytes);
                        }
                        break;
                    case ScanRecord.DATA_TYPE_SERVICE_DATA_16_BIT: {
                        // The first two bytes name the service and are expanded by UuidUtils; the
                        // remaining dataLength - 2 bytes are its payload.
                        ParcelUuid serviceDataUuid = UuidUtils.parseUuidFrom(copyBytes(scanRecord, currentPos, 2));
                        byte[] serviceDataArray = copyBytes(scanRecord, currentPos + 2, dataLength - 2);
                        serviceData.put(serviceDataUuid, serviceDataArray);
                    }
                    break;
                }
                // Jump to next field
                currentPos += dataLength;
            }

            // An empty UUID list is stored as null, so this field can be null even after a
            // successful parse.
            if (serviceUuids.isEmpty()) {
                serviceUuids = null;
            }

            return new BleScanRecord(serviceUuids, manufacturerData, serviceData,
                    advertiseFlag, txPowerLevel, localName, scanRecord);
        } catch (Exception e) {
            // Logs the whole packet as signed decimal byte values.
            Log.e(TAG, "unable to parse scan record: " + Arrays.toString(scanRecord));

            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            return new BleScanRecord(null, null, null, -1, Integer.MIN_VALUE, null, scanRecord);
        }
    }

    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        // On a record that failed to parse, serviceData is null.
        if (serviceDataUuid == null || serviceData == null) {
            return null;
        }
        // ParcelUuid compares by the wrapped UUID, so a separate instance for the same UUID finds
        // the entry; an unknown UUID returns null.
        return serviceData.get(serviceDataUuid);
    }
}
