package com.norsalio.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Helper class for decoding {@link Bitmap}.
 */
public final class ImageHelper {
    /**
     * Retrieves the amount of sampling when scaling down a bitmap to fit the specified required height and width.
     *
     * @param options optional bitmap decoding options
     * @param reqWidth  required sampling width
     * @param reqHeight required sampling height
     * @return the number of samples to scale down by
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with 1000x1000 requested gives halves of 2000x1500. The value
        // doubles to 2, stops because 1000 is not greater than 1000, and decodes at 2000x1500.
        // Both sides stay at or above the request.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes bitmap from a file by sampling it down to the required size.
     *
     * @param filePath  file path of the image
     * @param reqWidth  required sampled width
     * @param reqHeight required sampled height
     * @return sampled bitmap from the file
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels. For an
        // undecodable file they stay -1, so the sample size stays 1 and the second decode returns
        // null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        final Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(filePath, options);
        return bitmap;
    }

    /**
     * Converts bitmap pixel data into an array of unsigned byte values.
     *
     * @param bitmap bitmap to be converted
     * @return int array holding each pixel byte of the bitmap, or null if bitmap is null
     */
    public static int[] getBytesAsIntArray(Bitmap bitmap) {
        if (bitmap == null) return null;

        /** Checks the version of the SDK **/
        int version = Build.VERSION.SDK_INT;

        // getByteCount exists only from API 12; before that, rowBytes times height gives the same
        // buffer size.
        ByteBuffer byteBuffer = ByteBuffer.allocate(version >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount()
                : bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(byteBuffer);

        byte[] bytes = byteBuffer.array();

        int[] intArray = new int[bytes.length];
        for (int i = 0; i < intArray.length; i++) {
            // The mask maps a signed byte to 0..255; for example, byte -16 becomes 240. Byte order
            // follows the bitmap's pixel config.
            intArray[i] = bytes[i] & 0xFF;
        }

        return intArray;
    }
}
