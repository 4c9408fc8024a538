package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Composable
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject

/**
 * [spec]을 붙인 스타일드 컴포넌트 wrapper.
 *
 * 이 wrapper는 [DynamicComponent] 인터페이스를 그대로 구현하면서 [Render]/[decodeProperties]/
 * [properties]/[type]/[propertiesDescriptor]를 [delegate]에 위임한다 — 식별 정보(type)와 렌더러
 * 호출 지점의 동작은 그대로고, 오직 [spec]만 추가로 담는다.
 */
class BannerStyledComponent(
    private val delegate: DynamicComponent<ComponentProperties>,
    val spec: BannerStyleSpec,
) : DynamicComponent<ComponentProperties>() {
    /**
     * type, rendering and properties all come from delegate, so code keyed by type treats this
     * wrapper like the bare component. The only extra data is spec.
     */
    override val type: ComponentType get() = delegate.type

    override fun decodeProperties(properties: JsonObject): ComponentProperties = delegate.decodeProperties(properties)

    override val properties: ComponentProperties
        /**
         * Read during composition on every access; nothing is cached, so it always reflects the
         * delegate's current value.
         */
        @Composable get() = delegate.properties

    @Composable
    override fun Render() = delegate.Render()

    override val propertiesDescriptor: SerialDescriptor? get() = delegate.propertiesDescriptor
}
