package com.yy.myuko.shared.domain.bubbleskin

import arrow.core.Either
import com.yy.myuko.shared.domain.bubbleskin.error.BubbleSkinError
import com.yy.myuko.shared.domain.bubbleskin.model.BubbleSkinCatalog
import kotlinx.coroutines.flow.StateFlow

/** 气泡皮肤目录（本地快照 + 按需刷新）。实现在 data 层。 */
interface BubbleSkinCatalogRepository {
    /** 当前目录；尚未加载时为 null。 */
    val catalog: StateFlow<BubbleSkinCatalog?>

    /** 从服务端拉取目录并写入本地。 */
    suspend fun refresh(): Either<BubbleSkinError, BubbleSkinCatalog>

    /** 目录里找不到 [styleId] 时按需刷新；同一网络代次内每个 id 只刷新一次。 */
    suspend fun refreshOnMiss(styleId: String, networkGeneration: Int)

    /** 皮肤图片被拒（如链接失效）时刷新该皮肤。 */
    suspend fun refreshOnImageRejected(styleId: String, imageUrl: String)
}
