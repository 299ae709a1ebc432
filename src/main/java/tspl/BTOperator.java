/*
 * Opens, writes, reads and closes a printer link over Bluetooth, either through a stream socket or
 * through GATT. OpenPort picks the path from the isBLE flag. The socket path connects RFCOMM and
 * hands the socket to initWithSocket, which keeps its streams. The GATT path connects and then
 * blocks on bleReady until the callback has found a writable characteristic and set up
 * notifications, or has given up. Afterwards a non-null socket makes WriteData and ReadData use
 * the streams. Otherwise they use gatt: bleWriteDone paces the writes one at a time, and
 * bleReceived collects notified bytes for ReadData to drain.
 */
package tspl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A Bluetooth connection to a printer: classic RFCOMM to the serial-port service by default, BLE
 * (GATT) after IsBLEType(true), or a socket that the app already connected (initWithSocket).
 */
public class BTOperator implements IPort {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Milliseconds that OpenPort waits for the GATT setup, and that WriteData waits for each write
     * to be confirmed.
     */
    private static final int BLE_TIMEOUT = 10000;
    /**
     * Bytes per GATT write; longer data is cut into pieces of this size, with the last piece
     * shorter.
     */
    private static final int BLE_PIECE = 20;
    private final Context context;
    private boolean isBLE = false;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Counted down once by the callback when the GATT setup ends, whether it worked or not;
     * OpenPort's await returns on that or on timeout.
     */
    private final CountDownLatch bleReady = new CountDownLatch(1);
    /**
     * One permit, taken before each GATT write and given back by onCharacteristicWrite, so only
     * one write is in flight at a time.
     */
    private final Semaphore bleWriteDone = new Semaphore(1);
    /**
     * Notified bytes not yet read; also the monitor that ReadData waits on and the callback
     * notifies.
     */
    private final ByteArrayOutputStream bleReceived = new ByteArrayOutputStream();

    /**
     * configValue is not used.
     */
    public BTOperator(Context context, String configValue) {
        this.context = context;
    }

    public void IsBLEType(boolean isBLEType) {
        isBLE = isBLEType;
    }

    /**
     * Apps that connected the socket themselves call this directly; on failure socket is set to
     * null, so WriteData and ReadData treat the port as not open.
     */
    public boolean initWithSocket(BluetoothSocket bluetoothSocket) {
        try {
            socket = bluetoothSocket;
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (Exception e) {
            socket = null;
        }
        return socket != null;
    }

    @Override
    public boolean OpenPort(String mac) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            if (isBLE) {
                gatt = device.connectGatt(context, false, bleCallback);
                // The await result is ignored; success is judged only by whether a write
                // characteristic was found.
                bleReady.await(BLE_TIMEOUT, TimeUnit.MILLISECONDS);
                // Closing here releases the half-open GATT connection and sets gatt back to null.
                if (writeCharacteristic == null) ClosePort();
                return writeCharacteristic != null;
            }
            BluetoothSocket rfcomm = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // Discovery is stopped before connect, which blocks until the link is up or throws.
            adapter.cancelDiscovery();
            rfcomm.connect();
            // A failed connect throws and ends in the catch as false.
            return initWithSocket(rfcomm);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean OpenPort(String address, String portNumber) {
        return false;
    }

    @Override
    public boolean OpenPort(UsbDevice usbDevice) {
        return false;
    }

    @Override
    public boolean ClosePort() {
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            if (socket != null) socket.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            gatt = null;
            socket = null;
        }
    }

    @Override
    public int WriteData(byte[] data) {
        try {
            // A socket takes precedence over GATT, and on that path the whole array goes out in
            // one write.
            if (socket != null) {
                outputStream.write(data);
                outputStream.flush();
                return data.length;
            }
            if (gatt == null || writeCharacteristic == null) return -1;
            // Example: 45 bytes go out as pieces of 20, 20 and 5, and each piece waits for the
            // previous write's onCharacteristicWrite.
            for (int i = 0; i < data.length; i += BLE_PIECE) {
                // On timeout this returns -1 even though the earlier pieces were already sent.
                if (!bleWriteDone.tryAcquire(BLE_TIMEOUT, TimeUnit.MILLISECONDS)) return -1;
                writeCharacteristic.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + BLE_PIECE)));
                if (!gatt.writeCharacteristic(writeCharacteristic)) {
                    // The write was not queued, so no callback will release the permit; it is
                    // given back here so that later writes are not blocked.
                    bleWriteDone.release();
                    return -1;
                }
            }
            return data.length;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public byte[] ReadData(int length) {
        // One deadline covers the whole wait on either path.
        long end = System.currentTimeMillis() + HPRTPrinterHelper.BetweenWriteAndReadDelay;
        try {
            if (socket != null) {
                while (inputStream.available() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
                // Reads only what is already available, capped at length; when nothing is
                // available this returns an empty array at once.
                byte[] buffer = new byte[Math.min(length, inputStream.available())];
                if (buffer.length == 0) return buffer;
                // read may return fewer bytes, or -1, so the copy is trimmed to what was actually
                // read.
                return Arrays.copyOf(buffer, Math.max(inputStream.read(buffer), 0));
            }
            if (gatt == null) return null;
            synchronized (bleReceived) {
                long left;
                while (bleReceived.size() == 0 && (left = end - System.currentTimeMillis()) > 0) bleReceived.wait(left);
                byte[] all = bleReceived.toByteArray();
                int count = Math.min(length, all.length);
                // The bytes past count are written back so the next ReadData gets them; for
                // example, with 5 bytes buffered and length 2, the first 2 are returned and 3 are
                // kept.
                bleReceived.reset();
                bleReceived.write(all, count, all.length - count);
                return Arrays.copyOf(all, count);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private final BluetoothGattCallback bleCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // Service discovery starts once connected; on a disconnect, or when discovery fails to
            // start, bleReady is released at once so OpenPort does not sit out the full timeout.
            if (newState != BluetoothProfile.STATE_CONNECTED || !bluetoothGatt.discoverServices()) {
                bleReady.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            BluetoothGattCharacteristic notifyCharacteristic = null;
            for (BluetoothGattService service : bluetoothGatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // The first characteristic across all services that allows writing, with or
                    // without response, becomes the write target, and the first one with notify
                    // becomes the read source.
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = characteristic;
                    }
                    if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifyCharacteristic = characteristic;
                    }
                }
            }
            if (notifyCharacteristic != null) {
                bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The port is ready once the printer has taken this write.
                    if (bluetoothGatt.writeDescriptor(descriptor)) return;
                }
            }
            // Reached when there is no notify characteristic, no descriptor, or the descriptor
            // write was refused; OpenPort then goes on with whatever write characteristic was
            // found.
            bleReady.countDown();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            // Ends OpenPort's wait whatever the status.
            bleReady.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Frees the permit for WriteData's next piece whatever the status.
            bleWriteDone.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            synchronized (bleReceived) {
                // Appends under the same lock that ReadData waits on, then wakes it.
                byte[] value = characteristic.getValue();
                bleReceived.write(value, 0, value.length);
                bleReceived.notifyAll();
            }
        }
    };
}
