package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playback.DecodeCapability
import com.yy.myuko.shared.domain.playback.model.parseQualityRank
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import org.koin.mp.KoinPlatform

/** Whether [quality] is more than this device decodes smoothly. */
fun isTooHeavy(capability: DecodeCapability, quality: VideoQualityUi): Boolean {
    val rank = parseQualityRank(quality.code)
    return rank > 0 && capability.isTooHeavy(rank)
}

/**
 * The quality to fall back to when [current] is too heavy: the best of [options] below it that
 * the device manages, else the lowest option, else [current] itself.
 */
fun smoothAlternative(
    current: VideoQualityUi,
    options: List<VideoQualityUi>,
    capability: DecodeCapability,
): VideoQualityUi {
    val currentRank = parseQualityRank(current.code)
    val lower = options.filter { parseQualityRank(it.code) in 1 until currentRank }
    return lower.filterNot { isTooHeavy(capability, it) }.maxByOrNull { parseQualityRank(it.code) }
        ?: lower.minByOrNull { parseQualityRank(it.code) }
        ?: current
}

/** The device's decode capability from Koin; unlimited when none is bound. */
@Composable
fun rememberDecodeCapability(): DecodeCapability = remember {
    KoinPlatform.getKoinOrNull()?.getOrNull<DecodeCapability>() ?: DecodeCapability.unlimited
}

/** The "可能卡顿" tag after a quality the device may not decode smoothly. */
@Composable
fun TooHeavyQualityTag(modifier: Modifier = Modifier) {
    Text(
        text = "可能卡顿",
        modifier = modifier
            .clip(MyukoTheme.shapes.small)
            .background(MyukoTheme.colorScheme.warningColor.copy(alpha = 0.15f))
            .padding(horizontal = 4.dp),
        color = MyukoTheme.colorScheme.warningColor,
        style = MyukoTheme.typography.labelSmall,
    )
}
