/*
 * Scans the old download folders under the app's external and internal files directories and turns
 * them into LegacyVideo entries to import. scan walks every root first and fills three maps. Names
 * and covers are keyed by vid, and parts are keyed by (vid, source, part). Each map keeps the
 * first value it sees, so the external root wins over the internal one. Only after the walk are
 * the parts filtered, grouped into one video per vid and sorted. readPart decides how a folder is
 * stored and how large it is, and orderOf gives its sort position.
 */
package com.yy.myuko.business.videodownload.legacy

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 旧版下载目录的读取（应用外部与内部 files 目录下的 `download/`）：
 *
 * ```
 * download/<vid>/name.txt                      视频名（缺则为 vid）
 * download/<vid>/cover.jpg|cover.png|cover.webp 本地封面（可缺）
 * download/<vid>/<sourceType>/<partName>/      一个分片：含 index.m3u8 为 HLS（分段数 = .ts 文件数），
 *                                              否则为其中唯一的媒体文件；有 .downloading 标记的未下完
 * ```
 *
 * 同一 (vid, sourceType, partName) 在两个根目录各有一份时只取先读到的一份；未下完的分片不导入，
 * 没有已下完分片的视频不列出。分片按名中的序号（无序号时按名）排序。
 */
class AndroidLegacyDownloadSource(private val context: Context) : LegacyDownloadSource {

    override suspend fun scan(): List<LegacyVideo> = withContext(Dispatchers.IO) {
        // getExternalFilesDir may return null, for example when external storage is unavailable;
        // listOfNotNull then leaves only the internal root.
        val roots = listOfNotNull(context.getExternalFilesDir(null), context.filesDir)
            .map { File(it, DOWNLOAD_DIR) }
            .filter { it.isDirectory }
        val names = HashMap<Long, String>()
        val covers = HashMap<Long, String>()
        // Each part is paired with its downloaded flag and sort order, which are needed for
        // filtering and sorting after the walk.
        val parts = LinkedHashMap<LegacyPartKey, Pair<LegacyPartIndex, LegacyPart>>()
        for (root in roots) {
            // listFiles returns null on an I/O error, which orEmpty turns into an empty listing.
            for (videoDir in root.listFiles().orEmpty().filter { it.isDirectory }) {
                // Folders whose name is not a number are ignored: "123" gives vid 123, and "abc"
                // is skipped.
                val vid = videoDir.name.toLongOrNull() ?: continue
                // If the name file cannot be read or holds only blanks, no name is stored, and the
                // vid text is used later.
                File(videoDir, NAME_FILE).takeIf { it.isFile }
                    ?.let { runCatching { it.readText().trim() }.getOrNull() }
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { names.putIfAbsent(vid, it) }
                // The covers are tried in the order jpg, png, webp.
                COVER_FILES.map { File(videoDir, it) }.firstOrNull { it.isFile }
                    ?.let { covers.putIfAbsent(vid, it.absolutePath) }
                for (sourceDir in videoDir.listFiles().orEmpty().filter { it.isDirectory }) {
                    for (partDir in sourceDir.listFiles().orEmpty().filter { it.isDirectory }) {
                        val key = LegacyPartKey(vid, sourceDir.name, partDir.name)
                        // Checking the key before readPart keeps the first root's copy and avoids
                        // walking a duplicate folder.
                        if (key in parts) continue
                        // A folder readPart rejects is not recorded, so a copy of the same key
                        // under a later root can still be taken.
                        val part = readPart(sourceDir.name, partDir) ?: continue
                        // An unfinished part is stored too, so it also hides same-key copies in
                        // later roots; it is only dropped by the filter below.
                        val index = LegacyPartIndex(!File(partDir, DOWNLOADING_MARK).exists(), orderOf(partDir.name))
                        parts[key] = index to part
                    }
                }
            }
        }
        // Videos left with no downloaded part disappear in the grouping. Parts sort by number,
        // then by name: "第2集" (2) comes before "第10集" (10), and names without digits come last.
        parts.entries
            .filter { (_, value) -> value.first.downloaded }
            .groupBy({ it.key.vid }, { it.value })
            .map { (vid, entries) ->
                LegacyVideo(
                    vid = vid,
                    videoName = names[vid] ?: vid.toString(),
                    coverLocalPath = covers[vid],
                    parts = entries.sortedWith(compareBy({ it.first.order }, { it.second.partName })).map { it.second },
                )
            }
    }

    private fun readPart(sourceType: String, dir: File): LegacyPart? {
        val files = dir.listFiles().orEmpty().filter { it.isFile }
        val size = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        // HLS is recognised only by an index.m3u8 directly in the folder, but .ts files are
        // counted at any depth.
        if (files.any { it.name == HLS_INDEX }) {
            val segments = dir.walkTopDown().count { it.isFile && it.name.endsWith(".ts") }
            return LegacyPart(sourceType, dir.name, LegacyKind.HLS, dir.absolutePath, segments, size)
        }
        // A plain part needs exactly one top-level file besides the marker; none or several give
        // null. Its size is that file's length alone.
        val media = files.singleOrNull { it.name != DOWNLOADING_MARK } ?: return null
        return LegacyPart(sourceType, dir.name, LegacyKind.FILE, dir.absolutePath, 0, media.length())
    }

    /** 分片名中的第一段数字为序号，如 "第12集" → 12；没有数字时排在最后。 */
    private fun orderOf(partName: String): Int =
        Regex("\\d+").find(partName)?.value?.toIntOrNull() ?: Int.MAX_VALUE

    private companion object {
        const val DOWNLOAD_DIR = "download"
        const val NAME_FILE = "name.txt"
        const val HLS_INDEX = "index.m3u8"
        const val DOWNLOADING_MARK = ".downloading"
        val COVER_FILES = listOf("cover.jpg", "cover.png", "cover.webp")
    }
}
