/*
 * Formats the position, size, rotation, character sizes, line settings and text into one BLOCK
 * line, with the font fixed as "0" and CRLF at the end, and encodes it in the charset named by
 * HPRTPrinterHelper.LanguageEncode.
 */
package tspl;

/**
 * Builds the TSPL text-block command that printBlock sends.
 */
public class BlockCommand {
    public static byte[] build(int x, int y, int width, int height, int startByRotation, int charhsize, int cvsize,
                               int lineratio, int align, int linenum, String string) throws Exception {
        String send = "";
        send += "BLOCK " + x + "," + y + "," + width + "," + height + ",\"0\"," + startByRotation + "," + charhsize + ","
                + cvsize + "," + lineratio + "," + align + "," + linenum + ",\"" + string + "\"\r\n";
        // The charset name is read on every call, so a Codepage switch applies to later blocks; a
        // name that Java does not know throws.
        return send.getBytes(HPRTPrinterHelper.LanguageEncode);
    }
}
