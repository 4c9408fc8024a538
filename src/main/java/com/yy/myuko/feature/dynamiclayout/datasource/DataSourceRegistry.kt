package com.yy.myuko.feature.dynamiclayout.datasource

class DataSourceRegistry {
    private val sources: MutableMap<String, Any> = mutableMapOf()

    // Returns a new registry holding this registry's sources followed by other's.
    operator fun plus(other: DataSourceRegistry): DataSourceRegistry {
        // Adding a registry to itself returns it unchanged instead of copying into itself.
        if (other === this) return this
        // On duplicate keys, the value in other replaces this registry's value.
        val merged = DataSourceRegistry()
        merged.sources.putAll(sources)
        merged.sources.putAll(other.sources)
        return merged
    }
}
