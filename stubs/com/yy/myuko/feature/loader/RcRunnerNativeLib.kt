// Stand-in for the JNI entry points of the native risk-collector runner library (librcrunner), which
// is not here: the library never loads, and each native call throws UnsatisfiedLinkError as an
// unlinked JNI method does.
package com.yy.myuko.feature.loader

object RcRunnerNativeLib {
    /** Runs the native capability [pluginId] on a JSON object of context fields; a JSON object back, or null. */
    @JvmStatic
    fun nativeCapabilitySoInvoke(pluginId: String, contextJson: String): String? =
        throw UnsatisfiedLinkError("native risk-collector runner not loaded")
}
