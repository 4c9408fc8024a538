/*
 * Fetches the download quota and then dispatches LoadExchangeData. On failure the previous quota
 * stays in state and loading still continues.
 */
package com.yy.myuko.shared.presentation.screen.download

// 加载下载额度(成功时写入状态);随后加载币兑换数据
internal suspend fun DownloadSelectViewModel.loadDownloadQuota() {
    getDownloadQuotaUseCase().fold(
        ifLeft = { },
        ifRight = { quota ->
            updateState { copy(downloadQuota = quota) }
        }
    )
    dispatchAction(DownloadSelectAction.LoadExchangeData)
}
