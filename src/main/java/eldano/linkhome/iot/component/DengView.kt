/*
 * Draws a round lamp badge: a ring or a glowing filled disc, with an outlined or solid bulb inside
 * it. onDraw calls drawRing and then drawDengIcon, and both choose their shapes from mode. Mode
 * starts at 0 for outlines and becomes 1 once setColor is called; no call here sets it back to 0.
 * One Paint and one RectF are reused and changed by every drawing step.
 */
package eldano.linkhome.iot.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

open class DengView : View {

    /**
     * Colour of the bulb icon in both modes; in mode 0 the ring uses defaultColor instead.
     */
    private var color: Int = Color.WHITE
    /**
     * 0 draws stroked outlines, 1 draws filled shapes with a glow; any other value makes both draw
     * steps return without drawing.
     */
    private var mode: Int = 0
    private var defaultColor: Int = Color.argb(0xff, 0xaa, 0xb3, 0xc0)
    /**
     * Each step overwrites style, colour and strokeWidth, and the stroke width left over also
     * shrinks radius and shadeRadius.
     */
    private val paint: Paint = Paint()
    private val rect: RectF = RectF()

    internal val density: Float
        get() = this.resources.displayMetrics.density

    internal val centerX: Int
        get() = this.measuredWidth / 2

    internal val centerY: Int
        get() = this.measuredHeight / 2

    /**
     * Inner circle radius: 70% of half the shorter side, minus the stroke width. For a 200x100 px
     * view with a 2 px stroke, 50 - 2 = 48, and 48 * 0.7 = 33.6 truncates to 33.
     */
    internal val radius: Int
        get() {
            var radius = (if (measuredWidth > measuredHeight)
                measuredHeight / 2
            else
                measuredWidth / 2).toFloat()
            radius -= paint.strokeWidth
            return (radius * 0.7).toInt()
        }

    /**
     * Same base as radius without the 0.7 factor, so the mode 1 glow reaches past the inner
     * circle; 48 px in the example above.
     */
    internal val shadeRadius: Int
        get() {
            var radius = (if (measuredWidth > measuredHeight)
                measuredHeight / 2
            else
                measuredWidth / 2).toFloat()
            radius -= paint.strokeWidth
            return radius.toInt()
        }

    /**
     * Half-width of the bulb's arc box in integer pixels; a radius of 33 gives 33 * 3 / 8 = 12.
     */
    internal val dengIconRadius: Int
        get() = radius * 3 / 8

