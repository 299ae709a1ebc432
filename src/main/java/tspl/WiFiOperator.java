/*
 * Connects to a printer over TCP from an address string and a port string, then writes raw bytes
 * and reads replies through the socket's streams. Only the two-string OpenPort does anything, and
 * a null socket marks the port as closed.
 */
package tspl;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A TCP connection to a printer on the network.
 */
public class WiFiOperator implements IPort {
    private static final int CONNECT_TIMEOUT = 5000;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    public WiFiOperator(Context context, String configValue) {
    }

    @Override
    public boolean OpenPort(String portSetting) {
        return false;
    }

    @Override
    public boolean OpenPort(String address, String portNumber) {
        try {
            socket = new Socket();
            // A bad port number, a refused connect and the 5-second connect timeout all end in the
            // catch, which closes the half-made socket.
            socket.connect(new InetSocketAddress(address, Integer.parseInt(portNumber)), CONNECT_TIMEOUT);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            ClosePort();
            return false;
        }
    }

    @Override
    public boolean OpenPort(UsbDevice usbDevice) {
        return false;
    }

    @Override
    public boolean ClosePort() {
        try {
            if (socket != null) socket.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Cleared even when close throws, so afterwards the port always reads as closed.
            socket = null;
        }
    }

    @Override
    public int WriteData(byte[] data) {
        if (socket == null) return -1;
        try {
            outputStream.write(data);
            outputStream.flush();
            return data.length;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public byte[] ReadData(int length) {
        if (socket == null) return null;
        try {
            // The timeout is set before each read, so a change to BetweenWriteAndReadDelay takes
            // effect on the next read.
            socket.setSoTimeout(HPRTPrinterHelper.BetweenWriteAndReadDelay);
            byte[] buffer = new byte[length];
            // One read returns whatever has arrived, up to length; -1 at the end of the stream
            // becomes an empty array.
            int count = inputStream.read(buffer);
            return count > 0 ? Arrays.copyOf(buffer, count) : new byte[0];
        } catch (SocketTimeoutException e) {
            // Nothing arrived within the delay: the result is an empty array rather than null, so
            // callers can tell a timeout from a closed port.
            return new byte[0];
        } catch (Exception e) {
            return null;
        }
    }
}
