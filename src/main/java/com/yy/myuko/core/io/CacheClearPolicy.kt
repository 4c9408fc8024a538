/*
 * Lets a fixed set of named directories directly under a cache root be measured or emptied, and
 * blocks names that collide with the exclusion list. When the object initialises, the clearable
 * directory names from ClearableCache are checked: they must be unique, they must be single safe
 * path segments, and they must not be CACHE-area top-level names from the exclusion list. A failed
 * check throws, so the object cannot be used. Both clear and sizeBytes go through directoryOf,
 * which checks the name again, and then walk the tree recursively with the target's skipTempFiles
 * flag. Listing and deletion errors are swallowed, so both operations are best-effort.
 */
package com.yy.myuko.core.io

import java.io.IOException
import kotlinx.io.files.Path

/**
 * 清除缓存的策略：[CLEARABLE] 是允许清空的缓存目录，[NEVER_CLEAR] 是绝不能删的排除项。
 */
object CacheClearPolicy {

    /** 可清空的缓存目录，`init` 里会校验这些目录名，校验不过启动就抛异常。 */
    private val CLEARABLE: List<ClearableCache> = ClearableCache.entries

    /** 绝不能被清除缓存删掉的文件和目录，以及删了会怎样。 */
    private val NEVER_CLEAR = listOf(
        NeverClearEntry("H1", StorageArea.CACHE, "hotplug/patch_*.apk", "下载下来的补丁原件；删了会打断下载 / 合成"),
        NeverClearEntry("H2", StorageArea.CACHE, "hotplug/rescue_patch_*.apk", "救援补丁"),
        NeverClearEntry("H3", StorageArea.CACHE, "hotplug/base_*.apk", "整包升级安装包；删了点「安装」报 APK 文件不存在"),
        NeverClearEntry("H4", StorageArea.CACHE, "hotplug/*", "热更下载的断点续传临时文件；整个 hotplug 目录里有什么都不碰"),
        NeverClearEntry("H5", StorageArea.APP_DATA, "tinker/*", "已生效的补丁（dex / so / 资源、patch.info、锁文件）；删了退回未打补丁版本"),
        NeverClearEntry("H5", StorageArea.APP_DATA, "tinker_temp/*", "Tinker 合成临时目录"),
        NeverClearEntry("H6", StorageArea.FILES, "datastore/*HotplugPreferences_preferences.json", "热更流程进度（任务 ID、已下载文件路径）"),
        NeverClearEntry("H7", StorageArea.APP_DATA, "shared_prefs/tinker_startup_crash.xml", "启动崩溃标记，补丁自救靠它"),
        NeverClearEntry("H8", StorageArea.APP_DATA, "shared_prefs/tinker_share_config.xml", "Tinker 自己的配置"),
        NeverClearEntry("H9", StorageArea.EXTERNAL_CACHE, "hotplug/local_patch.apk", "本地调试补丁"),

        NeverClearEntry("U8", StorageArea.FILES, "skins/*", "皮肤图片磁盘缓存；当前皮肤的图在里面，清了断网时皮肤显示不出来"),
        NeverClearEntry("S5", StorageArea.UNKNOWN, "*", "广告 SDK 的缓存（闭源，位置不明）；按路径删可能破坏预加载、频控和归因"),
        NeverClearEntry("U9", StorageArea.CACHE, "app_remote_fonts/*.ttf", "远程字体文件，当前外观的一部分"),
        NeverClearEntry("S1", StorageArea.CACHE, "server-hls-playlists/*.m3u8", "播放用的 HLS 临时清单，可能正被播放器读"),
        NeverClearEntry("S3", StorageArea.CACHE, "sentry/*", "Sentry 待上传的事件"),
        NeverClearEntry("S4", StorageArea.CACHE, "WebView/*", "系统 WebView 数据"),
        NeverClearEntry("S4", StorageArea.APP_DATA, "app_webview/*", "系统 WebView 数据"),
        NeverClearEntry("S6", StorageArea.CACHE, "debug-logs/*", "调试日志导出文件（只在调试包里有）"),

        NeverClearEntry("U1", StorageArea.EXTERNAL_FILES, "Movies/*", "离线下载的剧"),
        NeverClearEntry("U1", StorageArea.FILES, "media-downloads/*", "离线下载的剧（取不到外部存储时）"),
        NeverClearEntry("U2", StorageArea.EXTERNAL_FILES, "download/*", "旧版下载的剧"),
        NeverClearEntry("U3", StorageArea.FILES, ".mediacrypto/crypto_salt.bin", "离线视频的解密盐；没了所有已下载的剧全部作废"),
        NeverClearEntry("U4", StorageArea.APP_DATA, "databases/*", "Room 数据库（登录信息、观看历史和进度、下载任务、首页索引、banner）"),
        NeverClearEntry("2.6", StorageArea.APP_DATA, "databases/*", "首页频道 / 专栏索引、banner 缓存表：以前会清，本单起不再清"),
        NeverClearEntry("S2", StorageArea.APP_DATA, "databases/exoplayer_internal.db", "视频缓存的索引库；只能经缓存对象删条目，不能直接删文件"),
        NeverClearEntry("U5", StorageArea.APP_DATA, "shared_prefs/auth.xml", "登录态 / token、记住的账号"),
        NeverClearEntry("U6", StorageArea.FILES, "datastore/*", "播放器偏好、弹幕设置和屏蔽词等"),
        NeverClearEntry("U6", StorageArea.APP_DATA, "shared_prefs/*", "搜索历史、公告已读、会员信息等各种设置"),
        NeverClearEntry("U7", StorageArea.APP_DATA, "shared_prefs/skins.xml", "当前皮肤 / 气泡皮肤 / 字体的选择；不能调 SkinsManager.clearSkinsCache()"),
        NeverClearEntry("U10", StorageArea.APP_DATA, "no_backup/device_id_v3", "设备标识"),
        NeverClearEntry("U11", StorageArea.FILES, "addressing/*", "寻址（线路）持久化 / RDIC 快照"),
        NeverClearEntry("U12", StorageArea.FILES, "crash-reports/*", "待上报的崩溃报告"),
        NeverClearEntry("U13", StorageArea.APP_DATA, "shared_prefs/*", "风控脚本、能力版本等"),
    )

