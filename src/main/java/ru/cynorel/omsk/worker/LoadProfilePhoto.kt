package ru.cynorel.omsk.worker

import android.widget.ImageView
import kotlin.jvm.internal.Ref
import ru.cynorel.omsk.core.Img

suspend fun loadProfilePhoto(photoId: Ref.ObjectRef<String?>, iv: ImageView) {
    val url = "https://service.example/api/media/" + photoId.element
    val b = Img.fromUrl(url)
    // Skips a failed load and an ImageView already detached from its parent.
    if (b != null && iv.parent != null) {
        iv.setImageBitmap(b)
    }
}
