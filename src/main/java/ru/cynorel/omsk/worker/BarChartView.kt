package ru.cynorel.omsk.worker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * BarChartView — простой столбиковый график на Canvas (без внешних библиотек).
 */
class BarChartView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val scaledDensity = resources.displayMetrics.scaledDensity  // для размера текста (sp), не px
    private var values: List<Int> = emptyList()
    private var labels: List<String> = emptyList()

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFA724.toInt() }
    private val barDim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFA724 }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFA8ADB4.toInt()
        textSize = 9.5f * scaledDensity
    }

    fun set(values: List<Int>, labels: List<String>) {
        this.values = values
        this.labels = labels
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (values.isEmpty()) return
        val w = width.toFloat()
        val h = height.toFloat()
        // Clamping to 1 avoids dividing by zero when every value is zero or negative.
        val maxV = (values.maxOrNull() ?: 0).coerceAtLeast(1)
        val n = values.size
        val slot = w / n
        val barW = (slot * 0.55f).coerceAtLeast(3f * density)
        val chartBottom = h - 20f * density  // оставляем место под подписи снизу
        // Сколько подписей влезет: столбиков много — берём каждую 2-ю/3-ю, чтобы текст не слипался.
        val labelStep = when { n <= 7 -> 1; n <= 14 -> 2; n <= 21 -> 3; else -> 5 }

        for (i in 0 until n) {
            val v = values[i]
            // Positive bars get at least 6dp so small values stay visible. For example, with maxV
            // 100, v 1 and chartBottom 200px, the bar would be 2px and is raised to 6dp. Zero or
            // negative values draw a 3dp stub in the dim paint.
            val barH = if (v > 0) ((v.toFloat() / maxV) * chartBottom).coerceAtLeast(6f * density) else 3f * density
            val left = i * slot + (slot - barW) / 2f
            val rect = RectF(left, chartBottom - barH, left + barW, chartBottom)
            canvas.drawRoundRect(rect, 3f * density, 3f * density, if (v > 0) barPaint else barDim)
            // Подписи — через n-й столбик (не каждый), чтобы они не слипались.
            if (labels.size == n && (i % labelStep == 0 || i == n - 1)) {
                val lw = labelPaint.measureText(labels[i])
                // Центрируем под столбиком, но зажимаем в границы вью — иначе первая/последняя
                // подпись вылезает за левый/правый край.
                val lx = (i * slot + (slot - lw) / 2f)
                    .coerceIn(2f * density, w - lw - 2f * density)
                canvas.drawText(labels[i], lx, h - 4f * density, labelPaint)
            }
        }
    }
}
