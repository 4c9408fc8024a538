package com.yy.myuko.shared.data.notification;

import com.yy.myuko.shared.data.cache.RawResponseCache;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class NotificationRepositoryImplKt {
    /**
     * Each page of each session gets its own key; session "reply", page 2 becomes
     * "messages:reply:2" before owner scoping.
     */
    static final String messagesKey(String ownerKey, String session, int page) {
        return RawResponseCache.Companion.ownerKey(ownerKey, "messages:" + session + ":" + page);
    }

    /**
     * Before owner scoping, page 3 becomes "subscription_feed:3".
     */
    static final String subscriptionFeedKey(String ownerKey, int page) {
        return RawResponseCache.Companion.ownerKey(ownerKey, "subscription_feed:" + page);
    }

    static final String sessionsKey(String ownerKey) {
        return RawResponseCache.Companion.ownerKey(ownerKey, "msg_sessions");
    }

    static final Set<String> CACHED_MESSAGE_SESSIONS = SetsKt.setOf(new String[]{"reply", "like", "system"});
}
