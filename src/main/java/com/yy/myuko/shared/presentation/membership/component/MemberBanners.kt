/*
 * Shared pieces for membership banners: reading the current membership, formatting expiry days,
 * banner grounds and their text colours, and the banner, label, badge, capsule and emblem
 * composables. MembershipGuideBanner combines them. It takes colours from the member's level, or
 * the entry colours for a non-member, and builds a Dark surface. It then fills a MemberPromoBanner
 * with a title, an optional subtitle and a forward label. Each piece draws with the MemberColors
 * of a level.
 */
package com.yy.myuko.shared.presentation.membership.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.BenefitIconLayer
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.presentation.membership.displayMembershipLabel
import com.yy.myuko.shared.presentation.membership.theme.MemberColors
import com.yy.myuko.shared.presentation.membership.theme.memberDarkCardBackground
import com.yy.myuko.shared.presentation.membership.theme.rememberMemberColors
import com.yy.myuko.shared.presentation.membership.theme.rememberEntryMemberColors
import com.yy.myuko.shared.presentation.membership.theme.rememberMemberColorsOrNull
import com.yy.myuko.shared.presentation.membership.theme.toHorizontalBrush
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.widget.SingleText
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.mp.KoinPlatform

/** The signed-in user's membership as the repository holds it; null until known or when not [enabled]. */
@Composable
fun rememberCurrentMembership(enabled: Boolean = true): CurrentMembership? {
    // Keyed on enabled. When disabled, or when Koin or the repository is missing, the null falls
    // through to a remembered flow holding null, so there is a flow to collect in every case.
    val flow = remember(enabled) {
        if (!enabled) null
        else runCatching { KoinPlatform.getKoinOrNull()?.getOrNull<MembershipRepository>() }.getOrNull()?.currentMembership
    } ?: remember { MutableStateFlow<CurrentMembership?>(null) }
    // Collection runs only while the lifecycle is at least started.
    val membership by flow.collectAsStateWithLifecycle()
    return membership
}

/** A membership expiry day, yyyy-MM-dd in the local time zone. */
fun formatMemberExpireDate(instant: Instant): String {
    val date = instant.toLocalDateTime(TimeZone.currentSystemDefault()).date
    // month.ordinal is zero-based, hence the plus one; month and day are padded to two digits, so
    // ordinal 2 with day 5 gives -03-05.
    return "${date.year}-${(date.month.ordinal + 1).toString().padStart(2, '0')}-${date.day.toString().padStart(2, '0')}"
}

/** The ground of a member banner: [Dark] card, or a [Tonal] tint of the level's colours. */
sealed interface MemberBannerSurface {
    val colors: MemberColors

    data class Dark(override val colors: MemberColors) : MemberBannerSurface
    data class Tonal(override val colors: MemberColors) : MemberBannerSurface

    fun titleColor(): Color = when (this) {
        is Dark -> colors.labelBg
        is Tonal -> colors.textButtonPrimary
    }

    /**
     * Dark subtitles use the title colour at 60% alpha.
     */
    fun subtitleColor(): Color = when (this) {
        is Dark -> colors.labelBg.copy(alpha = 0.6f)
        is Tonal -> colors.textButtonSecondary
    }
}

/**
 * These top-level functions simply forward to the surface's own methods.
 */
fun titleColor(surface: MemberBannerSurface): Color = surface.titleColor()

fun subtitleColor(surface: MemberBannerSurface): Color = surface.subtitleColor()

/**
 * A member promotion banner: [content] in a row on its [surface] (callers also name it [style] or
 * [background]); clickable when [onClick] is given and [enabled].
 */
@Composable
fun MemberPromoBanner(
    modifier: Modifier = Modifier,
    surface: MemberBannerSurface? = null,
    style: MemberBannerSurface? = null,
    background: MemberBannerSurface? = null,
    shape: Shape = MyukoTheme.shapes.smallMedium,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    contentPaddings: PaddingValues = contentPadding,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The first non-null of surface, style and background is used; if all three are null,
    // requireNotNull throws IllegalArgumentException.
    val ground = requireNotNull(surface ?: style ?: background)
    // Dark uses the dark card background; Tonal paints the level's border-container colours as a
    // horizontal brush.
    val groundModifier = when (ground) {
        is MemberBannerSurface.Dark -> Modifier.memberDarkCardBackground(ground.colors)
        is MemberBannerSurface.Tonal -> Modifier.background(ground.colors.borderContainerBg.toHorizontalBrush())
    }
    // The clip comes first, so the ground and the click area stay inside the shape.
    // contentPaddings comes last, so the padding lies inside the clickable area.
    Row(
        modifier.clip(shape).then(groundModifier)
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .padding(contentPaddings),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

val memberForwardLabelGap: Dp = 2.dp
val memberForwardLabelArrowSize: Dp = 16.dp

@Composable
fun memberForwardLabelTextStyle(): TextStyle = MyukoTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)

/** "立即前往" with an arrow, at the end of a member banner. */
@Composable
fun MemberForwardLabel(color: Color, modifier: Modifier = Modifier) =
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(memberForwardLabelGap), verticalAlignment = Alignment.CenterVertically) {
        SingleText("立即前往", color = color, style = memberForwardLabelTextStyle())
        Icon(AppIcons.ArrowRightSmall, contentDescription = null, tint = color, modifier = Modifier.size(memberForwardLabelArrowSize))
    }

