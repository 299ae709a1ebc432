/*
 * Compresses a byte range with aircompressor's LZO compressor into the caller's array, reporting
 * lzo-style status codes and passing the compressed length back through a one-element array.
 */
package LZO_Compress;

import io.airlift.compress.lzo.LzoCompressor;

/**
 * Raw LZO1X compression (no lzop header), done by aircompressor.
 */
public class LZOCompress {
    private static final int LZO_E_OK = 0;
    private static final int LZO_E_ERROR = -1;
    private static final int LZO_E_OUTPUT_OVERRUN = -5;

    /**
     * Compresses in[0..inLen) into out and puts the compressed length in outLen[0]. Returns
     * LZO_E_OK, or LZO_E_OUTPUT_OVERRUN when out is too small. aircompressor keeps its own work
     * memory, so workBuf is not used.
     */
    public int lzoCompressData(byte[] in, int inLen, byte[] out, int[] outLen, byte[] workBuf) {
        // outLen[0] stays 0 on every failure path, so a caller that ignores the status still sees
        // no output.
        outLen[0] = 0;
        try {
            LzoCompressor compressor = new LzoCompressor();
            // Compresses into a scratch array sized for the worst case, so compress itself never
            // runs out of room; the fit against out is checked afterwards, and out is left
            // untouched when it is too small.
            byte[] compressed = new byte[compressor.maxCompressedLength(inLen)];
            int length = compressor.compress(in, 0, inLen, compressed, 0, compressed.length);
            if (length > out.length) return LZO_E_OUTPUT_OVERRUN;
            System.arraycopy(compressed, 0, out, 0, length);
            outLen[0] = length;
            return LZO_E_OK;
        } catch (RuntimeException e) {
            return LZO_E_ERROR;
        }
    }
}
