package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable

@Stable
object CacheDeleteCopy {
    /**
     * count is inserted unchanged; zero or negative values are not filtered here.
     */
    fun deleteFailedMessage(count: Int): String = "还有 $count 个没删掉"
}
