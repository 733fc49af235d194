package com.e1c.mobile;

import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Prints PNG pages to a PCL file as the app's printing code does; the file stands in for the
 * printer. mvn -B test -Dtest=PrintExample -Dimages=page1.png,page2.png -Dpaper=1 -Dout=job.pcl
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

   @Test
   public void print() throws Exception {
      String[] images = System.getProperty("images").split(",");
      int paper = Integer.parseInt(System.getProperty("paper", "0"));
      try (FileOutputStream out = new FileOutputStream(System.getProperty("out", "job.pcl"))) {
         PrintToolsImpl.IPrinterDriver driver = new PrinterDriverPCL3();
         driver.startPrinting(paper, out, null);
         for (int page = 0; page < images.length; page++) {
            if (page > 0) {
               driver.newPage();
            }
            driver.sendImageToPrinter(BitmapFactory.decodeFile(images[page]));
         }
         driver.endPrinting();
      }
   }
}
