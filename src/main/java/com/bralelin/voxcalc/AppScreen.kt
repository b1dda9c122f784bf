/*
 * Names each screen the app can switch between.
 */
package com.bralelin.voxcalc

enum class AppScreen {
    CALCULATOR,
    VAULT_HOME,
    CATEGORY,
    FOLDER,
    TRASH_HOME,
    TRASH_CATEGORY,
    MEDIA_VIEWER
}
