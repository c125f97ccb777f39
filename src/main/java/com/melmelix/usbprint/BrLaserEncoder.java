/*
 * Writes a Brother laser print job as bytes to a stream. The job is framed by beginJob (zero pad,
 * PJL header, PCL setup), then encodePage once per page, then endJob. Each page becomes one PCL
 * raster sequence. Its rows are pulled from a LineSource, delta-compressed against the previous
 * row, and packed into size-limited Block records.
 */
package com.melmelix.usbprint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PJL + PCL raster stream for Brother laser printers.
 *
 * Emits the spool‑open prefix, the PJL job header, the compressed PCL raster lines,
 * and the PJL EOJ + UEL trailer.
 */
public final class BrLaserEncoder {

    public interface LineSource {
        /**
         * Fill {@code line} (length = bytes per row) with the next row; return false when
         * there are no more rows.
         */
        boolean nextLine(byte[] line);
    }

    private final OutputStream out;
    private final String jobName;

    public BrLaserEncoder(OutputStream out, String jobName) {
        this.out = out;
        StringBuilder sb = new StringBuilder();
        // Null becomes "job". Control characters, non-ASCII characters, quotes and backslashes
        // each become a space, so the name cannot end the quoted PJL NAME value early; for
        // example, a"b becomes a b.
        for (char c : (jobName == null ? "job" : jobName).toCharArray()) {
            sb.append((c < 0x20 || c >= 0x7f || c == '"' || c == '\\') ? ' ' : c);
        }
        this.jobName = sb.toString();
    }

