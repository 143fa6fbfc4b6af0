package ru.ralvevex.pos

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws a fixed star print illustration that fills whatever DrawScope it is given.
 */
object VenueStarPrintLambda : Function1<DrawScope, Unit> {
    override operator fun invoke(scope: DrawScope) {
        // The drawing is laid out on a 400 x 340 canvas, centred and scaled to fit.
        val scale = min(scope.size.width / 400f, scope.size.height / 340f)
        scope.withTransform({
            // Centres the 400 x 340 design: an 800 x 680 canvas gives scale 2 and a zero
            // translation.
            translate(center.x - 200f * scale, center.y - 170f * scale)
            this.scale(scale, scale, Offset.Zero)
        }) {
            // Floor shadow under the printed sheet.
            scope.drawOval(
                Ink,
                Offset(91f, 308f),
                Size(218f, 12f),
            )

            // Eight-pointed star outline, drawn in offset layers from the back
            // to the front so the sheet looks thick.
            val star = Path()
            // Each of the eight points adds two tips at radius 139 (y = ±32) and one inner corner,
            // stepping 45 degrees from -15.
            repeat(8) { point ->
                val angle = ((point * 45 - 15) * PI) / 180.0
                star.vertex(angle, 139f, -32f, first = point == 0)
                star.vertex(angle, 139f, 32f)
                star.vertex(angle, 77.25f, 32f)
            }
            star.close()
            // Layer 19 is drawn first, at (-14.82, 16.72). Only layer 0 is filled with Paper, so
            // the darker layers behind it show as thickness.
            for (layer in 19 downTo 0) {
                val dx = -layer * 0.78f
                val dy = layer * 0.88f
                scope.translate(dx, dy) {
                    scope.drawPath(star, if (layer == 0) Paper else Ink)
                    scope.drawPath(
                        star,
                        Ink,
                        style = Stroke(width = 4f, join = StrokeJoin.Round),
                    )
                }
            }

            // Two ovals and an arc on the front sheet, tilted about the star centre.
            scope.withTransform({ rotate(-15f, Offset(207f, 147f)) }) {
                listOf(190f, 224f).forEach { centreX ->
                    scope.drawOval(Ink, Offset(centreX - 6f, 116f), Size(12f, 28f))
                }
                scope.drawArc(
                    Ink,
                    18f,
                    144f,
                    false,
                    Offset(171f, 122f),
                    Size(72f, 59f),
                    style = Stroke(width = 5f, cap = StrokeCap.Round),
                )
            }

            glint(scope, 49f, 80f, 26f)
            glint(scope, 353f, 243f, 30f)
            glint(scope, 377f, 210f, 13f)
        }
    }

    // Adds the point (x, y) rotated by angle about the star centre (207, 147).
    private fun Path.vertex(
        angle: Double,
        x: Float,
        y: Float,
        first: Boolean = false,
    ) {
        // Standard 2D rotation, then a shift to the star centre (207, 147).
        val rotatedX = (x * cos(angle) - y * sin(angle)).toFloat() + 207f
        val rotatedY = (x * sin(angle) + y * cos(angle)).toFloat() + 147f
        if (first) moveTo(rotatedX, rotatedY) else lineTo(rotatedX, rotatedY)
    }

    private fun glint(scope: DrawScope, x: Float, y: Float, size: Float) {
        // Four-point sparkle made of quadratic curves bent through the centre.
        val glint = Path()
        glint.moveTo(x, y - size)
        // Using the centre as the control point bends each arm inward. Horizontal arms are 0.8 of
        // the vertical ones.
        glint.quadraticBezierTo(x, y, x + size * 0.8f, y)
        glint.quadraticBezierTo(x, y, x, y + size)
        glint.quadraticBezierTo(x, y, x - size * 0.8f, y)
        glint.quadraticBezierTo(x, y, x, y - size)
        scope.drawPath(glint, Ink)
    }
}
