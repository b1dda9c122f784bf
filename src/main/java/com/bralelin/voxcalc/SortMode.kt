/*
 * Lists the sort orders, each carrying the label text it displays.
 */
package com.bralelin.voxcalc

enum class SortMode(val label: String) {
    NEWEST("Newest"),
    OLDEST("Oldest"),
    AZ("A-Z"),
    ZA("Z-A")
}
