/*
 * Remembers for each owner whether the follow notification prompt has been shown, storing a flag
 * under prompted.<owner>.
 */
package com.yy.myuko.shared.data.follow

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.follow.FollowNotifyPromptStore

/** Settings-backed [FollowNotifyPromptStore] in the follow_notify_prompt namespace. */
class FollowNotifyPromptSettingsStore(factory: Settings.Factory) : FollowNotifyPromptStore {
    private val settings = factory.create("follow_notify_prompt")

    /**
     * An owner that was never marked reads as false.
     */
    override fun isPrompted(owner: String): Boolean = settings.getBoolean("prompted.$owner", false)

    override fun markPrompted(owner: String) {
        settings.putBoolean("prompted.$owner", true)
    }
}
