/*
 * Paints a bar of the given colour and thickness just above and just below a line of text, each as
 * wide as the text and centred.
 */
package tv.dorsalia.rabbletv.view.controls

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.style.LineBackgroundSpan

class UnderOverLineSpan(private val foregroundColor: Int, private val lineWidth: Int) : LineBackgroundSpan {

    private val topRect = Rect()
    private val bottomRect = Rect()

    override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, lnum: Int) {

        val width = Math.round(p.measureText(text, 0, text.length))
        val oldColor = p.color
        // Centres against the line width, e.g. width 72 and text 30 give lineLeft 21, bars
        // spanning 21 to 51.
        val lineLeft = (right - left - width) / 2
        topRect.set(lineLeft, top - lineWidth, lineLeft + width, top)
        bottomRect.set(lineLeft, bottom, lineLeft + width, bottom + lineWidth)
        p.color = foregroundColor
        c.drawRect(topRect, p)
        c.drawRect(bottomRect, p)
        // Restores the colour because the same paint is reused for the text.
        p.color = oldColor
    }

}
