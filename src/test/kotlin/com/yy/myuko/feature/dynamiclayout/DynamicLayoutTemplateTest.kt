/*
 * Parses JSON component trees with parseComponentJson and checks them against a ComponentRegistry
 * that holds the basic components. findTemplateProblem reports a broken rule as a reason, or null
 * for a sound tree. pruneTemplate removes only the subtrees that break rules, keeps the rest and
 * records each removal in skipped.
 */
package com.yy.myuko.feature.dynamiclayout

import com.yy.myuko.feature.dynamiclayout.parser.parseComponentJson
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.feature.dynamiclayout.support.TemplateProblem
import com.yy.myuko.feature.dynamiclayout.support.findTemplateProblem
import com.yy.myuko.feature.dynamiclayout.support.pruneTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DynamicLayoutTemplateTest {
    private val registry = ComponentRegistry().apply { registerBasicComponents() }

    @Test
    fun parsesTreeSkippingChildrenWithoutType() {
        // The children hold one valid Text, an object without a type and a bare number; only the
        // Text survives parsing.
        val root = parseComponentJson(
            """{"type":"Column","id":"root","properties":{"verticalArrangement":"spacedby:8"},
               "children":[{"type":"Text","properties":{"text":"hi"}},{"id":"no-type"},42]}""",
        )!!
        assertEquals("root", root.id)
        assertEquals(listOf("Text"), root.children.map { it.type })
        // Null means the parsed tree passes every check.
        assertNull(registry.findTemplateProblem(root))
    }

    @Test
    fun templateChecksReportUnknownTypesRangesAndNestedCollections() {
        val unknown = parseComponentJson("""{"type":"Column","children":[{"type":"Nope"}]}""")!!
        assertEquals(TemplateProblem.Reason.UnknownType, registry.findTemplateProblem(unknown)?.reason)
        // A GridBlock with 0 columns is out of the allowed range.
        val badGrid = parseComponentJson("""{"type":"GridBlock","properties":{"columns":0}}""")!!
        assertEquals(TemplateProblem.Reason.ParamRange, registry.findTemplateProblem(badGrid)?.reason)
        // A GridBlock anywhere inside a ListBlock's itemTemplate, here under a Row, counts as a
        // collection nested in a collection.
        val nested = parseComponentJson(
            """{"type":"ListBlock","properties":{"itemTemplate":{"type":"Row","children":[{"type":"GridBlock"}]}}}""",
        )!!
        assertEquals(TemplateProblem.Reason.NestedCollection, registry.findTemplateProblem(nested)?.reason)
    }

    @Test
    fun pruningDropsOnlyTheBadSubtree() {
        val root = parseComponentJson(
            """{"type":"Column","children":[{"type":"Text"},{"type":"GridBlock","properties":{"columns":9}}]}""",
        )!!
        // The GridBlock with 9 columns is out of range, so it alone is dropped while the Column
        // and its Text stay.
        val pruned = registry.pruneTemplate(root)
        assertEquals(listOf("Text"), pruned.root!!.children.map { it.type })
        // single() also asserts that exactly one subtree was skipped.
        assertEquals(TemplateProblem.Reason.ParamRange, pruned.skipped.single().reason)
    }
}
