/*
 * Draws a round team badge: a FrameLayout inflated from a layout holding a TextView, with circles
 * painted behind that text in onDraw. The constructor reads styled attributes and builds the
 * border, shadow and overlay paints once. setIconForTeam later builds the fill paint from a team's
 * colours, sets the abbreviation text styled with an UnderOverLineSpan, and invalidates. Until
 * setIconForTeam runs, no fill circle is drawn.
 */
package tv.dorsalia.rabbletv.view.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Team
import tv.dorsalia.rabbletv.utils.UIUtils

class TeamIcon @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private var borderColor: Int? = null
    private var borderWidth: Int? = null
    private var spanLineWidth: Int? = null
    private var hasShadow: Boolean? = null
    private var isHighlighted: Boolean? = null
    private var hasOverlay: Boolean? = null
    private var borderPaint: Paint? = null
    private var shadowPaint: Paint? = null
    private var fillPaint: Paint? = null
    private var overlayPaint: Paint? = null
    private var shadowWidth: Float? = null
    /**
     * Diameter in pixels shared by the drawn circles and the text view's width and height;
     * defaults to 24dp.
     */
    private var iconSize: Int? = null
    private var textSize: Float? = null
    private var teamAbbreviation: String? = null
    private var primaryColor: Int? = null
    private var secondaryColor: Int? = null


    init {

        // Inflates into this view (attachToRoot true) before the findViewById calls below, which
        // need the teamAcronym view to exist.
        LayoutInflater.from(context).inflate(R.layout.teamicon, this, true)

        hasShadow = false
        isHighlighted = false
        hasOverlay = false

        // Load attributes
        val a = context.obtainStyledAttributes(attrs, R.styleable.TeamIcon, 0, 0)

        // The finally block recycles the TypedArray even if an attribute read or paint setup
        // throws.
        try {
            borderColor = a.getColor(
                    R.styleable.TeamIcon_borderColor, Color.WHITE)

            borderWidth = a.getDimensionPixelSize(
                    R.styleable.TeamIcon_borderWidth, UIUtils.dpToPx(context, 1))

            spanLineWidth = a.getDimensionPixelSize(
                    R.styleable.TeamIcon_spanLineWidth, UIUtils.dpToPx(context, 1))

            iconSize = a.getDimensionPixelSize(
                    R.styleable.TeamIcon_iconSize, UIUtils.dpToPx(context, 24))

            textSize = a.getDimensionPixelSize(
                    R.styleable.TeamIcon_textSize, UIUtils.dpToPx(context, 9)).toFloat()

            isHighlighted = a.getBoolean(
                    R.styleable.TeamIcon_isHighlighted, false)

            hasShadow = a.getBoolean(
                    R.styleable.TeamIcon_hasShadow, false)

            hasOverlay = a.getBoolean(
                    R.styleable.TeamIcon_isHighlighted, false)

            findViewById<TextView>(R.id.teamAcronym)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.teamAcronym)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize!!)
            findViewById<TextView>(R.id.teamAcronym)?.width = iconSize!!
            findViewById<TextView>(R.id.teamAcronym)?.height = iconSize!!

            // Gradients below are centred at (radius, radius), the centre of an iconSize square
            // starting at the view's origin; e.g. iconSize 72px gives 36f, and integer division
            // drops a half pixel for odd sizes.
            val radius = (iconSize!! / 2).toFloat()

            if (borderColor != null && borderWidth != null) {
                borderPaint = Paint()
                borderPaint!!.color = borderColor!!
                borderPaint!!.strokeWidth = borderWidth!!.toFloat()
                borderPaint!!.style = Paint.Style.STROKE
                borderPaint!!.flags = Paint.ANTI_ALIAS_FLAG
            }

            // A shadow paint is made when either hasShadow or isHighlighted is set; highlighting
            // widens its stroke from 2dp to 3dp.
            if ((hasShadow != null && hasShadow!!) || (isHighlighted != null && isHighlighted!!)) {
                shadowPaint = Paint()
                shadowWidth = UIUtils.dpToPx(context, 1).toFloat()
                val shader = RadialGradient(radius, radius,
                        radius,
                        0,
                        ContextCompat.getColor(context, R.color.shadowMaskColor),
                        Shader.TileMode.MIRROR)

                shadowPaint!!.shader = shader

                shadowPaint!!.color = ContextCompat.getColor(context, R.color.dorsaliaShadow)
                shadowPaint!!.style = Paint.Style.STROKE
                shadowPaint!!.strokeWidth = UIUtils.dpToPx(context, (if (isHighlighted != null && isHighlighted!!) 3 else 2)).toFloat()
                shadowPaint!!.isAntiAlias = true
            }

            if (hasOverlay != null && hasOverlay!!) {
                overlayPaint = Paint()

                // The gradient runs from the centre to the bottom-right corner of the square;
                // MIRROR reflects it beyond that span, so the top-left corner also ends in the end
                // colour.
                val overlayShader = LinearGradient(
                        radius, radius, radius * 2, radius * 2,
                        ContextCompat.getColor(context, R.color.overlayStartColor),
                        ContextCompat.getColor(context, R.color.overlayEndColor),
                        Shader.TileMode.MIRROR)

                overlayPaint!!.shader = overlayShader
                overlayPaint!!.style = Paint.Style.FILL
                overlayPaint!!.flags = Paint.ANTI_ALIAS_FLAG
            }

            setWillNotDraw(false) // This allows onDraw to occur

        } finally {
            a.recycle()
        }
    }

    /**
     * Circles are painted in the order shadow, fill, overlay, border, each over the previous one;
     * the child TextView is drawn after onDraw, so the acronym sits on top of them all.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (shadowPaint != null && shadowWidth != null) {
            // Radius is iconSize/2 in integer maths plus half a pixel, e.g. 72px gives 36.5f, just
            // outside the fill circle.
            canvas.drawCircle((height / 2).toFloat(), (width / 2).toFloat(),
                    (iconSize!! / 2 + 0.5).toFloat(), shadowPaint!!)
        }

        // Draw the background circle with its color.
        if (fillPaint != null) {
            canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(),
                    (iconSize!! / 2).toFloat(), fillPaint!!)
        }

        if (overlayPaint != null) {
            // Both border widths are subtracted before halving, e.g. (72 - 2*3)/2 = 33, so the
            // overlay stays inside the border ring.
            canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(),
                    ((iconSize!! - borderWidth!! * 2) / 2).toFloat(), overlayPaint!!)
        }

        // Draw the circular border.
        if (borderPaint != null) {
            // The stroke is centred on the fill's edge, so half its width falls outside the fill.
            canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(),
                    (iconSize!! / 2).toFloat(), borderPaint!!)
        }
    }

    fun setIconForTeam(team: Team?) {

        // A null team or an empty abbreviation shows "???".
        teamAbbreviation = if (TextUtils.isEmpty(team?.abbreviation)) "???" else team?.abbreviation

        val colors: List<String>? = team?.colors

        // Colours are stored as hex digits without '#', e.g. "FF0000" becomes #FF0000;
        // Color.parseColor throws IllegalArgumentException on malformed entries. Missing entries
        // fall back to a gray fill and white lines.
        primaryColor = if (colors != null && colors.size > 0)
            Color.parseColor("#" + colors[0])
        else
            Color.GRAY

        secondaryColor = if (colors != null && colors.size >= 2)
            Color.parseColor("#" + colors[1]) else
            Color.WHITE


        // A new fill paint replaces any earlier one on each call, so repeat calls recolour the
        // badge.
        fillPaint = Paint()
        fillPaint!!.color = primaryColor!!
        fillPaint!!.style = Paint.Style.FILL
        fillPaint!!.isAntiAlias = true

        val s = SpannableString(teamAbbreviation?.trim())
        val span = UnderOverLineSpan(secondaryColor!!, spanLineWidth!!)
        // The span covers the whole trimmed text, so the bars are drawn in the secondary colour.
        s.setSpan(span, 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.teamAcronym).text = s

        // Requests a redraw so onDraw uses the new fill paint.
        invalidate()
    }

}
