/*
 * Drives a label printer over Bluetooth, WiFi or USB by turning method arguments into text command
 * lines, mostly ending in CR LF, and writing them through one static IPort. The constructor's
 * context and config are kept in static fields and handed to whichever operator PortOpen or
 * initWithSocket creates, so an instance must be built before a port is opened. Most command
 * methods use the port without a null check, so they throw NullPointerException until a port
 * exists. Text-bearing commands encode with the shared LanguageEncode, which Codepage can change.
 * Bitmaps are converted by PrinterDataCore and can be LZO-compressed before they are streamed
 * after a BITMAP header. ReadData, WriteData and getPrinterStatus form the read path, which maps
 * one reply byte to the STATUS_ codes.
 */
package tspl;

import LZO_Compress.LZOCompress;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds no per-instance link: the port, its type, the open flag and the encoding are static, so
 * every instance and every static call share one printer connection.
 */
public class HPRTPrinterHelper implements Serializable {
    public HPRTPrinterHelper() {

    }

    /**
     * Charset used by most text-bearing commands; once Codepage replaces it, every later call
     * picks up the new value, while several commands ignore it and encode with the platform
     * default.
     */
    public static String LanguageEncode = "GBK";// 默认GBK
    /**
     * Single shared link set by PortOpen or initWithSocket; both overwrite it without calling
     * ClosePort on the earlier operator.
     */
    private static IPort port;
    public static int BetweenWriteAndReadDelay = 1500;
    /**
     * Set to "Bluetooth", "WiFi" or "USB" as soon as an open is attempted, even when that open
     * then fails, so it names the last kind tried rather than a live link.
     */
    private static String portType = "";
    /**
     * Result of the last open attempt; PortClose sets it to the inverse of what ClosePort
     * returned.
     */
    private static boolean opened;
    /**
     * Read only by the Bluetooth branch of PortOpen and passed on to BTOperator, so IsBLEType must
     * run before that open to take effect.
     */
    private static boolean bleType = false;

    /**
     * An instance method that writes static state, so calling it on any instance changes the mode
     * for all later Bluetooth opens.
     */
    public void IsBLEType(boolean isBLEType) {
        bleType = isBLEType;
    }

    public static boolean IsOpened() {
        return opened;
    }

    public static String PortType()  // empty, Bluetooth, WiFi, USB
    {
        return portType;
    }

    public static final byte HPRT_FULL_CUT = 0;
    public static final byte HPRT_FULL_CUT_FEED = 0x41;
    public static final byte HPRT_PARTIAL_CUT = 0x01;
    public static final byte HPRT_PARTIAL_CUT_FEED = 0x42;

    public static final int HPRT_MODEL_TP801 = 0x1001;
    public static final int HPRT_MODEL_TP805 = 0x1002;
    public static final int HPRT_MODEL_TP806 = 0x1003;
    public static final int HPRT_MODEL_DT210 = 0x1006;
    public static final int HPRT_MODEL_PPT2_A = 0x1011;
    public static final int HPRT_MODEL_PPT2_UR = 0x1012;
    public static final int HPRT_MODEL_PPTD3 = 0x1021;
    public static final int HPRT_MODEL_MPT2 = 0x1101;
    public static final int HPRT_MODEL_MPT3 = 0x1102;
    public static final int HPRT_MODEL_MLP2 = 0x1103;
    public static final int HPRT_MODEL_MPS3 = 0x1104;
    public static final int HPRT_MODEL_MPD2 = 0x1131;
    public static final int HPRT_MODEL_MPT_E2 = 0x1151;
    public static final int HPRT_MODEL_MPT8 = 0x1191;
    public static final int HPRT_MODEL_PT541 = 0x1541;
    public static final int HPRT_MODEL_PT562 = 0x1562;
    public static final int HPRT_MODEL_PT721 = 0x1721;

    public static final int HPRT_MODEL_LP106B = 0x9101;
    public static final int HPRT_MODEL_LPQ58 = 0x9601;
    public static final int HPRT_MODEL_LPQ80 = 0x9602;

    /**
     * UNKNOWN and INVALID both equal -1, so a comparison by value cannot tell them apart.
     */
    public static final int HPRT_MODEL_UNKNOWN = -1;
    public static final int HPRT_MODEL_INVALID = -1;
    public static final int HPRT_MODEL_MAX = 0x001F;

