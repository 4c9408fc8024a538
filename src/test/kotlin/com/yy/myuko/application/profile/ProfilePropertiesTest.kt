/*
 * Boots Koin through KoinBootDSL to check that a JVM system property replaces the build's value
 * for a key the build also declares, while a system property for a key the build does not declare
 * never becomes a Koin property.
 */
package com.yy.myuko.application.profile

import com.yy.myuko.component.koin.KoinBoot
import com.yy.myuko.component.koin.KoinBootDSL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.stopKoin

class ProfilePropertiesTest {
    @After
    fun tearDown() {
        // Koin is global and system properties are process-wide, so both are undone after every
        // test and later tests do not see them.
        stopKoin()
        System.clearProperty("ktor.client.request.url")
        System.clearProperty("myuko.unknown.key")
    }

    @Test
    fun systemPropertyOverridesTheBuildValueOfAKnownKeyOnly() {
        System.setProperty("ktor.client.request.url", "http://127.0.0.1:8080")
        System.setProperty("myuko.unknown.key", "x")
        val boot = KoinBoot()
        val dsl = KoinBootDSL(boot)
        dsl.profileProperties()
        // The build's values are declared after the profile properties, as runMyukoApp does.
        dsl.properties(mapOf("ktor.client.request.url" to "http://polyvision", "mmtls.enabled" to "true"))
        val koin = boot.run(dsl.appDeclaration).koin

        assertEquals("http://127.0.0.1:8080", koin.getProperty<String>("ktor.client.request.url"))
        assertEquals("true", koin.getProperty<String>("mmtls.enabled"))
        assertNull(koin.getProperty<String>("myuko.unknown.key"))
    }
}
