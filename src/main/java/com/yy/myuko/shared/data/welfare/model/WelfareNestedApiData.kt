/*
 * Small objects nested in welfare responses, plus two serializers that read a field leniently, so
 * a bad value becomes null instead of failing the whole response. Each serializer borrows
 * JsonElement's descriptor, pulls the raw element from the Json decoder and maps it by hand.
 * Encoding writes the same shapes back through a Json encoder.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** 签到翻倍可得的金币。 */
@Serializable
data class SignInDoubleRewardApiData(
    val amount: Long = 0,
)

/** 会员中心的一档会员（102 = App 会员，101 = VIP）。 */
@Serializable
data class VipTierApiItem(
    val levelId: String = "",
    val levelCode: Int = 0,
    val name: String = "",
    val expireTime: String = "",
    val isCurrent: Boolean = false,
)

/** 阶梯任务进度：已完成步数 / 总步数。 */
@Serializable
data class TaskLadderProgressApiData(
    val current: Int = 0,
    val total: Int = 0,
)

/** 阶梯任务的一步；status 为 locked / claimable / claimed。 */
@Serializable
data class TaskStepApiItem(
    val index: Int = 0,
    val rewardType: Int = 0,
    val rewardAmount: Double = 0.0,
    val milestone: Boolean = false,
    val status: String = "",
)

/** 签到里程碑奖励；queued 表示排在另一档会员之后生效。 */
@Serializable
data class SignInMilestoneRewardApiData(
    val day: Int = 0,
    val rewardType: Int = 0,
    val rewardAmount: Double = 0.0,
    val levelName: String? = null,
    val queued: Boolean = false,
    val queuedBehindLevelName: String? = null,
    val expireTime: String? = null,
)

/**
 * doubleCoin 宽容解析：数字 → [DoubleCoinApiValue.Amount]，true → Available，false → NotAvailable，
 * 其余（null、字符串、对象）→ null（缺省）。
 */
object LenientDoubleCoinSerializer : KSerializer<DoubleCoinApiValue?> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): DoubleCoinApiValue? {
        // The result is null without a Json decoder, and also when the value is an object or
        // array.
        val element = (decoder as? JsonDecoder)?.decodeJsonElement() as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive, so it needs its own check before the content is
        // read.
        if (element is JsonNull) return null
        // Boolean content is tested before the string and number checks.
        element.booleanOrNull?.let { return if (it) DoubleCoinApiValue.Available.INSTANCE else DoubleCoinApiValue.NotAvailable.INSTANCE }
        // Quoted text that is not a boolean is dropped, so a quoted "20" yields null while a bare
        // 20 yields Amount(20).
        if (element.isString) return null
        // Only whole numbers within Long range become an Amount; 1.5 gives null.
        return element.longOrNull?.let { DoubleCoinApiValue.Amount(it) }
    }

    override fun serialize(encoder: Encoder, value: DoubleCoinApiValue?) {
        // The else branch covers NotAvailable. Encoding needs a Json encoder; with any other
        // encoder the cast throws.
        val element = when (value) {
            null -> JsonNull
            is DoubleCoinApiValue.Amount -> JsonPrimitive(value.coins)
            is DoubleCoinApiValue.Available -> JsonPrimitive(true)
            else -> JsonPrimitive(false)
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }
}

/** milestoneReward 宽容解析：不是对象或解不出时为 null，不让整条签到结果失败。 */
object LenientSignInMilestoneRewardSerializer : KSerializer<SignInMilestoneRewardApiData?> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): SignInMilestoneRewardApiData? {
        val json = decoder as? JsonDecoder ?: return null
        // Only a JSON object is decoded; null, primitives and arrays all give null.
        val element = json.decodeJsonElement() as? JsonObject ?: return null
        // Decoding reuses the decoder's own Json instance and its settings. Any exception, such as
        // a string where day needs a number, is turned into null.
        return runCatching { json.json.decodeFromJsonElement(SignInMilestoneRewardApiData.serializer(), element) }.getOrNull()
    }

    override fun serialize(encoder: Encoder, value: SignInMilestoneRewardApiData?) {
        val json = encoder as JsonEncoder
        // null encodes as JsonNull. Anything else encodes as the object the class serializer
        // produces with the same Json instance.
        json.encodeJsonElement(value?.let { json.json.encodeToJsonElement(SignInMilestoneRewardApiData.serializer(), it) } ?: JsonNull)
    }
}
