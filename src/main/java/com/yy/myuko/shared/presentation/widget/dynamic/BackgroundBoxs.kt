/*
 * Registers four full-size background components with the dynamic-layout registry and supplies the
 * composables that draw them. Each registered object gets its properties from LocalProperties or
 * by decoding the current node's JSON. While it renders, it provides those properties through
 * LocalProperties, so content that reads properties sees the same value. Three components use
 * plain ComponentProperties and never read the JSON. The gradient component decodes
 * GradientColorBackgroundProperties. MaskBackgroundContent stacks three vertical gradient layers
 * shaped by the page color's luminance, then convolves, blurs or draws them plainly depending on
 * the mode.
 */
package com.yy.myuko.shared.presentation.widget.dynamic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.yy.myuko.business.skins.ui.skinsBackground
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlin.reflect.KClass
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

val ComponentTypes.MaskBackgroundBox by componentTypeAny()

val ComponentTypes.SolidColorBackgroundBox by componentTypeAny()

val ComponentTypes.GradientColorBackgroundBox by componentType()

val ComponentTypes.SkinsBackgroundBox by componentTypeAny()

/**
 * Registers all four background components in one call; each helper below adds its own object, so
 * the calls here set the order in which they reach the registry.
 */
fun ComponentRegistry.BackgroundBox() {
    MaskBackgroundBox()
    SolidColorBackgroundBox()
    GradientColorBackgroundBox()
    SkinsBackgroundBox()
}

fun ComponentRegistry.MaskBackgroundBox() {
    +object : DynamicComponent<ComponentProperties>() {
        override val type = ComponentTypes.MaskBackgroundBox
        override val category = ComponentCategory.Leaf
        override val descriptor: ComponentDescriptor? = null
        // Because propertyType is ComponentProperties::class, every comparison with that class
        // below takes the first arm, so this component never parses its JSON.
        val propertyType: KClass<ComponentProperties> = ComponentProperties::class
        private val propertiesCache = ParsedPropertiesCache<ComponentProperties>()

        // The plain base type carries no own serial descriptor.
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
            }
        }

        override val properties: ComponentProperties
            // Inside Render the provided LocalProperties value wins. Elsewhere the value is rebuilt
            // from the current node.
            @Composable get() = LocalProperties.current ?: rememberProperties()

        // Returns ComponentProperties itself and ignores the given JSON, since propertyType always
        // equals ComponentProperties::class here.
        override fun decodeProperties(properties: JsonObject): ComponentProperties =
            if (propertyType == ComponentProperties::class) {
                ComponentProperties
            } else {
                propertiesCache.getOrParse(properties) { propertiesJson.decodeFromJsonElement<ComponentProperties>(it) }
            }

        @Composable
        private fun rememberProperties(): ComponentProperties {
            val nodeProperties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties
            } else {
                // remember is keyed on the node's JSON, so in this arm a changed properties object
                // recomputes the value, while an unchanged one reuses it across recompositions.
                remember(nodeProperties) {
                    propertiesCache.getOrParse(nodeProperties) { propertiesJson.decodeFromJsonElement<ComponentProperties>(it) }
                }
            }
        }

        @Composable
        override fun Render() {
            val properties = rememberProperties()
            // Providing the resolved value before drawing lets the properties getter, and anything
            // nested that reads LocalProperties, see this component's value instead of an outer
            // one.
            CompositionLocalProvider(LocalProperties provides properties) {
                // The mode is read at render time and chooses between the convolved, blurred and
                // plain drawing paths of MaskBackgroundContent.
                MaskBackgroundContent(MaskGradientBlur.currentMode)
            }
        }
    }
}

