/*
 * Opens a printer over USB by finding a bulk OUT endpoint, claiming its interface, and then doing
 * bulk transfers. OpenPort must succeed before WriteData and ReadData, both of which check
 * connection. ClosePort releases the claimed interface and closes the connection. Writes go out in
 * chunks of at most MAX_TRANSFER bytes, and reads do one bulk IN transfer bounded by the helper's
 * read delay.
 */
package tspl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

/**
 * A USB connection to a printer through the device's bulk endpoints. Asking the user for
 * permission is the app's part: without it OpenPort fails.
 */
public class USBOperator implements IPort {
    /**
     * The largest single bulk transfer; larger data is split into several.
     */
    private static final int MAX_TRANSFER = 16384;
    private static final int WRITE_TIMEOUT = 5000;
    private final Context context;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;

    public USBOperator(Context context, String configValue) {
        this.context = context;
    }

    @Override
    public boolean OpenPort(String portSetting) {
        return false;
    }

    @Override
    public boolean OpenPort(String address, String portNumber) {
        return false;
    }

    @Override
    public boolean OpenPort(UsbDevice usbDevice) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(usbDevice)) return false;
        // Scans the interfaces until one has a bulk OUT endpoint; endpointIn is reset for each
        // interface, so it ends up as a bulk IN endpoint of the chosen interface, or null.
        for (int i = 0; i < usbDevice.getInterfaceCount() && endpointOut == null; i++) {
            UsbInterface candidate = usbDevice.getInterface(i);
            endpointIn = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endpoint;
                    usbInterface = candidate;
                } else {
                    endpointIn = endpoint;
                }
            }
        }
        // Without a bulk OUT endpoint there is nowhere to send print data.
        if (endpointOut == null) return false;
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) return false;
        // Passing true forces the claim by detaching any kernel driver; if the claim is refused,
        // the connection is closed so none is left open.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            connection = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean ClosePort() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        return true;
    }

    @Override
    public int WriteData(byte[] data) {
        if (connection == null) return -1;
        for (int offset = 0; offset < data.length; ) {
            // bulkTransfer returns the number of bytes sent, and offset advances by that; for
            // example, 20000 bytes go out as 16384 and then 3616.
            int sent = connection.bulkTransfer(endpointOut, data, offset, Math.min(MAX_TRANSFER, data.length - offset), WRITE_TIMEOUT);
            // A result of zero or less, meaning an error or a timeout, stops with -1 even if part
            // of the data was already sent.
            if (sent <= 0) return -1;
            offset += sent;
        }
        return data.length;
    }

    @Override
    public byte[] ReadData(int length) {
        if (connection == null) return null;
        // Without an IN endpoint the printer cannot reply, so the result is the same empty array
        // as "nothing came".
        if (endpointIn == null) return new byte[0];
        byte[] buffer = new byte[length];
        int count = connection.bulkTransfer(endpointIn, buffer, length, HPRTPrinterHelper.BetweenWriteAndReadDelay);
        // A timeout or an error gives a negative count, which becomes an empty array.
        return count > 0 ? Arrays.copyOf(buffer, count) : new byte[0];
    }
}
