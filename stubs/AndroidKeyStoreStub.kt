// Stand-in for the Android Keystore, a device service that Robolectric lacks: a JCA provider named
// "AndroidKeyStore" whose AES keys live in memory. The tests install it before the app runs; the app never does.
package com.bralelin.voxcalc

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi
import java.io.InputStream
import java.security.*
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.*
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /** BouncyCastle's in-memory store (Robolectric brings it), with keys in [keys]. */
    class Store : BcKeyStoreSpi.Std() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** A random AES key of the spec's size (256 bits when none is set), kept under spec.keystoreAlias. */
    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom) = throw UnsupportedOperationException()
        override fun engineInit(keySize: Int, random: SecureRandom) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(spec.keySize.takeIf { it > 0 }?.div(8) ?: 32).also(SecureRandom()::nextBytes)
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    companion object {
        private val keys = mutableMapOf<String, SecretKey>()

        /** Replaces any provider of that name, since each Robolectric sandbox loads its own copy of this class. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
