/*
 * Gathers device environment signals as string pairs on the IO dispatcher. It records module
 * directory names under /data/adb, whether any look like ad or DNS blockers, a root manager
 * directory, an su binary path, active tunnel-like interfaces and configured DNS servers. collect
 * fills one map through three helpers in turn. Each probe has its own catch-all, so a failing
 * probe only leaves out its own keys. Most keys appear only when something is found.
 * adblock_module is written whenever its probe completes. vpn_present is written unless interface
 * enumeration returns null.
 */
package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.feature.riskcollector.capability.DnsEnvPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.NetworkInterface

/**
 * [DnsEnvPort] JVM 实现：
 *  - `module_dirs` / `adblock_module` ← 扫描 `/data/adb/modules*` 子目录名，含 `adguard`/`adaway`/`adblock`/`dns`/`hosts` → true；
 *  - `root_manager`                   ← `/data/adb/magisk` / `ksu` / `ap` 中首个存在者的目录名；
 *  - `su_path`                        ← 常见 su 路径中首个存在者；
 *  - `vpn_present` / `vpn_iface`      ← 已启用的 `NetworkInterface` 名匹配 `tun*`/`tap*`/`ppp*`；
 *  - `dns_servers` / `dns_local_proxy`← 反射 `android.os.SystemProperties` 取 `net.dns{N}`（best-effort）。
 */
class JvmDnsEnvPort : DnsEnvPort {
    override suspend fun collect(): Map<String, String> = withContext(Dispatchers.IO) {
        buildMap {
            collectRootModules(this)
            collectTun(this)
            collectDnsServers(this)
        }
    }

    private fun collectRootModules(into: MutableMap<String, String>) {
        try {
            val rootPaths = listOf("/data/adb/modules", "/data/adb/modules_update")
            val hits = mutableListOf<String>()
            var adblock = false
            for (root in rootPaths) {
                val dir = File(root)
                if (!dir.isDirectory) continue
                dir.listFiles()?.forEach { child ->
                    val name = child.name
                    val lc = name.lowercase()
                    // The 12-name cap is checked separately from the blocker match, so names past
                    // the cap still set adblock. Names are stored in their original case.
                    if (lc.isNotEmpty() && hits.size < 12) hits.add(name)
                    if (lc.contains("adguard") || lc.contains("adaway") || lc.contains("adblock") ||
                        lc.contains("dns") || lc.contains("hosts")
                    ) {
                        adblock = true
                    }
                }
            }
            // The joined list is cut at 200 characters, so the last name may be truncated. For
            // example, 12 names of 20 characters join to 251 characters and are cut to 200.
            if (hits.isNotEmpty()) into["module_dirs"] = hits.joinToString(",").take(200)
            into["adblock_module"] = adblock.toString()
        } catch (_: Throwable) {
        }
        // Magisk / KSU / APatch 目录探测（按 File.exists）。
        try {
            val roots = listOf("/data/adb/magisk", "/data/adb/ksu", "/data/adb/ap")
            // List order sets precedence: if both magisk and ksu exist, only "magisk" is reported.
            // The stored value is the last path segment, such as "ksu".
            val found = roots.firstOrNull { File(it).exists() }
            if (found != null) into["root_manager"] = found.substringAfterLast('/')
        } catch (_: Throwable) {}
        // 可执行 su 探测：常见路径遍历，存在即可。
        try {
            val candidates = listOf(
                "/system/bin/su", "/system/xbin/su", "/sbin/su",
                "/su/bin/su", "/system/sbin/su", "/vendor/bin/su",
            )
            // Only existence is checked, not executability, and the first path in list order wins.
            val hit = candidates.firstOrNull { File(it).exists() }
            if (hit != null) into["su_path"] = hit
        } catch (_: Throwable) {}
    }

    private fun collectTun(into: MutableMap<String, String>) {
        try {
            // A null enumeration returns before vpn_present is written, so the key is absent
            // rather than "false".
            val ifs = NetworkInterface.getNetworkInterfaces() ?: return
            val vpns = mutableListOf<String>()
            while (ifs.hasMoreElements()) {
                val itf = ifs.nextElement()
                val name = itf.name?.lowercase() ?: continue
                // Names are matched by lowercase prefix but stored as reported. Interfaces that
                // are down are ignored, and at most 6 are kept.
                if ((name.startsWith("tun") || name.startsWith("tap") || name.startsWith("ppp")) &&
                    itf.isUp && vpns.size < 6
                ) {
                    vpns.add(itf.name)
                }
            }
            if (vpns.isNotEmpty()) {
                into["vpn_iface"] = vpns.joinToString(",")
                into["vpn_present"] = "true"
            } else {
                into["vpn_present"] = "false"
            }
        } catch (_: Throwable) {}
    }

    private fun collectDnsServers(into: MutableMap<String, String>) {
        // 反射 `android.os.SystemProperties.get` 读取 `net.dns1` / `net.dns2`。
        try {
            // When the class cannot be loaded, for example off Android, the exception is caught
            // and no DNS keys are written.
            val sysProps = Class.forName("android.os.SystemProperties")
            val get = sysProps.getMethod("get", String::class.java)
            val list = mutableListOf<String>()
            for (slot in 1..2) {
                // get is static, so the receiver is null. Non-String or blank results are skipped,
                // and only slots 1 and 2 are read.
                val v = get.invoke(null, "net.dns$slot") as? String
                if (!v.isNullOrBlank()) list.add(v)
            }
            if (list.isNotEmpty()) {
                into["dns_servers"] = list.joinToString(",").take(120)
                // Written as "true" when any listed server passes isLocalOrPrivate.
                into["dns_local_proxy"] = list.any { isLocalOrPrivate(it) }.toString()
            }
        } catch (_: Throwable) {
            // 无 android.os.SystemProperties 时跳过，不写入字段。
        }
    }

    private fun isLocalOrPrivate(server: String): Boolean {
        val hostOnly = server.trim()
        return hostOnly.startsWith("127.") || hostOnly == "::1" ||
            hostOnly.startsWith("10.") || hostOnly.startsWith("192.168.") ||
            hostOnly.startsWith("172.") && hostOnly.substringAfter("172.")
                .substringBefore('.').toIntOrNull()?.let { it in 16..31 } == true
    }
}
