package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/**
 * LazyList `items(key = ...)` 用的键。内容项用 `id`（与 type 拼接），Rank 片单用 film id。
 *
 * 只有出现缺失 id 或重复 id 时才整体退到 index fallback。
 */
internal object HomeListKeys {

    /**
     * Content 段的动态组件子节点 key。
     * - 优先 `id-<type>-<id>`（`id-` 固定前缀避免和 index 键撞）。
     * - 任一 child 拿不到 id 或 id 不唯一 → 每个 child 一律 `home-content-child-<index>`，
     *   避免"有的有 id 有的无 id"时混合键的拼写歧义。
     */
    fun contentChildren(children: List<ComponentNode>): List<String> {
        val perChild = children.map { child ->
            val id = child.id?.takeIf { it.isNotBlank() }
            // Type joins the key, so equal ids under different types stay distinct: Card-7 vs
            // Banner-7.
            id?.let { "${child.type}-$it" }
        }
        val anyMissing = perChild.any { it == null }
        // Duplicates shrink the set: [a, a, b] gives 2 vs 3, so all keys fall back to index.
        val allUnique = perChild.toSet().size == perChild.size
        return if (anyMissing || !allUnique) {
            // 全量 index fallback，保证同一列表里键的形状一致。
            children.indices.map { "home-content-child-$it" }
        } else {
            // 全员有唯一 id：加 `id-` 前缀与 index fallback 绝不可能冲突。
            perChild.map { "id-$it" }
        }
    }

    /** Rank 局部片单：film id；同理 all-or-nothing，避免 `id-` 和 `rank-film-idx-` 形状混搭。 */
    fun rankFilms(films: List<FilmUiModel>): List<String> {
        // Blank ids count as missing; rank keys carry no type prefix.
        val perFilm = films.map { film -> film.id.takeIf { it.isNotBlank() } }
        val anyMissing = perFilm.any { it == null }
        val allUnique = perFilm.toSet().size == perFilm.size
        return if (anyMissing || !allUnique) {
            films.indices.map { "rank-film-idx-$it" }
        } else {
            perFilm.map { "id-$it" }
        }
    }
}
