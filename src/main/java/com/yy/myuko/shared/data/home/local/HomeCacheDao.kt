/*
 * Declares Room access to the home cache tables, with default methods that chain the abstract
 * deletes and inserts into whole-category or whole-feed replacement, pruning and clearing. Module
 * rows are removed by categoryId, and feed rows by categoryId plus feedType. Reads return entities
 * or HomeCachedVideoRow lists. safeDbCall wraps any of these calls so a thrown persistence
 * exception comes back as an Either value instead.
 */
package com.yy.myuko.shared.data.home.local

import androidx.room.Dao
import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.home.model.HomeFeedEntity
import com.yy.myuko.shared.data.home.model.HomeFeedVideoEntity
import com.yy.myuko.shared.data.home.model.HomeVideoModuleEntity
import com.yy.myuko.shared.data.home.model.HomeVideoModuleVideoEntity
import com.yy.myuko.shared.data.home.model.HomeVideoModulesSnapshotEntity
import kotlin.coroutines.cancellation.CancellationException

/** 首页缓存（模块快照、模块、模块视频、feed 与 feed 视频）的 DAO。 */
@Dao
interface HomeCacheDao {
    suspend fun upsertVideoModulesSnapshot(row: HomeVideoModulesSnapshotEntity)

    /** 整体替换某分类的模块快照：先删旧模块与模块视频，再写快照、模块与模块视频。 */
    suspend fun replaceVideoModules(
        snapshot: HomeVideoModulesSnapshotEntity,
        modules: List<HomeVideoModuleEntity>,
        moduleVideos: List<HomeVideoModuleVideoEntity>,
    ) {
        // Old rows are removed only for the snapshot's categoryId, so modules and moduleVideos are
        // expected to carry that same category. Rows in the lists for any other category are
        // inserted without their old rows being deleted.
        deleteVideoModuleVideos(snapshot.categoryId)
        deleteVideoModules(snapshot.categoryId)
        upsertVideoModulesSnapshot(snapshot)
        insertVideoModules(modules)
        insertVideoModuleVideos(moduleVideos)
    }

    suspend fun insertVideoModules(rows: List<HomeVideoModuleEntity>)

    suspend fun insertVideoModuleVideos(rows: List<HomeVideoModuleVideoEntity>)

    suspend fun upsertFeed(row: HomeFeedEntity)

    /** 整体替换一条 feed：先删其视频链接，再写头部与视频。 */
    suspend fun replaceFeed(row: HomeFeedEntity, videos: List<HomeFeedVideoEntity>) {
        // Old links are found by the row's categoryId and feedType. The header is upserted in
        // place while its video list is swapped whole, so an empty videos list leaves the feed
        // with no videos.
        deleteFeedVideos(row.categoryId, row.feedType)
        upsertFeed(row)
        insertFeedVideos(videos)
    }

    suspend fun insertFeedVideos(rows: List<HomeFeedVideoEntity>)

    suspend fun deleteVideoModules(categoryId: String)

    suspend fun deleteAllVideoModules()

    suspend fun deleteAllVideoModulesSnapshots()

    suspend fun deleteAllVideoModuleVideos()

    suspend fun deleteAllFeeds()

    suspend fun deleteAllFeedVideos()

    suspend fun deleteVideoModuleVideos(categoryId: String)

    /** 删掉 [activeCategoryIds] 以外所有分类的模块与 feed 缓存。 */
    suspend fun pruneInactiveCategories(activeCategoryIds: List<String>) {
        // Every delete gets the same active list. Links are removed before the rows they belong
        // to, for modules and for feeds alike.
        deleteInactiveVideoModuleVideos(activeCategoryIds)
        deleteInactiveVideoModules(activeCategoryIds)
        deleteInactiveVideoModulesSnapshots(activeCategoryIds)
        deleteInactiveFeedVideos(activeCategoryIds)
        deleteInactiveFeeds(activeCategoryIds)
    }

    suspend fun getAllReferencedVideoIds(): List<Long>

    suspend fun deleteInactiveVideoModulesSnapshots(activeCategoryIds: List<String>)

    suspend fun deleteInactiveVideoModules(activeCategoryIds: List<String>)

    suspend fun deleteInactiveVideoModuleVideos(activeCategoryIds: List<String>)

    suspend fun deleteInactiveFeeds(activeCategoryIds: List<String>)

    suspend fun deleteInactiveFeedVideos(activeCategoryIds: List<String>)

    /** 清空某类 feed 的全部头部与视频。 */
    suspend fun clearFeedType(feedType: String) {
        // Unlike replaceFeed, this spans every category for the given feed type.
        deleteFeedVideosOfType(feedType)
        deleteFeedsOfType(feedType)
    }

    suspend fun deleteFeedsOfType(feedType: String)

    suspend fun deleteFeedVideos(categoryId: String, feedType: String)

    suspend fun deleteFeedVideosOfType(feedType: String)

    suspend fun getVideoModulesSnapshot(categoryId: String): HomeVideoModulesSnapshotEntity?

    suspend fun getVideoModules(categoryId: String): List<HomeVideoModuleEntity>

    suspend fun getVideoModuleVideos(categoryId: String, moduleId: String): List<HomeCachedVideoRow>

    suspend fun getFeed(categoryId: String, feedType: String): HomeFeedEntity?

    suspend fun getFeedVideos(categoryId: String, feedType: String): List<HomeCachedVideoRow>

    /** 执行 [block]，把数据库异常收成 [DomainError.Persistence]；取消照常抛出。 */
    suspend fun <T> safeDbCall(block: suspend () -> T): Either<DomainError, T> =
        try {
            // Only Exception is caught. CancellationException is rethrown first, so coroutine
            // cancellation still reaches the caller instead of becoming a Persistence error.
            Either.Right(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Either.Left(DomainError.Persistence(e))
        }
}
