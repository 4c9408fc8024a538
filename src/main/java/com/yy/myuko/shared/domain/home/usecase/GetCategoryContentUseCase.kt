/*
 * Assembles a category page from banners and video modules. invoke loads banners first, then
 * modules, and builds CategoryContentData only when modules succeed. cached and peekSnapshot build
 * the same data from the repository's cache and its synchronous snapshot. Each path keeps only
 * displayable banners.
 */
package com.yy.myuko.shared.domain.home.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.banner.model.BannersResult
import com.yy.myuko.shared.domain.banner.usecase.filterDisplayableBanners
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.home.model.CategoryContentData
import com.yy.myuko.shared.domain.home.model.VideoModulesResult
import com.yy.myuko.shared.domain.home.repository.HomeRepository
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * 分类页内容：banner 与视频模块并行取回后装配成 [CategoryContentData]。
 * banner 失败不拖垮整页（退回缓存或空列表），模块失败时整页失败。
 */
class GetCategoryContentUseCase(
    private val repository: HomeRepository,
    private val getVideoModulesUseCase: GetVideoModulesUseCase,
) {
    /** banner 与模块两路请求运行的上下文。 */
    val parallelContext: CoroutineContext = Dispatchers.Default

    suspend operator fun invoke(categoryId: String): Either<GenericError, CategoryContentData> {
        // loadBanners never fails, so only the module result decides success; a module Left
        // discards the loaded banners.
        val banners = loadBanners(categoryId)
        return loadModules(categoryId).map { assemble(categoryId, banners, it) }
    }

    /** 分类 banner（只留图片可用的项）；失败时退回缓存，再无则空列表。 */
    suspend fun loadBanners(categoryId: String): BannersResult =
        BannersResult(
            filterDisplayableBanners(
                repository.getBanners(categoryId).getOrNull()?.banners
                    ?: repository.getCachedBanners(categoryId)?.banners
                    ?: emptyList(),
            ),
        )

    suspend fun loadModules(categoryId: String): Either<GenericError, VideoModulesResult> =
        getVideoModulesUseCase(categoryId)

    /**
     * Only the module result carries isCacheFallback; banners taken from cache are not flagged.
     */
    fun assemble(categoryId: String, banners: BannersResult, modules: VideoModulesResult): CategoryContentData =
        CategoryContentData(
            categoryId = categoryId,
            banners = banners,
            videoModules = modules.modules,
            isCacheFallback = modules.isCacheFallback,
        )

    /** 本地缓存的整页内容；模块缓存未命中时为 null。 */
    suspend fun cached(categoryId: String): CategoryContentData? {
        val modules = repository.getCachedVideoModules(categoryId) ?: return null
        // A missing banner cache still gives content, with no banners.
        val banners = repository.getCachedBanners(categoryId) ?: BannersResult(emptyList())
        // Cached modules are always marked as a cache fallback, whatever flag was stored with
        // them.
        return assemble(categoryId, BannersResult(filterDisplayableBanners(banners.banners)), modules.copy(isCacheFallback = true))
    }

    /** 首屏快照（同步读，供启动首帧）；模块快照没有或为空时为 null。 */
    fun peekSnapshot(categoryId: String): CategoryContentData? {
        // An empty module snapshot counts as none, so it gives null rather than a blank page.
        val modules = repository.peekVideoModules(categoryId)?.takeIf { it.modules.isNotEmpty() } ?: return null
        val banners = repository.peekBanners(categoryId)?.banners.orEmpty()
        // The snapshot's own isCacheFallback is kept here, unlike in cached.
        return assemble(categoryId, BannersResult(filterDisplayableBanners(banners)), modules)
    }

}
