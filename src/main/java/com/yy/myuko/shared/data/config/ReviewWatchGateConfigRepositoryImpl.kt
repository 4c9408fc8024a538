/*
 * Publishes the review watch gate config as a cold flow: each collector first gets the cached
 * value or the default, then the freshly fetched one.
 */
package com.yy.myuko.shared.data.config

import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.domain.review.ReviewWatchGateConfig
import com.yy.myuko.shared.domain.review.ReviewWatchGateConfigRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

class ReviewWatchGateConfigRepositoryImpl(private val api: ClientConfigApi) : ReviewWatchGateConfigRepository {
    override val config: Flow<ReviewWatchGateConfig> = flow {
        emit(api.resolveCachedOrNull()?.let(ReviewWatchGateConfig::fromConfigs) ?: ReviewWatchGateConfig.Default)
        // When the fetch fails, only the first value is emitted; distinctUntilChanged drops the
        // second value when it equals the first.
        api.fetchConfig()?.let { emit(ReviewWatchGateConfig.fromConfigs(it)) }
    }.distinctUntilChanged()
}
