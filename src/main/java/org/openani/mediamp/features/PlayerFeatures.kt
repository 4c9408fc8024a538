package org.openani.mediamp.features

/** Marks an optional capability of a player. */
interface Feature

/** Names a [Feature] type; a feature's companion object is its key. */
interface FeatureKey<F : Feature> {
    val name: String get() = this::class.java.name
}

/** The features a player offers, looked up by key. */
class PlayerFeatures internal constructor(private val map: Map<FeatureKey<*>, Feature>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <F : Feature> get(key: FeatureKey<F>): F? = map[key] as F?

    operator fun contains(key: FeatureKey<*>): Boolean = key in map
}

class PlayerFeaturesBuilder {
    private val map = LinkedHashMap<FeatureKey<*>, Feature>()

    fun <F : Feature> add(key: FeatureKey<F>, feature: F) {
        map[key] = feature
    }

    fun build(): PlayerFeatures = PlayerFeatures(LinkedHashMap(map))
}

fun playerFeaturesOf(vararg features: Pair<FeatureKey<*>, Feature>): PlayerFeatures = PlayerFeatures(mapOf(*features))
