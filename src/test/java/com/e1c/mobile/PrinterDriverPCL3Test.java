/*
 * Runs a PCL3 driver against an in-memory stream and checks the exact bytes each call writes: the
 * job header per paper size, compressed colour raster rows, the page break and the job end. It
 * also checks that calls fail without a stream and how paper sizes map to PCL3 codes. Most tests
 * call startPrinting first and then reset the buffer, so only the bytes of the call under test are
 * compared.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterDriverPCL3Test {

   /**
    * Tail of the job header after the paper-size command; both header tests expect it unchanged
    * for their paper sizes.
    */
   private static final String HEADER_REST = "\u001b&a0L\u001b&l0E\u001b*p0X\u001b9\u001b*t300R"
         + "\u001b*r3U\u001b*r3F\u001b*r1A\u001b*b2M";

   /**
    * JUnit builds a new instance for each test method, so every test gets an unused driver and an
    * empty buffer.
    */
   private final PrintToolsImpl.IPrinterDriver driver = new PrinterDriverPCL3();
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();

   @Test
   public void startPrintingWritesTheJobHeaderForThePaperSize() throws Exception {
      driver.startPrinting(PaperSizeEnum.LETTER.getPaperSizeCode(), out, null);
      // LETTER, code 5, is expected to yield the &l2A size command.
      assertEquals("\u001b%-12345X\u001bE\u001b&l2A" + HEADER_REST, out.toString("US-ASCII"));
   }

   @Test
   public void startPrintingWithAnUnknownCodePrintsA4() throws Exception {
      driver.startPrinting(-1, out, null);
      // An unknown code gets the same &l26A command that the mapping test gives A4.
      assertEquals("\u001b%-12345X\u001bE\u001b&l26A" + HEADER_REST, out.toString("US-ASCII"));
   }

   @Test
   public void sendImageToPrinterSendsThreePackedPlanesARow() throws Exception {
      // 37 pixels a row: a run of black to be repeated, then differing colours; row 2 is white.
      int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK };
      // 37 is not a multiple of 8, so each plane is padded to 5 bytes. The 24 leading black pixels
      // fill 3 whole zero bytes, which compress as a repeat run.
      int width = 37;
      int[] pix = new int[width * 2];
      for (int x = 0; x < width; x++) {
         pix[x] = x < 24 ? Color.BLACK : colours[x % 5];
         pix[width + x] = Color.WHITE;
      }
      driver.startPrinting(PaperSizeEnum.A4.getPaperSizeCode(), out, null);
      // Drops the header so the buffer holds only raster entries.
      out.reset();
      driver.sendImageToPrinter(Bitmap.createBitmap(pix, width, 2, Bitmap.Config.ARGB_8888));

      byte[] job = out.toByteArray();
      StringBuilder commands = new StringBuilder();
      int at = 0;
      // Each entry is ESC*b, a decimal byte count, a command letter and that many packed bytes.
      // Entries come three per row, one per colour plane.
      for (int entry = 0; at < job.length; entry++) {
         assertEquals("\u001b*b", new String(job, at, 3, "US-ASCII"));
         int length = 0;
         for (at += 3; Character.isDigit(job[at]); at++) {
            length = length * 10 + job[at] - '0';
         }
         commands.append((char) job[at++]);
         byte[] plane = unpackBits(job, at, length);
         at += length;
         // 5 bytes = 37 pixels rounded up to whole bytes.
         assertEquals(5, plane.length);
         for (int x = 0; x < 40; x++) {
            // entry / 3 picks the row, and entry % 3 picks the shift: 16 for red, 8 for green, 0
            // for blue. Pixels 37 to 39 are padding and are expected to read as white.
            int colour = x < width ? pix[entry / 3 * width + x] : Color.WHITE;
            int component = (colour >> (16 - 8 * (entry % 3))) & 0xff;
            int bit = (plane[x / 8] >> (7 - x % 8)) & 1;
            // A bit is set only when the component is at least 128, so RED gives 1 in the red
            // plane and 0 in the others, and BLACK gives 0 in all three.
            assertEquals("entry " + entry + " pixel " + x, component >= 128 ? 1 : 0, bit);
         }
      }
      // V ends the first two planes of a row and W ends its last plane; there are two rows.
      assertEquals("VVWVVW", commands.toString());
   }

   /**
    * Decodes PackBits data. A control byte n ≥ 0 copies the next n + 1 bytes, and a negative n
    * repeats the next byte 1 − n times (n = −2 gives 3 copies).
    */
   private static byte[] unpackBits(byte[] data, int from, int length) {
      ByteArrayOutputStream plane = new ByteArrayOutputStream();
      for (int at = from; at < from + length;) {
         int n = data[at++];
         if (n >= 0) {
            plane.write(data, at, n + 1);
            at += n + 1;
         } else {
            for (int i = 0; i < 1 - n; i++) {
               plane.write(data[at]);
            }
            at++;
         }
      }
      return plane.toByteArray();
   }

   @Test
   public void newPageWritesAFormFeed() throws Exception {
      driver.startPrinting(PaperSizeEnum.A4.getPaperSizeCode(), out, null);
      out.reset();
      driver.newPage();
      // 12 is the form-feed byte.
      assertArrayEquals(new byte[] { 12 }, out.toByteArray());
   }

   @Test
   public void endPrintingEndsRasterResetsEndsTheJobAndFlushes() throws Exception {
      int[] flushes = { 0 };
      // Counts flush calls instead of flushing, so the test can require exactly one.
      ByteArrayOutputStream flushed = new ByteArrayOutputStream() {
         @Override
         public void flush() {
            flushes[0]++;
         }
      };
      driver.startPrinting(PaperSizeEnum.A4.getPaperSizeCode(), flushed, null);
      flushed.reset();
      driver.endPrinting();
      // Expected order: raster end, printer reset, then job end.
      assertEquals("\u001b*rC\u001bE\u001b%-12345X", flushed.toString("US-ASCII"));
      assertEquals(1, flushes[0]);
   }

   @Test
   public void everyCallWithoutAStreamThrows() {
      try {
         driver.startPrinting(PaperSizeEnum.A4.getPaperSizeCode(), null, null);
         fail("startPrinting took a null stream");
      } catch (PrintToolsException e) {
         // A null stream is rejected with code 4.
         assertEquals(4, e.getCode());
      }
      // A driver that was never started has no stream, so each of the other three calls must
      // throw.
      PrinterDriverPCL3 fresh = new PrinterDriverPCL3();
      try {
         fresh.newPage();
         fail("newPage without a stream");
      } catch (PrintToolsException expected) {
      }
      try {
         fresh.endPrinting();
         fail("endPrinting without a stream");
      } catch (PrintToolsException expected) {
      }
      try {
         fresh.sendImageToPrinter(null);
         fail("sendImageToPrinter without a stream");
      } catch (PrintToolsException expected) {
      }
   }

   @Test
   public void paperSizesMapToTheirPcl3Codes() {
      // AUTO falls back to the A4 code 26.
      assertEquals(26, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.AUTO));
      assertEquals(26, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.A4));
      assertEquals(3, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.LEGAL));
      assertEquals(73, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.A6));
      assertEquals(72, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.DBL_JAPANESE_POSTCARD_ROTATED));
      assertEquals(101, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.CUSTOM));
   }
}
