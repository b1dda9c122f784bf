// Stand-in for the Android Keystore, a device service that Robolectric lacks: a JCA provider named
// "AndroidKeyStore" whose AES keys live in memory. The tests install it before the app runs; the app never does.
package com.bralelin.voxcalc

import android.security.keystore.KeyGenParameterSpec
import java.io.*
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import javax.crypto.*
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String) = null
        override fun engineGetCertificateChain(alias: String) = null
        override fun engineGetCertificateAlias(cert: Certificate) = null
        override fun engineGetCreationDate(alias: String) = null
        override fun engineDeleteEntry(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    /** A random AES key of the spec's size (256 bits when none is set), kept under spec.keystoreAlias. */
    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom) = unsupported()
        override fun engineInit(keySize: Int, random: SecureRandom) = unsupported()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(spec.keySize.takeIf { it > 0 }?.div(8) ?: 32).also(SecureRandom()::nextBytes)
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    companion object {
        private val keys = mutableMapOf<String, SecretKey>()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not needed by the app")

        /** Replaces any provider of that name, since each Robolectric sandbox loads its own copy of this class. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