    public static final int HPRT_MODEL_PROPERTY_KEY_ID = 0x01;
    public static final int HPRT_MODEL_PROPERTY_KEY_NAME = 0x02;
    public static final int HPRT_MODEL_PROPERTY_PRINTER_CLASS = 0x03;
    public static final int HPRT_MODEL_PROPERTY_CONNECT_TYPE = 0x04;
    public static final int HPRT_MODEL_PROPERTY_KEY_MANUFACTURE = 0x21;
    public static final int HPRT_MODEL_PROPERTY_KEY_IDENTITY = 0x22;
    public static final int HPRT_MODEL_PROPERTY_KEY_DESCRIPTION = 0x23;
    public static final int HPRT_MODEL_PROPERTY_KEY_WIDTH = 0x24;
    public static final int HPRT_MODEL_PROPERTY_KEY_VID = 0x25;
    public static final int HPRT_MODEL_PROPERTY_KEY_PID = 0x26;
    public static final int HPRT_MODEL_PROPERTY_KEY_FONTS = 0x31;
    public static final int HPRT_MODEL_PROPERTY_KEY_BOLD = 0x32;
    public static final int HPRT_MODEL_PROPERTY_KEY_UNDERLINE = 0x33;
    public static final int HPRT_MODEL_PROPERTY_KEY_MAX_FONT_SCALE_SIZE = 0x34;
    public static final int HPRT_MODEL_PROPERTY_KEY_DPI = 0x41;
    public static final int HPRT_MODEL_PROPERTY_KEY_MOTION_V = 0x42;
    public static final int HPRT_MODEL_PROPERTY_KEY_MOTION_H = 0x43;
    public static final int HPRT_MODEL_PROPERTY_KEY_COMPRESS_MODE = 0x71;
    public static final int HPRT_MODEL_PROPERTY_KEY_PAGEMODE = 0x81;
    public static final int HPRT_MODEL_PROPERTY_KEY_PAGEMODE_AREA = 0x82;
    /**
     * Shares the value 0x82 with PAGEMODE_AREA, so a switch over these keys cannot have a case
     * label for both.
     */
    public static final int HPRT_MODEL_PROPERTY_KEY_PRINT_RECEIPT = 0x82;
    public static final int HPRT_MODEL_PROPERTY_KEY_DRAWER = 0x91;
    public static final int HPRT_MODEL_PROPERTY_KEY_BEEP = 0x92;
    public static final int HPRT_MODEL_PROPERTY_KEY_CUT = 0x93;
    public static final int HPRT_MODEL_PROPERTY_KEY_CUT_SPACING = 0x94;

    public static final int HPRT_MODEL_PROPERTY_KEY_TEAR_SPACING = 0x95;
    public static final int HPRT_MODEL_PROPERTY_KEY_BARCODE = 0x96;
    public static final int HPRT_MODEL_PROPERTY_KEY_BITMAPMODE = 0x97;

    public static final int HPRT_MODEL_PROPERTY_KEY_GET_REMAINING_POWER = 0x98;

    public static final int HPRT_MODEL_PROPERTY_KEY_STATUS_MODEL = 0x99;

    public static final int HPRT_MODEL_PROPERTY_TYPE_BOOL = 0x01;
    public static final int HPRT_MODEL_PROPERTY_TYPE_STRING = 0x02;
    public static final int HPRT_MODEL_PROPERTY_TYPE_INT = 0x03;
    public static final int HPRT_MODEL_PROPERTY_TYPE_BYTE = 0x04;

    public static final int ACTIVITY_IMAGE_FILE = 1;
    public static final int ACTIVITY_PRNFILE = 2;
    public static final int ACTIVITY_CONNECT_BT = 3;
    public static final int ACTIVITY_CONNECT_WIFI = 4;
    public static boolean isLog = false;
    public static boolean isWriteLog = false;
    public static boolean isHex = false;


    /**
     * Barcode type codes are the characters 'A' through 'I', stored as their int code points 65 to
     * 73.
     */
    public static final int BC_UPCA = 'A';
    public static final int BC_UPCE = 'B';
    public static final int BC_EAN13 = 'C';
    public static final int BC_EAN8 = 'D';
    public static final int BC_CODE39 = 'E';
    public static final int BC_ITF = 'F';
    public static final int BC_CODEBAR = 'G';
    public static final int BC_CODE93 = 'H';
    public static final int BC_CODE128 = 'I';

    public static final int PRINTER_REAL_TIME_STATUS_ITEM_PRINTER = 0x01;
    public static final int PRINTER_REAL_TIME_STATUS_ITEM_ONOFFLINE = 0x02;
    public static final int PRINTER_REAL_TIME_STATUS_ITEM_ERROR = 0x03;
    public static final int PRINTER_REAL_TIME_STATUS_ITEM_PAPER = 0x04;

    /**
     *StatusAPI message
     */
    public static final int STATUS_OK = 0;
    /**
     * Negative codes report a broken link or no reply; positive codes come from bits of the
     * printer's status byte in getPrinterStatus, and 0 means none of the checked bits was set.
     */
    public static final int STATUS_DISCONNECT = -1;
    public static final int STATUS_TIMEOUT = -2;
    public static final int STATUS_COVER_OPENED = 1;
    public static final int STATUS_NOPAPER = 2;
    public static final int STATUS_OVER_HEATING = 3;
    public static final int STATUS_PRINTING = 4;

    /**
     * Static so the static open methods can reach it; only the two-argument constructor sets it,
     * and the USB PortOpen uses its own context parameter instead.
     */
    private static Context
            context;
    private static String configValue;

