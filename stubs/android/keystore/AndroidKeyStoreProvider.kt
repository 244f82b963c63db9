// Stand-in for the Android Keystore's JCA provider ("AndroidKeyStore"), which a device installs at process start
// and backs with its secure hardware. Not rebuilt here: a software provider under the same name keeps the keys it
// generates (AES keys, EC signing keys) in this process's memory, by alias. The host (the start, a test) installs
// it, as the platform does. A key that needs the person is made only on a phone with a secure lock screen, and
// signs only an operation that the system's prompt was confirmed for (the host hands on the person's answer).
package keystore

import android.app.ActivityThread
import android.app.KeyguardManager
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Software stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("Signature.SHA256withECDSA", PersonSignature::class.java.name)
    }

    /** The keys, by alias. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            (keys[alias] as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the provider's generators")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the provider's generators")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    /** AES keys made under the alias and size a KeyGenParameterSpec names. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            val key = KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    /** EC key pairs made under the alias and curve a KeyGenParameterSpec names; the private half is kept. */
    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            val keyguard = { ActivityThread.currentApplication().getSystemService(KeyguardManager::class.java) }
            if (params.isUserAuthenticationRequired && keyguard()?.isDeviceSecure != true) {
                throw InvalidAlgorithmParameterException("Secure lock screen must be enabled to create keys requiring user authentication")
            }
        }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialised" }
            val pair = KeyPairGenerator.getInstance("EC").apply {
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            val private = if (spec.isUserAuthenticationRequired) PersonKey(pair.private) else pair.private
            keys[spec.keystoreAlias] = private
            return KeyPair(pair.public, private)
        }
    }

    /** A private key that needs the person: it never leaves the Keystore, and signs only through [PersonSignature]. */
    class PersonKey(internal val key: PrivateKey) : PrivateKey {
        override fun getAlgorithm(): String = key.algorithm
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /** SHA256withECDSA with a [PersonKey]: one operation, which signs once the prompt was confirmed for it. */
    class PersonSignature : SignatureSpi() {
        private val signature = Signature.getInstance("SHA256withECDSA", "SunEC")
        internal var confirmed = false

        override fun engineInitSign(privateKey: PrivateKey) {
            if (privateKey !is PersonKey) throw InvalidKeyException("Not a Keystore key that needs the person")
            signature.initSign(privateKey.key)
            confirmed = false
            operation = this
        }
        override fun engineInitVerify(publicKey: PublicKey) = throw InvalidKeyException("The Keystore only signs")
        override fun engineUpdate(b: Byte) = signature.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = signature.update(b, off, len)
        override fun engineSign(): ByteArray {
            if (!confirmed) throw SignatureException("Key user not authenticated")
            confirmed = false
            return signature.sign()
        }
        override fun engineVerify(sigBytes: ByteArray) = throw SignatureException("The Keystore only signs")
        override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
        override fun engineGetParameter(param: String?): Any = throw UnsupportedOperationException()
    }

    companion object {
        private val keys: MutableMap<String, Key> = java.util.concurrent.ConcurrentHashMap()

        /** The signing operation begun last: the one a prompt shown after it guards. */
        @Volatile private var operation: PersonSignature? = null

        /** The person confirmed the system's prompt: the Keystore is told so for the operation the prompt guards. */
        fun confirmed() { operation?.confirmed = true }

        /** Installs the provider once, as the platform does at process start. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
