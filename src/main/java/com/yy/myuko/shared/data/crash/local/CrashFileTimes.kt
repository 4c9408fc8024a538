package com.yy.myuko.shared.data.crash.local

import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.toFile

/** Last modification time of a crash file in epoch ms; null when it cannot be read. */
internal fun crashFileModifiedAtMs(file: SystemPath): Long? =
    runCatching { file.toFile().lastModified() }.getOrNull()?.takeIf { it > 0L }
