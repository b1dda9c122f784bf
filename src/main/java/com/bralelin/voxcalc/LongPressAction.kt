/*
 * Binds one file to a long-press callback as a no-argument action.
 */
package com.bralelin.voxcalc

import java.io.File

class LongPressAction(private val onLongPress: (File) -> Unit, private val file: File) : () -> Unit {
    override fun invoke() = onLongPress(file)
}
