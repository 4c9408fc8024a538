/*
 * Renders an ad danmaku as a self-drawn convoy: a leader disc, ropes, a billboard holding a badge
 * and the ad text, then trailing follower texts. AdDanmakuConvoyItem measures the texts once per
 * ad, density and style, hands the widths to layoutAdConvoy for pixel positions, and sizes a
 * Spacer to the result. drawConvoy then paints into that Spacer from the remembered PaintedConvoy,
 * delegating the leader to style.drawLeader, for which drawDefaultConvoyLeader is a ready-made
 * painter. Layout and drawing share the row height and the billboard's 8dp inner padding, so
 * changing either on only one side misaligns the text.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.feature.danmaku.convoy.DanmakuConvoyLayout
import kotlin.math.max

/** 广告列车的金色（默认 leader 圆盘的底色）。 */
val AD_CONVOY_GOLD = Color(0xFFF5C542)

/**
 * Lower bound only: the real row height grows to fit the main text plus 4dp.
 */
private val AD_CONVOY_ROW_HEIGHT = 28.dp

/** Where the convoy's parts sit, in px: [leader] and [billboard] on row 0, [followers] behind them. */
data class AdConvoyLayout(
    val leader: AdConvoyCell,
    val billboard: AdConvoyCell,
    val followers: List<AdConvoyCell>,
    val rows: Int,
    val width: Float,
    val height: Float,
)

/** A measured convoy: its layout and the texts drawn into it. */
private class PaintedConvoy(
    val layout: AdConvoyLayout,
    val text: TextLayoutResult,
    val badge: TextLayoutResult,
    val followers: List<TextLayoutResult>,
    val badgePadH: Float,
    val badgeGap: Float,
    val rowHeight: Float,
)
/**
 * Spacing between leader and billboard, billboard and first follower, and between followers,
 * converted at the capped density.
 */
private val AD_CONVOY_GAP = 12.dp