    /** 排除名单里 [StorageArea.CACHE] 下的顶层目录名，白名单不能用这些名字。 */
    private val NEVER_CLEAR_CACHE_DIR_NAMES = NEVER_CLEAR
        .filter { it.area == StorageArea.CACHE }
        .map { it.topLevelName }
        .toSet()

    /** 启动时校验白名单：目录名不能重复，且每个都必须是安全的一级目录名。 */
    init {
        // Comparing the set size to the list size finds duplicates. For example, names [a, b, a]
        // give a set of 2 against 3 entries, so check throws IllegalStateException.
        check(CLEARABLE.map { it.dirName }.let { dirs -> dirs.toSet().size == dirs.size }) {
            "清除缓存白名单目录名重复：${CLEARABLE.map { it.dirName }}"
        }
        // This works only because NEVER_CLEAR_CACHE_DIR_NAMES is declared above the init block, so
        // it is already initialised when requireSafeDirName reads it. Moving the init block higher
        // would make that read hit an unset field.
        CLEARABLE.map { it.dirName }.forEach(::requireSafeDirName)
    }

    /**
     * 删除目录里的所有内容，目录本身保留；读不了目录或删不掉的条目直接跳过。
     */
    private fun deleteContentsOf(path: SystemPath, skipTempFiles: Boolean) {
        // A missing path or a plain file leaves nothing to do. The directory passed in is never
        // deleted itself, only its children.
        if (!path.isDirectory()) return
        // listFiles returns null when the directory can't be read. That null becomes an exception,
        // runCatching turns it into null, and the method returns without deleting anything.
        val entries = runCatching {
            (path.toFile().listFiles() ?: throw IOException("无法读取目录：$path"))
                .asSequence().map { SystemPath(Path(it.path)) }.toList()
        }.getOrNull() ?: return
        entries.forEach { child ->
            when {
                // Directories are matched before isSkipped, so a directory whose name ends in .tmp
                // is still emptied and removed.
                child.isDirectory() -> {
                    // Children are emptied first, because deleting a directory that still has
                    // entries would fail.
                    deleteContentsOf(child, skipTempFiles)
                    // The delete fails quietly if anything remains inside, for example a skipped
                    // .tmp file, so that directory survives.
                    runCatching { child.delete() }
                }
                isSkipped(child, skipTempFiles) -> Unit
                else -> runCatching { child.delete() }
            }
        }
    }

