package com.yy.myuko.core.platform

/**
 * Build profile of the app.
 */
enum class MyukoProfile {
    Dev,
    Prod;

    fun isProd(): Boolean = this == Prod
}

/**
 * Fixed build configuration. The companion answers with the configuration of this build.
 */
interface MyukoBuildConfig {
    val profile: MyukoProfile
    val versionName: String
    val realProbeBuild: Boolean

    /** Build properties, all values as text. */
    val properties: Map<String, String>

    fun get(key: String): String? = properties[key]

    fun isDebug(): Boolean = !profile.isProd()

    companion object : MyukoBuildConfig by MyukoBuildConfigAndroid.INSTANCE
}
