/*
 * Keeps the last home first-screen tabs, per-category modules and banners in three account-scoped
 * snapshot stores, so startup can read them synchronously and draw before the network answers;
 * save methods write fresh data back under an owner. Modules and banners are keyed by category id
 * and capped at five per owner.
 */
package com.yy.myuko.shared.data.home.local

import com.yy.myuko.shared.data.banner.model.BannerApiData
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.home.model.VideoModulesApiData

/**
 * 首页首屏快照（分类 tab 列表 / 模块 / banner）：启动期同步读 [peekTabs]/[peekModules]/[peekBanners]
 * 拿到上次的内容先画首屏，网络回来再写回。
 */
class HomeFirstScreenSnapshots(
    private val tabs: AccountSnapshot<HomeTabsSnapshot> = AccountSnapshot(
        name = "home_tabs",
        serializer = HomeTabsSnapshot.serializer(),
        ownerKey = homeSnapshotOwner,
    ),
    private val modules: AccountSnapshot<VideoModulesApiData> = AccountSnapshot(
        name = "home_tab_modules",
        serializer = VideoModulesApiData.serializer(),
        ownerKey = homeSnapshotOwner,
        maxSize = 5,
    ),
    private val banners: AccountSnapshot<BannerApiData> = AccountSnapshot(
        name = "home_tab_banners",
        serializer = BannerApiData.serializer(),
        ownerKey = homeSnapshotOwner,
        maxSize = 5,
    ),
) {
    /**
     * Read through the modules store; by default all three stores share homeSnapshotOwner.
     */
    fun currentOwner(): String? = modules.currentOwner()

    /** banner 上次快照，无数据返回 null（供启动期同步读）。 */
    fun peekBanners(categoryId: String): BannerApiData? = banners.peek(categoryId)

    /** 4 格模块上次快照，无数据返回 null。 */
    fun peekModules(categoryId: String): VideoModulesApiData? = modules.peek(categoryId)

    /** 分类 tab 列表上次快照，无数据或为空返回 null。 */
    fun peekTabs(): List<HomeTabEntry>? = tabs.peek()?.tabs?.takeIf { it.isNotEmpty() }

    /** 写 banner 快照到 [owner] 名下。 */
    fun saveBanners(categoryId: String, data: BannerApiData, owner: String?) {
        // The owner comes from the caller, not from the login state at write time.
        banners.submitFor(owner, categoryId, data)
    }

    /** 写首屏 4 格快照：取前 4 个；空数据清掉该分类对应 owner 的快照。 */
    fun saveModules(categoryId: String, data: VideoModulesApiData, owner: String?) {
        if (data.list.isEmpty()) {
            modules.updateFor(owner, categoryId) { null }
        } else {
            // Only the first four modules are stored: seven become four, while four or fewer keep
            // the same object.
            modules.submitFor(owner, categoryId, data.firstScreen())
        }
    }

    /** 写分类 tab 列表快照，空列表不写。 */
    fun saveTabs(entries: List<HomeTabEntry>, owner: String?) {
        if (entries.isEmpty()) return
        // Tabs have no category key, so each owner holds a single list.
        tabs.submitFor(owner, value = HomeTabsSnapshot(entries))
    }

    companion object
}
