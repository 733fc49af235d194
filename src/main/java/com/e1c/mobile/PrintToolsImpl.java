package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public class PrintToolsImpl {

   /**
    * A driver that turns page images into the printer's own language on the printer's stream.
    */
   public interface IPrinterDriver {
      void startPrinting(int paperSize, OutputStream outputStream, InputStream printerInputStream)
            throws PrintToolsException;

      void endPrinting() throws PrintToolsException;

      void sendImageToPrinter(Bitmap image) throws PrintToolsException;

      void newPage() throws PrintToolsException;
   }
}
