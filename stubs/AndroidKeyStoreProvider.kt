// A stand-in "AndroidKeyStore" JCA provider, used by the tests and the start: Robolectric 4.18.1
// has none, and the app's PinVault, LanVault and tabletProof need one. It holds an in-memory
// KeyStore (entries live as long as the JVM), an AES KeyGenerator and an EC KeyPairGenerator that
// take android.security.keystore.KeyGenParameterSpec (alias, key size, curve, certificate
// subject/serial/dates) and generate with the JDK's own providers; a key pair gets a self-signed
// X.509 certificate (ecdsa-with-SHA256), DER built here. Ciphers and signatures are the JDK's,
// used with the stored keys. The spec is read by its getters, by class name, so that one provider
// serves every Robolectric sandbox class loader. The app never registers it: call install().
package stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the Android keystore (tests)") {
    init {
        engine("KeyStore", NAME) { Store() }
        engine("KeyGenerator", "AES") { AesGenerator() }
        engine("KeyPairGenerator", "EC") { EcGenerator() }
    }

    private fun engine(type: String, algorithm: String, make: () -> Any) =
        putService(object : Service(this, type, algorithm, "${javaClass.name}\$$type", null, null) {
            override fun newInstance(constructorParameter: Any?) = make()
        })

    /** One keystore entry: a secret key, or a private key with its certificate chain. */
    private class Entry(val key: Key?, val chain: Array<Certificate>?, val date: Date = Date())

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = require(stream == null) { "no keystore files" }
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = engineLoad(null, null)
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String) = entries[alias]?.chain?.first()
        override fun engineGetCreationDate(alias: String) = entries[alias]?.date
        // Android's keystore refuses a non-empty password here with a KeyStoreException ("entries
        // cannot be protected with passwords"); this stub ignores the password and stores the
        // given key object as it is.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey || (key is PrivateKey && !chain.isNullOrEmpty())) { "a private key needs its chain" }
            entries[alias] = Entry(key, chain?.let { arrayOf(*it) })
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("wrapped keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { entries[alias] = Entry(null, arrayOf(cert)) }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries[alias]?.key != null
        override fun engineIsCertificateEntry(alias: String) = entries[alias]?.let { it.key == null } == true
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.chain?.first() == cert }?.key

        // The Android keystore hands entries out without a password.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val entry = entries[alias] ?: return null
            return when (val key = entry.key) {
                null -> KeyStore.TrustedCertificateEntry(entry.chain!!.first())
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                else -> KeyStore.PrivateKeyEntry(key as PrivateKey, entry.chain)
            }
        }
    }

    /** What a generator reads from KeyGenParameterSpec, through its public getters. */
    private class Spec(params: AlgorithmParameterSpec?) {
        /**
         * Only the alias, size, curve and certificate fields are read. Purposes, block modes,
         * paddings, digests and user-authentication settings are ignored, so a key here works with
         * any cipher or signature mode, unlike Android, which refuses uses the spec did not
         * authorize.
         */
        private val spec = params?.takeIf { it.javaClass.name == SPEC }
            ?: throw InvalidAlgorithmParameterException("expected $SPEC, got ${params?.javaClass?.name}")
        private fun get(name: String): Any? = spec.javaClass.getMethod(name).invoke(spec)
        val alias = get("getKeystoreAlias") as String
        val size = get("getKeySize") as Int // -1 when not set
        val curve = get("getAlgorithmParameterSpec") as AlgorithmParameterSpec?
        val subject = get("getCertificateSubject") as X500Principal
        val serial = get("getCertificateSerialNumber") as BigInteger
        val from = get("getCertificateNotBefore") as Date
        val until = get("getCertificateNotAfter") as Date
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: Spec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = Spec(params)
            if (spec.size !in setOf(-1, 128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size ${spec.size}")
            this.spec = spec
            random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            // The key is a plain SecretKeySpec whose bytes getEncoded() returns, while Android
            // keystore keys never expose their material and give null there. The same holds for
            // the EC private key stored by generateKeyPair.
            val key = SecretKeySpec(ByteArray((if (spec.size == -1) 128 else spec.size) / 8).also(random::nextBytes), "AES")
            entries[spec.alias] = Entry(key, null)
            return key
        }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: Spec? = null
        private var random: SecureRandom? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = Spec(params)
            if (spec.curve != null && spec.curve !is ECGenParameterSpec) throw InvalidAlgorithmParameterException("EC needs ECGenParameterSpec")
            if (spec.curve == null && spec.size !in CURVES) throw InvalidAlgorithmParameterException("EC key size ${spec.size}")
            this.spec = spec
            this.random = random
        }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            val jdk = Security.getProviders("KeyPairGenerator.EC").first { it.name != NAME }
            val pair = KeyPairGenerator.getInstance("EC", jdk).apply {
                val curve = spec.curve ?: ECGenParameterSpec(CURVES.getValue(spec.size))
                if (random == null) initialize(curve) else initialize(curve, random)
            }.generateKeyPair()
            entries[spec.alias] = Entry(pair.private, arrayOf(selfSigned(pair, spec)))
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val SPEC = "android.security.keystore.KeyGenParameterSpec"
        private val CURVES = mapOf(-1 to "secp256r1", 224 to "secp224r1", 256 to "secp256r1", 384 to "secp384r1", 521 to "secp521r1")
        private val entries = ConcurrentHashMap<String, Entry>()

        /** Registers the provider once per JVM (a later call finds it by name and does nothing). */
        @JvmStatic
        fun install() {
            synchronized(Security::class.java) {
                if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
            }
        }

        // DER: tag, length, contents.
        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = ByteArrayOutputStream().apply { parts.forEach(::write) }.toByteArray()
            val n = body.size
            val length = if (n < 128) byteArrayOf(n.toByte())
            else BigInteger.valueOf(n.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
                .let { byteArrayOf((0x80 or it.size).toByte()) + it }
            return byteArrayOf(tag.toByte()) + length + body
        }
        private fun seq(vararg parts: ByteArray) = der(0x30, *parts)
        private fun time(date: Date): ByteArray { // RFC 5280: UTCTime for 1950-2049, GeneralizedTime after
            val utc = date.before(Date(2524608000000L)) // 2050-01-01T00:00:00Z
            val text = SimpleDateFormat(if (utc) "yyMMddHHmmss'Z'" else "yyyyMMddHHmmss'Z'")
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
            return der(if (utc) 0x17 else 0x18, text.toByteArray())
        }

        /** A v3 certificate for the pair's public key, signed by its own private key. */
        private fun selfSigned(pair: KeyPair, spec: Spec): Certificate {
            // ecdsa-with-SHA256, 1.2.840.10045.4.3.2, with no parameters
            val algorithm = seq(der(0x06, byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x04, 0x03, 0x02)))
            val name = spec.subject.encoded
            val tbs = seq(
                der(0xa0, der(0x02, byteArrayOf(2))), // version v3
                der(0x02, spec.serial.toByteArray()),
                algorithm, name, seq(time(spec.from), time(spec.until)), name,
                pair.public.encoded, // SubjectPublicKeyInfo
            )
            val jdk = Security.getProviders("Signature.SHA256withECDSA").first { it.name != NAME }
            val signature = Signature.getInstance("SHA256withECDSA", jdk).run { initSign(pair.private); update(tbs); sign() }
            val bytes = seq(tbs, algorithm, der(0x03, byteArrayOf(0), signature))
            return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(bytes))
        }
    }
}
