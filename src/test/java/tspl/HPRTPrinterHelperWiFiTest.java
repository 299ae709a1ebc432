/*
 * Runs the helper's commands over a real loopback TCP connection, with a ServerSocket in the test
 * playing the printer and reading exactly the bytes each test expects. Each test starts with the
 * port open and the accepted client ready to read with a 5-second timeout. Each test ends by
 * closing the port and setting the encoding back to GBK, because Codepage changes a static setting
 * that later tests would otherwise see. Native graphics mode gives bitmaps real pixels for the
 * raster and PNG checks.
 */
package tspl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.airlift.compress.lzo.LzoDecompressor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Every command of the helper over a WiFi port, with a ServerSocket on the loopback address as the printer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HPRTPrinterHelperWiFiTest {
    private ServerSocket printer;
    private Socket client;
    private DataInputStream received;

    @Before
    public void openPort() throws Exception {
        // Keeps empty reads and status timeouts down to 300 ms.
        HPRTPrinterHelper.BetweenWriteAndReadDelay = 300;
        new HPRTPrinterHelper(RuntimeEnvironment.getApplication(), "");
        // Port 0 picks a free port, and a backlog of 1 is enough for the helper's single
        // connection.
        printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        assertEquals(0, HPRTPrinterHelper.PortOpen("WiFi,127.0.0.1," + printer.getLocalPort()));
        // accept comes after PortOpen returns, because the connect completes into the backlog
        // first.
        client = printer.accept();
        // A missing byte then fails the read after 5 seconds instead of hanging the test.
        client.setSoTimeout(5000);
        received = new DataInputStream(client.getInputStream());
    }

    @After
    public void closePort() throws Exception {
        HPRTPrinterHelper.PortClose();
        // The codepage test changes this static value, so it is set back for the next test.
        HPRTPrinterHelper.LanguageEncode = "GBK";
        client.close();
        printer.close();
    }

    private byte[] receive(int length) throws Exception {
        byte[] data = new byte[length];
        received.readFully(data);
        return data;
    }

    private void assertReceived(String expected) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the byte count read equals the length of the
        // expected string.
        assertEquals(expected, new String(receive(expected.length()), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void portOpenAndClose() throws Exception {
        assertTrue(HPRTPrinterHelper.IsOpened());
        assertEquals("WiFi", HPRTPrinterHelper.PortType());
        assertTrue(HPRTPrinterHelper.PortClose());
        assertFalse(HPRTPrinterHelper.IsOpened());
        // -1 shows that the printer side saw the connection closed.
        assertEquals(-1, received.read());

        // A WiFi string without a port, one with no fields, and an unknown port type all fail.
        assertEquals(-1, HPRTPrinterHelper.PortOpen("WiFi,127.0.0.1"));
        assertEquals(-1, HPRTPrinterHelper.PortOpen("WiFi"));
        assertEquals(-1, HPRTPrinterHelper.PortOpen("Serial,COM1,9600"));
        // A port that was free a moment ago and now has no listener, so the connect is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertEquals(-1, HPRTPrinterHelper.PortOpen("WiFi,127.0.0.1," + closed.getLocalPort()));
        assertFalse(HPRTPrinterHelper.IsOpened());
    }

    @Test
    public void labelSetup() throws Exception {
        // 16 is the byte count of "SIZE 40mm,30mm\r\n", since the setup calls return the bytes
        // written.
        assertEquals(16, HPRTPrinterHelper.printAreaSize("40", "30"));
        HPRTPrinterHelper.Gap("2", "0");
        HPRTPrinterHelper.Bline("3", "0");
        HPRTPrinterHelper.Offset("1");
        HPRTPrinterHelper.Speed("4");
        HPRTPrinterHelper.Density("8");
        HPRTPrinterHelper.Direction("1");
        HPRTPrinterHelper.Reference("0", "0");
        HPRTPrinterHelper.Limitfeed("100");
        HPRTPrinterHelper.CLS();
        // Units differ from command to command: BLINE, OFFSET and LIMITFEED add " mm", SIZE adds
        // "mm" with no space, and GAP adds none.
        assertReceived("SIZE 40mm,30mm\r\nGAP 2,0\r\nBLINE 3 mm,0 mm\r\nOFFSET 1 mm\r\nSPEED 4\r\nDENSITY 8\r\n"
                + "DIRECTION 1\r\nREFERENCE 0,0\r\nLIMITFEED 100 mm\r\nCLS\r\n");
    }

    @Test
    public void codepageSwitchesTheEncoding() throws Exception {
        // 15 is the byte count of "CODEPAGE 1252\r\n"; the encoding becomes Cp1252, so é goes out
        // as a single byte.
        assertEquals(15, HPRTPrinterHelper.Codepage("1252"));
        assertEquals("Cp1252", HPRTPrinterHelper.LanguageEncode);
        HPRTPrinterHelper.PrintData("\u00e9\r\n");
        assertReceived("CODEPAGE 1252\r\n\u00e9\r\n");

        HPRTPrinterHelper.Codepage("UTF-8");
        HPRTPrinterHelper.PrintData("\u00e9");
        // In UTF-8, é is two bytes, so the 16 command bytes plus 2 make 18.
        assertArrayEquals("CODEPAGE UTF-8\r\n\u00e9".getBytes(StandardCharsets.UTF_8), receive(18));

        // Default returns 1 and, as the next read shows, sends no CODEPAGE line; the encoding goes
        // back to GBK, where 中 takes two bytes.
        assertEquals(1, HPRTPrinterHelper.Codepage("Default"));
        assertEquals("GBK", HPRTPrinterHelper.LanguageEncode);
        HPRTPrinterHelper.PrintData("\u4e2d");
        assertArrayEquals("\u4e2d".getBytes("GBK"), receive(2));
    }

    @Test
    public void drawingCommands() throws Exception {
        // The short forms fill in defaults, as the expected text below shows: position 0,0, font
        // "0", barcode type 128, and QR level H.
        HPRTPrinterHelper.printText("abc");
        // In the expected text this form sends 32,32 plus an extra field 2, while the next form
        // sends its 2 as both scales.
        HPRTPrinterHelper.printText("1", "2", "0", "1", 3, 2, "big");
        HPRTPrinterHelper.printText("1", "2", "3", "1", 2, "two");
        HPRTPrinterHelper.printBarcode("123");
        HPRTPrinterHelper.printQRcode("qr");
        HPRTPrinterHelper.Bar("1", "2", "3", "4");
        HPRTPrinterHelper.Box("1", "2", "3", "4", "5");
        HPRTPrinterHelper.Erase("1", "2", "3", "4");
        HPRTPrinterHelper.Reverse("1", "2", "3", "4");
        HPRTPrinterHelper.Dmatrix("1", "2", "3", "4", "x5", "c126", "0", "dm");
        HPRTPrinterHelper.Maxicode("1", "2", "3", "0", "0", "", "0", "mc");
        HPRTPrinterHelper.Pdf417("1", "2", "3", "4", "0", "pdf");
        HPRTPrinterHelper.Putpcx("1", "2", "LOGO.PCX");
        HPRTPrinterHelper.Bold(2);
        HPRTPrinterHelper.Print("1", "2");
        assertReceived("TEXT 0,0,\"0\",0,1,1,1,\"abc\"\r\n"
                + "TEXT 1,2,\"0\",1,32,32,2,\"big\"\r\n"
                + "TEXT 1,2,\"3\",1,2,2,\"two\"\r\n"
                + "BARCODE 0,0,\"128\",48,1,0,2,2,\"123\"\r\n"
                + "QRCODE 0,0,H,4,A,0,\"qr\"\r\n"
                + "BAR 1,2,3,4\r\nBOX 1,2,3,4,5\r\nERASE 1,2,3,4\r\nREVERSE 1,2,3,4\r\n"
                + "DMATRIX 1,2,3,4,x5,c126,0,\"dm\"\r\n"
                + "MAXICODE 1,2,3,0,0,,0,\"mc\"\r\n"
                + "PDF417 1,2,3,4,0,\"pdf\"\r\n"
                + "PUTPCX 1,2,\"LOGO.PCX\"\r\nBOLD 2\r\nPRINT 1,2\r\n");
    }

    @Test
    public void printBlock() throws Exception {
        HPRTPrinterHelper.printBlock(10, 20, 300, 100, 0, 12, 12, 1, 2, 3, "block text");
        assertReceived("BLOCK 10,20,300,100,\"0\",0,12,12,1,2,3,\"block text\"\r\n");
    }

    /** 10 x 2 pixels: a black pixel at (0,0) and (9,0), black (8,1), white (1,1), the rest transparent. */
    private static Bitmap smallBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.BLACK);
        // DKGRAY still prints: its luminance, 68, is under 128, while the pixels never set stay
        // transparent.
        bitmap.setPixel(8, 1, Color.DKGRAY);
        bitmap.setPixel(1, 1, Color.WHITE);
        return bitmap;
    }

    @Test
    public void printImageFromBitmapAndFile() throws Exception {
        // Rows are 2 bytes each: row 0 has x=0 as 0x80 in byte 0 and x=9 as 0x40 in byte 1, and
        // row 1 has only x=8, as 0x80 in byte 1.
        byte[] raster = {(byte) 0x80, 0x40, 0x00, (byte) 0x80};
        HPRTPrinterHelper.printImage("5", "6", smallBitmap(), false);
        assertReceived("BITMAP 5,6,2,2,1,");
        assertArrayEquals(raster, receive(4));

        File png = File.createTempFile("label", ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            smallBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HPRTPrinterHelper.printImage("0", "0", png.getPath(), true);
        assertReceived("BITMAP 0,0,2,2,1,");
        // The file path form with true sends every raster byte inverted, padding included: 0x80
        // becomes 0x7F, 0x40 becomes 0xBF, and 0x00 becomes 0xFF.
        assertArrayEquals(new byte[]{0x7F, (byte) 0xBF, (byte) 0xFF, 0x7F}, receive(4));
    }

    @Test
    public void printImageCompressed() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        // A black pixel in every third column, climbing one row per column and wrapping every 16
        // rows.
        for (int x = 0; x < 64; x += 3) bitmap.setPixel(x, x % 16, Color.BLACK);
        byte[] raster = new PrinterDataCore().PrintDataFormat(bitmap);

        HPRTPrinterHelper.printImage("0", "0", bitmap, false, true);
        // Compressed form: 8 bytes wide, 16 rows and mode 16, followed by a four-byte
        // little-endian length and then the LZO block.
        assertReceived("BITMAP 0,0,8,16,16,");
        byte[] length = receive(4);
        byte[] compressed = receive((length[0] & 0xFF) | (length[1] & 0xFF) << 8 | (length[2] & 0xFF) << 16 | (length[3] & 0xFF) << 24);
        byte[] decompressed = new byte[raster.length];
        // Decompressing must give back exactly the uncompressed raster, byte for byte.
        assertEquals(raster.length, new LzoDecompressor().decompress(compressed, 0, compressed.length, decompressed, 0, decompressed.length));
        assertArrayEquals(raster, decompressed);

        HPRTPrinterHelper.printImage("0", "0", bitmap, true, false);
        // With true and no compression, the mode is 0 and every byte is inverted.
        assertReceived("BITMAP 0,0,8,16,0,");
        byte[] inverted = receive(raster.length);
        for (int i = 0; i < raster.length; i++) assertEquals((byte) ~raster[i], inverted[i]);
    }

    @Test
    public void printSingleInterface() throws Exception {
        File template = File.createTempFile("template", ".txt");
        // Each {name} in the template is replaced by the map's value.
        Files.write(template.toPath(), "TEXT 0,0,\"3\",0,1,1,\"{name}\"".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> map = new HashMap<>();
        map.put("{name}", "Bob");
        assertEquals(0, HPRTPrinterHelper.printSingleInterface(template.getPath(), map));
        // In the expected text, the file form ends with CRLF added and the stream form does not.
        assertEquals(0, HPRTPrinterHelper.printSingleInterface(new ByteArrayInputStream("PRINT {name}".getBytes()), map));
        assertReceived("TEXT 0,0,\"3\",0,1,1,\"Bob\"\r\nPRINT Bob");
        // A null path or a null map returns 1.
        assertEquals(1, HPRTPrinterHelper.printSingleInterface((String) null, map));
        assertEquals(1, HPRTPrinterHelper.printSingleInterface(template.getPath(), null));
    }

    @Test
    public void rawDataInAndOut() throws Exception {
        assertEquals(3, HPRTPrinterHelper.PrintData("abc"));
        assertEquals(2, HPRTPrinterHelper.WriteData(new byte[]{0x1B, 0x40}));
        File file = File.createTempFile("label", ".prn");
        Files.write(file.toPath(), "CLS\r\n".getBytes());
        assertTrue(HPRTPrinterHelper.PrintBinaryFile(file.getPath()));
        assertReceived("abc\u001B@CLS\r\n");

        // The printer side sends three bytes: ReadData(2) takes two, the next call takes the rest,
        // and the third waits 300 ms and gets an empty array.
        client.getOutputStream().write(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2}, HPRTPrinterHelper.ReadData(2));
        assertArrayEquals(new byte[]{3}, HPRTPrinterHelper.ReadData(10));
        assertArrayEquals(new byte[0], HPRTPrinterHelper.ReadData(10));

        HPRTPrinterHelper.PortClose();
        // Once closed, writes return -1 and reads return null, which differs from the empty array
        // of a timeout.
        assertEquals(-1, HPRTPrinterHelper.WriteData(new byte[]{1}));
        assertNull(HPRTPrinterHelper.ReadData(10));
    }

    @Test
    public void feedCutAndSound() throws Exception {
        HPRTPrinterHelper.Feed("10");
        HPRTPrinterHelper.Formfeed();
        HPRTPrinterHelper.Home();
        HPRTPrinterHelper.Sound("2", "100");
        HPRTPrinterHelper.Cut();
        HPRTPrinterHelper.SelfTest();
        assertReceived("FEED 10\r\nFORMFEED\r\nHOME\r\nSOUND 2,100\r\nCUT\r\nSELFTEST\r\n");
    }

    /** The printer answers the status query with the reply; returns what getPrinterStatus gives. */
    private int statusWith(byte... reply) throws Exception {
        // Replies only after reading exactly the five-byte status query; with an empty reply
        // nothing is written.
        Thread answer = new Thread(() -> {
            try {
                if (Arrays.equals(new byte[]{0x1B, 0x21, 0x3F, 0x0D, 0x0A}, receive(5))) client.getOutputStream().write(reply);
            } catch (Exception ignored) {
            }
        });
        answer.start();
        int status = HPRTPrinterHelper.getPrinterStatus();
        // join makes sure this answer has been sent and the thread is done before the next query.
        answer.join();
        return status;
    }

    @Test
    public void getPrinterStatus() throws Exception {
        assertEquals(HPRTPrinterHelper.STATUS_COVER_OPENED, statusWith((byte) 0x01));
        assertEquals(HPRTPrinterHelper.STATUS_NOPAPER, statusWith((byte) 0x04));
        assertEquals(HPRTPrinterHelper.STATUS_OK, statusWith((byte) 0x00));
        // A six-byte reply whose fifth byte is 0x80 reads as overheating.
        assertEquals(HPRTPrinterHelper.STATUS_OVER_HEATING, statusWith(new byte[]{0, 0, 0, 0, (byte) 0x80, 0}));
        // No reply at all: the 300 ms wait runs out and the status is a timeout.
        assertEquals(HPRTPrinterHelper.STATUS_TIMEOUT, statusWith());
        HPRTPrinterHelper.PortClose();
        assertEquals(HPRTPrinterHelper.STATUS_DISCONNECT, HPRTPrinterHelper.getPrinterStatus());
    }

    @Test
    public void byteFormatting() {
        // bytetoString gives signed decimal values, each followed by a space, and an empty string
        // for null; bytetohex gives two upper-case hex digits per byte.
        assertEquals("-1 16 ", HPRTPrinterHelper.bytetoString(new byte[]{-1, 16}));
        assertEquals("", HPRTPrinterHelper.bytetoString(null));
        assertEquals("FF 10 ", HPRTPrinterHelper.bytetohex(new byte[]{-1, 16}));
    }
}
