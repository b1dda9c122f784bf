/*
 * Encrypts files with an AES-GCM key kept in the Android Keystore and decrypts them back into
 * plaintext copies for viewing. encryptToFile writes one IV-length byte, then the IV, then
 * ciphertext ending in the GCM tag, and the private decryptToFile reads that same layout.
 * Decrypted copies go to vox_temp under the cache dir or to a .preview_temp folder beside the
 * encrypted file, and both clear functions sweep those two places.
 */
package com.bralelin.voxcalc

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object VaultCrypto {
    private const val KEY_ALIAS = "VOXCalc_AES_Vault_Key"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Tag length passed to GCMParameterSpec on decryption; it has to equal the tag length the
     * encrypting cipher used, or the tag check fails.
     */
    private const val TAG_SIZE_BITS = 128
    private const val IV_SIZE = 12

    /**
     * Returns the keystore key under KEY_ALIAS and creates it on the first call; because the key
     * persists in the keystore, files encrypted in earlier runs can still be decrypted. Randomized
     * encryption makes the cipher choose each IV itself.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existing = keyStore.getKey(KEY_ALIAS, null)
        if (existing is SecretKey) return existing

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * Reads input to its end without closing it; closing the CipherOutputStream finishes GCM,
     * appends the tag and closes the file as well.
     */
    fun encryptToFile(input: InputStream, outputFile: File) {
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv

        FileOutputStream(outputFile).use { out ->
            out.write(iv.size)
            out.write(iv)
            CipherOutputStream(out, cipher).use { input.copyTo(it) }
        }
    }

    /**
     * Example: '123_my file!.jpg.vox' loses '.vox', then the leading '123_', then '!' becomes '_',
     * which leaves 'my file_.jpg'.
     */
    fun decryptToReusableTempFile(context: Context, encryptedFile: File): File {
        val tempDir = File(context.cacheDir, "vox_temp").also { if (!it.exists()) it.mkdirs() }

        // Stable name means the same file can be opened again instantly.
        // lastModified is included, so if you edit/import a changed file it will decrypt again.
        val safeOriginalName = encryptedFile.name
            .removeSuffix(".vox")
            .replace(Regex("^\\d+_"), "")
            .replace(Regex("[^A-Za-z0-9._ -]"), "_")
        // A negative hash such as -42 becomes 'm42', which keeps '-' out of the prefix.
        val stableId = encryptedFile.absolutePath.hashCode().toString().replace("-", "m")
        val tempFile = File(
            tempDir,
            "${stableId}_${encryptedFile.lastModified()}_$safeOriginalName"
        )

        if (!tempFile.exists() || tempFile.lastModified() < encryptedFile.lastModified()) {
            decryptToFile(encryptedFile, tempFile)
            // Copying the source's timestamp makes the check above skip decryption next time; it
            // also means clearOldTempFiles measures this copy's age from the source's time, not
            // from when it was decrypted.
            tempFile.setLastModified(encryptedFile.lastModified())
        }
        return tempFile
    }

    /**
     * Decrypts on every call into a new name stamped with the current time, so repeated opens
     * leave separate copies until a clear removes them.
     */
    fun decryptToTempFile(context: Context, encryptedFile: File): File {
        val tempDir = File(context.cacheDir, "vox_temp").also { if (!it.exists()) it.mkdirs() }
        val originalName = encryptedFile.name.removeSuffix(".vox").replace(Regex("^\\d+_"), "")
        val tempFile = File(tempDir, "${System.currentTimeMillis()}_$originalName")
        decryptToFile(encryptedFile, tempFile)
        return tempFile
    }

    /**
     * Example: '12_a.pdf.vox' gives '12_a.pdf_preview_a.pdf'. The copy keeps its decryption time
     * as its timestamp, which is newer than the source, so it is reused until the source changes.
     */
    fun decryptToTempFileForPreview(encryptedFile: File): File {
        val tempDir = File(encryptedFile.parentFile, ".preview_temp").also { if (!it.exists()) it.mkdirs() }
        val originalName = encryptedFile.name.removeSuffix(".vox").replace(Regex("^\\d+_"), "")
        val tempFile = File(tempDir, "${encryptedFile.nameWithoutExtension}_preview_$originalName")
        if (!tempFile.exists() || tempFile.lastModified() < encryptedFile.lastModified()) {
            decryptToFile(encryptedFile, tempFile)
        }
        return tempFile
    }

    private fun decryptToFile(encryptedFile: File, outputFile: File) {
        DataInputStream(encryptedFile.inputStream().buffered()).use { input ->
            val ivLength = input.read()
            // An empty file reads -1 and fails this range check, so nothing is written and the
            // output file is not created; a file that ends inside the IV makes readFully throw
            // instead.
            if (ivLength !in 1..32) return

            val iv = ByteArray(ivLength).also(input::readFully)
            val key = getOrCreateKey()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val spec = GCMParameterSpec(TAG_SIZE_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            // A failed tag check throws and deletes outputFile, so altered data never stays there.
            runCatching { FileOutputStream(outputFile).use { CipherInputStream(input, cipher).copyTo(it) } }
                .onFailure { outputFile.delete(); throw it }
        }
    }

    /**
     * Deletes entries whose timestamp is older than maxAgeMs, by default 600000 ms (10 minutes): a
     * copy stamped 11 minutes ago is deleted, and one stamped 9 minutes ago stays.
     */
    fun clearOldTempFiles(context: Context, maxAgeMs: Long = 10 * 60 * 1000L) {
        val now = System.currentTimeMillis()
        val tempDir = File(context.cacheDir, "vox_temp")
        if (tempDir.exists()) {
            tempDir.listFiles()?.forEach { file ->
                if (now - file.lastModified() > maxAgeMs) file.deleteRecursively()
            }
        }

        val vaultDir = File(context.filesDir, "vox_vault")
        if (vaultDir.exists()) {
            // Finds .preview_temp folders at any depth under the vault, matching where
            // decryptToTempFileForPreview creates them beside encrypted files.
            vaultDir.walkTopDown()
                .filter { it.isDirectory && it.name == ".preview_temp" }
                .forEach { tempFolder ->
                    tempFolder.listFiles()?.forEach { file ->
                        if (now - file.lastModified() > maxAgeMs) file.deleteRecursively()
                    }
                }
        }
    }

    /**
     * Unlike clearOldTempFiles, this ignores age and removes both temp areas entirely.
     */
    fun clearAllTempFiles(context: Context) {
        val tempDir = File(context.cacheDir, "vox_temp")
        tempDir.deleteRecursively()

        val vaultDir = File(context.filesDir, "vox_vault")
        if (vaultDir.exists()) {
            vaultDir.walkTopDown()
                .filter { it.isDirectory && it.name == ".preview_temp" }
                .forEach { it.deleteRecursively() }
        }
    }
}
