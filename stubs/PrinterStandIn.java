/*
 * Printer stand-in: a plain stand-in for a TSPL label printer (a device), for trying the library
 * without one. It prints nothing on paper: it listens on the loopback address and prints what it
 * receives, and answers the status query with a fixed status byte.
 *
 * Run: java stubs/PrinterStandIn.java PORT [STATUS]
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Serves one loopback client after another, buffering bytes until a line ends. A BITMAP header,
 * complete at its fifth comma, is followed by raw rows printed as # and . per bit, or, in mode 16,
 * by a little-endian four-byte length and that many bytes, which are skipped. Other lines end at a
 * newline, and the status query gets the fixed byte.
 */
public class PrinterStandIn {
    private static final String STATUS_QUERY = "\u001B!?\r\n";

    public static void main(String[] args) throws IOException {
        int status = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("printer stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("client " + client.getRemoteSocketAddress());
                    serve(new DataInputStream(new BufferedInputStream(client.getInputStream())), client.getOutputStream(), status);
                    System.out.println("client closed");
                } catch (IOException e) {
                    System.out.println("client lost: " + e.getMessage());
                }
            }
        }
    }

    private static void serve(DataInputStream in, OutputStream out, int status) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            line.write(b);
            String text = line.toString("ISO-8859-1");
            if (b == ',' && text.startsWith("BITMAP ") && text.split(",", -1).length == 6) {
                System.out.println(text);
                String[] fields = text.substring(7).split(",");
                int width = Integer.parseInt(fields[2].trim());
                int height = Integer.parseInt(fields[3].trim());
                if (Integer.parseInt(fields[4].trim()) == 16) {
                    byte[] length = new byte[4];
                    in.readFully(length);
                    int count = (length[0] & 0xFF) | (length[1] & 0xFF) << 8 | (length[2] & 0xFF) << 16 | (length[3] & 0xFF) << 24;
                    in.readFully(new byte[count]);
                    System.out.println("  LZO length " + count + ", then " + count + " compressed bytes");
                } else {
                    byte[] row = new byte[width];
                    for (int y = 0; y < height; y++) {
                        in.readFully(row);
                        StringBuilder dots = new StringBuilder("  ");
                        for (int x = 0; x < width * 8; x++) dots.append((row[x / 8] >> (7 - x % 8) & 1) == 1 ? '#' : '.');
                        System.out.println(dots);
                    }
                }
                line.reset();
            } else if (b == '\n') {
                if (text.equals(STATUS_QUERY)) {
                    System.out.println("status query, answered " + status);
                    out.write(status);
                    out.flush();
                } else {
                    System.out.println(new String(line.toByteArray(), Charset.forName("GBK")).trim());
                }
                line.reset();
            }
        }
    }
}