    private void w(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Spool‑open prefix + PJL job header + raster config + PCL entry. */
    public void beginJob(int resolution, String paper, int copies, boolean duplex) throws IOException {
        out.write(new byte[128]); // spool‑open pad: 128 zero bytes
        w("\033%-12345X@PJL\n");
        w("@PJL JOB NAME=\"" + jobName + "\"\n");
        w("\033%-12345X@PJL\n");
        w("@PJL SET RAS1200MODE = FALSE\n");
        w("@PJL SET RESOLUTION = " + resolution + "\n");
        w("@PJL SET ECONOMODE = OFF\n");
        w("@PJL SET SOURCETRAY = AUTO\n");
        w("@PJL SET MEDIATYPE = PLAINPAPER\n");
        w("@PJL SET PAPER = " + paper + "\n");
        w("@PJL SET PAGEPROTECT = AUTO\n");
        w("@PJL SET ORIENTATION = PORTRAIT\n");
        w("@PJL ENTER LANGUAGE = PCL\n");
        w("\033E");                                  // PCL reset
        w("\033&l" + Math.max(1, copies) + "X");     // copies cmd
        if (duplex) w("\033&l2S");
    }

    /** PCL transfer‑raster sequence for one page. */
    public void encodePage(int height, int bytesPerLine, LineSource rows) throws IOException {
        byte[] line = new byte[bytesPerLine];
        byte[] lastLine = new byte[bytesPerLine];
        Block block = new Block();

        // A source with no rows writes nothing for the page, not even the form feed.
        if (!rows.nextLine(line)) return; // empty page

        block.addLine(encodeLine(line));
        // This is written before any block is flushed, so the mode selector precedes the data. The
        // lowercase m, each block's lowercase w and the closing uppercase M form one combined PCL
        // escape sequence.
        w("\033*b1030m"); // select compression mode 1030

        int y = 1;
        for (;;) {
            // Swapping the two buffers leaves lastLine holding the row just consumed and frees
            // line for the next row, without copying.
            byte[] prev = line; line = lastLine; lastLine = prev;
            if (y >= height || !rows.nextLine(line)) break;

            // Every 64th row opens a new block encoded without reference to the previous row. This
            // also keeps a block at 64 lines or fewer, so its count fits the single byte written
            // by flush.
            if ((y % 64) == 0) {
                block.flush(out); // start a new block every 64 rows
                block.addLine(encodeLine(line));
            } else {
                byte[] l = encodeLine(line, lastLine);
                // A delta row that would reach the size limit starts a new block instead. It is
                // re-encoded as a full row, the same way every block starts.
                if (!block.lineFits(l.length)) {
                    block.flush(out);
                    l = encodeLine(line);
                }
                block.addLine(l);
            }
            y++;
        }
        block.flush(out);
        w("1030M");
        w("\f"); // ff
        out.flush();
    }

    /** Closes PJL job + UEL. */
    public void endJob() throws IOException {
        w("\033%-12345X@PJL\n");
        w("@PJL EOJ NAME=\"" + jobName + "\"\n");
        w("\033%-12345X\n");
        out.flush();
    }

    /** Encodes a blank page. */
    public void encodeBlankPage(int height, int bytesPerLine) throws IOException {
        encodePage(height, bytesPerLine, new LineSource() {
            int n = 0;
            @Override public boolean nextLine(byte[] b) {
                if (n++ >= height) return false;
                Arrays.fill(b, (byte) 0x00);
                return true;
            }
        });
    }

    // ── PCL raster line encoder ─────────────────────

    private static boolean allZeros(byte[] data) {
        for (byte b : data) if (b != 0) return false;
        return true;
    }

    private static void writeOverflow(int val, ByteArrayOutputStream s) {
        if (val < 0) return;
        // Values below 255 take one byte. Larger values take one FF byte per whole 255 plus the
        // remainder; for example, 300 gives FF 2D and 255 gives FF 00. Negative values mean the
        // header field was enough, so nothing is written.
        if (val < 0xFF) { s.write(val); return; }
        int i = 0;
        while (i < val / 0xFF) { s.write(0xFF); i++; }
        s.write(val % 0xFF);
    }

    private static void writeSubstitute(int skip, byte[] data, int start, int end, ByteArrayOutputStream s) {
        int n = end - start;
        // Bit 7 is clear. Bits 3-6 hold the skip, saturated at 15, and bits 0-2 hold the count
        // minus one, saturated at 7. For example, skip 20 with 10 bytes gives 7F 05 02 and then
        // the 10 bytes.
        int hdr = Math.min(skip, 0xF) << 3;
        hdr |= Math.min(n - 1, 0x7);
        s.write(hdr);
        writeOverflow(skip - 0xF, s);
        writeOverflow(n - 0x8, s);
        s.write(data, start, n);
    }

    private static void writeRepeat(int unmod, int n, int repeated, ByteArrayOutputStream s) {
        // Bit 7 set marks a repeat. Bits 5-6 hold the skip, saturated at 3, and bits 0-4 hold the
        // run minus two, saturated at 31; for example, skip 1 with run 4 gives A2 and then the
        // byte.
        int bits = 0x80;
        bits |= Math.min(unmod, 3) << 5;
        bits |= Math.min(n - 2, 0x1F);
        s.write(bits);
        writeOverflow(unmod - 3, s);
        writeOverflow(n - 0x21, s);
        s.write(repeated & 0xFF);
    }

    private static int repeatLength(byte[] a, int begin, int end) {
        if (begin == end) return 0;
        int cnt = 1;
        for (int i = begin + 1; i < end; i++) {
            if (a[i] != a[begin]) break;
            cnt++;
        }
        return cnt;
    }

    /**
     * Returns how many literal bytes to emit: the scan stops before two adjacent bytes that both
     * match the previous row, or before three equal bytes. For example, 5,7,9,9,9 against a zero
     * row returns 2. It returns 0 only when the first two bytes are equal, so any following repeat
     * is at least 2 bytes long.
     */
    private static int substituteLength(byte[] a, byte[] b, int begin, int end) {
        if (begin == end) return 0;
        int last = begin, next = begin;
        for (int i = begin + 1; ; i++) {
            if (i == end) { next = end; break; }
            if (a[last] == b[last] && a[i] == b[i]) { next = last; break; }
            if (a[last] == a[i] && a[last] == a[next]) break;
            next = last;
            last = i;
        }
        return next - begin;
    }

    static byte[] encodeLine(byte[] line, byte[] lastLine) {
        if (allZeros(line)) {
            return new byte[] { (byte) 0xFF };
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream(line.length + 16);
        result.write(0x00);
        int commandCount = 0;
        int start = 0, end, n = line.length;
        while (start < n && line[n - 1] == lastLine[n - 1]) n--;
        while (true) {
            end = start;
            while (end < n && line[end] == lastLine[end]) end++;
            int skipped = end - start;
            if (end == n) break;
            // At the 254th command, the rest of the row is written as one substitute. This keeps
            // the count byte at most FE, apart from the FF blank-row marker.
            if (++commandCount == 0xFE) {
                writeSubstitute(skipped, line, end, n, result);
                break;
            } else {
                final int advancingLength = substituteLength(line, lastLine, end, n);
                if (advancingLength > 0) {
                    start = end + advancingLength;
                    writeSubstitute(skipped, line, end, start, result);
                    continue;
                }
                final int repeatedLength = repeatLength(line, end, n);
                final int repeated = line[end];
                writeRepeat(skipped, repeatedLength, repeated, result);
                start = end + repeatedLength;
            }
        }
        byte[] finalLine = result.toByteArray();
        finalLine[0] = (byte) (commandCount & 0xFF);
        return finalLine;
    }

    /**
     * Full-row form used to open each block: a count byte of 1, then one substitute with no skip.
     * For example, 1,2,3 becomes 01 02 01 02 03.
     */
    static byte[] encodeLine(byte[] line) {
        if (allZeros(line)) {
            return new byte[] { (byte) 0xFF };
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream(line.length + 16);
        result.write(0x01);
        writeSubstitute(0, line, 0, line.length, result);
        return result.toByteArray();
    }

    /** Accumulates PCL binary lines per block (max 16350 bytes). */
    private static final class Block {
        private final List<byte[]> lines = new ArrayList<>();
        private int lineBytes = 0;
        private static final int MAX_BLOCK_SIZE = 16350;

        void addLine(byte[] line) { lineBytes += line.length; lines.add(line); }

        void flush(OutputStream out) throws IOException {
            if (lineBytes == 0) return;
            // The size counts the two header bytes written next (a zero, then the line count) plus
            // all line bytes.
            int totalSize = lineBytes + 2;
            out.write(String.valueOf(totalSize).getBytes(StandardCharsets.ISO_8859_1));
            out.write('w');
            out.write(0);
            out.write(lines.size());
            for (byte[] l : lines) out.write(l);
            lineBytes = 0;
            lines.clear();
        }

        boolean lineFits(int length) { return lineBytes + length < MAX_BLOCK_SIZE; }
    }
}
