/*
 * Immutable pair of account flags: whether the user still needs to bind an email and whether new
 * messages are waiting. Equality and hashing use both flags.
 */
package com.yy.myuko.shared.domain.auth.model;

import androidx.compose.runtime.internal.StabilityInferred;

/** 用户状态。 */
@StabilityInferred(parameters = 1)
public final class UserStatus {
    private final boolean needBindEmail;
    private final boolean hasNewMessages;

    public UserStatus(boolean needBindEmail, boolean hasNewMessages) {
        this.needBindEmail = needBindEmail;
            this.hasNewMessages = hasNewMessages;
    }

    public boolean getNeedBindEmail() {
        return needBindEmail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserStatus)) {
            return false;
        }
        UserStatus that = (UserStatus) o;
        if (needBindEmail != that.needBindEmail) {
            return false;
        }
        // Both flags must match; a status that differs only in hasNewMessages still counts as a
        // different value.
        return hasNewMessages == that.hasNewMessages;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(needBindEmail);
        // Example: needBindEmail true, hasNewMessages false gives 31 * 1231 + 1237 = 39398.
        result = 31 * result + Boolean.hashCode(hasNewMessages);
        return result;
    }

    @Override
    public String toString() {
        return "UserStatus(needBindEmail=" + needBindEmail + ", hasNewMessages=" + hasNewMessages + ")";
    }
}
