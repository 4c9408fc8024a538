/*
 * Holds a list of public keys, a signature and the canonical message bytes that signature covers,
 * with value equality written out by hand. The properties are lateinit with private setters, so
 * equals, hashCode and toString all throw if any property is read before it is set.
 */
package com.yy.myuko.feature.riskcollector.dynscript

/** 动态脚本公钥列表及其签名。 */
class DynPubKeys {
    lateinit var keys: List<String>   // 公钥列表
        private set
    lateinit var sig: String          // 签名
        private set
    lateinit var canonicalMsg: ByteArray  // 签名覆盖的规范化消息
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DynPubKeys) {
            return false
        }

        if (keys != other.keys) {
            return false
        }
        if (sig != other.sig) {
            return false
        }
        // contentEquals compares bytes, since == on arrays compares references and would make
        // equal copies unequal.
        if (!canonicalMsg.contentEquals(other.canonicalMsg)) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = keys.hashCode()
        result = 31 * result + sig.hashCode()
        result = 31 * result + canonicalMsg.contentHashCode()
        return result
    }

    override fun toString(): String =
        "DynPubKeys(keys=$keys, sig=$sig, canonicalMsg=${canonicalMsg.contentToString()})"
}
