/*
 * Checks PushConfig parsing and source choice: values are trimmed and matched regardless of case,
 * local configs win over server ones, and no configs at all give null.
 */
package push

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PushConfigTest {
    @Test
    fun configsChooseLocalOverServerAndParseSwitchAndVendors() {
        val local = mapOf("push.enabled" to " TRUE ", "push.vendors" to " Huawei ,xiaomi")
        val chosen = PushConfig.choose(local, mapOf("push.enabled" to "0"))!!
        assertTrue(chosen.allows(PushVendor.HUAWEI))
        // A missing vendor list allows every vendor; a switch that is neither 1 nor true disables push.
        assertTrue(PushConfig.fromConfigs(mapOf("push.enabled" to "1")).allows(PushVendor.HUAWEI))
        assertFalse(PushConfig.fromConfigs(mapOf("push.enabled" to "yes")).allows(PushVendor.HUAWEI))
        // An empty server map is still a config, one with push switched off.
        assertFalse(PushConfig.choose(null, mapOf())!!.allows(PushVendor.HUAWEI))
        assertNull(PushConfig.choose(null, null))
    }
}
