/*
 * Unit tests of BrLaserEncoder's row compression and page framing. Small cases are checked byte
 * for byte, and a 150-row page is decoded back with Prints and compared row by row. Each row is
 * encoded against the previous one: a command skips unchanged bytes, then either copies literal
 * bytes or repeats one byte, and counts too big for their header field spill into extra bytes.
 */
package com.melmelix.usbprint;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BrLaserEncoderTest {

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void rowCommandsCarryTheirOverflowBytes() {
        byte[] last = new byte[400];
        // A blank row against a blank row is the single byte 0xFF, which Prints.line reads as an
        // all-zero row; the one-argument overload gives the same result.
        assertArrayEquals(bytes(0xFF), BrLaserEncoder.encodeLine(new byte[400], last));
        assertArrayEquals(bytes(0xFF), BrLaserEncoder.encodeLine(new byte[400]));

        byte[] line = last.clone();
        for (int i = 0; i < 10; i++) line[20 + i] = (byte) (i + 1);
        // Literal: skip 20 = 15 + 5, length 10 = 8 + 2.
        assertArrayEquals(bytes(1, 0x7F, 5, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), BrLaserEncoder.encodeLine(line, last));
        // A row equal to the previous one is a command count of zero, which the decoder keeps as
        // an unchanged copy.
        assertArrayEquals(bytes(0), BrLaserEncoder.encodeLine(line, line.clone()));

        line = last.clone();
        Arrays.fill(line, 0, 40, (byte) 0xAA);
        // Repeat: no skip, count 40 = 2 + 31 + 7.
        assertArrayEquals(bytes(1, 0x9F, 7, 0xAA), BrLaserEncoder.encodeLine(line, last));
        line = last.clone();
        Arrays.fill(line, 5, 9, (byte) 0x55);
        // Repeat: skip 5 = 3 + 2, count 4.
        assertArrayEquals(bytes(1, 0xE2, 2, 0x55), BrLaserEncoder.encodeLine(line, last));
        line = last.clone();
        // The changed byte is a literal of length 1, with length field 0, and because an overflow
        // byte of 255 always reads another byte, the skip needs 0xFF and then 30.
        line[300] = 0x42;
        // Skip 300 = 15 + 255 + 30.
        assertArrayEquals(bytes(1, 0x78, 0xFF, 30, 0x42), BrLaserEncoder.encodeLine(line, last));
    }

    @Test
    public void pageRoundTripsThroughBlocksOfAtMost64Rows() throws Exception {
        int rowBytes = 1000;
        Random rnd = new Random(7);
        List<byte[]> rows = new ArrayList<>();
        byte[] row = new byte[rowBytes];
        // Each row starts as a copy of the previous one. Every tenth row is blank, and the others
        // get up to 39 runs of one value, short or up to 600 bytes, with one byte in four random,
        // so repeats and literals mix under a fixed seed.
        for (int y = 0; y < 150; y++) {
            row = row.clone();
            // Row 50 flips every third byte, 334 separate changes, more than a one-byte command
            // count can hold when 0xFF is kept for blank rows.
            if (y % 10 == 9) row = new byte[rowBytes];
            else if (y == 50) for (int x = 0; x < rowBytes; x += 3) row[x] ^= 0x5A; // over 254 commands
            else for (int k = rnd.nextInt(40); k > 0; k--) {
                int at = rnd.nextInt(rowBytes), n = 1 + rnd.nextInt(rnd.nextBoolean() ? 4 : 600);
                byte v = (byte) (rnd.nextBoolean() ? rnd.nextInt() : 0xFF);
                for (int x = at; x < Math.min(rowBytes, at + n); x++) row[x] = rnd.nextInt(4) == 0 ? (byte) rnd.nextInt() : v;
            }
            rows.add(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BrLaserEncoder(out, "t").encodePage(rows.size(), rowBytes, new BrLaserEncoder.LineSource() {
            int y = 0;
            @Override public boolean nextLine(byte[] line) {
                if (y == rows.size()) return false;
                System.arraycopy(rows.get(y++), 0, line, 0, rowBytes);
                return true;
            }
        });
        byte[] s = out.toByteArray();
        List<byte[]> decoded = Prints.pages(s, rowBytes).get(0);
        assertEquals(rows.size(), decoded.size());
        for (int y = 0; y < rows.size(); y++) assertArrayEquals("row " + y, rows.get(y), decoded.get(y));

        String text = new String(s, StandardCharsets.ISO_8859_1);
        int rowsSeen = 0;
        for (int i = 8; !text.startsWith("1030M", i); ) {
            // Each block is <size>w, one byte, a row count and then the rows, and size covers
            // everything after the w, hence the + 2. For example, a block starting at row 60 may
            // hold at most 4 rows, because 60 / 64 and 63 / 64 are both 0.
            int w = text.indexOf('w', i), size = Integer.parseInt(text.substring(i, w)), count = s[w + 2] & 0xFF;
            // A block stays under 16350 bytes of rows and never crosses a multiple of 64 rows.
            assertTrue(size < 16350 + 2 && rowsSeen / 64 == (rowsSeen + count - 1) / 64);
            rowsSeen += count;
            i = w + 1 + size;
        }
        assertEquals(rows.size(), rowsSeen);
        assertTrue(text.startsWith("\033*b1030m") && text.endsWith("1030M\f"));
    }
}
