/*
 * Checks the USB port through the helper, with Robolectric's USB shadows standing in for the
 * printer. A fake printer with one interface of bulk IN and OUT endpoints is registered with the
 * UsbManager, with or without permission. One test sends a clear command and a fully black 400 x
 * 400 image, then compares the bytes that reach the OUT side; the other checks that a missing
 * device or a missing permission makes PortOpen fail.
 */
package tspl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * USB ports, with Robolectric's USB shadows as the printer's side.
 */
@RunWith(RobolectricTestRunner.class)
public class HPRTPrinterHelperUsbTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /** A printer whose one interface has a bulk IN and a bulk OUT endpoint. */
    private UsbDevice printer(boolean hasPermission) {
        // The endpoint addresses carry the direction in the high bit: 0x81 is IN and 0x02 is OUT.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "printer",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Registers the device, so hasPermission in USBOperator answers as the argument says.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    @Test
    public void usbPortSendsLabelWhole() throws Exception {
        new HPRTPrinterHelper(context, "");
        assertEquals(0, HPRTPrinterHelper.PortOpen(context, printer(true)));
        assertEquals("USB", HPRTPrinterHelper.PortType());
        // Reaches the helper's static port field, and the connection inside it, by reflection, so
        // the test can read what was sent.
        ShadowUsbDeviceConnection connection = shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(HPRTPrinterHelper.class, "port"), "connection"));

        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // The commands run on a second thread while this one drains the outgoing stream, so
        // writing and reading go on together.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> written = executor.submit(() -> {
            HPRTPrinterHelper.CLS();
            return HPRTPrinterHelper.printImage("0", "0", bitmap, false);
        });
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // 400 pixels wide makes 50 bytes a row, and 400 rows give a 20000-byte raster, which is
        // also the count printImage must return.
        expected.write("CLS\r\nBITMAP 0,0,50,400,1,".getBytes());
        expected.write(new PrinterDataCore().PrintDataFormat(bitmap));
        byte[] received = new byte[expected.size()];
        new DataInputStream(connection.getOutgoingDataStream()).readFully(received);
        assertEquals(20000, (int) written.get());
        assertArrayEquals(expected.toByteArray(), received);
        executor.shutdown();
        HPRTPrinterHelper.PortClose();
    }

    @Test
    public void usbPortNeedsDeviceAndPermission() throws Exception {
        assertEquals(-1, HPRTPrinterHelper.PortOpen(context, null));
        assertEquals(-1, HPRTPrinterHelper.PortOpen(context, printer(false)));
    }
}