fun ComponentRegistry.SolidColorBackgroundBox() {
    +object : DynamicComponent<ComponentProperties>() {
        override val type = ComponentTypes.SolidColorBackgroundBox
        override val category = ComponentCategory.Leaf
        override val descriptor: ComponentDescriptor? = null
        val propertyType: KClass<ComponentProperties> = ComponentProperties::class
        private val propertiesCache = ParsedPropertiesCache<ComponentProperties>()

        // The plain base type carries no own serial descriptor.
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
            }
        }

        override val properties: ComponentProperties
            @Composable get() = LocalProperties.current ?: rememberProperties()

        override fun decodeProperties(properties: JsonObject): ComponentProperties =
            if (propertyType == ComponentProperties::class) {
                ComponentProperties
            } else {
                propertiesCache.getOrParse(properties) { propertiesJson.decodeFromJsonElement<ComponentProperties>(it) }
            }

        @Composable
        private fun rememberProperties(): ComponentProperties {
            val nodeProperties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties
            } else {
                remember(nodeProperties) {
                    propertiesCache.getOrParse(nodeProperties) { propertiesJson.decodeFromJsonElement<ComponentProperties>(it) }
                }
            }
        }

        @Composable
        override fun Render() {
            val properties = rememberProperties()
            CompositionLocalProvider(LocalProperties provides properties) {
                // Fills all available space with the theme's page color; the provided properties
                // take no part in the drawing.
                Box(
                    modifier = Modifier.fillMaxSize().background(
                        MyukoTheme.colorScheme.bgColorPage
                    )
                )
            }
        }
    }
}

fun ComponentRegistry.GradientColorBackgroundBox() {
    +object : DynamicComponent<GradientColorBackgroundProperties>() {
        override val type = ComponentTypes.GradientColorBackgroundBox
        override val category = ComponentCategory.Leaf
        override val descriptor: ComponentDescriptor? = null
        // Unlike the other three components, propertyType differs from ComponentProperties::class,
        // so every check against that class takes the second arm and the JSON is decoded.
        val propertyType: KClass<GradientColorBackgroundProperties> = GradientColorBackgroundProperties::class
        private val propertiesCache = ParsedPropertiesCache<ComponentProperties>()

        // The plain base type carries no own serial descriptor.
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                // The descriptor comes from the generated serializer of
                // GradientColorBackgroundProperties. A failure while building it is caught and
                // leaves the descriptor null.
                runCatching { GradientColorBackgroundProperties.serializer().descriptor }.getOrNull()
            }
        }

        override val properties: GradientColorBackgroundProperties
            @Composable get() = LocalProperties.current as? GradientColorBackgroundProperties ?: rememberProperties()

        override fun decodeProperties(properties: JsonObject): GradientColorBackgroundProperties =
            if (propertyType == ComponentProperties::class) {
                ComponentProperties as GradientColorBackgroundProperties
            } else {
                // Decodes through GradientColorBackgroundDecoder and casts the cache's result back
                // to the gradient properties type.
                propertiesCache.getOrParse(properties, GradientColorBackgroundDecoder()) as GradientColorBackgroundProperties
            }

        @Composable
        private fun rememberProperties(): GradientColorBackgroundProperties {
            val nodeProperties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties as GradientColorBackgroundProperties
            } else {
                remember(nodeProperties) {
                    // GradientColorBackgroundParser decodes exactly like the decoder used in
                    // decodeProperties, so both paths give the same value for the same JSON.
                    propertiesCache.getOrParse(nodeProperties, GradientColorBackgroundParser()) as GradientColorBackgroundProperties
                }
            }
        }

        @Composable
        override fun Render() {
            val properties = rememberProperties()
            CompositionLocalProvider(LocalProperties provides properties) {
                // Passes this component itself. Its properties getter, read inside this provider,
                // returns the value resolved just above.
                GradientColorBackgroundContent(this)
            }
        }
    }
}

