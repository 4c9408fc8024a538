package com.yy.myuko.feature.dynamiclayout.datasource

class DataSourceRegistry {
    private val sources: MutableMap<String, Any> = mutableMapOf()

    // Copies this registry's sources into other and returns other.
    operator fun plus(other: DataSourceRegistry): DataSourceRegistry {
        // Adding a registry to itself returns it unchanged instead of copying into itself.
        if (other === this) return this
        // On duplicate keys, this registry's value replaces the one in other.
        other.sources.putAll(sources)
        return other
    }
}
