package com.yy.myuko.shared.data.favorite;

import com.yy.myuko.shared.data.cache.RawResponseCache;

public final class FavoriteRepositoryImplKt {

    /**
     * Page and page size both go into the key, so page 2 of size 20 gives "favorite:2:20".
     */
    static final String favoriteListKey(final String accountKey, final int page, final int pageSize) {
        return RawResponseCache.Companion.ownerKey(accountKey, "favorite:" + page + ":" + pageSize);
    }
}
