/*
 * Holds one process-wide mutable flag, externalPickerActive, which starts false.
 */
package com.bralelin.voxcalc

object VoxRuntimeFlags {
    var externalPickerActive = false
}
