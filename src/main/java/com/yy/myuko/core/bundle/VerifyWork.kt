/*
 * Checks an apk bundle in a fixed order of steps and returns the outcome as a reply Bundle. run
 * times the whole check and turns its end into the reply: success, a BundleRejectedException
 * carrying its own step and reason, or any other Throwable reported under step "internal". work
 * reads bundle.json and the entry names once from the zip. It then applies the ABI-coverage and
 * host-version gates, loads the entry class and the .so files through one BundleClassLoader, and
 * runs each handshake; the first rejection skips every later step. Results and timings gather in
 * one ordered map that toReply flattens into strings.
 */
package com.yy.myuko.core.bundle

import android.os.Bundle
import android.os.SystemClock
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.LinkedHashMap
import java.util.zip.ZipFile

/**
 * 校验 bundle：读取清单、判定 ABI 覆盖与宿主版本准入，真加载 dex 与原生库并做 ABI 握手，
 * 结果与各项计时打包成 Bundle 返回。
 */
internal object VerifyWork {

    fun run(req: Bundle): Bundle {
        // Insertion-ordered, so the reply keys follow the order in which the steps wrote them; a
        // rejected run still returns every field written before the failure.
        val f = LinkedHashMap<String, Any?>()
        val start = SystemClock.elapsedRealtime()

        // Each branch writes t_verify itself, so the total time is reported even when the check is
        // rejected or crashes.
        return try {
            work(req, f)
            f["t_verify"] = SystemClock.elapsedRealtime() - start
            req.toReply(true, "-", "-", f)
        } catch (e: BundleRejectedException) {
            f["t_verify"] = SystemClock.elapsedRealtime() - start
            req.toReply(false, e.step, e.reason, f)
        } catch (t: Throwable) {
            f["t_verify"] = SystemClock.elapsedRealtime() - start
            req.toReply(false, "internal", "${t.javaClass.simpleName}:${t.message?.take(160)}", f)
        }
    }

