/*
 * Entry activity: every onCreate, including recreation after rotation, deletes all decrypted temp
 * copies through VaultCrypto before showing the VoxCalcApp composable.
 */
package com.bralelin.voxcalc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clear temp files when app opens fresh
        VaultCrypto.clearAllTempFiles(this)

        setContent {
            VoxCalcApp()
        }
    }
}
