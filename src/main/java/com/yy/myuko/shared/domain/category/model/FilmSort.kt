/*
 * Library sort orders, each carrying the string sent to the server.
 */
package com.yy.myuko.shared.domain.category.model

/** 片库排序方式；[wire] 为接口值。 */
enum class FilmSort(val wire: String) {
    Comprehensive("comprehensive"),
    Newest("newest"),
    Hottest("hottest"),
    TopRated("top_rated"),
    MostDiscussed("most_discussed"),
}
