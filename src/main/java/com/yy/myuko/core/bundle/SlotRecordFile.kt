package com.yy.myuko.core.bundle

import java.io.File
import java.io.FileDescriptor

/**
 * Load/store of the slot record file. A missing file reads as the empty default record. Store is
 * tmp-write + fsync + atomic rename + directory fsync through [dirSync].
 */
class SlotRecordFile(
    private val file: File,
    private val dirSync: (File) -> Unit = SlotRecordFile.Companion::fsyncDir,
) {
    /**
     * Only a missing file yields the default. A present file always goes through
     * SlotRecord.decode, and read failures propagate.
     */
    fun read(): SlotRecord = if (!file.isFile) SlotRecord() else SlotRecord.decode(file.readText())

    /** Throws IOException if the rename fails. */
    fun write(record: SlotRecord) = atomicWrite(file, record.encode(), dirSync)

    companion object {
        /** NIO path: `FileChannel.force` on the directory opened read-only. */
        private fun nioFsyncDir(dir: File) {
            // If the directory cannot be opened or forced as a channel, the throw sends
            // fsyncDirWith to the legacy path.
            java.nio.channels.FileChannel
                .open(dir.toPath(), java.nio.file.StandardOpenOption.READ)
                .use { it.force(true) }
        }

        /** Legacy path: `Os.open` + `FileDescriptor.sync` + `Os.close` via reflection. */
        internal fun androidOsFsyncDir(dir: File) {
            val osClass = Class.forName("android.system.Os")
            val ofoClass = Class.forName("android.system.OsConstants")
            val o_rdonly = ofoClass.getField("O_RDONLY").getInt(null)
            val fd =
                osClass
                    .getMethod(
                        "open",
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                    ).invoke(null, dir.path, o_rdonly, 0) as FileDescriptor
            // close runs even when sync throws, so the descriptor is released. An exception from
            // either step reaches fsyncDirWith, which swallows it.
            try {
                fd.sync()
            } finally {
                osClass
                    .getMethod("close", FileDescriptor::class.java)
                    .invoke(null, fd)
            }
        }

        /**
         * fsync the directory so a rename in it is durable. Tries the NIO path first and falls back to the
         * legacy path; failures of both are swallowed.
         */
        fun fsyncDir(dir: File) {
            // This is the default dirSync for both SlotRecordFile and atomicWrite.
            fsyncDirWith(dir, ::nioFsyncDir, ::androidOsFsyncDir)
        }

        /** Tries [nio] and, only if it throws, [legacy]; both failures are swallowed. */
        internal fun fsyncDirWith(
            dir: File,
            nio: (File) -> Unit,
            legacy: (File) -> Unit,
        ) {
            try {
                nio(dir)
                // Returning here means the legacy path runs only after the NIO path throws, never
                // after it succeeds.
                return
            } catch (_: Throwable) {
                // NIO path failed — fall through to the Os fallback.
            }
            try {
                legacy(dir)
            } catch (_: Throwable) {
                // Both durability paths failed; the file itself is already renamed.
            }
        }
    }
}
