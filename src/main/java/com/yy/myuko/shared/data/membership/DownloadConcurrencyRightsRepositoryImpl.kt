/*
 * Fetches and changes the user's download concurrency setting through two semantic operations,
 * mapping the API models to domain types. fetch sends an empty JSON object and copies options,
 * limits and the level code across unchanged. select sends the chosen value and reports either the
 * accepted selection or the server's current maximum. When the server omits currentMax or
 * selected, they default to 1.
 */
package com.yy.myuko.shared.data.membership

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyOption
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRights
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRightsRepository
import com.yy.myuko.shared.domain.membership.DownloadConcurrencySelectResult
import kotlinx.serialization.Serializable

/**
 * One choosable concurrency value. A locked option may carry the level code and name that unlock
 * it; both are null when absent.
 */
@Serializable
data class DownloadConcurrencyOptionApiItem(
    val value: Int,
    val locked: Boolean = false,
    val unlockLevelCode: String? = null,
    val unlockLevelName: String? = null,
)

/** 下载并发权益（op `download.concurrency`）。 */
@Serializable
data class DownloadConcurrencyRightsApiData(
    val options: List<DownloadConcurrencyOptionApiItem> = emptyList(),
    val currentMax: Int = 1,
    val selected: Int = 1,
    val currentLevelCode: String? = null,
)

/** 提交选择（op `download.concurrency.select`）：accepted 为 false 时 [currentMax] 为现行上限。 */
@Serializable
data class DownloadConcurrencySelectApiData(
    val accepted: Boolean = false,
    val selected: Int = 1,
    val currentMax: Int = 1,
)

class DownloadConcurrencyRightsRepositoryImpl(
    private val transport: SemanticInvoker? = null,
    private val loginStore: AuthSessionManager? = null,
) : DownloadConcurrencyRightsRepository {
    override suspend fun fetch(): Either<DomainError, DownloadConcurrencyRights> =
        transport.invokeSemantic("download.concurrency", "{}", DownloadConcurrencyRightsApiData.serializer(), loginStore).map { data ->
            DownloadConcurrencyRights(
                options = data.options.map { DownloadConcurrencyOption(it.value, it.locked, it.unlockLevelCode, it.unlockLevelName) },
                currentMax = data.currentMax,
                selected = data.selected,
                currentLevelCode = data.currentLevelCode,
            )
        }

    /**
     * The body is built by string templating, which is enough because an Int cannot break the
     * JSON. Example: a refused request for 5 with currentMax 3 maps to OverLimit(3).
     */
    override suspend fun select(value: Int): Either<DomainError, DownloadConcurrencySelectResult> =
        transport.invokeSemantic("download.concurrency.select", """{"value":$value}""", DownloadConcurrencySelectApiData.serializer(), loginStore)
            .map { if (it.accepted) DownloadConcurrencySelectResult.Selected(it.selected) else DownloadConcurrencySelectResult.OverLimit(it.currentMax) }
}
