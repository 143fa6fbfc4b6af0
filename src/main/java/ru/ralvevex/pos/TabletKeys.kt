/*
 * Signs a server challenge with a per-host EC key kept in the Android keystore and returns the
 * proof as JSON. The key is created on the first call for a host and reused afterwards.
 */
package ru.ralvevex.pos

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject

/**
 * load(null) initializes the Android keystore, which takes no stream or password.
 */
fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
fun ByteArray.encode(): String = Base64.encodeToString(this, Base64.NO_WRAP)
fun String.decode(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

fun tabletProof(host: String, challenge: String, action: String, generation: Long): JSONObject {
    // The alias includes the host, so each host gets its own key pair.
    val alias = "pos.sign.$host"
    val keyStore = store()
    // Generates a P-256 signing key only when the alias is missing.
    if (!keyStore.containsAlias(alias)) KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
        initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(
            ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build())
    }.generateKeyPair()
    val signature = Signature.getInstance("SHA256withECDSA").apply {
        initSign(keyStore.getKey(alias, null) as PrivateKey)
        // The verifier must rebuild this exact newline-joined payload, including the fixed prefix
        // and field order, to check the signature.
        update("ralvevex.pos.v1\n$challenge\n$action\n$generation".toByteArray())
    }
    // The public key is sent as its Base64 X.509 encoding so the server can verify the signature.
    return JSONObject().put("action", action).put("generation", generation).put("challenge", challenge)
        .put("public_key", keyStore.getCertificate(alias).publicKey.encoded.encode()).put("signature", signature.sign().encode())
}
