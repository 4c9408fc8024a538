/*
 * Turns a stream of download task lists into the text for the cache storage footer and shows that
 * text centred. Each list is reduced to a sample holding the used bytes and whether any part is
 * downloading. Samples are filtered so that, during a download, only changes across a whole
 * mebibyte pass through. Each sample that passes calls availableSpace to get the free space, is
 * formatted, and is dropped if the text matches the previous one.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.yy.myuko.business.videodownload.persistence.VideoTaskWithParts
import com.yy.myuko.core.io.FileSize
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.SingleText

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** 居中显示的缓存存储占用与可用空间文本。 */
@Composable
fun CacheStorageFooter(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = MyukoTheme.paddings.small),
        contentAlignment = Alignment.Center,
    ) {
        SingleText(
            text = text,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            style = MyukoTheme.typography.labelSmall,
        )
    }
}

/**
 * A negative used value is shown as zero. The free-space part is left out when availableBytes is
 * null, zero, negative or Long.MAX_VALUE, so the result is then only the used text.
 */
fun cacheStorageFooterText(usedBytes: Long, availableBytes: Long?): String {
    val usedText = "已使用 ${with(FileSize) { usedBytes.coerceAtLeast(0L).bytes }}"
    val availableText = availableBytes
        ?.takeIf { it > 0L && it != Long.MAX_VALUE }
        ?.let { available -> "剩余 ${with(FileSize) { available.bytes }}" }
    return if (availableText == null) usedText else "$usedText · $availableText"
}

fun Flow<List<VideoTaskWithParts>>.cacheStorageFooterTexts(
    availableSpace: suspend () -> Long?,
): Flow<String> =
    map { tasks ->
        CacheUsedSample(
            usedBytes = cacheUsedBytes(tasks),
            transferring = tasks.any { task -> task.parts.any { it.status == "DOWNLOADING" } },
        )
    }
        // 传输中只在占用跨越 1 MiB 边界时才更新，避免频繁刷新。
        .distinctUntilChanged { old, new ->
            if (new.transferring) {
                // Integer division compares mebibyte buckets. For example, 1,500,000 and 2,000,000
                // both give 1, so the second sample is skipped, while 2,100,000 gives 2 and is
                // emitted. Only the new sample's transferring flag picks the rule.
                old.usedBytes / 1_048_576L == new.usedBytes / 1_048_576L
            } else {
                // Once nothing is downloading, any byte difference passes, so the final exact
                // total is shown.
                old.usedBytes == new.usedBytes
            }
        }
        .map { sample -> cacheStorageFooterText(sample.usedBytes, availableSpace()) }
        .distinctUntilChanged()

private data class CacheUsedSample(val usedBytes: Long, val transferring: Boolean)

/**
 * Cancelled parts add nothing. Completed parts add the larger of totalBytes and the downloaded
 * bytes clamped at zero; for example, a total of 100 with 120 downloaded adds 120. All other
 * statuses add the downloaded bytes clamped at zero.
 */
fun cacheUsedBytes(tasks: List<VideoTaskWithParts>): Long =
    tasks.sumOf { task ->
        task.parts.sumOf { part ->
            when (part.status) {
                "CANCELLED" -> 0L
                "COMPLETED" -> maxOf(part.totalBytes, maxOf(part.downloadedBytes, 0L))
                else -> part.downloadedBytes.coerceAtLeast(0L)
            }
        }
    }
