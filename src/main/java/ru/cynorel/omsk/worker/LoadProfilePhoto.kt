/*
 * Downloads the photo by id and sets it only if it was fetched and the view still has a parent.
 */
package ru.cynorel.omsk.worker

import android.widget.ImageView
import ru.cynorel.omsk.core.Img

suspend fun loadProfilePhoto(photoId: String, iv: ImageView) {
    val url = ru.cynorel.omsk.core.Api.BASE + "/api/media/" + photoId
    val b = Img.fromUrl(url)
    if (b != null && iv.parent != null) {
        iv.setImageBitmap(b)
    }
}
