/*
 * Maps a code page name to a Java charset name: "UTF-8" stays as it is, a number that has a Java
 * "Cp" charset gets that charset, and anything else gets GBK.
 */
package tspl;

import java.nio.charset.Charset;

/**
 * Maps a TSPL code page name, as Codepage takes it, to the Java charset that commands are encoded in.
 */
public class PublicFunction {
    public static String getLanguageEncode(String codepage) {
        // A null name throws here.
        if (codepage.equals("UTF-8")) return "UTF-8";
        // TSPL numbers most code pages as Java's "Cp" charsets do, for example 437, 850 and 1252.
        if (codepage.matches("\\d+") && Charset.isSupported("Cp" + codepage)) return "Cp" + codepage;
        // "Default", "Chinese Simplified" and any other name keep the printer's GBK.
        return "GBK";
    }
}
