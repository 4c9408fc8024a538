package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

// [EN] A Painter that draws an ImageVector rebuilt from a fraction read at draw time.
// [CN] 在绘制阶段读取进度、据此重建 ImageVector 并绘制的 Painter。
//
// [EN] It keeps a render tree prepared from the base vector (fraction 0). When a rebuilt vector has
// the same node structure, that cached tree is drawn with the rebuilt vector's path fill and stroke;
// otherwise a fresh tree is prepared from the rebuilt vector.
//  维护一棵由基础矢量（进度 0）预先建好的渲染树。若重建后的矢量节点结构相同，则沿用该缓存树，
//  并使用新矢量的 path 填充与描边绘制；否则从新矢量重新准备一棵树。
class DrawPhaseVectorPainter(
    density: Density,
    // [EN] Morph progress, read during draw.
    // [CN] 形变进度，在绘制阶段读取。
    private val fraction: () -> Float,
    // [EN] Builds the vector for a fraction; called again only when the fraction changes.
    // [CN] 为某个进度构建矢量；仅在进度变化时再次调用。
    private val build: (Float) -> ImageVector,
) : Painter() {

    // [EN] Built once at fraction 0; its size, viewport and auto-mirror apply to every fraction.
    // [CN] 在进度 0 时构建一次；其尺寸、视口与自动镜像设置用于所有进度。
    private val base: ImageVector = build(0f)
    /**
     * Prepared once, so the base vector's path data and clip data are parsed only once. Any vector
     * with the same node layout reuses these parsed paths.
     */
    private val baseTree = prepareGroup(base.root)
    private var current: ImageVector = base
    private var builtFraction = 0f
    private var alpha = 1f

    /**
     * Default width and height are dp values, so density converts them to pixels here. All
     * fractions report this base size.
     */
    override val intrinsicSize = with(density) {
        Size(base.defaultWidth.toPx(), base.defaultHeight.toPx())
    }

    /**
     * Returning true means the Painter does not apply alpha through a layer. Instead the stored
     * value multiplies each path's fill and stroke alpha.
     */
    override fun applyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        return true
    }

    override fun androidx.compose.ui.graphics.drawscope.DrawScope.onDraw() {
        val fraction = fraction()
        // The float comparison is exact, so any change in fraction, however small, calls build
        // again.
        if (fraction != builtFraction) {
            current = build(fraction)
            builtFraction = fraction
        }

        // When nothing has been rebuilt, the identity check skips the structural walk. When the
        // shapes differ, a fresh tree is prepared on every draw and is not cached.
        val tree = if (current === base || sameShape(baseTree, current.root)) {
            baseTree
        } else {
            prepareGroup(current.root)
        }
        // Mirroring follows the base vector's autoMirror flag. Flags on rebuilt vectors are never
        // read.
        val isMirrored = base.autoMirror && layoutDirection == LayoutDirection.Rtl
        val drawScope = this
        val canvasSize = drawContext.size
        drawContext.canvas.save()
        try {
            with(drawContext.transform) {
                if (isMirrored) scale(-1F, 1F)
                // Maps viewport units onto the draw size. For example, a 24-unit viewport drawn at
                // 48 px scales by 2 on that axis.
                scale(size.width / base.viewportWidth, size.height / base.viewportHeight, Offset.Zero)
                drawScope.drawGroup(tree, current.root)
            }
        } finally {
            drawContext.canvas.restore()
            // Canvas and size are restored in finally, so these transforms never leak into later
            // drawing, even if drawing throws.
            drawContext.size = canvasSize
        }
    }

    private fun DrawScope.drawGroup(tree: RenderGroup, group: VectorGroup) {
        // Transforms and clip come from the tree's group. Only the per-path paint comes from
        // `group`.
        val vectorGroup = tree.group
        val drawScope = this
        val canvasSize = drawContext.size
        drawContext.canvas.save()
        try {
            with(drawContext.transform) {
                // Translate to the pivot, rotate, scale, then translate back. This makes rotation
                // and scale turn around the pivot, with the translation applied on top.
                translate(
                    vectorGroup.translationX + vectorGroup.pivotX,
                    vectorGroup.translationY + vectorGroup.pivotY,
                )
                rotate(vectorGroup.rotation, Offset.Zero)
                scale(vectorGroup.scaleX, vectorGroup.scaleY, Offset.Zero)
                translate(-vectorGroup.pivotX, -vectorGroup.pivotY)
                // The clip is applied after the transforms, so it is in the group's local
                // coordinates.
                tree.clip?.let { clipPath(it) }
                tree.children.forEachIndexed { index, child ->
                    val child2 = if (index < group.size) group[index] else null
                    when (child) {
                        is RenderGroup -> drawScope.drawGroup(
                            child,
                            (child2 as? VectorGroup) ?: child.group,
                        )
                        is RenderPath -> drawScope.drawVectorPath(
                            child.path,
                            (child2 as? VectorPath) ?: child.vectorPath,
                        )
                    }
                }
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = canvasSize
        }
    }

    /**
     * Geometry comes from `path`, taken from the tree, while paint, alpha and stroke settings come
     * from `vectorPath`.
     */
    private fun DrawScope.drawVectorPath(path: Path, vectorPath: VectorPath) {
        vectorPath.fill?.let { brush ->
            drawPath(
                path,
                brush,
                alpha = vectorPath.fillAlpha * alpha,
            )
        }
        vectorPath.stroke?.let { brush ->
            drawPath(
                path,
                brush,
                alpha = vectorPath.strokeAlpha * alpha,
                style = Stroke(
                    width = vectorPath.strokeLineWidth,
                    miter = vectorPath.strokeLineMiter,
                    cap = vectorPath.strokeLineCap,
                    join = vectorPath.strokeLineJoin,
                ),
            )
        }
    }

    class RenderGroup(
        val group: VectorGroup,
        val clip: Path?,
        val children: List<RenderNode>,
    ) : RenderNode

    class RenderPath(
        val vectorPath: VectorPath,
        val path: Path,
    ) : RenderNode

    sealed interface RenderNode

    private companion object {

        // [EN] Prepares a render tree for `group`: its clip path, if any, and recursively a
        // prepared path for every leaf.
        //  为 `group` 准备渲染树：其裁剪路径（若有），并递归为每个叶子准备好路径。
        fun prepareGroup(group: VectorGroup): RenderGroup {
            // Groups with no clip data get no clip at all.
            val clip = group.clipPathData
                .takeIf { it.isNotEmpty() }
                ?.toPath()
            val children = mutableListOf<RenderNode>()
            group.forEach { child ->
                children += when (child) {
                    is VectorGroup -> prepareGroup(child)
                    is VectorPath -> RenderPath(child, renderPathOf(child))
                }
            }
            return RenderGroup(group, clip, children)
        }

        // [EN] Builds the path `drawVectorPath` fills/strokes: the parsed path data with its fill type,
        // trimmed unless start is 0 and end is 1.
        //  构建 `drawVectorPath` 要填充/描边的路径：解析得到的 path data 及其填充类型，
        //  除非起点为 0 且终点为 1，否则对其做修剪。
        fun renderPathOf(node: VectorPath): Path {
            val parsed = node.pathData.toPath()
            parsed.fillType = node.pathFillType
            val start = node.trimPathStart
            val end = node.trimPathEnd
            val offset = node.trimPathOffset
            if (start == 0f && end == 1f) return parsed // pathData unchanged — nothing to measure.

            // The offset shifts both ends, and both wrap modulo 1. With start 0.25, end 0.75 and
            // offset 0.5, the fractions become 0.75 and 0.25.
            val startFraction = (start + offset) % 1f
            val endFraction = (end + offset) % 1f
            val measure = PathMeasure().apply {
                setPath(parsed, forceClosed = false)
            }
            val length = measure.length
            var startDistance = startFraction * length
            var endDistance = endFraction * length
            val trimmed = Path()
            // For a wrapped range, two segments are drawn: start to the path end, then 0 to end.
            // Each segment starts with its own moveTo, so the two are not joined.
            if (startDistance > endDistance) {
                measure.getSegment(startDistance, length, trimmed, true)
                measure.getSegment(0f, endDistance, trimmed, true)
            } else {
                measure.getSegment(startDistance, endDistance, trimmed, true)
            }
            return trimmed
        }

        // [EN] True when `group` matches `tree` node for node: same child count, a group wherever the
        // tree has a group (compared recursively) and a path wherever it has a path.
        //  若 `group` 与 `tree` 逐节点一致则为 true：子节点数量相同，树中为 group 处也为 group（递归比较），
        //  为 path 处也为 path。
        fun sameShape(tree: RenderGroup, group: VectorGroup): Boolean {
            // Checking the count first keeps `group[index]` in range inside the loop.
            if (tree.children.size != group.size) return false
            return tree.children.withIndex().all { (index, childTree) ->
                val child = group[index]
                when (childTree) {
                    is RenderGroup -> child is VectorGroup && sameShape(childTree, child)
                    is RenderPath -> child is VectorPath
                }
            }
        }

    }

}