    public int BitmapWidth = 0;
    public int PrintDataHeight = 0;


    /**
     * Stores both values in static fields, so the latest construction wins for every later open;
     * the no-argument constructor leaves them unchanged.
     */
    public HPRTPrinterHelper(Context pcontext, String pconfigValue) {
        context = pcontext;
        configValue = pconfigValue;
    }

    // print function
    public static int SelfTest() throws Exception
    {
        // The command is plain ASCII, so the platform default charset produces the same bytes as
        // LanguageEncode would.
        String send = "SELFTEST\r\n";
        return port.WriteData(send.getBytes());
    }

    /**
     * Label size in millimetres: printAreaSize("40", "30") sends "SIZE 40mm,30mm" followed by CR
     * LF. Arguments are pasted in as given, so they must already be numeric strings.
     */
    public static int printAreaSize(String sn, String no) throws Exception
    {
        String send = "";
        send += "SIZE " + sn + "mm," + no + "mm\r\n";
        return port.WriteData(send.getBytes(LanguageEncode));
    }

    /**
     * No unit is appended here: Gap("2", "0") sends "GAP 2,0", whereas BLINE, OFFSET and LIMITFEED
     * add " mm".
     */
    public static int Gap(String sn, String no) throws Exception
    {
        String send = "";
        send += "GAP " + sn + "," + no + "\r\n";
        return port.WriteData(send.getBytes());
    }

