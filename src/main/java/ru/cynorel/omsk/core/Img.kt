/*
 * Three independent image helpers that each return null instead of throwing when something goes
 * wrong. decodeSampled reads a content uri into a bitmap whose longer side is at most maxSide.
 * toBase64Jpeg turns a bitmap into a JPEG data URL string. fromUrl downloads and decodes a picture
 * on the IO dispatcher, so it must be called from a coroutine.
 */
package ru.cynorel.omsk.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Декодирование изображений: uri → ужатый bitmap, bitmap → base64 JPEG, загрузка по URL. */
object Img {

    /** Читает картинку по uri с сэмплированием, чтобы не захлебнуться памятью. */
    fun decodeSampled(context: Context, uri: Uri, maxSide: Int = 1200): Bitmap? = runCatching {
        val cr = context.contentResolver
        // The first pass sets inJustDecodeBounds, so it reads only the width and height and
        // allocates no pixels. The stream is then consumed, which is why the uri is opened a
        // second time at the real decode.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        val w = opts.outWidth; val h = opts.outHeight
        // A zero or negative size means the bounds pass failed, and decodeSampled returns null.
        if (w <= 0 || h <= 0) return null
        var sample = 1
        val big = max(w, h)
        // The sample size doubles while the subsampled side still reaches maxSide. For a 5000 px
        // side and maxSide 1200, 2500 and 1250 both qualify, giving a sample of 4, and 625 stops
        // the loop. The decoded bitmap is about 1250 px and is shrunk further below.
        while (big / (sample * 2) >= maxSide) sample *= 2
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
        val real = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565 }
        val bmp = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, real) } ?: return null
        if (max(bmp.width, bmp.height) > maxSide) {
            val f = maxSide.toFloat() / max(bmp.width, bmp.height)
            Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt(), (bmp.height * f).toInt(), true).also {
                // createScaledBitmap can return the same bitmap, so the source is recycled only
                // when a new one was made.
                if (it != bmp) bmp.recycle()
            }
        } else bmp
    }.getOrNull()

    /** Кодирует bitmap в base64 JPEG data-URL. */
    fun toBase64Jpeg(bm: Bitmap, maxSide: Int = 1200, quality: Int = 82): String {
        var src = bm
        if (max(src.width, src.height) > maxSide) {
            val f = maxSide.toFloat() / max(src.width, src.height)
            // The longer side is scaled to exactly maxSide and the other side keeps the aspect
            // ratio before compressing.
            src = Bitmap.createScaledBitmap(src, (src.width * f).toInt(), (src.height * f).toInt(), true)
        }
        val os = ByteArrayOutputStream()
        src.compress(Bitmap.CompressFormat.JPEG, quality, os)
        return "data:image/jpeg;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    }

    /** Скачивает картинку по http(s) URL. */
    suspend fun fromUrl(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000; readTimeout = 12_000; instanceFollowRedirects = true
            }
            val input = conn.inputStream
            BitmapFactory.decodeStream(input).also { input.close(); conn.disconnect() }
        } catch (e: Exception) { null }
    }
}
