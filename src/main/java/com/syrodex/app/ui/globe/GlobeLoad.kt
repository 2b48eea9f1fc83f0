package com.syrodex.app.ui.globe

/**
 * État du chargement de l'asset du globe.
 */
sealed class GlobeLoad {
    data object Loading : GlobeLoad()
    data object Failed : GlobeLoad()
    /**
     * Not a data class, so two Ready values are equal only when they are the same instance.
     */
    class Ready(val data: GlobeData) : GlobeLoad()
}
