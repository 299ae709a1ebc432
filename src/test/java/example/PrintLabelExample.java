/*
 * Prints one small label on whatever printer the "printer" property names, printing each helper
 * call's result instead of asserting it. It shows the order of calls a label takes: construct the
 * helper, open the port, set size and gap, clear, draw text, barcode, QR code and image, print,
 * and finally query the status and close.
 */
package example;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tspl.HPRTPrinterHelper;

/**
 * Prints one label on the printer that the "printer" setting names, with Robolectric as the Android host:
 * mvn -q test -Dtest=PrintLabelExample -Dsurefire.failIfNoSpecifiedTests=false -Dprinter=WiFi,127.0.0.1,9100
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLabelExample {
    @Test
    public void printLabel() throws Exception {
        // Constructed before any static call, as the tests also do.
        new HPRTPrinterHelper(RuntimeEnvironment.getApplication(), "");
        System.out.println("PortOpen: " + HPRTPrinterHelper.PortOpen(System.getProperty("printer", "WiFi,127.0.0.1,9100")));
        System.out.println("printAreaSize: " + HPRTPrinterHelper.printAreaSize("40", "30"));
        System.out.println("Gap: " + HPRTPrinterHelper.Gap("2", "0"));
        System.out.println("CLS: " + HPRTPrinterHelper.CLS());
        System.out.println("printText: " + HPRTPrinterHelper.printText("20", "20", "3", "0", "1", "1", "TSPL label"));
        System.out.println("printBarcode: " + HPRTPrinterHelper.printBarcode("20", "60", "128", "48", "1", "0", "2", "2", "12345678"));
        System.out.println("printQRcode: " + HPRTPrinterHelper.printQRcode("220", "20", "M", "4", "A", "0", "https://example.com"));
        // A 16 x 8 white bitmap with two black diagonals that run from the top corners and meet at
        // the bottom, forming a V.
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < 8; i++) {
            bitmap.setPixel(i, i, Color.BLACK);
            bitmap.setPixel(15 - i, i, Color.BLACK);
        }
        System.out.println("printImage: " + HPRTPrinterHelper.printImage("20", "140", bitmap, false));
        System.out.println("Print: " + HPRTPrinterHelper.Print("1", "1"));
        System.out.println("getPrinterStatus: " + HPRTPrinterHelper.getPrinterStatus());
        System.out.println("PortClose: " + HPRTPrinterHelper.PortClose());
    }
}
