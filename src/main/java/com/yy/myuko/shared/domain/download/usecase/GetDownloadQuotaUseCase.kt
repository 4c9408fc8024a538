/*
 * Returns the repository's quota result unchanged, with no mapping or caching.
 */
package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.shared.domain.download.DownloadRepository

/** 读今日下载配额。 */
class GetDownloadQuotaUseCase(private val repository: DownloadRepository) {
    suspend operator fun invoke() = repository.getDownloadQuota()
}
