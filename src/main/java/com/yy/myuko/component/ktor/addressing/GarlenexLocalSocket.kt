/*
 * Connects to a filesystem Unix socket named after this process's pid. Its directory comes from
 * the ZQ_FILES_DIR environment variable or, failing that, from the package name read from
 * /proc/self/cmdline.
 */
package com.yy.myuko.component.ktor.addressing

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.system.Os
import java.io.File
import java.io.IOException

object GarlenexLocalSocket {

    fun path(): String? {
        val dir = runCatching { Os.getenv("ZQ_FILES_DIR") }.getOrNull()
        val pkg = runCatching {
            GarlenexLocalCarrier.packageNameFromCmdline(File("/proc/self/cmdline").readText())
        }.getOrNull()
        val root = GarlenexLocalCarrier.resolveFilesDir(
            dir,
            pkg,
            GarlenexLocalCarrier.androidUserId(android.os.Process.myUid()),
        ) { File(it).isDirectory }
        return root?.let { GarlenexLocalCarrier.socketPath(it, android.os.Process.myPid()) }
    }

    /**
     * Stores the directory in the process environment so that later path() calls pick it first; a
     * null dir changes nothing.
     */
    fun publishFilesDir(dir: File?) {
        val path = dir?.absolutePath ?: return
        runCatching { Os.setenv("ZQ_FILES_DIR", path, true) }
    }

    /**
     * Throws IOException when no path resolves; if connecting fails, the socket is closed before
     * the error is rethrown.
     */
    fun connect(timeoutMs: Int): LocalSocket {
        val path = path() ?: throw IOException("zq local socket path unavailable")
        val socket = LocalSocket(LocalSocket.SOCKET_STREAM)
        try {
            socket.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
            socket.soTimeout = timeoutMs
            return socket
        } catch (t: Throwable) {
            runCatching { socket.close() }
            throw t
        }
    }

    /**
     * A successful connection counts as a listener being present; the socket is closed at once.
     */
    fun isListening(): Boolean = runCatching { connect(0).close() }.isSuccess
}
