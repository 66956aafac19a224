package com.peldato.app.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.Build;

// Mutable scan result whose scan record can also be set from raw bytes
public class BeaconScanResult {

    /**
     * The Bluetooth LE device that this record is from.
     */
    private BluetoothDevice device;

    /**
     * Received signal strength.
     */
    private int rssi;

    /**
     * Advertising data and scan response.
     */
    private byte[] scanRecordBytes;

    /** Parsed scan record */
    private BleScanRecord scanRecord;

    public BleScanRecord getScanRecord() {
        return scanRecord;
    }

    public byte[] getScanRecordBytes() {
        return scanRecordBytes;
    }

    /**
     * Device and RSSI are only stored; this class offers no getter for them.
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * ScanRecord exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setScanRecord(ScanRecord scanRecord) {
        // A null ScanRecord throws NullPointerException here, before any field changes.
        this.scanRecordBytes = scanRecord.getBytes();
        // Bytes are read twice; the raw copy and the parsed record come from the same data.
        this.scanRecord = BleScanRecord.parseFromBytes(scanRecord.getBytes());
    }

    /**
     * A null array leaves the parsed record null, since parseFromBytes returns null for it.
     */
    public void setScanRecordBytes(byte[] scanRecordBytes) {
        // The array is kept, not copied, so later changes by the caller show through
        // getScanRecordBytes.
        this.scanRecordBytes = scanRecordBytes;
        this.scanRecord = BleScanRecord.parseFromBytes(scanRecordBytes);
    }
}
