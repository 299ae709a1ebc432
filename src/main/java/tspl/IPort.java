/*
 * Common operations for a printer link, so that Bluetooth, USB and network connections can all be
 * driven alike: open, write raw bytes, read a reply with a bounded wait, and close.
 */
package tspl;

import android.hardware.usb.UsbDevice;

/**
 * The port that HPRTPrinterHelper drives. Each operator implements the OpenPort form of its own
 * connection type and returns false from the other two.
 */
public interface IPort {
    boolean OpenPort(String portSetting);

    boolean OpenPort(String address, String portNumber);

    boolean OpenPort(UsbDevice usbDevice);

    boolean ClosePort();

    /**
     * Returns the number of bytes written, or -1 when the port is not open or the write fails.
     */
    int WriteData(byte[] data);

    /**
     * Returns at most length bytes, waiting up to HPRTPrinterHelper.BetweenWriteAndReadDelay ms
     * for the first of them; an empty array when nothing came in time; null when not open.
     */
    byte[] ReadData(int length);
}
