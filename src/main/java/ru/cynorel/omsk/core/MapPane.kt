/*
 * Draws a fixed schematic map in onDraw. It shows a background, parks, water, a grid of roads, a
 * diagonal highway, a curved route from point A to a pin at B, and text labels. Every position is
 * a fraction of the view's width or height, so the picture stretches with the view. Stroke widths,
 * radii and text sizes are in dp through density. The paints are built once as fields, and the
 * drawing order sets the layering, because each later call paints over the earlier ones.
 */
package ru.cynorel.omsk.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Схематичная «карта г. Омск» на Canvas: парки, вода, дороги
 * и оранжевая линия маршрута А → Б.
 */
class MapPane(context: Context) : View(context) {

    /**
     * This must stay above the paint fields. Their initializers call dp, and if density were
     * declared later it would still read 0 and every dp size would become 0.
     */
    private val density = resources.displayMetrics.density

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E8EAD6") }
    private val parkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CDE3B8") }
    private val waterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#AFD3E8") }
    /**
     * The 8 dp case is drawn under the 5 dp white road, which leaves a 1.5 dp border on each side.
     */
    private val roadCase = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D5D6C6"); strokeWidth = dp(8f); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val roadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; strokeWidth = dp(5f); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val highwayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F7D486"); strokeWidth = dp(9f); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    /**
     * The 12 dp white case under the 7 dp orange route gives a 2.5 dp outline, and round joins
     * keep the curve's bends smooth.
     */
    private val routeCase = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; strokeWidth = dp(12f); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF9F1C"); strokeWidth = dp(7f); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6E7B6B"); textSize = dp(11f) }
    private val cityPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4A5449"); textSize = dp(16f); isFakeBoldText = true
    }
    private val markerFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#14151A") }
    private val markerDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val pinStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF9F1C"); style = Paint.Style.STROKE; strokeWidth = dp(2.5f)
    }
    private val pinFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF9F1C") }

    private fun dp(v: Float) = v * density

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Before layout the size can be zero, so nothing is drawn.
        if (w <= 0 || h <= 0) return
        canvas.drawRect(0f, 0f, w, h, bgPaint)

        // парки и вода
        canvas.drawRoundRect(RectF(w * 0.04f, h * 0.06f, w * 0.30f, h * 0.34f), dp(8f), dp(8f), parkPaint)
        canvas.drawRoundRect(RectF(w * 0.70f, h * 0.66f, w * 0.97f, h * 0.94f), dp(8f), dp(8f), parkPaint)
        // The rectangle runs 10 dp past the top and right edges. Its rounded corners there fall
        // outside the view, so only the bottom-left corner shows rounded.
        canvas.drawRoundRect(RectF(w * 0.72f, -dp(10f), w + dp(10f), h * 0.24f), dp(12f), dp(12f), waterPaint)

        // дороги
        for (frac in floatArrayOf(0.16f, 0.34f, 0.52f, 0.70f, 0.88f)) {
            val y = h * frac
            canvas.drawLine(0f, y, w, y, roadCase); canvas.drawLine(0f, y, w, y, roadPaint)
        }
        for (frac in floatArrayOf(0.12f, 0.33f, 0.55f, 0.77f, 0.95f)) {
            val x = w * frac
            canvas.drawLine(x, 0f, x, h, roadCase); canvas.drawLine(x, 0f, x, h, roadPaint)
        }
        // магистраль
        canvas.drawLine(0f, h * 0.86f, w, h * 0.14f, highwayPaint)

        // маршрут А → Б
        val ax = w * 0.14f; val ay = h * 0.78f
        // On a 400×300 view, A is at (56, 234) and B is at (336, 66).
        val bx = w * 0.84f; val by = h * 0.22f
        val route = Path().apply {
            moveTo(ax, ay)
            // The route is made of two cubic segments joined at (0.52 w, 0.40 h).
            cubicTo(w * 0.30f, h * 0.66f, w * 0.34f, h * 0.44f, w * 0.52f, h * 0.40f)
            cubicTo(w * 0.68f, h * 0.36f, w * 0.72f, h * 0.30f, bx, by)
        }
        // The case is drawn first so that the orange line sits inside its white outline.
        canvas.drawPath(route, routeCase)
        canvas.drawPath(route, routePaint)

        // точка А
        canvas.drawCircle(ax, ay, dp(10f), pinFill)
        // The stroke uses the same colour and radius as the fill, so it only widens the disc by
        // half its 2.5 dp width.
        canvas.drawCircle(ax, ay, dp(10f), pinStroke)
        canvas.drawCircle(ax, ay, dp(4f), markerDot)

        // пин Б (с «уголком» под остриё)
        val pw = dp(11f)
        val pin = Path().apply {
            // The oval is centred at by − 0.7·pw with radius pw. The triangle below it points to
            // by + 1.5·pw, so the tip ends below B rather than on it.
            addOval(RectF(bx - pw, by - pw * 1.7f, bx + pw, by + pw * 0.3f), Path.Direction.CW)
            moveTo(bx - pw * 0.6f, by + pw * 0.1f)
            lineTo(bx, by + pw * 1.5f)
            lineTo(bx + pw * 0.6f, by + pw * 0.1f)
            close()
        }
        canvas.drawPath(pin, markerFill)
        // The white dot sits at the oval's centre.
        canvas.drawCircle(bx, by - pw * 0.7f, dp(4f), markerDot)

        // подписи
        canvas.drawText("Омск", w / 2f - cityPaint.measureText("Омск") / 2f, h * 0.62f, cityPaint)
        // x is the left edge of the text, and y is the baseline.
        canvas.drawText("ул. Ленина", w * 0.18f, h * 0.74f, textPaint)
        canvas.drawText("ул. К. Маркса", w * 0.55f, h * 0.17f, textPaint)
    }
}
