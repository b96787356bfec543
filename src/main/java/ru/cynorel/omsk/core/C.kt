package ru.cynorel.omsk.core

/**
 * Единые цвета тёмной темы.
 * Все значения — android.graphics.Color int (0xAARRGGBB).
 */
object C {
    /**
     * toInt() is required because a 0xFF… literal exceeds Int.MAX_VALUE, so Kotlin types it as
     * Long; the conversion keeps the ARGB bits.
     */
    const val BG        = 0xFF121316.toInt()
    const val CARD      = 0xFF1B1D21.toInt()
    const val CARD_L    = 0xFF23262B.toInt()
    const val LINE      = 0xFF2B2E34.toInt()
    const val INK       = 0xFFF5F6F7.toInt()
    const val INK_SOFT  = 0xFFA8ADB4.toInt()
    const val ORANGE_DEEP = 0xFFF59331.toInt()
    const val BLUE      = 0xFF3B82F6.toInt()
    const val GREEN     = 0xFF34D07F.toInt()
    const val YELLOW    = 0xFFF5C518.toInt()
    const val ORANGE    = 0xFFFFA724.toInt()
    const val RED       = 0xFFF0523C.toInt()

    // алиас
    const val SURFACE = CARD

    /** Тот же цвет с заданной альфой. */
    fun tint(color: Int, alpha: Int): Int =
        (alpha and 0xFF shl 24) or (color and 0x00FFFFFF)
}