    private fun work(req: Bundle, f: MutableMap<String, Any?>) {
        // A missing "apk" key throws NullPointerException here, which run reports as step
        // "internal".
        val apk = File(req.getString("apk")!!)
        val libDir = req.getString("lib_dir")?.let { File(it) }
        val abis = req.getStringArrayList("abis") ?: emptyList()

        // 只读 zip 枚举：按名取 bundle.json + 全量条目名，供 ABI 覆盖判定。
        val (manifest, entryNames) = ZipFile(apk).use { zip ->
            val json = zip.getInputStream(zip.getEntry("bundle.json"))
                .use { it.readBytes().toString(Charsets.UTF_8) }
            BundleManifest.parse(json) to zip.entries().toList().map { it.name }
        }

        // —— ABI 覆盖判定 ——
        when (val r = AbiCoverage.check(entryNames, abis, manifest.nativeLibs)) {
            is AbiCoverage.Result.Rejected -> throw BundleRejectedException("abi_cover", r.reason)
            is AbiCoverage.Result.Ok -> f["abi"] = r.abi
        }

        // —— 宿主版本准入 ——
        if (!HostApiVersion.satisfies("0.3", manifest.requiredHostApi)) {
            throw BundleRejectedException("host_api", "need_${manifest.requiredHostApi}_host_0.3")
        }

        // —— 真加载：只认 Throwable（UnsatisfiedLinkError 等 Error 不是 Exception，不能漏接）
        val loaderT0 = SystemClock.elapsedRealtime()

        // The loader's parent is this object's own classloader; owned() then checks identity, so a
        // class resolved through the parent instead of the bundle is rejected.
        val cl = BundleClassLoader(apk, libDir, manifest.packagePrefixes, javaClass.classLoader!!)
        try {
            owned(cl, cl.loadClass(manifest.entryClass), "dex")
        } catch (e: BundleRejectedException) {
            throw e
        } catch (t: Throwable) {
            // 根因优先取 suppressed 中首个异常，其次 cause，都没有则取自身。
            val cause = t.suppressed.firstOrNull() ?: t.cause ?: t
            throw BundleRejectedException(
                "dex", "${t.javaClass.simpleName}:${cause.javaClass.simpleName}:${cause.message?.take(160)}",
            )
        }
        f["t_dex"] = SystemClock.elapsedRealtime() - loaderT0

        // —— lib 目录下的 .so 按名排序，逐个经清单声明的 nativeLoaderClass.load(path) 加载；
        // 无 .so 时跳过整段。
        val soT0 = SystemClock.elapsedRealtime()
        // listFiles returns null when libDir is null or cannot be listed, and that case counts as
        // having no .so files.
        val returningSo = (libDir?.listFiles { p -> p.name.endsWith(".so") } ?: emptyArray())
            .sortedBy { it.name }
        if (returningSo.isNotEmpty()) {
            val loaderName = manifest.nativeLoaderClass
                ?: throw BundleRejectedException("so_load", "no_nativeLoaderClass")
            if (!cl.owns(loaderName)) {
                throw BundleRejectedException("so_load", "loader_outside_prefixes:$loaderName")
            }
            val load = try {
                owned(cl, cl.loadClass(loaderName), "so_load").getMethod("load", String::class.java)
            } catch (e: BundleRejectedException) {
                throw e
            } catch (t: Throwable) {
                throw BundleRejectedException("so_load", "no_loader_class:${t.javaClass.simpleName}")
            }
            // Only an InvocationTargetException, thrown from the loader's own code, becomes an
            // so_load rejection; other reflection errors reach run as "internal".
            for (so in returningSo) {
                try {
                    load.invoke(null, so.absolutePath)
                } catch (e: InvocationTargetException) {
                    throw BundleRejectedException(
                        "so_load",
                        "${so.name}:${e.cause?.javaClass?.simpleName}:${e.cause?.message?.take(120)}",
                    )
                }
            }
        }
        // 已加载 .so 的文件名按排序后的次序以 "+" 拼接；无则为 "-"。
        f["so_loaded"] = returningSo.joinToString("+") { it.name }.ifEmpty { "-" }
        // Runs only after every .so has been loaded.
        for (lib in manifest.nativeLibs) {
            val hs = lib.handshakeClass ?: continue // 无 handshake 类则跳过该件
            if (!cl.owns(hs)) throw BundleRejectedException("handshake", "outside_prefixes:$hs")
            try {
                AbiHandshake.check(lib.name, 1, handshake(cl, hs))
            } catch (e: NativeAbiMismatchException) {
                throw BundleRejectedException("handshake", e.message!!)
            }
        }
        f["t_so"] = SystemClock.elapsedRealtime() - soT0
    }

    /**
     * Returns the value of the class's nativeAbiVersion(). A missing method, or an
     * UnsatisfiedLinkError inside it, yields 0, which AbiHandshake.check then compares with the
     * expected version 1. Other failures inside the call are rejected, and a non-Int result throws
     * ClassCastException, which run reports as "internal".
     */
    private fun handshake(cl: BundleClassLoader, hs: String): Int = try {
        owned(cl, cl.loadClass(hs), "handshake").getMethod("nativeAbiVersion").invoke(null) as Int
    } catch (e: InvocationTargetException) {
        if (e.cause is UnsatisfiedLinkError) 0
        else throw BundleRejectedException("handshake", "call_failed:${e.cause?.javaClass?.simpleName}")
    } catch (e: NoSuchMethodException) {
        0
    } catch (e: ClassNotFoundException) {
        throw BundleRejectedException("handshake", "no_handshake_class:$hs")
    }

    /** 确认类由该 bundle 的 ClassLoader 加载，否则拒绝。 */
    private fun owned(cl: BundleClassLoader, c: Class<*>, step: String): Class<*> {
        // This is a reference comparison, so a class with the same name loaded by any other loader
        // fails.
        if (c.classLoader !== cl) throw BundleRejectedException(step, "not_from_bundle:${c.name}")
        return c
    }

    /**
     * The receiver request is never read. Each field is stored as a string under "f_" plus its
     * key; for example, t_dex = 42 becomes "f_t_dex" = "42", and a null value stays null.
     */
    private fun Bundle.toReply(ok: Boolean, step: String, reason: String, f: Map<String, Any?>) =
        Bundle().apply {
            putBoolean("ok", ok)
            putString("step", step)
            putString("reason", reason)
            for ((k, v) in f) putString("f_" + k, v?.toString())
        }
}
