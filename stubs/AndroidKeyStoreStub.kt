/*
 * Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks. Without it
 * MasterKey.Builder(...).build() and EncryptedSharedPreferences.create(...) (security-crypto
 * 1.1.0-alpha06 with tink-android 1.8.0) fail, and SecureStore keeps nothing.
 *
 * What they call, read from their classes: MasterKeys.keyExists and tink's
 * AndroidKeystoreKmsClient.hasKey use KeyStore.getInstance("AndroidKeyStore"), load(null) and
 * containsAlias; MasterKeys.generateKey and AndroidKeystoreKmsClient.generateNewAesGcmKey use
 * KeyGenerator.getInstance("AES", "AndroidKeyStore") with a KeyGenParameterSpec, init and
 * generateKey; AndroidKeystoreAesGcm uses getKey(alias, null) and then the default provider's
 * "AES/GCM/NoPadding" Cipher with that key; deleteKey uses deleteEntry. Keys live in memory for
 * the life of the JVM, as a device's keys outlive one app start.
 */
package com.lanrovel.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The provider; [install] adds it once per JVM. */
class AndroidKeyStoreStub private constructor() : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {

    /** Alias to key, shared by the key store and the key generator of this provider. */
    private val keyTable = ConcurrentHashMap<String, Entry>()

    private class Entry(val key: SecretKey, val created: Date)

    init {
        putService(Direct(this, "KeyStore", NAME) { Store(keyTable) })
        putService(Direct(this, "KeyGenerator", "AES") { Generator(keyTable) })
    }

    /**
     * Builds the engine directly rather than by class name, so it works whichever class loader
     * (a Robolectric sandbox or the plain JVM) loaded this file.
     */
    private class Direct(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Service(provider, type, algorithm, Direct::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Store(private val keys: MutableMap<String, Entry>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            // Android's key store is loaded with null; there is nothing to read.
        }

        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore cannot be exported")

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key

        // KeyStoreSpi's own version wants a password for key entries; Android's hands them out without.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null

        // Keys enter only through the key generator, as on a device.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("use KeyGenerator with a KeyGenParameterSpec")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("use KeyGenerator with a KeyGenParameterSpec")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not kept")
    }

    private class Generator(private val keys: MutableMap<String, Entry>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var sizeBits = 0
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Read by reflection: the spec's class may come from another Robolectric sandbox than
            // the one that loaded this provider.
            val spec = params?.takeIf { it.javaClass.name == "android.security.keystore.KeyGenParameterSpec" }
                ?: throw java.security.InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            val alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String?
            val size = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            if (alias.isNullOrEmpty()) throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec has no alias")
            // -1 means unset; Android then uses 128 bits for AES.
            val bits = if (size == -1) 128 else size
            if (bits !in setOf(128, 192, 256)) throw java.security.InvalidAlgorithmParameterException("unsupported AES key size $size")
            this.alias = alias
            this.sizeBits = bits
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val alias = checkNotNull(alias) { "KeyGenerator not initialized" }
            val bytes = ByteArray(sizeBits / 8).also(random::nextBytes)
            val key = SecretKeySpec(bytes, "AES")
            // A second generateKey for the same alias replaces the key, as Android's does.
            keys[alias] = Entry(key, Date())
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Adds the provider unless one named "AndroidKeyStore" is already registered. Call it
         * before the app first builds a SecureStore (before buildActivity / the compose rule's
         * activity starts).
         */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
