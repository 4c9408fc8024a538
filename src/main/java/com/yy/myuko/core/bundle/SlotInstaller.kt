package com.yy.myuko.core.bundle

import java.io.File
import java.io.IOException

/** Checks on an installed slot's runtime files. */
object SlotInstaller {
    class Installed(
        /** The bundle apk. */
        val apk: File,
        /** Directory holding its native libraries. */
        val libDir: File?,
        /** The exact paths of its native libraries. */
        val soFiles: List<File>,
    )

    /**
     * Checks that the apk and every library file exist as regular files and are not writable;
     * throws IOException otherwise.
     */
    @Throws(IOException::class)
    fun ensureReadOnly(installed: Installed) {
        /**
         * libDir itself is never checked, only the apk and the listed library paths. An empty
         * soFiles checks the apk alone.
         */
        for (f in listOf(installed.apk) + installed.soFiles) {
            if (!f.isFile) throw IOException("missing: $f")
            if (f.canWrite()) throw IOException("writable: $f")
        }
    }
}
