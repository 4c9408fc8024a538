package com.yy.myuko.feature.videoplayer.data

import kotlinx.coroutines.flow.Flow
import org.openani.mediamp.features.Feature
import org.openani.mediamp.features.FeatureKey

/** Download speed in bytes per second; -1 when unknown. */
interface DownloadSpeed : Feature {
    val speedBps: Flow<Long>

    companion object Key : FeatureKey<DownloadSpeed>
}