/** The label of a member level in its colours, beside a user's name. */
@Composable
fun MemberBadge(level: MembershipLevel, modifier: Modifier = Modifier) {
    // A level without a display label draws no badge.
    val label = level.displayMembershipLabel() ?: return
    val colors = level.rememberMemberColors()
    SingleText(
        label,
        modifier.background(colors.buttonIconLabelBorder.toHorizontalBrush(), CircleShape).padding(horizontal = 6.dp, vertical = 1.dp),
        color = colors.buttonText,
        style = MyukoTheme.typography.labelSmall,
    )
}

/** The "me" page card: the member's level and expiry, or an invitation to join. */
@Composable
fun MembershipGuideBanner(membership: CurrentMembership?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Only Active and Expired carry a level; any other state, null included, is treated as a
    // non-member.
    val level = when (membership) {
        is CurrentMembership.Active -> membership.level
        is CurrentMembership.Expired -> membership.level
        else -> null
    }
    // A non-member's invitation takes the entry colours (the catalog's first paid level).
    val colors = rememberMemberColorsOrNull(level) ?: rememberEntryMemberColors() ?: return
    val surface = MemberBannerSurface.Dark(colors)
    MemberPromoBanner(modifier = modifier.fillMaxWidth(), surface = surface, onClick = onClick) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // An Active member whose level has no label falls back to "会员".
            SingleText(
                when (membership) {
                    is CurrentMembership.Active -> level?.displayMembershipLabel() ?: "会员"
                    is CurrentMembership.Expired -> "会员已过期"
                    else -> "开通会员"
                },
                color = surface.titleColor(), style = MyukoTheme.typography.bodyMedium,
            )
            // An Active member without an expireTime, and any non-member, get no subtitle line.
            val sub = when (membership) {
                is CurrentMembership.Active -> membership.expireTime?.let { "有效期至 ${formatMemberExpireDate(it)}" }
                is CurrentMembership.Expired -> "续费恢复会员权益"
                else -> null
            }
            if (sub != null) SingleText(sub, color = surface.subtitleColor(), style = MyukoTheme.typography.bodySmall)
        }
        MemberForwardLabel(surface.titleColor())
    }
}

/** The look of a [MemberCapsuleButton]: the level's gradient. */
sealed interface MemberCapsuleStyle {
    data class Gradient(val colors: MemberColors) : MemberCapsuleStyle
}

/** A capsule button in a member banner. */
@Composable
fun MemberCapsuleButton(
    text: String,
    style: MemberCapsuleStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Gradient is the only variant declared here; the cast reads its colours.
    val colors = (style as MemberCapsuleStyle.Gradient).colors
    // A disabled button keeps its gradient and dims only the text to 50% alpha.
    SingleText(
        text,
        modifier.clip(CircleShape).background(colors.buttonIconLabelBorder.toHorizontalBrush())
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        color = if (enabled) colors.buttonText else colors.buttonText.copy(alpha = 0.5f),
        style = MyukoTheme.typography.bodySmall,
    )
}

/** A level's emblem drawn from its layers in the level's colours; an empty box of [fallbackSize] when it has none. */
@Composable
fun MemberEmblemImage(
    emblemMark: List<BenefitIconLayer>,
    colors: MemberColors?,
    modifier: Modifier = Modifier,
    fallbackSize: Dp = 24.dp,
) {
    // Both branches size to fallbackSize, so the emblem and its placeholder take the same space.
    if (emblemMark.isEmpty()) {
        Box(modifier.size(fallbackSize))
    } else {
        // When colors is null, orEmpty gives empty tint stops.
        BenefitIcon(layers = emblemMark, memberTintStops = colors?.textIcon.orEmpty(), modifier = modifier.size(fallbackSize))
    }
}
