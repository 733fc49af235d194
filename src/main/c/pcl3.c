/* The native side of PrinterDriverPCL3: splits ARGB pixels into the red, green and blue planes
 * of each raster row, one bit a pixel, and packs each plane row with TIFF rev. 4 PackBits. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* PackBits: n of 0..127 is followed by n+1 literal bytes, n of -1..-127 by one byte repeated
 * 1-n times. Returns the length written to out. */
static int packbits(const unsigned char *in, int n, unsigned char *out) {
   int i = 0, o = 0;
   while (i < n) {
      int run = 1;
      while (i + run < n && run < 128 && in[i + run] == in[i]) run++;
      if (run > 1) {
         out[o++] = (unsigned char) (1 - run);
         out[o++] = in[i];
         i += run;
         continue;
      }
      int start = i, len = 0;
      while (i < n && len < 128 && !(i + 1 < n && in[i + 1] == in[i])) {
         i++;
         len++;
      }
      out[o++] = (unsigned char) (len - 1);
      memcpy(out + o, in + start, len);
      o += len;
   }
   return o;
}

JNIEXPORT jobjectArray JNICALL Java_com_e1c_mobile_PrinterDriverPCL3_coloredTIFFEncoding(
      JNIEnv *env, jclass cls, jintArray pix, jint height, jint width) {
   int bytes = (width + 7) / 8;
   jobjectArray rows = (*env)->NewObjectArray(env, height * 3, (*env)->FindClass(env, "[B"), NULL);
   unsigned char *plane = malloc(bytes * 3 + 1);
   unsigned char *packed = malloc(bytes + bytes / 128 + 2);
   jint *px = (*env)->GetIntArrayElements(env, pix, NULL);
   for (int y = 0; rows != NULL && y < height; y++) {
      /* bits past the last pixel stay set: white prints nothing */
      memset(plane, 0xff, bytes * 3);
      for (int x = 0; x < width; x++) {
         jint argb = px[y * width + x];
         for (int p = 0; p < 3; p++) {
            /* plane 0 is red (bits 16..23), 1 green, 2 blue */
            if (((argb >> (16 - 8 * p)) & 0xff) < 128) {
               plane[p * bytes + x / 8] &= ~(0x80 >> (x % 8));
            }
         }
      }
      for (int p = 0; p < 3; p++) {
         int n = packbits(plane + p * bytes, bytes, packed);
         jbyteArray row = (*env)->NewByteArray(env, n);
         (*env)->SetByteArrayRegion(env, row, 0, n, (jbyte *) packed);
         (*env)->SetObjectArrayElement(env, rows, y * 3 + p, row);
         (*env)->DeleteLocalRef(env, row);
      }
   }
   (*env)->ReleaseIntArrayElements(env, pix, px, JNI_ABORT);
   free(plane);
   free(packed);
   return rows;
}
