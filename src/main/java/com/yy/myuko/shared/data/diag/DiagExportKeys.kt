/*
 * Holds two public keys for sealing exports: key id 1 for tests and key id 2 for production, each
 * Base64-decoded into DER bytes once, on first access. forBuild picks the key: forceTest always
 * gives TEST, otherwise it uses the given key, which defaults to PROD. A null argument falls back
 * to TEST. DiagExportFiles.writeSealed rejects key id 1 outside debug builds, so in release builds
 * forBuild(true) or forBuild(false, null) makes the export return null.
 */
package com.yy.myuko.shared.data.diag

import kotlin.io.encoding.Base64

object DiagExportKeys {
    /** key_id=1 测试公钥。非调试构建由 writeSealed 拒绝使用。 */
    val TEST: DiagSeal.SealKey by lazy {
        // With by lazy, a Base64 decode error would surface as an exception on the first read of
        // TEST, not when the object loads.
        DiagSeal.SealKey(
            keyId = 1,
            publicKeyDer = Base64.decode(
                "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwXq/hP8aFm79Q0+gtsF4gQ08" +
                    "b0PhUx4lEO3e2VZ55F2o6BFlvNMLTEQKBFwrKJ6PmT/D7H9ZrBwql/fhbTpcEAcU" +
                    "igcibHOmSUi1ZluzwFPAYEocccHi6X2Efo26aCeovv/h1qWHktpQFtaHX7fWlAYb" +
                    "ZJHIe6f9Rae9E7D/M0it8Jsy529+lWSwhJ+B4cgDcQkve2DJT71+Ps9HUn2VPWqa" +
                    "Qq8J4HTyNHGOc6NnNFIUj+5O9VG8huxK/2Qg7uW2M+OX9pppO6UlJXdf/vmIrpSy" +
                    "RKbzgWlB6oDFVodVj1VYtlh/e2iXzW1whPcKJ+l99MxLtShi0kHIM5dVJYlA2Ldr" +
                    "osAgW0GGSDVMUs6UypOzxARFASx8A64sA0gAIWnsxVwycwDcq9J5vNJQDUSxy1Ie" +
                    "pem8hCx1sCZB4H3+s/tHYKzWj0ywc99DP/Qnh7qqwlgqty0II0RSaIT1KRWCr7yd" +
                    "t6dCpM6ftPAdc1UMvc08VP1X53g/Sv1LJRhy6SzNAgMBAAE="
            ),
        )
    }

    /** key_id=2 正式公钥。 */
    val PROD: DiagSeal.SealKey by lazy {
        DiagSeal.SealKey(
            keyId = 2,
            publicKeyDer = Base64.decode(
                "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA1xKh6X/pOkllR7MmMfdV+gsR" +
                    "SZ+INjENIJSvdSiU6YCuTuyvNwz1SUmppTJdn4QflTM4xg419A62F8cMOFsuACkQ" +
                    "TkILC+/4icbyfED2H1OD5pEBJCmCNn4wZt+JCHKGsiWAqCwBq6Kv5iLt2sbCAhd/" +
                    "he/uudkrXz2JwaUHan8iYTn1FFf507NSxvi1+8yDuH0uFouQqAs2aIUYLwraeSVN" +
                    "BX9wP6Ix4nL3Q1F8VoNouodV4bknIjmiYNNkMPQV4EUWj9fQjNjzB+E63WFACFU/" +
                    "asGnti43sbXQzO6CVHh/XwLWbHLikfH92HzmcYkmWaQg7zLpqpBEhw92n4AOI42f" +
                    "kl8HcG6N3CGJFkvt6O12SbX8c682YwIkX0fMYdRRig/VHETovRQGAQBCNuTOzViS" +
                    "kYmWoBua+LSfGjaoAdKGLocvhvgksKrMgFvJ9nlzKiCxtEAMRurFqBkO8HTZwgs7" +
                    "NRoPvP+3OuindehKAEHWzUCMar6+f8zLKaQ5+lEtAgMBAAE="
            ),
        )
    }

    /** forceTest 时用测试钥;未给出钥时也退回测试钥。 */
    fun forBuild(forceTest: Boolean, key: DiagSeal.SealKey? = PROD): DiagSeal.SealKey =
        if (forceTest) TEST else key ?: TEST
}