    /** [skipTempFiles] 为真时跳过 `.tmp` 临时文件。 */
    private fun isSkipped(path: SystemPath, skipTempFiles: Boolean): Boolean =
        skipTempFiles && path.name.endsWith(".tmp")

    /** 目录名必须是 cacheDir 下的一级目录名，且不能在排除名单里。 */
    private fun requireSafeDirName(dirName: String) {
        // Blank names, "." and ".." are rejected, and so is any name with a separator, so resolve
        // stays exactly one level below cacheRoot. For example, "../files" fails on '/'.
        require(dirName.isNotBlank() && dirName != "." && dirName != ".." &&
            '/' !in dirName && '\\' !in dirName) {
            "清除缓存白名单只允许 cacheDir 下的一级目录名，收到：'$dirName'"
        }
        // Only exclusion entries in StorageArea.CACHE are compared here, since only those share
        // this root.
        require(dirName !in NEVER_CLEAR_CACHE_DIR_NAMES) {
            "'$dirName' 在清除缓存排除名单里，不能加进白名单"
        }
    }

    /**
     * 统计目录里文件的总字节数；不是目录或读不了时算 0。
     */
    private fun sizeOfFilesIn(path: SystemPath, skipTempFiles: Boolean): Long {
        // The same walk as deletion, but a missing or non-directory path counts as 0 bytes.
        if (!path.isDirectory()) return 0L
        // An unreadable directory contributes 0 instead of failing, so the total can come out
        // lower than the real usage.
        val entries = runCatching {
            (path.toFile().listFiles() ?: throw IOException("无法读取目录：$path"))
                .asSequence().map { SystemPath(Path(it.path)) }.toList()
        }.getOrNull() ?: return 0L
        var total = 0L
        entries.forEach { child ->
            total += when {
                // Recursion adds up nested directories whatever their depth, and directory entries
                // themselves add no bytes.
                child.isDirectory() -> sizeOfFilesIn(child, skipTempFiles)
                // This leaves out the same .tmp files that clear keeps, so the size matches what
                // clear would remove.
                isSkipped(child, skipTempFiles) -> 0L
                // Entries that are neither directories nor regular files fall through to 0.
                child.isRegularFile() -> child.length()
                else -> 0L
            }
        }
        return total
    }

    /** 清空目标缓存目录里的内容，目录本身保留。 */
    fun clear(cacheRoot: SystemPath, target: ClearableCache) {
        // Only an invalid dirName throws, through directoryOf. A normal return does not guarantee
        // that the directory is now empty.
        deleteContentsOf(directoryOf(cacheRoot, target), target.skipTempFiles)
    }

    /** 目标缓存在 [cacheRoot] 下的目录，返回前先校验目录名。 */
    fun directoryOf(cacheRoot: SystemPath, target: ClearableCache): SystemPath {
        // The name is checked on every call as well as in init, so a bad name can never reach
        // resolve.
        requireSafeDirName(target.dirName)
        return cacheRoot.resolve(target.dirName)
    }

    /** 返回这个缓存占了多少字节。 */
    fun sizeBytes(cacheRoot: SystemPath, target: ClearableCache): Long {
        // Uses the same directory and skipTempFiles flag as clear, so both see the same set of
        // files.
        return sizeOfFilesIn(directoryOf(cacheRoot, target), target.skipTempFiles)
    }

}