    /**
     * Adds " mm" with a leading space after each value, so Bline("2", "0") produces "BLINE 2 mm,0
     * mm".
     */
    public static int Bline(String sn, String no) throws Exception
    {
        String send = "";
        send += "BLINE " + sn + " mm," + no + " mm\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Offset(String sn) throws Exception
    {
        String send = "";
        send += "OFFSET " + sn + " mm\r\n";
        return port.WriteData(send.getBytes());
    }

    /**
     * Both counts pass through as strings: Print("1", "2") sends "PRINT 1,2". PRINT outputs the
     * image buffer built by the drawing commands since CLS, so it comes after them.
     */
    public static int Print(String sn, String no) throws Exception
    {
        String send = "";
        send += "PRINT " + sn + "," + no + "\r\n";

        return port.WriteData(send.getBytes(LanguageEncode));

    }

    /**
     * Clears the image buffer; calling it before drawing a new label keeps leftovers from the
     * previous label out of the next PRINT.
     */
    public static int CLS()
            throws Exception {
        String send = "";
        send += "CLS\r\n";

        return port.WriteData(send.getBytes(LanguageEncode));
    }

    /**
     * Fills in position 0,0, code type "128", height 48, readable "1", rotation "0" and factors
     * 2,2; printBarcode("AB12") sends BARCODE 0,0,"128",48,1,0,2,2,"AB12".
     */
    public static int printBarcode(String strCode) throws Exception
    {
        return printBarcode("0", "0", "128", "48", "1", "0", "2", "2", strCode);
    }

    public static int printBarcode(String x, String y, String code, String height, String readable, String rotation,
                                   String widthfactor, String heightfactor, String structurecode)
            throws Exception {
        String send = "";
        // Code type and content are wrapped in double quotes; every other field is written bare,
        // so each must be a number in string form.
        send += "BARCODE " + x + "," + y + ",\"" + code + "\"," + height + "," + readable + "," + rotation + "," + widthfactor + "," + heightfactor + ",\"" + structurecode + "\"\r\n";
        return port.WriteData(send.getBytes(LanguageEncode));
    }

    /**
     * Fills in position 0,0, errorlevel "H", modulesize "4", implicit "A" and m "0", leaving only
     * the content to the caller.
     */
    public static int printQRcode(String strCode) throws Exception
    {
        return printQRcode("0", "0", "H", "4", "A", "0", strCode);
    }

    public static int printQRcode(String x, String y, String errorlevel, String modulesize, String implicit, String m
            , String strCode) throws Exception
    {
        String send = "";
        send += "QRCODE " + x + "," + y + "," + errorlevel + "," + modulesize + "," + implicit + "," + m + ",\"" + strCode + "\"\r\n";
        return port.WriteData(send.getBytes(LanguageEncode));
    }

    public static int printText(String strPrint) throws Exception
    {
        // Origin 0,0, font "0", rotation 0, multipliers 1,1, alignment 1.
        return printText("0", "0", "0", "0", "1", "1", 1, strPrint);
    }

    /**
     * Emits the TEXT form with an alignment field after the multipliers; the overloads without
     * alignment leave that field out. Font and text are quoted, and the text goes through
     * LanguageEncode, so how non-ASCII characters print depends on Codepage.
     */
    public static int printText(String x, String y, String Font, String rotation, String xmul, String ymul, int alignment
            , String strPrint) throws Exception
    {
        String send = "";
        send += "TEXT " + x + "," + y + ",\"" + Font + "\"," + rotation + "," + xmul + "," + ymul + "," + alignment + ",\"" + strPrint + "\"\r\n";
        return port.WriteData(send.getBytes(LanguageEncode));

    }

    /**
     * Converts a size step into multiplier strings, then delegates to the alignment form of TEXT.
     */
    public static int printText(String x, String y, String Font, String rotation, int size, int alignment
            , String strPrint) throws Exception
    {
        // both values follow the size; fonts "0" and "9" take point sizes instead of multipliers
        String xmul = "1";
        String ymul = "1";
        // For fonts "0" and "9" the value is 8 + 8 × size, so size 3 gives "32"; for any other
        // font it is the size itself, so size 3 gives "3". A size outside 1 to 7 hits default and
        // leaves both at "1".
        switch (size) {
            case 1:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "16";
                } else {

                    xmul = ymul = "1";
                }
                break;
            case 2:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "24";
                } else {

                    xmul = ymul = "2";
                }
                break;
            case 3:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "32";
                } else {

                    xmul = ymul = "3";
                }
                break;
            case 4:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "40";
                } else {

                    xmul = ymul = "4";
                }
                break;
            case 5:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "48";
                } else {

                    xmul = ymul = "5";
                }
                break;
            case 6:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "56";
                } else {

                    xmul = ymul = "6";
                }
                break;
            case 7:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "64";
                } else {

                    xmul = ymul = "7";
                }
                break;
            default:
                break;
        }

        return printText(x, y, Font, rotation, xmul, ymul, alignment, strPrint);
    }

    /**
     * Same TEXT line as the alignment form but with no alignment field between the multipliers and
     * the text.
     */
    public static int printText(String x, String y, String Font, String rotation, String xmul, String ymul
            , String strPrint) throws Exception
    {
        String send = "";
        send += "TEXT " + x + "," + y + ",\"" + Font + "\"," + rotation + "," + xmul + "," + ymul + ",\"" + strPrint + "\"\r\n";
        return port.WriteData(send.getBytes(LanguageEncode));

    }

    /**
     * Uses the same size table as the alignment overload, then delegates to the form without
     * alignment; a change to the table must be made in both places.
     */
    public static int printText(String x, String y, String Font, String rotation, int size
            , String strPrint) throws Exception
    {
        // both values follow the size; fonts "0" and "9" take point sizes instead of multipliers
        String xmul = "1";
        String ymul = "1";
        switch (size) {
            case 1:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "16";
                } else {
                    xmul = ymul = "1";
                }
                break;
            case 2:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "24";
                } else {
                    xmul = ymul = "2";
                }
                break;
            case 3:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "32";
                } else {
                    xmul = ymul = "3";
                }
                break;
            case 4:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "40";
                } else {
                    xmul = ymul = "4";
                }
                break;
            case 5:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "48";
                } else {
                    xmul = ymul = "5";
                }
                break;
            case 6:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "56";
                } else {
                    xmul = ymul = "6";
                }
                break;
            case 7:
                if (Font.equals("0") || Font.equals("9")) {
                    xmul = ymul = "64";
                } else {
                    xmul = ymul = "7";
                }
                break;

            default:
                break;
        }

        return printText(x, y, Font, rotation, xmul, ymul, strPrint);
    }


    /**
     * Converts an in-memory Bitmap and sends it as BITMAP data type "1" through writeBitmap.
     */
    public static int printImage(String _x, String _y, Bitmap bitmap, boolean isInvert) throws Exception
    {
        int nBytesWidth;
        // Width in bytes is the pixel width rounded up to whole groups of 8 pixels: 100 px gives
        // 100 / 8 = 12, plus 1 for the remainder, so 13. Height is passed as the number of pixel
        // rows.
        if (bitmap.getWidth() % 8 == 0) {
            nBytesWidth = bitmap.getWidth() / 8;
        } else {
            nBytesWidth = bitmap.getWidth() / 8 + 1;
        }

        int nBytesHeight = bitmap.getHeight();
        // Halftone and scale modes are both 0; PrinterDataCore does the pixel-to-byte conversion.
        byte bytdata[] = bitmapData(bitmap, (byte) 0, (byte) 0);
        return writeBitmap(_x, _y, "" + nBytesWidth, "" + nBytesHeight, "1", bytdata, isInvert);

    }

    public static int printImage(String _x, String _y, String imgPath, boolean isInvert) throws Exception
    {
        // The file is decoded here only to learn its size, and fileBitmapData decodes it a second
        // time for the pixels. If decodeFile cannot read the path it returns null, and getWidth
        // then throws.
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        int nBytesWidth;
        if (bitmap.getWidth() % 8 == 0) {
            nBytesWidth = bitmap.getWidth() / 8;
        } else {
            nBytesWidth = bitmap.getWidth() / 8 + 1;
        }
        int nBytesHeight = bitmap.getHeight();
        byte bytdata[] = fileBitmapData(imgPath, (byte) 0, (byte) 0);
        return writeBitmap(_x, _y, "" + nBytesWidth, "" + nBytesHeight, "1", bytdata, isInvert);

    }

    /**
     * Writes the header and the pixel bytes as two separate writes; the header ends at a comma
     * with no CR LF because the data follows straight after it. Only the data write's result is
     * returned, so a failed header write goes unreported.
     */
    private static int writeBitmap(String x, String y, String width, String height, String datatype, byte[] bytedata, boolean isInvert) throws Exception {


        String send = "";
        send += "BITMAP " + x + "," + y + "," + width + "," + height + "," + datatype + ",";
        port.WriteData(send.getBytes(LanguageEncode));

        if (isInvert == true) {

            // Every bit is flipped in place, so the caller's array is changed.
            for (int i = 0; i < bytedata.length; i++) {

                bytedata[i] = (byte) ~bytedata[i];

            }
        }

        return port.WriteData(bytedata);
    }

    public static int Speed(String no) throws Exception
    {
        String send = "";
        send += "SPEED " + no + "\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Density(String no) throws Exception
    {
        String send = "";
        send += "DENSITY " + no + "\r\n";
        return port.WriteData(send.getBytes());
    }

    /**
     * Direction goes through LanguageEncode while Speed, Density and Reference use the default
     * charset; for digits both give the same bytes.
     */
    public static int Direction(String sn) throws Exception
    {
        String send = "";
        send += "DIRECTION " + sn + "\r\n";
        return port.WriteData(send.getBytes(LanguageEncode));
    }

    public static int Reference(String sn, String no) throws Exception
    {
        String send = "";
        send += "REFERENCE " + sn + "," + no + "\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Codepage(String codepage) throws Exception {

        // The shared charset is switched before deciding whether to send anything, so even the
        // cases that send nothing change how later text is encoded.
        LanguageEncode = PublicFunction.getLanguageEncode(codepage);

        // This is a substring test against one literal, so "Default", "Chinese Simplified" and any
        // fragment such as "Simplified" return 1 without touching the port. Any other name sends
        // CODEPAGE, encoded with the charset just chosen.
        if ("Default,Chinese Simplified".contains(codepage)) {

            return 1;

        } else {

            String send = "";
            send += "CODEPAGE " + codepage + "\r\n";

            return port.WriteData(send.getBytes(LanguageEncode));
        }

    }

    public static int Feed(String no) throws Exception {
        String send = "";
        send += "FEED " + no + "\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Formfeed()
            throws Exception {
        String send = "";
        send += "FORMFEED\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Home()
            throws Exception {
        String send = "";
        send += "HOME\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Sound(String sn, String no) throws Exception
    {
        String send = "";
        send += "SOUND " + sn + "," + no + "\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Cut() throws Exception
    {
        String send = "";
        send += "CUT\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Limitfeed(String sn) throws Exception
    {
        String send = "";
        send += "LIMITFEED " + sn + " mm\r\n";
        return port.WriteData(send.getBytes());
    }

    /**
     * All four values go in bare and are encoded with LanguageEncode, even though they are plain
     * numbers.
     */
    public static int Bar(String x, String y, String width, String height) throws Exception
    {
        String send = "";
        send += "BAR " + x + "," + y + "," + width + "," + height + "\r\n";
        return port.WriteData(send.getBytes(LanguageEncode));
    }

    public static int Box(String thickness, String line_x, String line_y, String line_xend, String line_yend) throws Exception {
        String send = "";
        send += "BOX " + thickness + "," + line_x + "," + line_y + "," + line_xend + "," + line_yend + "\r\n";
        return port.WriteData(send.getBytes(LanguageEncode));
    }

    public static int Erase(String sn, String sn2, String sn3, String sn4) throws Exception
    {
        String send = "";
        send += "ERASE " + sn + "," + sn2 + "," + sn3 + "," + sn4 + "\r\n";
        return port.WriteData(send.getBytes());
    }

    /**
     * Only the label text is quoted, and the line uses the platform default charset rather than
     * LanguageEncode. MAXICODE, PDF417, PUTPCX and REVERSE below do the same.
     */
    public static int Dmatrix(String x, String y, String xmul, String ymul, String code1, String code2, String rotation
            , String label) throws Exception
    {
        String send = "";
        send += "DMATRIX " + x + "," + y + "," + xmul + "," + ymul + "," + code1 + "," + code2 + "," + rotation + ",\"" + label + "\"\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Maxicode(String x, String y, String mode, String structure_pos, String structure_tot, String string
            , String rotation, String label) throws Exception
    {
        String send = "";
        send += "MAXICODE " + x + "," + y + "," + mode + "," + structure_pos + "," + structure_tot + "," + string + ","
                + rotation + ",\"" + label + "\"\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Pdf417(String x, String y, String width, String height, String rotation, String label) throws
            Exception
    {
        String send = "";
        send += "PDF417 " + x + "," + y + "," + width + "," + height + "," + rotation + ",\"" + label + "\"\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Putpcx(String x, String y, String name) throws Exception
    {
        String send = "";
        send += "PUTPCX " + x + "," + y + ",\"" + name + "\"\r\n";
        return port.WriteData(send.getBytes());
    }

    public static int Reverse(String x, String y, String width, String height) throws Exception
    {
        String send = "";
        send += "REVERSE " + x + "," + y + "," + width + "," + height + "\r\n";
        return port.WriteData(send.getBytes());
    }

    /**
     * Sends a raw string with no CR LF added, so the caller supplies any line endings; unlike
     * WriteData it has no check for a missing port.
     */
    public static int PrintData(String data) throws Exception {
        return port.WriteData(data.getBytes(LanguageEncode));
    }

    public static int WriteData(byte[] data) throws Exception {
        // Returns -1 instead of throwing when no port has been opened; printBlock and the path
        // form of printSingleInterface write through here.
        if (port == null) return -1;
        return port.WriteData(data);
    }

    public static byte[] ReadData(int length) throws Exception {
        // A null here makes the length check in getPrinterStatus throw, and its catch turns that
        // into STATUS_DISCONNECT.
        if (port == null) return null;
        return port.ReadData(length);
    }


    /**
     * Adopts an already connected Bluetooth socket instead of opening by address. The opened flag
     * takes BTOperator's result, but nothing is returned, so callers check IsOpened().
     */
    public static void initWithSocket(BluetoothSocket socket) {
        port = new BTOperator(context, configValue);
        opened = ((BTOperator) port).initWithSocket(socket);
        portType = "Bluetooth";
    }


    public static int PortOpen(String portName) throws Exception {
        // Strings of four characters or fewer after trimming are rejected before any splitting.
        if (portName.trim().length() > 4) {
            // Splitting on commas means no field may itself contain a comma: "WiFi,host,9100"
            // yields three parts and "Bluetooth,mac" yields two.
            String[] names = portName.split(",");
            //Bluetooth:Bluetooth,{bluetoothMac string}
            //WiFi:WiFi,{wifiAddress string},{wifiPort string}

            if (names[0].equals("Bluetooth")) {
                // A wrong part count returns before a new operator is created, so the previous
                // port stays in place.
                if (names.length != 2) {
                    return -1;
                }
                port = new BTOperator(context, configValue);
                ((BTOperator) port).IsBLEType(bleType);
                // The result is stored before it is checked, so after a failed attempt opened is
                // false while port already points at the new operator.
                opened = port.OpenPort(names[1]);
                portType = "Bluetooth";
                if (!opened) {
                    return -1;
                }


            } else if (names[0].equals("WiFi")) {
                if (names.length != 3) {
                    return -1;
                }
                // Address and port number stay strings and reach WiFiOperator exactly as split.
                port = new WiFiOperator(context, configValue);
                opened = port.OpenPort(names[1], names[2]);
                portType = "WiFi";
                if (!opened) return -1;

            } else {
                return -1;
            }
            return 0;
        } else return -1;
    }

    /**
     * This operator gets the context parameter rather than the stored one, but configValue still
     * comes from the constructor.
     */
    public static int PortOpen(Context context, UsbDevice usbDevice) throws Exception {

        if (usbDevice == null) return -1;
        port = new USBOperator(context, configValue);
        opened = port.OpenPort(usbDevice);
        portType = "USB";
        if (!opened) return -1;
        return 0;
    }

    /**
     * With no port nothing is closed and true is returned. Because the port reference is kept,
     * later command calls still reach the closed operator instead of failing the null check.
     */
    public static boolean PortClose() throws Exception {
        boolean bRet = true;
        if (port != null) {
            bRet = port.ClosePort();
        }
        // A failed close returns false, which leaves opened true.
        opened = !bRet;
        return bRet;
    }


    /**
     * Reads a template file as UTF-8, replaces each map key wherever it appears with its value,
     * and sends the result with CR LF. Returns 1 for a null path or map and 0 after writing,
     * whatever WriteData returned, including -1 for a missing port.
     */
    public static int printSingleInterface(String xmlPath, HashMap<String, String> map) throws Exception {
        String template = "";
        if (xmlPath == null || map == null) {
            return 1;
        } else {
            Iterator<String> it = map.keySet().iterator();
            File file = new File(xmlPath);
            try (FileInputStream fis = new FileInputStream(file)) {
                template = new String(readStream(fis), "utf-8");
            }
            while (it.hasNext()) {
                String key = it.next();
                String value = map.get(key);
                // Keys are matched as literal substrings, and HashMap order is unspecified, so if
                // one value contains another key the output can change with iteration order. A
                // null value makes String.replace throw NullPointerException.
                template = template.replace(key, value);
            }
            String send = template + "\r\n";
            WriteData(send.getBytes(HPRTPrinterHelper.LanguageEncode));
            return 0;
        }

    }

    /**
     * Does the same substitution on a stream, which stays open for the caller to close. The result
     * is sent through PrintData with no trailing CR LF, so a missing port throws here instead of
     * returning -1.
     */
    public static int printSingleInterface(InputStream xmlInputStream, HashMap<String, String> map) throws Exception {
        String template = "";
        if (xmlInputStream == null || map == null) {
            return 1;
        } else {
            Iterator<String> it = map.keySet().iterator();
            template = new String(readStream(xmlInputStream), "utf-8");
            while (it.hasNext()) {
                String key = it.next();
                String value = map.get(key);
                template = template.replace(key, value);
            }
            // Echoes the filled template to standard output before sending it.
            System.out.println("path:" + template);
            PrintData(template);
            return 0;
        }

    }

    /**
     * Reads one byte per call until read returns -1, so an unbuffered stream costs one call per
     * byte; the caller's stream is not closed.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != -1) {
            bout.write(b);
        }
        byte[] byteArray = bout.toByteArray();
        bout.close();
        return byteArray;
    }

    private static byte[] bitmapData(Bitmap bitmap, byte halftoneMode, byte scaleMode) throws Exception {

        return formatBitmap(bitmap, halftoneMode, scaleMode);
    }

    private static byte[] fileBitmapData(String imgPath, byte halftoneMode, byte scaleMode) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        return bitmapData(bitmap, halftoneMode, scaleMode);
    }

    /**
     * A fresh PrinterDataCore is made for each image, so the two mode settings never carry over
     * between calls.
     */
    private static byte[] formatBitmap(Bitmap bitmap, byte halftoneMode, byte scaleMode) {
        PrinterDataCore printerDataCore = new PrinterDataCore();
        printerDataCore.HalftoneMode = halftoneMode;
        printerDataCore.ScaleMode = scaleMode;
        return printerDataCore.PrintDataFormat(bitmap);
    }

    /**
     * Returns false when the file cannot be read; otherwise returns true when the port write gives
     * 0 or more.
     */
    public static boolean PrintBinaryFile(String fileName) throws Exception {
        byte byteData[] = readFile(fileName);
        if (byteData == null) return false;
        return port.WriteData(byteData) >= 0;

    }

    private static byte[] readFile(String fileName) {
        byte[] buffer = null;
        try {
            File file = new File(fileName);
            // Returns null for a missing, non-regular or unreadable file. The catch below also
            // leaves it null when reading throws, after printing the stack trace.
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                return buffer;
            }
            FileInputStream fin = new FileInputStream(file);
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            byte[] readbyte = new byte[1024];
            int readlen = 0;
            // Copies in 1024-byte chunks; read returns -1 at end of file, which the > 0 test stops
            // on.
            while ((readlen = fin.read(readbyte)) > 0) {
                bytestream.write(readbyte, 0, readlen);
            }
            buffer = bytestream.toByteArray();
            fin.close();
            bytestream.flush();
            bytestream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Each byte is written as a signed decimal followed by a space, so 0xFF becomes "-1 "; a null
     * array produces no text.
     */
    public static String bytetoString(byte[] bytedata) {
        String str = "";
        if (bytedata != null) {
            for (byte m : bytedata) {
                str = str + m + " ";
            }
        }
        return str;
    }

    /**
     * Formatter treats a negative byte as unsigned for %X, so 0xFF prints as "FF " with no sign; a
     * null array throws on b.length.
     */
    public static String bytetohex(byte[] b) {
        // String的字符串缓冲，这里使用String的话会影响效率
        StringBuilder sb = new StringBuilder(b.length);
        for (byte bb : b) {
            sb.append(String.format("%02X ", bb));
        }
        return sb.toString();
    }


    public static void logcat(String line) {
        if (isLog) {
            Log.d("Print", line);
        }
    }


    /**
     * Takes an int and uses the default charset; Bold(2) sends "BOLD 2" followed by CR LF.
     */
    public static int Bold(int _width) throws Exception {
        String send = "";
        send = "BOLD " + _width + "\r\n";
        return port.WriteData(send.getBytes());
    }

    /**
     * Prints a bitmap, optionally inverted and LZO-compressed.
     */
    public static int printImage(String _x, String _y, Bitmap bitmap, boolean isInvert, boolean isCompression) throws Exception
    {
        int nBytesWidth;
        if (bitmap.getWidth() % 8 == 0) {
            nBytesWidth = bitmap.getWidth() / 8;
        } else {
            nBytesWidth = bitmap.getWidth() / 8 + 1;
        }

        int nBytesHeight = bitmap.getHeight();
        // Width uses the same byte rounding as the other overloads, but the data goes through
        // writeCompressedBitmap, which picks data type 16 or 0.
        byte bytdata[] = bitmapData(bitmap, (byte) 0, (byte) 0);
        return writeCompressedBitmap(_x, _y, "" + nBytesWidth, "" + nBytesHeight, bytdata, isInvert, isCompression);

    }

    /***
     * 图片压缩
     */
    private static int writeCompressedBitmap(String x, String y, String width, String height, byte[] bytedata, boolean isInvert,
                                             boolean isCompression) throws
            Exception {

        // Compressed form sends three writes in order: the header with type 16, a 4-byte
        // little-endian length, then the LZO output.
        if (isCompression) {

            String send = "";
            send += "BITMAP " + x + "," + y + "," + width + "," + height + "," + 16 + ",";
            port.WriteData(send.getBytes(LanguageEncode));


            if (isInvert == true) {

                for (int i = 0; i < bytedata.length; i++) {

                    bytedata[i] = (byte) ~bytedata[i];
                }
            }

            LZOCompress lzo = new LZOCompress();
            // The output buffer is twice the input size, leaving room for data that LZO cannot
            // shrink; workBuf is the compressor's 64000-byte scratch space.
            byte[] outData = new byte[bytedata.length * 2];
            int[] len = new int[1];
            byte[] workBuf = new byte[64000];
            // The compressor writes the compressed size into len[0]. resCompressCode is only
            // logged, so a failing compression still sends len[0] bytes.
            int resCompressCode = lzo.lzoCompressData(bytedata, bytedata.length, outData, len, workBuf);

            logcat("lzo：" + len[0] + "outData:" + bytedata.length * 2 + "result:" + resCompressCode);
            byte[] resData = new byte[len[0]];
            // Copies only the used part of outData, so the length written next matches the bytes
            // that follow it.
            for (int j = 0; j < len[0]; j++) {
                resData[j] = outData[j];
            }

            // A 300-byte result goes out as 2C 01 00 00 through intToBytes.
            port.WriteData(intToBytes(len[0]));

            return port.WriteData(resData);


        } else {

            String send = "";
            // The uncompressed form uses data type 0 here, while writeBitmap uses type 1; the
            // bytes follow the header directly.
            send += "BITMAP " + x + "," + y + "," + width + "," + height + "," + 0 + ",";
            port.WriteData(send.getBytes(LanguageEncode));


            if (isInvert == true) {
                for (int i = 0; i < bytedata.length; i++) {

                    bytedata[i] = (byte) ~bytedata[i];
                }

            }
            return port.WriteData(bytedata);
        }
    }


    /***
     * int转byte[]
     */
    private static byte[] intToBytes(int i) {
        // Least significant byte first: 0x01020304 becomes {04, 03, 02, 01}.
        byte[] result = new byte[4];
        //由低位到高位
        result[0] = (byte) (i & 0xff);  //最低位
        result[1] = (byte) ((i >> 8) & 0xff);
        result[2] = (byte) ((i >> 16) & 0xff);
        result[3] = (byte) ((i >> 24) & 0xff);  //最高位
        return result;
    }


    /**
     *   Get printer status
     * @return  -2 Time out, -1 DisConnected, 0 OK, 1 Cover opened, 2 No paper, 3 Over heating, 4 Printing
     */
    public static int getPrinterStatus() {


        // Every failure, including a missing port or a null read, ends in the catch and is
        // reported as STATUS_DISCONNECT.
        try {
            byte[] rev_b;
            // Discards replies left over from earlier commands so the next read holds only the
            // status answer; the loop ends when a read returns an empty array.
            while ((rev_b = ReadData(500)).length > 0) {
            }
            // ESC ! ? followed by CR LF is the status request; -1 from WriteData means no port is
            // open.
            int writeStatus = WriteData(new byte[]{0x1b, 0x21, 0x3F, 0x0D, 0x0A});
            if (writeStatus == -1) return STATUS_DISCONNECT;
            // A null or empty reply is treated as no answer in time.
            rev_b = ReadData(2000);
            if (rev_b == null) return STATUS_TIMEOUT;
            if (rev_b.length == 0) return STATUS_TIMEOUT;
            int offset = 0;
            // A 6-byte reply carries the status in its fifth byte, index 4; any other length uses
            // the first byte.
            if (rev_b.length == 6) offset = 4;
            // Bits are checked in priority order and only the first set one is reported: 0x24 has
            // both 0x04 and 0x20 set and returns STATUS_NOPAPER, not STATUS_PRINTING. Bits 0x02,
            // 0x08, 0x10 and 0x40 are not examined and lead to STATUS_OK.
            if ((rev_b[offset] & 0x01) == 1) {
                return STATUS_COVER_OPENED;
            } else if ((rev_b[offset] & 0x04) == 4) {
                return STATUS_NOPAPER;
            } else if ((rev_b[offset] & 0x80) == 0x80) {
                return STATUS_OVER_HEATING;
            } else if ((rev_b[offset] & 0x20) == 0x20) {
                return STATUS_PRINTING;
            } else {
                return STATUS_OK;
            }

        } catch (Exception ex) {
            return STATUS_DISCONNECT;
        }
    }

    public static int printBlock(int x, int y, int width, int height, int startByRotation
            , int charhsize, int cvsize, int lineratio, int align, int linenum, String string) throws Exception {

        // Arguments reach BlockCommand.build in the same order, and the result goes through
        // WriteData, so a missing port returns -1 instead of throwing.
        byte[] content = BlockCommand.build(x, y, width, height, startByRotation, charhsize, cvsize, lineratio, align, linenum, string);

        return WriteData(content);
    }


}
