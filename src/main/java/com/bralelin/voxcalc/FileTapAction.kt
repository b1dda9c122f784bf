/*
 * Routes a tap on one file to onToggle in select mode, else onOpen; the mode is fixed at
 * construction.
 */
package com.bralelin.voxcalc

import java.io.File

class FileTapAction(
    private val selectMode: Boolean,
    private val onToggle: (File) -> Unit,
    private val file: File,
    private val onOpen: (File) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (selectMode) onToggle(file) else onOpen(file)
    }
}
