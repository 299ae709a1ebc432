/*
 * Checks the Bluetooth port through the helper's static API, with Robolectric's Bluetooth shadows
 * standing in for the printer. The tests cover a classic RFCOMM send with a status read, a socket
 * passed in by the app, BLE with pieced writes and notified replies, and port strings that are
 * rejected. setUp shortens the read delay so that empty reads end quickly, and tearDown turns BLE
 * off and closes the port shared by the static calls.
 */
package tspl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth ports, with Robolectric's Bluetooth shadows as the printer's side.
 */
@RunWith(RobolectricTestRunner.class)
public class HPRTPrinterHelperBluetoothTest {
    private static final String MAC = "00:11:22:33:44:55";
    private HPRTPrinterHelper helper;

    @Before
    public void setUp() {
        // 300 ms bounds every empty ReadData and the status wait in these tests.
        HPRTPrinterHelper.BetweenWriteAndReadDelay = 300;
        helper = new HPRTPrinterHelper(RuntimeEnvironment.getApplication(), "");
    }

    @After
    public void tearDown() throws Exception {
        helper.IsBLEType(false);
        HPRTPrinterHelper.PortClose();
    }

    private static String receive(ShadowBluetoothSocket socket, int length) throws Exception {
        byte[] data = new byte[length];
        // readFully blocks until exactly length bytes have come out of the socket, so each caller
        // must know the length of the command it expects.
        new DataInputStream(socket.getOutputStreamSink()).readFully(data);
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void classicPortSendsAndReadsStatus() throws Exception {
        // 0 means the port opened; in these tests a failure gives -1.
        assertEquals(0, HPRTPrinterHelper.PortOpen("Bluetooth," + MAC));
        assertEquals("Bluetooth", HPRTPrinterHelper.PortType());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The assertions below rely on this shadow being the socket the helper wrote to, whatever
        // UUID is asked for here.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        HPRTPrinterHelper.CLS();
        assertEquals("CLS\r\n", receive(socket, 5));

        // Plays the printer: it waits for the five-byte status query and answers 0x04, which
        // getPrinterStatus must report as no paper; it runs on its own thread because
        // getPrinterStatus blocks until the reply comes.
        Thread printer = new Thread(() -> {
            try {
                if (receive(socket, 5).equals("\u001B!?\r\n")) socket.getInputStreamFeeder().write(0x04);
            } catch (Exception ignored) {
            }
        });
        printer.start();
        assertEquals(HPRTPrinterHelper.STATUS_NOPAPER, HPRTPrinterHelper.getPrinterStatus());
        // join makes sure the printer thread has finished before tearDown closes the port.
        printer.join();
    }

    @Test
    public void initWithSocketUsesTheGivenSocket() throws Exception {
        // A bare socket from the shadow, handed over as if the app had connected it.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        HPRTPrinterHelper.initWithSocket(socket);
        HPRTPrinterHelper.Home();
        assertEquals("HOME\r\n", receive(shadowOf(socket), 6));
    }

    private static BluetoothGattService serviceWith(BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) service.addCharacteristic(characteristic);
        return service;
    }

    /** The printer offers the service and connects while PortOpen waits. */
    private static int openBle(BluetoothGattService service) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The interceptor runs when connectGatt is called: it adds the service and reports the
        // connection from another thread, because PortOpen is blocked on this thread waiting for
        // the setup.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            new Thread(() -> shadowOf(gatt).notifyConnection(MAC)).start();
        });
        return HPRTPrinterHelper.PortOpen("Bluetooth," + MAC);
    }

    @Test
    public void blePortWritesInPiecesAndReadsNotifications() throws Exception {
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        helper.IsBLEType(true);
        // One write characteristic plus one notify characteristic with the notification
        // descriptor, so the setup ends through the descriptor write.
        assertEquals(0, openBle(serviceWith(write, notify)));

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // 28 characters go out as pieces of 20 and 8, so the latest write seen is the last 8.
        String command = "TEXT 0,0,\"3\",0,1,1,\"hello\"\r\n";
        assertEquals(command.length(), HPRTPrinterHelper.printText("0", "0", "3", "0", "1", "1", "hello"));
        assertEquals(command.substring(20), new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.ISO_8859_1));

        notify.setValue(new byte[]{7, 8});
        // Delivers two bytes through the callback; the first ReadData gets both, and the second
        // finds nothing and returns empty after the wait.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, new byte[]{7, 8});
        assertArrayEquals(new byte[]{7, 8}, HPRTPrinterHelper.ReadData(10));
        assertArrayEquals(new byte[0], HPRTPrinterHelper.ReadData(10));
    }

    @Test
    public void bleWithoutWritableCharacteristicFails() throws Exception {
        helper.IsBLEType(true);
        // Only a readable characteristic, so there is no write target and the open fails with -1.
        assertEquals(-1, openBle(serviceWith(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))));
    }

    @Test
    public void wrongBluetoothFormsFail() throws Exception {
        // A Bluetooth string needs exactly one address, so both a missing one and an extra field
        // fail.
        assertEquals(-1, HPRTPrinterHelper.PortOpen("Bluetooth"));
        assertEquals(-1, HPRTPrinterHelper.PortOpen("Bluetooth," + MAC + ",1"));
    }
}
