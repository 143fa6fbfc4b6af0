package ru.ralvevex.pos

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Secrets in app storage, encrypted with a per-host keystore key (AES-GCM). "host:name" is the
 * AAD, so a ciphertext cannot be moved to another entry or another host.
 */
class LanVault(context: Context, private val host: String) {
  private val alias = "pos.lan.$host"
  private val prefs = context.getSharedPreferences(alias, Context.MODE_PRIVATE)

  /**
   * Reuses the keystore key under the alias, or generates one on first use or after clear().
   */
  private fun key(): SecretKey {
    (store().getKey(alias, null) as? SecretKey)?.let { return it }
    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    gen.init(
      KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build())
    return gen.generateKey()
  }

  private fun write(name: String, value: String) {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // No IV is supplied, so the keystore picks a fresh one per write; it is prepended to the
    // ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key())
    cipher.updateAAD("$host:$name".toByteArray())
    // commit() is synchronous; check() throws if the write failed.
    check(
      prefs.edit()
        .putString(
          name,
          (cipher.iv + cipher.doFinal(value.toByteArray())).encode())
        .commit())
  }

  private fun read(name: String): String? {
    val blob = (prefs.getString(name, null) ?: return null).decode()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The first 12 bytes are the IV, the rest is ciphertext with tag.
    cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, blob, 0, 12))
    cipher.updateAAD("$host:$name".toByteArray())
    // doFinal throws when the tag, IV or AAD do not match, for example after the key was
    // regenerated.
    return cipher.doFinal(blob, 12, blob.size - 12).toString(Charsets.UTF_8)
  }

  /** The pairing secret is minted once per address and code and kept encrypted, so repeated
   * calls with the same address and code return the same value. */
  fun nonce(ip: String, code: String): String {
    val tag = "$ip:$code:"
    // A stored secret is reused only if minted for this exact ip and code.
    read("pair")?.let { if (it.startsWith(tag)) return it.removePrefix(tag) }
    // 32 bytes become 64 lowercase hex characters; byte -1 prints as "ff".
    val nonce = SecureRandom().generateSeed(32).joinToString("") { "%02x".format(it) }
    write("pair", tag + nonce)
    return nonce
  }

  /** Persist the link; the pending pairing secret is discarded. */
  fun save(link: LanLink) {
    write(
      "link",
      JSONObject()
        .put("ip", link.ip)
        .put("token", link.token)
        .put("device", link.device)
        .put("tax", link.tax)
        .toString())
    // The pairing secret is removed only after the link write has been committed.
    prefs.edit().remove("pair").apply()
  }

  /**
   * Returns null when no link is saved; a missing field throws JSONException.
   */
  fun read(): LanLink? =
    read("link")?.let {
      JSONObject(it).let { json ->
        LanLink(
          json.getString("ip"), json.getString("token"), json.getString("device"),
          json.getString("tax"))
      }
    }

  /** Drops all stored values and the keystore key. */
  fun clear() {
    check(prefs.edit().clear().commit())
    store().deleteEntry(alias)
  }
}
