package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterDriverPCL3Test {

   private static final String HEADER_REST = "\u001b&a0L\u001b&l0E\u001b*p0X\u001b9\u001b*t300R"
         + "\u001b*r3U\u001b*r3F\u001b*r1A\u001b*b2M";

   private final PrintToolsImpl.IPrinterDriver driver = new PrinterDriverPCL3();
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();

   @Test
   public void startPrintingWritesTheJobHeaderForThePaperSize() throws Exception {
      driver.startPrinting(PaperSizeEnum.LETTER.getPaperSizeCode(), out, null);
      assertEquals("\u001b%-12345X\u001bE\u001b&l2A" + HEADER_REST, out.toString("US-ASCII"));
   }

   @Test
   public void startPrintingWithAnUnknownCodePrintsA4() throws Exception {
      driver.startPrinting(-1, out, null);
      assertEquals("\u001b%-12345X\u001bE\u001b&l26A" + HEADER_REST, out.toString("US-ASCII"));
   }

   @Test
   public void newPageWritesAFormFeed() throws Exception {
      driver.startPrinting(PaperSizeEnum.A4.getPaperSizeCode(), out, null);
      out.reset();
      driver.newPage();
      assertArrayEquals(new byte[] { 12 }, out.toByteArray());
   }

   @Test
   public void endPrintingEndsRasterThenJobThenResetsAndFlushes() throws Exception {
      int[] flushes = { 0 };
      ByteArrayOutputStream flushed = new ByteArrayOutputStream() {
         @Override
         public void flush() {
            flushes[0]++;
         }
      };
      driver.startPrinting(PaperSizeEnum.A4.getPaperSizeCode(), flushed, null);
      flushed.reset();
      driver.endPrinting();
      assertEquals("\u001b*rC\u001b%-12345X\u001bE", flushed.toString("US-ASCII"));
      assertEquals(1, flushes[0]);
   }

   @Test
   public void everyCallWithoutAStreamThrows() {
      try {
         driver.startPrinting(PaperSizeEnum.A4.getPaperSizeCode(), null, null);
         fail("startPrinting took a null stream");
      } catch (PrintToolsException e) {
         assertEquals(4, e.getCode());
      }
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
      assertEquals(26, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.AUTO));
      assertEquals(26, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.A4));
      assertEquals(3, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.LEGAL));
      assertEquals(73, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.A6));
      assertEquals(72, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.DBL_JAPANESE_POSTCARD_ROTATED));
      assertEquals(101, PrinterDriverPCL3.getPCL3PaperSizeCode(PaperSizeEnum.CUSTOM));
   }
}
