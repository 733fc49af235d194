package com.e1c.mobile;

/**
 * Paper sizes, each with the code by which a caller names it to startPrinting.
 */
public enum PaperSizeEnum {
   AUTO(0), A4(1), A5(2), A6(3), B5(4), LETTER(5), LEGAL(6), EXECUTIVE(7), ENV_10(8), ENV_DL(9),
   ENV_C6(10), JAPANESE_POSTCARD(11), DBL_JAPANESE_POSTCARD_ROTATED(12), CUSTOM(13);

   private final int paperSizeCode;

   PaperSizeEnum(int paperSizeCode) {
      this.paperSizeCode = paperSizeCode;
   }

   public int getPaperSizeCode() {
      return paperSizeCode;
   }
}