fun ComponentRegistry.SkinsBackgroundBox() {
    +object : DynamicComponent<ComponentProperties>() {
        override val type = ComponentTypes.SkinsBackgroundBox
        override val category = ComponentCategory.Leaf
        override val descriptor: ComponentDescriptor? = null
        val propertyType: KClass<ComponentProperties> = ComponentProperties::class
        private val propertiesCache = ParsedPropertiesCache<ComponentProperties>()

        // The plain base type carries no own serial descriptor.
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
            }
        }

        override val properties: ComponentProperties
            @Composable get() = LocalProperties.current ?: rememberProperties()

        override fun decodeProperties(properties: JsonObject): ComponentProperties =
            if (propertyType == ComponentProperties::class) {
                ComponentProperties
            } else {
                propertiesCache.getOrParse(properties) { propertiesJson.decodeFromJsonElement<ComponentProperties>(it) }
            }

        @Composable
        private fun rememberProperties(): ComponentProperties {
            val nodeProperties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties
            } else {
                remember(nodeProperties) {
                    propertiesCache.getOrParse(nodeProperties) { propertiesJson.decodeFromJsonElement<ComponentProperties>(it) }
                }
            }
        }

        @Composable
        override fun Render() {
            val properties = rememberProperties()
            CompositionLocalProvider(LocalProperties provides properties) {
                // Passes the page color and ContentScale.Crop to skinsBackground with no skin
                // image picked, over the full available size.
                Box(
                    modifier = Modifier.fillMaxSize().skinsBackground(
                        MyukoTheme.colorScheme.bgColorPage,
                        ContentScale.Crop
                    ) { null }
                )
            }
        }
    }
}

@Composable
fun MaskBackgroundContent(
    mode: MaskGradientBlur.Mode,
    modifier: Modifier = Modifier
) {
    val color = MyukoTheme.colorScheme.bgColorPage
    val isLight = maskBackgroundIsLight(color)
    // A dark page color moves the shadow layer's end stop to 0.5 and keeps the page color as the
    // middle color; a light one uses 0.25 and white. Example: white has luminance 1, so it gets
    // stop 0.25 and a white middle.
    val middleStop = if (!isLight) 0.5f else 0.25f
    val middleColor = if (isLight) Color.White else color
    // Stop positions are fractions along each vertical gradient. Layer one fades from brand to the
    // middle color between 0.15 and 0.25. Layer two fades half-alpha black out by the middle stop.
    // Layer three fades into the page color between 0.2 and 0.5.
    val layers = listOf(
        MaskGradientBlur.Layer(
            arrayOf(
                0.15f to MyukoTheme.colorScheme.brandColor,
                0.25f to middleColor
            )
        ),
        MaskGradientBlur.Layer(
            arrayOf(
                0.15f to Color.Black.copy(alpha = 0.5f),
                middleStop to Color.Unspecified
            )
        ),
        MaskGradientBlur.Layer(
            arrayOf(
                0.2f to Color.Unspecified,
                0.5f to MyukoTheme.colorScheme.bgColorPage
            )
        )
    )
    when (mode) {
        // The convolved path draws a single brush that MaskGradientBlur builds from all three
        // layers, instead of stacking three backgrounds.
        MaskGradientBlur.Mode.Convolved -> {
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .drawWithCache {
                        // drawWithCache reruns this block when the size changes, so the brush is
                        // rebuilt for a new height rather than on every frame. The 100 dp radius
                        // is converted to pixels before it becomes a sigma.
                        val totalHeight = size.height
                        val brush = MaskGradientBlur.brush(
                            layers,
                            totalHeight,
                            MaskGradientBlur.sigmaForRadius(100.dp.toPx())
                        )
                        onDrawBehind {
                            drawRect(brush = brush)
                        }
                    }
            )
        }
        else -> {
            var styledModifier = modifier
                .fillMaxWidth()
                .fillMaxHeight()
            // Only Mode.Plain skips the blur; any other mode reaching this branch blurs by 100 dp.
            // The blur sits before the backgrounds in the chain, so it applies to all three
            // layers.
            if (mode != MaskGradientBlur.Mode.Plain) {
                styledModifier = styledModifier.blur(100.dp)
            }
            // Backgrounds later in the chain draw over earlier ones, so layers[2] ends on top and
            // layers[0] at the bottom.
            Box(
                modifier = styledModifier
                    .background(
                        Brush.verticalGradient(*layers[0].stops)
                    )
                    .background(
                        Brush.verticalGradient(*layers[1].stops)
                    )
                    .background(
                        Brush.verticalGradient(*layers[2].stops)
                    )
            )
        }
    }
}

/**
 * Relative luminance lies between 0 and 1, and the comparison is strict, so exactly 0.5 counts as
 * dark. Example: black has luminance 0 and is dark.
 */
fun maskBackgroundIsLight(color: Color): Boolean =
    color.luminance() > 0.5f