/** 广告巨型弹幕：自绘一列车（leader → 细绳 → 广告牌 → 挂车弹幕）。 */
@Composable
fun AdDanmakuConvoyItem(
    ad: AdDanmaku,
    modifier: Modifier = Modifier,
    style: AdConvoyStyle = AdConvoyStyle.Default,
) {
    // Measurements are kept in the remembered PaintedConvoy, so the measurer's own cache is turned
    // off.
    val measurer = rememberTextMeasurer(cacheSize = 0)
    // The same capped density is used for text measuring, every dp-to-px conversion here and the
    // px-to-dp sizing below, so the layout and the Spacer agree.
    val density = capAdDanmakuDensity(LocalDensity.current)

    // Measuring and layout rerun only when the ad, density or style changes, not on every
    // recomposition.
    val painted = remember(ad, density, style) {
        val mainStyle = TextStyle(color = style.billboardText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        val badgeStyle = TextStyle(color = style.badgeColor, fontSize = 10.sp, fontWeight = FontWeight.Medium)
        val followerStyle = TextStyle(
            color = style.followerText,
            fontSize = 14.sp,
            shadow = Shadow(color = Color.Black, blurRadius = 3f),
        )
        val text = measurer.measure(
            text = ad.text,
            style = mainStyle,
            softWrap = false,
            maxLines = 1,
            density = density,
        )
        val badge = measurer.measure(
            text = "广告",
            style = badgeStyle,
            softWrap = false,
            maxLines = 1,
            density = density,
        )
        val followers = ad.followers.map {
            measurer.measure(text = it, style = followerStyle, softWrap = false, maxLines = 1, density = density)
        }
        // Widths are keyed by text for the measure callback; duplicate texts map to one entry,
        // which is harmless because equal text in one style measures equally.
        val followerWidths = ad.followers.indices.associate {
            ad.followers[it] to followers[it].size.width.toFloat()
        }
        val badgePadH = with(density) { 3.dp.toPx() }
        val badgeGap = with(density) { 6.dp.toPx() }
        // For example, at density 1 with a 20px-tall main text: max(28, 24) = 28px per row.
        val rowHeight = max(with(density) { AD_CONVOY_ROW_HEIGHT.toPx() }, text.size.height + with(density) { 4.dp.toPx() })
        val badgeWidth = badge.size.width + 2 * badgePadH
        // For example, a 20px badge with 3px padding is 26px wide; plus 6px gap and 100px text
        // gives 132, and layoutAdConvoy adds 8px on each side for a 148px billboard.
        val billboardTextWidth = badgeWidth + badgeGap + text.size.width
        val layout = layoutAdConvoy(
            measure = { followerWidths.getValue(it) },
            followers = ad.followers,
            leaderWidth = rowHeight,
            billboardTextWidth = billboardTextWidth,
            billboardPadding = with(density) { 8.dp.toPx() },
            gap = with(density) { AD_CONVOY_GAP.toPx() },
            rowHeight = rowHeight,
        )
        PaintedConvoy(layout, text, badge, followers, badgePadH, badgeGap, rowHeight)
    }

    // Converting the layout's px back to dp with the same density gives the Spacer exactly the
    // laid-out pixel size.
    val widthDp = with(density) { painted.layout.width.toDp() }
    val heightDp = with(density) { painted.layout.height.toDp() }
    Spacer(
        modifier
            .testTag("danmaku_ad_convoy")
            .size(widthDp, heightDp)
            .drawBehind { drawConvoy(this, painted, style) },
    )
}

/** 在本项尺寸的画布上画列车。 */
private fun drawConvoy(scope: DrawScope, painted: PaintedConvoy, style: AdConvoyStyle) = with(scope) {
    val l = painted.layout
    val rowH = painted.rowHeight

    // leader：由 style.drawLeader 画在四周内缩后的 leader 盒里（原点为盒左上角）。
    val leaderPad = 2.dp.toPx()
    // The leader box is inset by 2dp on every side; drawLeader sees a local origin at the inset
    // box's top-left.
    translate(left = l.leader.offsetX + leaderPad, top = leaderPad) {
        style.drawLeader(this, Size(l.leader.width - leaderPad * 2, rowH - leaderPad * 2))
    }

    // 细绳：从 leader 右缘中点斜拉到广告牌左缘的上、下两处。
    val ropeAnchor = Offset(l.leader.offsetX + l.leader.width - leaderPad, rowH / 2f)
    val ropeWidth = 1.5f.dp.toPx()
    // Both ropes start at the leader's inset right edge, mid-row, and end on the billboard's left
    // edge 20% in from its top and bottom.
    drawLine(
        style.ropeColor, ropeAnchor, Offset(l.billboard.offsetX, leaderPad + rowH * 0.2f),
        ropeWidth, cap = StrokeCap.Round,
    )
    drawLine(
        style.ropeColor, ropeAnchor, Offset(l.billboard.offsetX, rowH - leaderPad - rowH * 0.2f),
        ropeWidth, cap = StrokeCap.Round,
    )

    // billboard 牌子 + 「广告」徽章 + 主文字。
    val bbRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
    drawRoundRect(
        style.billboardFill,
        topLeft = Offset(l.billboard.offsetX, leaderPad),
        size = Size(l.billboard.width, rowH - leaderPad - leaderPad),
        cornerRadius = bbRadius,
    )
    drawRoundRect(
        style.billboardBorder,
        topLeft = Offset(l.billboard.offsetX, leaderPad),
        size = Size(l.billboard.width, rowH - leaderPad - leaderPad),
        cornerRadius = bbRadius,
        style = Stroke(width = 1.5f.dp.toPx()),
    )
    // The 8dp offset must equal the billboardPadding passed to layoutAdConvoy, or the badge and
    // text drift inside the billboard.
    val badgeLeft = l.billboard.offsetX + 8.dp.toPx()
    val badgeWidth = painted.badge.size.width + painted.badgePadH * 2
    val badgeHeight = painted.badge.size.height.toFloat()
    // The badge box is exactly as tall as the badge text and is centred vertically in row 0.
    val badgeTop = (rowH - badgeHeight) / 2f
    drawRoundRect(
        style.badgeColor.copy(alpha = 0.8f),
        topLeft = Offset(badgeLeft, badgeTop),
        size = Size(badgeWidth, badgeHeight),
        cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
        style = Stroke(width = 1.dp.toPx()),
    )
    // The badge text sits inside the outline, shifted right by the horizontal padding and sharing
    // the box's top.
    drawText(painted.badge, topLeft = Offset(badgeLeft + painted.badgePadH, badgeTop))
    val textLeft = badgeLeft + (badgeWidth + painted.badgeGap)
    // The main text starts one badgeGap after the badge outline and is centred in row 0.
    drawText(painted.text, topLeft = Offset(textLeft, (rowH - painted.text.size.height) / 2f))

    // 车厢：每个槽 = 一格挂车，小字带黑色阴影，在所在行内垂直居中。
    l.followers.forEachIndexed { i, cell ->
        val result = painted.followers[i]
        // painted.followers and l.followers share the order of ad.followers, so index i pairs each
        // text with its slot; for example row 1, rowH 28, text height 18 gives y = 28 + 5 = 33.
        val y = cell.row * rowH + (rowH - result.size.height) / 2f
        drawText(result, topLeft = Offset(cell.offsetX, y))
    }
}

/** 默认 leader：金色圆盘 + 深棕描边 + 白色箭头（画在原点为 leader 盒左上角的坐标系里）。 */
fun DrawScope.drawDefaultConvoyLeader(size: Size) {
    // The disc fills the shorter side of the box, so a non-square box still gets a round leader.
    val radius = size.minDimension / 2f
    val center = Offset(x = size.width / 2f, y = size.height / 2f)
    drawCircle(AD_CONVOY_GOLD, radius, center)
    drawCircle(Color(0xFF8A5A00), radius, center, style = Stroke(width = radius * 0.12f))
    // 白色箭头：尖端朝左。
    val fg = Color.White
    val path = Path().apply {
        // Seven-point arrow: the tip sits 0.5r left of centre, the head spans ±0.5r at 0.15r, and
        // the shaft spans ±0.18r out to 0.55r.
        moveTo(center.x - radius * 0.5f, center.y)
        lineTo(center.x + radius * 0.15f, center.y - radius * 0.5f)
        lineTo(center.x + radius * 0.15f, center.y - radius * 0.18f)
        lineTo(center.x + radius * 0.55f, center.y - radius * 0.18f)
        lineTo(center.x + radius * 0.55f, center.y + radius * 0.18f)
        lineTo(center.x + radius * 0.15f, center.y + radius * 0.18f)
        lineTo(center.x + radius * 0.15f, center.y + radius * 0.5f)
        close()
    }
    drawPath(path, fg)
}

/**
 * 车厢布局纯函数：leader 在最左，广告牌紧随其后，挂车由 [DanmakuConvoyLayout.crowd] 排在广告牌之后；
 * 绳索由渲染处连线，这里只给框位置。
 */
fun layoutAdConvoy(
    measure: (String) -> Float,
    followers: List<String>,
    leaderWidth: Float,
    billboardTextWidth: Float,
    billboardPadding: Float,
    gap: Float,
    rowHeight: Float,
): AdConvoyLayout {
    val leader = AdConvoyCell(0f, leaderWidth, 0)
    val billboardWidth = billboardTextWidth + billboardPadding * 2
    val billboard = AdConvoyCell(
        leaderWidth + gap,
        billboardWidth,
        0,
    )
    // 超过 5 条挂车时排成两行。
    val crowdThreshold = 5
    // For example, 5 followers stay on one row, while 6 split into two rows and double the height.
    val followerRows = if (followers.size > crowdThreshold) 2 else 1
    val billboardRight = billboard.offsetX + billboard.width
    val followerStartX = billboardRight + gap
    // crowd fills these slots in place, one per follower in list order, and returns the horizontal
    // extent the followers use.
    val slots = Array(followers.size) { DanmakuConvoyLayout.Slot() }
    val followerExtent = DanmakuConvoyLayout.crowd(
        measure,
        followers,
        followerRows,
        gap,
        followerStartX,
        slots,
    )
    // With no followers, the width ends at the billboard's right edge.
    val contentWidth = if (followers.isEmpty()) {
        billboardRight
    } else {
        // For example, leader 28, gap 12 and billboard 148 put the billboard at 40–188 and
        // followers at 200; an extent of 150 gives max(188, 338) = 338.
        max(billboardRight, followerStartX + followerExtent - gap)
    }
    return AdConvoyLayout(
        leader,
        billboard,
        slots.map { AdConvoyCell(it.offsetX, it.width, it.row) },
        followerRows,
        contentWidth,
        rowHeight * followerRows,
    )
}
