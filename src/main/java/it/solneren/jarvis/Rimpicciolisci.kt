/*
 * Downsamples in two passes: a bounds-only decode picks a power-of-two sample size, then an exact
 * rescale caps the longer side before encoding; any thrown exception becomes null.
 */
package it.solneren.jarvis

import kotlin.math.max

/** Riduce l'immagine a un lato massimo di 2000 px e la ricomprime in JPEG; null se non si riesce a decodificarla. */
fun rimpicciolisci(dati: ByteArray): ByteArray? = runCatching {
        val opzioni = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(dati, 0, dati.size, opzioni)
        var scala = 1
        // Doubles scala while the halved side still reaches 2000, e.g. 9000 px gives 4500, then
        // 2250, then stops at scala 4, decoding about 2250 px for the exact rescale below.
        while (max(opzioni.outWidth, opzioni.outHeight) / (scala * 2) >= 2000) scala *= 2
        val opz2 = android.graphics.BitmapFactory.Options().apply { inSampleSize = scala }
        // Leaves the whole function with null, since runCatching is inline.
        var bmp = android.graphics.BitmapFactory.decodeByteArray(dati, 0, dati.size, opz2) ?: return null
        val lato = max(bmp.width, bmp.height)
        if (lato > 2000) bmp = android.graphics.Bitmap.createScaledBitmap(bmp, bmp.width * 2000 / lato, bmp.height * 2000 / lato, true)
        java.io.ByteArrayOutputStream().use { out -> bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out); out.toByteArray() }
}.getOrNull()
