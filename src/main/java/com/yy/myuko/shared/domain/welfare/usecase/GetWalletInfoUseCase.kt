/*
 * Loads the coin wallet from the repository. A cached copy may answer unless forceRefresh is true,
 * and failures come back as a WelfareError Left.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.WalletInfo

/** The coin wallet: balance and totals. */
class GetWalletInfoUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(forceRefresh: Boolean = false): Either<WelfareError, WalletInfo> =
        repository.getWalletInfo(forceRefresh)
}