    constructor(context: Context) : super(context) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initPaint(context)
    }

    private fun initPaint(context: Context) {
        paint.isAntiAlias = true
    }

    /**
     * In mode 0 the stroke width is set before radius is read at the final drawCircle, so the ring
     * is sized with the stroke it is drawn with.
     */
    private fun drawRing(canvas: Canvas) {
        when (mode) {
            0 -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2 * density
                paint.color = defaultColor
            }
            1 -> {
                paint.style = Paint.Style.FILL
                paint.color = Color.WHITE

                val shadePaint = Paint()
                shadePaint.isAntiAlias = true
                // Because two stops sit at 0.7, the gradient is opaque white out to 70% of
                // shadeRadius, which is about radius, then drops to partial alpha and fades to
                // transparent at the edge.
                shadePaint.shader = RadialGradient(
                        centerX.toFloat(), centerY.toFloat(),
                        shadeRadius.toFloat(),
                        intArrayOf(
                                Color.argb(0xff, 0xff, 0xff, 0xff),
                                Color.argb(0x50, 0xff, 0xff, 0xff),
                                Color.argb(0, 0xff, 0xff, 0xff)
                        ),
                        floatArrayOf(0.7f, 0.7f, 1.0f),
                        Shader.TileMode.MIRROR
                )
                // The glow goes down first, so the filled disc drawn after the when lies on top of
                // its centre.
                canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), shadeRadius.toFloat(), shadePaint)
            }
            else -> return
        }
        canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), radius.toFloat(), paint)
    }

    private fun drawDengIcon(canvas: Canvas) {
        // Height of the first base segment, used to size the second one.
        val height: Float
        when (mode) {
            0 -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2 * density
                paint.color = color

                // bulb
                rect.left = (centerX - dengIconRadius).toFloat()
                rect.right = (centerX + dengIconRadius).toFloat()

                // y is how far a chord at half the radius lies from the circle's edge: r -
                // sqrt(r^2 - (r/2)^2), with r/2 as an integer division. For r = 33 this is 33 -
                // sqrt(1089 - 256) ≈ 4.14. It shifts the bulb down and spaces the segments.
                val y = radius.toFloat() - Math.sqrt((radius * radius - radius / 2 * (radius / 2)).toDouble()).toFloat()
                rect.top = (centerY - dengIconRadius * 2 + 2 * y).toFloat()
                rect.bottom = centerY + 2 * y
                // Starting at 120 degrees and sweeping 300 clockwise leaves a 60-degree gap
                // centred at the bottom, where the base segments sit.
                canvas.drawArc(rect, 120f, 300f, false, paint)

                // base segments, each narrower than the one above
                rect.left = (centerX - dengIconRadius / 2).toFloat()
                rect.right = (centerX + dengIconRadius / 2).toFloat()
                // The first segment starts y/2 above the bottom of the arc box, so it overlaps the
                // open end of the bulb.
                rect.top = rect.bottom - y / 2
                rect.bottom = rect.top + dengIconRadius / 4
                canvas.drawRoundRect(rect, 4 * density, 4 * density, paint)

                // Each later segment sits 4 dp below the one before, is 3 and then 2 dp narrower
                // on each side, and is three quarters as tall.
                height = rect.height()
                rect.top = rect.bottom + 4 * density
                rect.left += 3 * density
                rect.right -= 3 * density
                rect.bottom = rect.top + 3 * height / 4
                canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)

                val height2 = rect.height()
                rect.top = rect.bottom + 4 * density
                rect.left += 2 * density
                rect.right -= 2 * density
                // The third segment is only sized here; the drawRoundRect after the when draws it
                // for both modes.
                rect.bottom = rect.top + 3 * height2 / 4
            }
            1 -> {
                paint.style = Paint.Style.FILL
                paint.strokeWidth = 2 * density
                paint.color = color

                // bulb
                rect.left = (centerX - dengIconRadius).toFloat()
                rect.right = (centerX + dengIconRadius).toFloat()

                val y = radius.toFloat() - Math.sqrt((radius * radius - radius / 2 * (radius / 2)).toDouble()).toFloat()
                rect.top = (centerY - dengIconRadius * 2 + 2 * y).toFloat()
                rect.bottom = centerY + 2 * y
                canvas.drawArc(rect, 120f, 300f, false, paint)

                // base segments, each narrower than the one above
                rect.left = (centerX - dengIconRadius / 2).toFloat()
                rect.right = (centerX + dengIconRadius / 2).toFloat()
                // In the filled style the first segment reaches a full y into the bulb and is
                // twice as tall as in mode 0.
                rect.top = rect.bottom - y
                rect.bottom = rect.top + 2 * dengIconRadius / 4
                canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)

                height = rect.height()
                rect.top = rect.bottom + 3 * density
                rect.left += 3 * density
                rect.right -= 3 * density
                // Filled segments shrink to two thirds of the previous height and are spaced 3 dp
                // apart.
                rect.bottom = rect.top + 2 * height / 3
                canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)

                val height2 = rect.height()
                rect.top = rect.bottom + 3 * density
                rect.left += 2 * density
                rect.right -= 2 * density
                rect.bottom = rect.top + 2 * height2 / 3
            }
            else -> return
        }
        canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Skips drawing until the view has a measured width, because every size derived from it
        // would be zero or negative.
        if (measuredWidth > 0) {
            drawRing(canvas)
            drawDengIcon(canvas)
        }
    }

    /**
     * Switches to the filled style for good and asks for a redraw in the new bulb colour.
     */
    fun setColor(value: Int) {
        color = value
        mode = 1
        invalidate()
    }
}
