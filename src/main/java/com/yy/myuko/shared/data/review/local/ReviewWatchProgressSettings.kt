package com.yy.myuko.shared.data.review.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.review.ReviewWatchProgress
import com.yy.myuko.shared.domain.review.ReviewWatchProgressStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock

/**
 * Runtime **local** da "Memória de revisão": guarda, por card, o quanto
 * o usuário já assistiu ([ReviewWatchProgress.watchedSeconds]) e se já destravou
 * ([ReviewWatchProgress.unlocked]) sua avaliação, em `Settings`.
 *
 * Escopo do contrato:
 *  - **Sem segredo**: só `videoId` + contador + flag + instante da última escrita.
 *  - **Só local**: cada aparelho conta o próprio tempo; nada é sincronizado.
 *  - **Bounded**: no máximo [MAX_RECORDS] cards; ao criar um registro além
 *    disso, os mais antigos (por última escrita) são evictados. Escritas em
 *    registro já existente nunca evictam.
 *  - **Fail-soft**: record corrompido lê como vazio (não destrava nada
 *    indevidamente).
 */
class ReviewWatchProgressSettings(
    factory: Settings.Factory,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : ReviewWatchProgressStore {
    private val settings: Settings = factory.create(FILE_NAME)

    // Protege o read-modify-write de cada registro (load → escreve `$key` →
    // muda `mirror` → avalia eviction).
    private val lock = Any()

    // Cache em memória dos registros já lidos ou escritos, por videoId;
    // [observe] deriva dele.
    private val mirror = MutableStateFlow<Map<String, ReviewWatchProgress>>(emptyMap())

    override fun observe(videoId: String): Flow<ReviewWatchProgress> {
        progress(videoId) // força a hidratação ficar na mirror antes de observar
        return mirror
            .map { it[videoId] ?: ReviewWatchProgress() }
            .distinctUntilChanged()
    }

    override fun progress(videoId: String): ReviewWatchProgress {
        if (videoId.isBlank()) return ReviewWatchProgress()
        return synchronized(lock) { loadLocked(videoId) }
    }

    override fun add(
        videoId: String,
        deltaSeconds: Long,
    ) {
        // Non-positive deltas are dropped, so add never decreases watchedSeconds.
        if (videoId.isBlank() || deltaSeconds <= 0) return
        synchronized(lock) {
            val current = loadLocked(videoId) // 0 e travado, se novo (vai pra mirror)
            // Once unlocked, the counter is frozen and further watch time is not stored.
            if (current.unlocked) return
            writeLocked(videoId, current.copy(watchedSeconds = current.watchedSeconds + deltaSeconds))
        }
    }

    override fun markUnlocked(videoId: String) {
        if (videoId.isBlank()) return
        synchronized(lock) {
            val current = loadLocked(videoId)
            if (current.unlocked) return
            writeLocked(videoId, current.copy(unlocked = true))
        }
    }

    // Estes três assumem `lock` já adquirido pelo chamador (add/markUnlocked/
    // progress).

    private fun loadLocked(videoId: String): ReviewWatchProgress =
        mirror.value[videoId] ?: run {
            val parsed =
                settings.getStringOrNull(recordKey(videoId))?.let(::decode)
                    ?: ReviewWatchProgress()
            // Absent or corrupt records are cached as the default too, so settings is read at most
            // once per id until that id is evicted.
            mirror.value = mirror.value + (videoId to parsed)
            parsed
        }

    private fun writeLocked(
        videoId: String,
        progress: ReviewWatchProgress,
    ) {
        val key = recordKey(videoId)
        // This is checked before putString, because afterwards the key always exists and eviction
        // would never run.
        val isNew = !settings.hasKey(key)
        settings.putString(key, ReviewWatchProgressSettings.encode(progress, nowMillis()))
        mirror.value = mirror.value + (videoId to progress)
        // Only creating a record can push the count past MAX_RECORDS, so updates to an existing
        // one never evict.
        if (isNew) evictLocked()
    }

    private fun evictLocked() {
        val keys = settings.keys.filter { it.startsWith(KEY_PREFIX) }
        if (keys.size <= MAX_RECORDS) return
        val overflow = keys.size - MAX_RECORDS
        val evicted =
            keys
                .sortedBy { key -> settings.getStringOrNull(key)?.let(::decodeUpdatedAt) ?: 0L }
                .take(overflow)
        evicted.forEach { key -> settings.remove(key) }
        // Evicted ids leave the mirror too, so a later load reads settings again and gets a
        // zeroed, locked record.
        mirror.value = mirror.value - evicted.map { it.removePrefix(KEY_PREFIX) }.toSet()
    }

    private fun recordKey(videoId: String) = KEY_PREFIX + videoId

    companion object {
        private const val MAX_RECORDS = 500
        private const val FILE_NAME = "reviewWatchGate"
        private const val KEY_PREFIX = "v1:"

        internal fun encode(
            progress: ReviewWatchProgress,
            updatedAtMillis: Long,
        ): String = "${progress.watchedSeconds},${if (progress.unlocked) 1 else 0},$updatedAtMillis"

        internal fun decode(raw: String): ReviewWatchProgress? {
            val parts = raw.split(',')
            // Seconds and flag are required, and the timestamp is optional. "90,1,5000" decodes to
            // 90 seconds, unlocked. Negative seconds become 0, and any flag other than "1" means
            // locked.
            if (parts.size < 2) return null
            val seconds = parts[0].toLongOrNull() ?: return null
            return ReviewWatchProgress(
                watchedSeconds = seconds.coerceAtLeast(0),
                unlocked = parts[1] == "1",
            )
        }

        // Só pra ordenar a evicção por antiguidade de escrita; um record
        // corrompido/antigo conta como 0 (mais antigo) e cai fora primeiro.
        private fun decodeUpdatedAt(raw: String): Long = raw.split(',').getOrNull(2)?.toLongOrNull() ?: 0L
    }
}
