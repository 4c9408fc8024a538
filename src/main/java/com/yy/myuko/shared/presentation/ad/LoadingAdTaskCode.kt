package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import org.koin.mp.KoinPlatform

/**
 * The task whose reward ad is loading now ([AdTaskRewardRunner.loadingTaskCode]), as it changes;
 * null while none is, or when no runner is registered.
 */
@Composable
fun rememberLoadingAdTaskCode(): AdTaskCode? {
    val runner = remember { KoinPlatform.getKoin().getOrNull<AdTaskRewardRunner>() }
    return runner?.loadingTaskCode?.collectAsState()?.value
}
