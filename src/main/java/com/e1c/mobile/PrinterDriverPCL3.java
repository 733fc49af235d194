/*
 * Drives a PCL3 printer by writing escape-command strings and raster rows to a caller-supplied
 * output stream. startPrinting must run first: it stores the stream that every other method
 * checks, opens the job, sets page size, zero margins and 300 DPI, then enters raster mode with
 * TIFF encoding. sendImageToPrinter passes the bitmap's pixels to a native encoder from the pcl3
 * library and streams the rows it returns. newPage emits a form feed, and endPrinting leaves
 * raster mode, resets, closes the job and flushes; write failures are printed and rethrown as
 * PrintToolsException.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrintToolsImpl.IPrinterDriver {

   /**
    * Character 12 is the ASCII form feed, which ejects the current page.
    */
   public static final String NEW_PAGE = "" + (char) 12;
   /**
    * Built from ESC (27) plus the same text as START_JOB, so opening and closing a job send
    * identical bytes.
    */
   public static final String END_JOB = new String(
         new char[] { 27, '%', '-', '1', '2', '3', '4', '5', 'X' });
   public static final String RESET_PRINTER = new String(new char[] { 27, 'E' });
   
   /**
    * The %d templates are filled by String.format before writing, e.g. PAPER_SIZE with 26 becomes
    * ESC&l26A.
    */
   final public static String PAPER_SIZE = "\u001b&l%dA";
   final public static String LEFT_SIDE_MARGIN = "\u001b&a%dL";
   final public static String TOP_MARGIN = "\u001b&l%dE";
   final public static String CLEAR_HORIZONTAL_MARGIN = "\u001b9";
   final public static String RESOLUTION = "\u001b*t%dR";
   final public static String SIMPLE_COLOR = "\u001b*r%dU";
   final public static String RASTER_GRAPHICS_PRESENTATION = "\u001b*r3F";
   final public static String START_RASTER_MODE = "\u001b*r1A";
   final public static String END_RASTER_MODE = "\u001b*rC";
   final public static String IMAGE_FORMAT_ENCODING = "\u001b*b%dM";
   final public static String MOVE_HORIZONTAL = "\u001b*p%dX";
   final public static String TRANSFER_DATA_BY_PLANE = "\u001b*b%dV";
   final public static String TRANSFER_DATA_BY_ROW = "\u001b*b%dW";
   final public static String START_JOB = "\u001b%-12345X";
   final public static String Y_OFFSET = "\u001b*b%dY";
   /**
    * Used only to fill the RESOLUTION command, so the native encoder's rows are printed at this
    * density.
    */
   final private static int DPI = 300;
   
   //paper sizes in PCL3
   private static final int PAPER_SIZE_LEGAL = 3;
   private static final int PAPER_SIZE_LETTER = 2;
   private static final int PAPER_SIZE_EXECUTIVE = 1;
   private static final int PAPER_SIZE_A4 = 26;
   private static final int PAPER_SIZE_A5 = 25;
   private static final int PAPER_SIZE_B5 = 45;
   private static final int PAPER_SIZE_ENV_10 = 81;
   private static final int PAPER_SIZE_ENV_DL = 90;
   private static final int PAPER_SIZE_ENV_C6 = 92;
   private static final int PAPER_SIZE_JAPANESE_POSTCARD = 71;
   private static final int PAPER_SIZE_A6 = 73;
   private static final int PAPER_SIZE_DBL_JAPANESE_POSTCARD_ROTATED = 72;
   private static final int PAPER_SIZE_CUSTOM = 101;
   
   //tiff4 image encoding
   public static final int IMAGE_ENCODING_TIFF4 = 2;

   //simple color constants
   public static final int SIMPLE_COLOR_RGB_PALETTE = 3;

   static {
      // Runs once when the class loads; if the native library cannot be found, class
      // initialization fails before any printing method can run.
      System.loadLibrary("pcl3");
   }
   
   /**
    * Shared by all methods; stays null until startPrinting sets it, and each public method checks
    * it before writing.
    */
   private OutputStream printerOutputStream = null;
   private InputStream printerInputStream = null;

   /**
    * A4, AUTO, null and any unlisted value all keep the A4 default, since null compared with ==
    * matches no branch; LETTER, for example, yields 2.
    */
   public static int getPCL3PaperSizeCode(PaperSizeEnum paperSize) {
      int paperSizeCode = PAPER_SIZE_A4;
      if (paperSize == PaperSizeEnum.A4 || paperSize == PaperSizeEnum.AUTO) {
         //nothing to do
      } else if (paperSize == PaperSizeEnum.CUSTOM) {
         paperSizeCode = PAPER_SIZE_CUSTOM;
      } else if (paperSize == PaperSizeEnum.LETTER) {
         paperSizeCode = PAPER_SIZE_LETTER;
      } else if (paperSize == PaperSizeEnum.LEGAL) {
         paperSizeCode = PAPER_SIZE_LEGAL;
      } else if (paperSize == PaperSizeEnum.EXECUTIVE) {
         paperSizeCode = PAPER_SIZE_EXECUTIVE;
      } else if (paperSize == PaperSizeEnum.A5) {
         paperSizeCode = PAPER_SIZE_A5;
      } else if (paperSize == PaperSizeEnum.B5) {
         paperSizeCode = PAPER_SIZE_B5;
      } else if (paperSize == PaperSizeEnum.ENV_10) {
         paperSizeCode = PAPER_SIZE_ENV_10;
      } else if (paperSize == PaperSizeEnum.ENV_DL) {
         paperSizeCode = PAPER_SIZE_ENV_DL;
      } else if (paperSize == PaperSizeEnum.ENV_C6) {
         paperSizeCode = PAPER_SIZE_ENV_C6;
      } else if (paperSize == PaperSizeEnum.JAPANESE_POSTCARD) {
         paperSizeCode = PAPER_SIZE_JAPANESE_POSTCARD;
      } else if (paperSize == PaperSizeEnum.A6) {
         paperSizeCode = PAPER_SIZE_A6;
      } else if (paperSize == PaperSizeEnum.DBL_JAPANESE_POSTCARD_ROTATED) {
         paperSizeCode = PAPER_SIZE_DBL_JAPANESE_POSTCARD_ROTATED;
      }
      return paperSizeCode;
   }
   
   @Override
   public void startPrinting(int paperSize, OutputStream outputStream, InputStream printerInputStream)
         throws PrintToolsException {
      
      // Linear scan over all enum values; if none has this code, psize stays AUTO and prints as
      // A4, and if several share a code the last one wins.
      PaperSizeEnum psize = PaperSizeEnum.AUTO;
      for (PaperSizeEnum size : PaperSizeEnum.values()) {
         if (size.getPaperSizeCode() == paperSize) {
            psize = size;
         }
      }
      // Assigned before the null check, so a null stream leaves the field null and later calls
      // also throw.
      printerOutputStream = outputStream;
      if (printerOutputStream == null) {
         throw new PrintToolsException("Output Stream is null", 4);
      }
      
      writeBytes(START_JOB);
      //reset printer
      writeBytes(RESET_PRINTER);
      //set paper size and margins
      writeBytes(String.format(PAPER_SIZE, getPCL3PaperSizeCode(psize)));
      
      // Zero left and top margins plus a move to column 0 put the raster origin at the page
      // corner.
      writeBytes(String.format(LEFT_SIDE_MARGIN, 0));
      writeBytes(String.format(TOP_MARGIN, 0));
      writeBytes(String.format(MOVE_HORIZONTAL, 0));
      writeBytes(CLEAR_HORIZONTAL_MARGIN);
      //set graphics resolution
      writeBytes(String.format(RESOLUTION, DPI));
      //set simple color
      writeBytes(String.format(SIMPLE_COLOR, SIMPLE_COLOR_RGB_PALETTE));
      //RASTER_GRAPHICS_PRESENTATION
      writeBytes(RASTER_GRAPHICS_PRESENTATION);
      //START_RASTER_MODE
      writeBytes(START_RASTER_MODE);
      // The encoding mode is set last, right before any raster rows are sent.
      writeBytes(String.format(IMAGE_FORMAT_ENCODING, IMAGE_ENCODING_TIFF4));
   }
   
   
   @Override
   public void endPrinting() throws PrintToolsException {
      if (printerOutputStream == null) {
         throw new PrintToolsException("Output Stream is null", 4);
      }
      
      // Raster mode is closed and the printer reset inside the job, and then the job ends.
      writeBytes(END_RASTER_MODE);
      // Resetting after raster mode ends and before END_JOB keeps the reset inside the job.
      writeBytes(RESET_PRINTER);
      writeBytes(END_JOB);
      
      // TODO: определить, надо ли делать flush для inputstream
      try {
         // Flushing pushes any buffered command bytes out to the printer before the job is
         // considered done.
         printerOutputStream.flush();
      } catch (IOException e) {
         e.printStackTrace();
         throw new PrintToolsException("Error during flushing bytes", 4);
      }
   }

   @Override
   public void sendImageToPrinter(Bitmap image) throws PrintToolsException {
      if (printerOutputStream == null) {
         throw new PrintToolsException("Output Stream is null", 4);
      }
      
      // getPixels fills pix row-major with stride iwidth, so pixel (x, y) sits at y * iwidth + x.
      int iheight = image.getHeight(); 
      int iwidth  = image.getWidth();  
      int[] pix = new int[iheight * iwidth];
      image.getPixels(pix, 0, iwidth, 0, 0, iwidth, iheight);
      
      // Rows are consumed in groups of three: with rows 0, 1, 2, 3 the first two get the plane
      // command, row 2 the row command, and row 3 starts a new group.
      byte[][] rowdata = coloredTIFFEncoding(pix, iheight, iwidth);
      //planes 1 and 2 are sent by plane, plane 3 completes the row
      int plane=1;
      for (int row=0; row<rowdata.length; row++){
         if (plane != 3){
            writeBytes(String.format(TRANSFER_DATA_BY_PLANE, rowdata[row].length));
         }else{
            writeBytes(String.format(TRANSFER_DATA_BY_ROW, rowdata[row].length));
         }
         // Cycles plane through 1, 2, 3 and back to 1.
         plane++; if (plane>3) plane=1;
         try {
            // Each header announces the byte count of this exact array, so header and data must be
            // written back to back.
            printerOutputStream.write(rowdata[row]);
         } catch (IOException e) {
            e.printStackTrace();
            throw new PrintToolsException("Error during writing bytes", 4);
         }
      }
      
 }
   
   @Override
   public void newPage() throws PrintToolsException {
      if (printerOutputStream == null) {
         throw new PrintToolsException("Output Stream is null", 4);
      }
      writeBytes(NEW_PAGE);
   }

   /**
    * getBytes uses the platform default charset; all commands here are ASCII characters, so each
    * becomes one byte.
    */
   private void writeBytes(String bytesString) throws PrintToolsException {
      try {
         printerOutputStream.write(bytesString.getBytes());
      } catch (IOException e) {
         e.printStackTrace();
         throw new PrintToolsException("Error during writing bytes", 4);
      }
   }

   /**
    * Returns one byte array per plane row, consumed three per image row by sendImageToPrinter.
    */
   private static native byte[][] coloredTIFFEncoding(int[] pix, int height, int width);
   
}
