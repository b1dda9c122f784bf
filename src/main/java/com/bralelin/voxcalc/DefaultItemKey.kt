package com.bralelin.voxcalc

// Grid items get no explicit key by default.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null lets the grid fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
