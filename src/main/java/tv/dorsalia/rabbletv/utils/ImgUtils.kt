/*
 * Decodes an image picked through a content Uri at reduced size by opening the stream twice, first
 * for the size alone and then for the pixels at a sample size chosen from that size.
 */
package tv.dorsalia.rabbletv.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

object ImgUtils {

    /**
     * Sampling stops before either side of a picked image would drop below this many pixels.
     */
    private const val MIN_SIDE = 1024

    /**
     * Reads the image size first, then decodes at the largest power-of-two step that keeps both
     * sides at least MIN_SIDE; smaller images decode whole. A 4000x3000 photo decodes at a sample
     * size of 2, giving 2000x1500.
     */
    fun decodeSampledBitmap(context: Context, uri: Uri): Bitmap {
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight, and the
        // bitmap it returns is discarded.
        options.inJustDecodeBounds = true
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }

        var sampleSize = 1
        // A 5000x4000 image passes at 2 (2500x2000) and stops before 4, because 4000/4 = 1000 is
        // below MIN_SIDE.
        while (options.outWidth / (sampleSize * 2) >= MIN_SIDE && options.outHeight / (sampleSize * 2) >= MIN_SIDE) {
            sampleSize *= 2
        }
        // This must be cleared before the second read, or it would again yield no bitmap.
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        // A fresh stream is opened because use closed the first one, and !! throws if this decode
        // returns null.
        return context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }!!
    }
}
