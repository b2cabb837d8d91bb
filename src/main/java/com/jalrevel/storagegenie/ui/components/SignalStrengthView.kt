/*
 * Draws a three-bar signal indicator whose bars are bottom-aligned and grow in height. Bars up to
 * the level of signalStrength are filled in the app color, and the rest in light gray. onMeasure
 * sizes the width from the bar dimensions, and setting signalStrength redraws the view.
 */
package com.jalrevel.storagegenie.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.jalrevel.storagegenie.R
import com.jalrevel.storagegenie.adapters.SignalStrength

class SignalStrengthView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Sizes are in dp, converted to pixels; at density 2, bars are 14 px wide with 8 px gaps.
     */
    private val barWidth = 7 * resources.displayMetrics.density
    private val barSpacing = 4 * resources.displayMetrics.density
    private val dynamicColor = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resources.getColor(R.color.appColor, context.theme)
        style = Paint.Style.FILL
    }
    private val standardColor = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resources.getColor(R.color.lightGray, context.theme)
        style = Paint.Style.FILL
    }

    var signalStrength: SignalStrength = SignalStrength.MEDIUM
        set(value) {
            field = value
            invalidate() // Redraw the view
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Bar heights as fraction of the view height
        val barHeights = arrayOf(1f / 3, 2f / 3, 1f)

        // Draw each bar
        for (i in 0..2) {
            // Bars with index up to the ordinal are colored; for example, ordinal 1 colors bars 0
            // and 1, and any ordinal of 2 or more colors all three.
            val barPaint = if (i <= signalStrength.ordinal) dynamicColor else standardColor

            // At density 2, bar 2 starts at 2 * (14 + 8) = 44 px.
            val left = i * (barWidth + barSpacing)
            // Top is measured down from the view's top edge, so bar 0 fills only the lower third.
            val top = height - barHeights[i] * height
            val right = left + barWidth
            val bottom = height.toFloat()

            canvas.drawRect(left, top, right, bottom, barPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 this is 3 * 14 + 2 * 8 = 58 px.
        val width = (3 * barWidth + 2 * barSpacing).toInt() // Total width for 3 bars with spacing
        val height = MeasureSpec.getSize(heightMeasureSpec) // Keep the height fixed
        // resolveSize keeps this width unless the parent demands an exact size or allows less.
        val finalWidth = View.resolveSize(width, widthMeasureSpec)
        val finalHeight = View.resolveSize(height, heightMeasureSpec)
        setMeasuredDimension(finalWidth, finalHeight)
    }
}
