package com.yy.myuko.shared.data.popup

import com.yy.myuko.core.platform.thisLogger
import java.util.concurrent.CancellationException

/**
 * Rules delivery for web popups: applies one remote rules document to the
 * repository and prunes the body cache down to the popups those rules
 * still name.
 *
 * An unreadable document arrives as [WebPopupList.Missing] and keeps
 * whatever is cached.
 */
class WebPopupFeed(
    private val api: PopupRulesApi,
    private val repository: PopupRulesRepository,
    private val bodyCache: WebPopupBodyCache?,
) {
    /**
     * Apply one rules snapshot and return whether it was actually applied.
     * `false` means the cache is kept untouched; any failure also yields `false`.
     */
    fun accept(list: WebPopupList): Boolean =
        runCatching {
            // The return value doubles as the "cache kept or replaced" signal, so every branch
            // must yield a Boolean.
            when (list) {
                // Keep: this representation certifies nothing.
                WebPopupList.Missing -> {
                    logger.i { "web_popup rules unreadable, keep cache" }
                    false
                }

                is WebPopupList.Listed -> {
                    // The repository runs before pruning, so if it throws, the body cache stays
                    // untouched and this returns false.
                    val applied = repository.acceptWebPopups(list)
                    // Prune bodies down to the accepted popup ids, minus revoked ones.
                    bodyCache?.retainIds(applied.mapTo(HashSet()) { it.popupId } - list.revoked)
                    // Revoked ids are subtracted even if the repository still returned them.
                    if (list.revoked.isNotEmpty()) {
                        logger.i { "web_popup revoked=${list.revoked.size}" }
                    }
                    true
                }
            }
        }.getOrElse {
            // Any exception from the repository or the body cache ends here; a pruning failure
            // means the rules were applied but this still reports false.
            logger.w { "web_popup accept failed ${it::class.simpleName}" }
            false
        }

    /** One fetch through [api]; transport failure keeps the cache and returns `false`. */
    suspend fun refresh(): Boolean {
        val rulesBody =
            try {
                api.fetch()
            } catch (cause: CancellationException) {
                // Cancellation has to propagate; it must not be logged and reported as a transport
                // failure.
                throw cause
            } catch (transport: Throwable) {
                logger.i { "web_popup rules failed ${transport::class.simpleName}, keep cache" }
                return false
            }
        return accept(webPopupListOf(rulesBody))
    }

    private val logger = thisLogger()
}
