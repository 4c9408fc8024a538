/*
 * Holds one lazily created CacheFirstLoader per notice kind: like, reply and system. Each loader
 * is built by messagePageLoader with a kind-specific name, the account owner key and the
 * realtimeSoft refresh policy.
 */
package com.yy.myuko.shared.presentation.screen.msg

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.presentation.common.koinAccountOwner
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload

internal object MessagePageCache {
    /**
     * Created on first access; every later access returns the same loader instance.
     */
    val like: CacheFirstLoader<List<Notice<NoticePayload.Like>>> by lazy {
        messagePageLoader<NoticePayload.Like>("like")
    }

    val reply: CacheFirstLoader<List<Notice<NoticePayload.Reply>>> by lazy {
        messagePageLoader<NoticePayload.Reply>("reply")
    }

    val system: CacheFirstLoader<List<Notice<NoticePayload.System>>> by lazy {
        messagePageLoader<NoticePayload.System>("system")
    }
}

/** A notice page loader of one kind, kept per account in memory; [kind] names it. */
internal fun <P : NoticePayload> messagePageLoader(kind: String): CacheFirstLoader<List<Notice<P>>> =
    CacheFirstLoader(name = "cfMsgPage_$kind", ownerKey = koinAccountOwner, refreshPolicy = CacheRefreshPolicy.realtimeSoft)
