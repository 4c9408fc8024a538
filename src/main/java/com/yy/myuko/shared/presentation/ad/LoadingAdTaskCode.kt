package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/** The task whose reward ad [AdTaskRewardRunner] is loading now; null when none is (or no runner is registered). */
@Composable
fun rememberLoadingAdTaskCode(): AdTaskCode? {
    val loading: StateFlow<AdTaskCode?> = remember {
        KoinPlatform.getKoin().getOrNull<AdTaskRewardRunner>()?.loadingTaskCode ?: MutableStateFlow(null)
    }
    return loading.collectAsState().value
}
