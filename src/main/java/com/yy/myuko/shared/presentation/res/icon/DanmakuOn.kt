/*
 * Builds the DanmakuOn icon as an 18 by 18 vector from three filled paths drawn in order: a frame
 * and glyph in borderColor, then a white disc, then the same disc in iconColor on top. The frame
 * stops short of the lower-right corner, and the disc with a cut-out check mark sits in that gap.
 * Both brushes come from the caller, so each call builds a new ImageVector and nothing is cached.
 */
package com.yy.myuko.shared.presentation.res.icon

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Viewport and default size are both 18, so at the default size one path unit is one dp; drawing
 * the icon larger scales every coordinate by the same factor.
 */
fun AppIcons.DanmakuOn(borderColor: Brush, iconColor: Brush): ImageVector =
    ImageVector.Builder(
        name = "DanmakuOn",
        defaultWidth = 18.dp,
        defaultHeight = 18.dp,
        viewportWidth = 18f,
        viewportHeight = 18f
    ).apply {
        // First layer: the frame and every glyph subpath share this one path and brush, and the
        // two disc paths below paint over it.
        path(
            fill = borderColor,
            pathFillType = PathFillType.NonZero
        ) {
            // The frame is a single closed contour 1.35 units thick (outer right edge at 17.55,
            // inner at 16.2), so it draws as a band rather than a filled rectangle.
            moveTo(15.188f, 1.013f)
            curveTo(16.492f, 1.013f, 17.55f, 2.07f, 17.55f, 3.375f)
            // The right side ends at y = 9 in a half-round cap back to x = 16.2, which leaves the
            // lower-right corner open above the disc, whose top is at y ≈ 10.125.
            verticalLineTo(9.0f)
            curveTo(17.55f, 9.373f, 17.248f, 9.675f, 16.875f, 9.675f)
            curveTo(16.502f, 9.675f, 16.2f, 9.373f, 16.2f, 9.0f)
            verticalLineTo(3.375f)
            curveTo(16.2f, 2.816f, 15.747f, 2.362f, 15.188f, 2.362f)
            horizontalLineTo(2.813f)
            curveTo(2.253f, 2.362f, 1.8f, 2.816f, 1.8f, 3.375f)
            verticalLineTo(14.625f)
            curveTo(1.8f, 15.184f, 2.253f, 15.638f, 2.813f, 15.638f)
            // The bottom side likewise ends at x = 8.325 in a round cap, short of the disc's left
            // edge at x ≈ 10.125.
            horizontalLineTo(8.325f)
            curveTo(8.698f, 15.638f, 9.0f, 15.94f, 9.0f, 16.313f)
            curveTo(9.0f, 16.685f, 8.698f, 16.987f, 8.325f, 16.987f)
            horizontalLineTo(2.813f)
            curveTo(1.508f, 16.987f, 0.45f, 15.93f, 0.45f, 14.625f)
            verticalLineTo(3.375f)
            curveTo(0.45f, 2.07f, 1.508f, 1.013f, 2.813f, 1.013f)
            horizontalLineTo(15.188f)
            close()
            // From here to the end of this path the subpaths form the glyph inside the frame;
            // because they are separate closed contours in one NonZero path, each one's direction
            // decides whether it adds area or cuts a hole.
            moveTo(13.539f, 11.08f)
            curveTo(13.83f, 11.108f, 14.004f, 11.29f, 14.063f, 11.626f)
            curveTo(14.033f, 11.99f, 13.873f, 12.173f, 13.582f, 12.173f)
            horizontalLineTo(11.182f)
            verticalLineTo(13.601f)
            curveTo(11.153f, 13.88f, 10.964f, 14.034f, 10.615f, 14.063f)
            curveTo(10.38f, 14.045f, 10.218f, 13.979f, 10.129f, 13.863f)
            curveTo(10.179f, 12.855f, 10.609f, 11.947f, 11.278f, 11.278f)
            curveTo(11.347f, 11.209f, 11.42f, 11.144f, 11.494f, 11.08f)
            horizontalLineTo(13.539f)
            close()
            moveTo(6.425f, 4.36f)
            curveTo(7.036f, 4.304f, 7.312f, 4.598f, 7.254f, 5.242f)
            verticalLineTo(7.175f)
            curveTo(7.225f, 7.622f, 6.963f, 7.847f, 6.469f, 7.847f)
            horizontalLineTo(5.334f)
            curveTo(5.247f, 7.847f, 5.203f, 7.889f, 5.203f, 7.973f)
            lineTo(5.159f, 8.98f)
            curveTo(5.159f, 9.064f, 5.203f, 9.106f, 5.29f, 9.106f)
            horizontalLineTo(6.294f)
            curveTo(6.934f, 9.05f, 7.225f, 9.33f, 7.167f, 9.946f)
            verticalLineTo(11.711f)
            curveTo(7.167f, 12.299f, 7.095f, 12.747f, 6.949f, 13.055f)
            curveTo(6.687f, 13.615f, 5.901f, 13.811f, 4.592f, 13.643f)
            curveTo(4.214f, 13.587f, 4.024f, 13.377f, 4.024f, 13.013f)
            curveTo(4.083f, 12.705f, 4.287f, 12.551f, 4.636f, 12.551f)
            curveTo(5.625f, 12.719f, 6.09f, 12.537f, 6.032f, 12.005f)
            verticalLineTo(10.324f)
            curveTo(6.032f, 10.24f, 5.989f, 10.198f, 5.901f, 10.198f)
            horizontalLineTo(4.767f)
            curveTo(4.156f, 10.282f, 3.894f, 9.96f, 3.981f, 9.232f)
            lineTo(4.068f, 7.385f)
            curveTo(4.068f, 6.937f, 4.345f, 6.712f, 4.897f, 6.712f)
            horizontalLineTo(5.945f)
            curveTo(6.032f, 6.712f, 6.076f, 6.67f, 6.076f, 6.586f)
            verticalLineTo(5.62f)
            curveTo(6.047f, 5.564f, 6.003f, 5.522f, 5.945f, 5.494f)
            horizontalLineTo(4.505f)
            curveTo(4.127f, 5.494f, 3.938f, 5.312f, 3.938f, 4.948f)
            curveTo(3.967f, 4.584f, 4.171f, 4.388f, 4.549f, 4.36f)
            horizontalLineTo(6.425f)
            close()
            // This subpath's left end lies on an arc about 5.06 from the disc centre (14.063,
            // 14.063): for (9.974, 11.08), √(4.089² + 2.983²) ≈ 5.06.
            moveTo(9.974f, 11.08f)
            curveTo(9.729f, 11.415f, 9.524f, 11.782f, 9.366f, 12.173f)
            horizontalLineTo(7.865f)
            curveTo(7.516f, 12.173f, 7.342f, 11.99f, 7.342f, 11.626f)
            curveTo(7.342f, 11.29f, 7.516f, 11.108f, 7.865f, 11.08f)
            horizontalLineTo(9.974f)
            close()
            moveTo(8.694f, 3.982f)
            curveTo(9.043f, 3.87f, 9.32f, 3.968f, 9.523f, 4.276f)
            curveTo(9.698f, 4.612f, 9.887f, 5.018f, 10.091f, 5.494f)
            horizontalLineTo(11.182f)
            curveTo(11.385f, 5.102f, 11.589f, 4.71f, 11.793f, 4.318f)
            curveTo(11.938f, 4.01f, 12.186f, 3.912f, 12.535f, 4.024f)
            curveTo(12.884f, 4.192f, 13.0f, 4.43f, 12.884f, 4.738f)
            curveTo(12.767f, 4.99f, 12.637f, 5.242f, 12.491f, 5.494f)
            horizontalLineTo(12.797f)
            curveTo(13.321f, 5.522f, 13.597f, 5.816f, 13.626f, 6.376f)
            verticalLineTo(9.02f)
            // The curves from here to (10.048, 10.981) follow the same arc. For example, (10.483,
            // 10.483) is √(3.58² + 3.58²) ≈ 5.06 from the centre, which leaves a margin of about
            // 5.06 − 3.94 ≈ 1.12 between this edge and the disc.
            curveTo(13.217f, 9.055f, 12.823f, 9.138f, 12.447f, 9.265f)
            verticalLineTo(8.351f)
            horizontalLineTo(11.182f)
            verticalLineTo(9.4f)
            horizontalLineTo(12.088f)
            curveTo(11.484f, 9.657f, 10.94f, 10.027f, 10.483f, 10.483f)
            curveTo(10.328f, 10.639f, 10.182f, 10.805f, 10.048f, 10.981f)
            verticalLineTo(10.366f)
            horizontalLineTo(8.607f)
            curveTo(7.88f, 10.422f, 7.545f, 10.114f, 7.604f, 9.442f)
            verticalLineTo(6.376f)
            curveTo(7.575f, 5.788f, 7.851f, 5.494f, 8.433f, 5.494f)
            horizontalLineTo(8.782f)
            curveTo(8.695f, 5.326f, 8.578f, 5.074f, 8.433f, 4.738f)
            curveTo(8.258f, 4.43f, 8.345f, 4.178f, 8.694f, 3.982f)
            close()
            moveTo(13.433f, 10.175f)
            curveTo(13.279f, 10.321f, 13.036f, 10.383f, 12.699f, 10.367f)
            curveTo(12.934f, 10.281f, 13.179f, 10.216f, 13.433f, 10.175f)
            close()
            // This contour and the next two rectangles are traced counter-clockwise on screen,
            // with their bottom edges running left to right. That is opposite to the enclosing
            // contour above, which runs clockwise, so under NonZero they cut holes in it.
            moveTo(8.782f, 9.274f)
            curveTo(8.782f, 9.358f, 8.826f, 9.4f, 8.913f, 9.4f)
            horizontalLineTo(10.048f)
            verticalLineTo(8.351f)
            horizontalLineTo(8.782f)
            verticalLineTo(9.274f)
            close()
            moveTo(8.913f, 6.46f)
            curveTo(8.826f, 6.46f, 8.782f, 6.502f, 8.782f, 6.586f)
            verticalLineTo(7.511f)
            horizontalLineTo(10.048f)
            verticalLineTo(6.46f)
            horizontalLineTo(8.913f)
            close()
            moveTo(11.182f, 7.511f)
            horizontalLineTo(12.447f)
            verticalLineTo(6.586f)
            curveTo(12.418f, 6.53f, 12.374f, 6.488f, 12.316f, 6.46f)
            horizontalLineTo(11.182f)
            verticalLineTo(7.511f)
            close()
        }
        // White layer with the same disc and check as the iconColor path after it. It is drawn
        // first, so a translucent iconColor shows over white rather than over whatever is behind
        // the icon.
        path(
            fill = SolidColor(Color.White),
            pathFillType = PathFillType.NonZero
        )
        {
            // The disc is centred at (14.063, 14.063) with radius 18 − 14.063 ≈ 3.937, so it
            // touches the viewport's right and bottom edges. It is built from eight cubic
            // segments, one per eighth of the circle, and traced clockwise on screen.
            moveTo(14.063f, 10.125f)
            curveTo(15.15f, 10.125f, 16.134f, 10.566f, 16.846f, 11.279f)
            curveTo(17.559f, 11.991f, 18f, 12.975f, 18f, 14.063f)
            curveTo(18f, 15.15f, 17.559f, 16.134f, 16.846f, 16.846f)
            curveTo(16.134f, 17.559f, 15.15f, 18f, 14.063f, 18f)
            curveTo(12.975f, 18f, 11.991f, 17.559f, 11.279f, 16.846f)
            curveTo(10.566f, 16.134f, 10.125f, 15.15f, 10.125f, 14.063f)
            curveTo(10.125f, 12.975f, 10.566f, 11.991f, 11.279f, 11.279f)
            curveTo(11.991f, 10.566f, 12.975f, 10.125f, 14.063f, 10.125f)
            close()
            // The check contour runs counter-clockwise on screen (its top edge goes right to
            // left), opposite to the disc. Under NonZero the winding inside it sums to zero, so
            // the check stays unfilled and shows what lies behind the icon.
            moveTo(16.264f, 12.486f)
            curveTo(16.046f, 12.265f, 15.69f, 12.262f, 15.469f, 12.479f)
            lineTo(13.463f, 14.454f)
            lineTo(12.657f, 13.66f)
            curveTo(12.436f, 13.443f, 12.08f, 13.446f, 11.862f, 13.667f)
            curveTo(11.644f, 13.888f, 11.647f, 14.245f, 11.868f, 14.462f)
            lineTo(13.068f, 15.643f)
            curveTo(13.287f, 15.859f, 13.638f, 15.859f, 13.857f, 15.643f)
            lineTo(16.258f, 13.281f)
            curveTo(16.479f, 13.064f, 16.482f, 12.707f, 16.264f, 12.486f)
            close()
        }
        // Top layer: the disc and check with coordinates identical to the white path. An edit to
        // either of these two paths has to be copied to the other, or white will show at the
        // edges.
        path(
            fill = iconColor,
            pathFillType = PathFillType.NonZero
        ) {
            moveTo(14.063f, 10.125f)
            curveTo(15.15f, 10.125f, 16.134f, 10.566f, 16.846f, 11.279f)
            curveTo(17.559f, 11.991f, 18f, 12.975f, 18f, 14.063f)
            curveTo(18f, 15.15f, 17.559f, 16.134f, 16.846f, 16.846f)
            curveTo(16.134f, 17.559f, 15.15f, 18f, 14.063f, 18f)
            curveTo(12.975f, 18f, 11.991f, 17.559f, 11.279f, 16.846f)
            curveTo(10.566f, 16.134f, 10.125f, 15.15f, 10.125f, 14.063f)
            curveTo(10.125f, 12.975f, 10.566f, 11.991f, 11.279f, 11.279f)
            curveTo(11.991f, 10.566f, 12.975f, 10.125f, 14.063f, 10.125f)
            close()
            moveTo(16.264f, 12.486f)
            curveTo(16.046f, 12.265f, 15.69f, 12.262f, 15.469f, 12.479f)
            lineTo(13.463f, 14.454f)
            lineTo(12.657f, 13.66f)
            curveTo(12.436f, 13.443f, 12.08f, 13.446f, 11.862f, 13.667f)
            curveTo(11.644f, 13.888f, 11.647f, 14.245f, 11.868f, 14.462f)
            lineTo(13.068f, 15.643f)
            curveTo(13.287f, 15.859f, 13.638f, 15.859f, 13.857f, 15.643f)
            lineTo(16.258f, 13.281f)
            curveTo(16.479f, 13.064f, 16.482f, 12.707f, 16.264f, 12.486f)
            close()
        }
    }.build()
