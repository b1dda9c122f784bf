package com.bralelin.voxcalc

import android.content.Context
import java.io.File

fun tempFileForViewer(currentFile: File?, context: Context): File? {
    // Null in, null out: no temp copy is made without a current file.
    return currentFile?.let { file ->
        // Encrypted vault files are decrypted to a temp copy; plain files are used directly
        if (file.isEncryptedVaultFile()) {
            VaultCrypto.decryptToReusableTempFile(context, file)
        } else {
            file
        }
    }
}
