/*
 * Renders measurement points as a line chart on a Compose canvas, with axes, five labelled
 * horizontal grid lines, five time marks along the bottom, and a dot with a text label on the
 * final point. Values are scaled vertically between the smallest and largest point. Points are
 * placed horizontally by their index rather than their time, while the time labels come from the
 * last point's tSeconds. All text is drawn through the native Android canvas with one shared
 * Paint.
 */
package com.ralletia.jawpressureble.ui.measurement

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import com.ralletia.jawpressureble.data.model.MeasurementPoint
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lightweight Compose canvas line chart (no extra libs).
 * Draws grid lines, axis labels, and a path through measurement points.
 */
@Composable
fun SimpleLineChart(
    points: List<MeasurementPoint>,
    modifier: Modifier = Modifier
) {
    Canvas(modifier.fillMaxSize()) {
        // An empty list draws nothing at all, not even the axes.
        if (points.isEmpty()) return@Canvas

        // The time axis runs from zero to the last point's time, taken as at least 1 so the labels
        // never all read 0s.
        val maxTime = points.last().tSeconds.coerceAtLeast(1f)
        val minVal = points.minOfOrNull { it.value } ?: 0f
        val maxVal = points.maxOfOrNull { it.value } ?: 1f
        // The floor keeps the division in yAt finite when all values are equal; every point then
        // maps to the bottom edge.
        val vRange = max(1e-6f, maxVal - minVal)

        // Margins for labels
        val left = 70f
        val right = 24f
        val top = 24f
        val bottom = 60f

        val w = size.width
        val h = size.height
        val chartLeft = left
        val chartRight = w - right
        val chartTop = top
        val chartBottom = h - bottom

        // Points are spread evenly across the width by index
        fun xAt(i: Int): Float {
            val usableW = (chartRight - chartLeft)
            // max(1, ...) avoids dividing by zero when there is a single point, which lands at
            // chartLeft. With 5 points, i = 2 gives 2/4, the middle of the width.
            return chartLeft + (i.toFloat() / max(1, points.size - 1)) * usableW
        }
        fun yAt(value: Float): Float {
            val usableH = (chartBottom - chartTop)
            val norm = (value - minVal) / vRange
            // Canvas y grows downward, so the minimum maps to chartBottom and the maximum to
            // chartTop. For example, min 10, max 20 and value 15 give norm 0.5, halfway up.
            return chartBottom - norm * usableH
        }

        val gridColor = Color.White.copy(alpha = 0.25f)
        val axisColor = Color.White.copy(alpha = 0.6f)

        // Axes
        drawLine(axisColor, start = Offset(chartLeft, chartTop), end = Offset(chartLeft, chartBottom), strokeWidth = 3f)
        drawLine(axisColor, start = Offset(chartLeft, chartBottom), end = Offset(chartRight, chartBottom), strokeWidth = 3f)

        // Y ticks (4 intervals, 5 lines)
        val yTicks = 4
        val textPaint = android.graphics.Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.WHITE
            textSize = 28f
        }
        for (i in 0..yTicks) {
            val t = i / yTicks.toFloat()
            val y = chartBottom - (chartBottom - chartTop) * t
            // With min 10 and max 20 the labels read 10, 12.5, 15, 17.5 and 20 from bottom to top.
            val value = minVal + t * vRange
            drawLine(gridColor, start = Offset(chartLeft, y), end = Offset(chartRight, y), strokeWidth = 2f)
            drawContext.canvas.nativeCanvas.drawText(
                formatValue(value),
                8f,
                y + 10f,
                textPaint
            )
        }

        // X ticks (4 intervals, 5 marks)
        val xTicks = 4
        for (i in 0..xTicks) {
            val t = i / xTicks.toFloat()
            val x = chartLeft + (chartRight - chartLeft) * t
            // With maxTime 8 the marks read 0s, 2s, 4s, 6s and 8s.
            val sec = (t * maxTime).roundToInt()
            drawLine(gridColor, start = Offset(x, chartBottom), end = Offset(x, chartBottom + 10f), strokeWidth = 2f)
            drawContext.canvas.nativeCanvas.drawText(
                "${sec}s",
                x - 18f,
                h - 18f,
                textPaint
            )
        }

        // Line path
        if (points.size >= 2) {
            // A path needs at least two points, so a single point is shown only by the dot below.
            val path = Path()
            path.moveTo(xAt(0), yAt(points.first().value))
            for (i in 1 until points.size) {
                path.lineTo(xAt(i), yAt(points[i].value))
            }
            drawPath(path, color = Color.White, style = Stroke(width = 6f, cap = StrokeCap.Round))
        }

        // Last point dot + label
        val last = points.last()
        val lx = xAt(points.lastIndex)
        val ly = yAt(last.value)
        drawCircle(Color.White, radius = 8f, center = Offset(lx, ly))
        val lastLabel = "${last.tSeconds}s \u2022 ${formatValue(last.value)}"
        // The label sits left of and above the dot, clamped so it starts no further left than the
        // axis and no higher than the top margin.
        drawContext.canvas.nativeCanvas.drawText(
            lastLabel,
            max(chartLeft, lx - 120f),
            max(chartTop + 28f, ly - 18f),
            textPaint
        )
    }
}

/**
 * Values within 0.0001 of their truncated integer print without decimals, so 3.00002 becomes "3".
 * Others print with one decimal, so 2.46 becomes "2.5".
 */
private fun formatValue(v: Float): String {
    // Show integers if close to integer value, else 1 decimal
    return if (kotlin.math.abs(v - v.toInt()) < 0.0001f) "${v.toInt()}" else String.format("%.1f", v)
}
