/*
 * Encrypts a refresh token with an AES-GCM key generated in the Android keystore, and keeps the
 * ciphertext, IV, host and a try counter in private shared preferences. Host and PIN are fed in as
 * additional authenticated data, so decryption succeeds only with the same pair, and the PIN
 * itself is never written anywhere. save must run for a host before read can use it. clear wipes
 * both the preferences and the keystore entry, and save always starts with it.
 */
package ru.ralvevex.pos

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Keeps the refresh secret encrypted with a keystore key, bound to the host and
// PIN, with a limited number of unlock tries.
class PinVault(context: Context) {
    /**
     * commit() writes synchronously and returns success, which save and read check with check().
     */
    private val prefs = context.getSharedPreferences("pos_unlock", Context.MODE_PRIVATE)
    /**
     * One fixed alias means one vault key at a time, so a save for a new host replaces the
     * previous host's secret.
     */
    private val alias = "pos.unlock.v1"

    /**
     * True only when the stored host equals this one exactly; read refuses any other host.
     */
    fun available(host: String) = prefs.getString("host", null) == host

    fun clear() {
        prefs.edit().clear().commit()
        store().deleteEntry(alias)
    }

    fun save(host: String, pin: String, refresh: String) {
        // Removes the old key and values first, so a stale IV or try counter never pairs with the
        // new key.
        clear()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey())
        // The text "host:pin" is authenticated but not encrypted; reading with "h:1235" after
        // saving with "h:1234" fails the tag check.
        cipher.updateAAD("$host:$pin".toByteArray())
        val data = cipher.doFinal(refresh.toByteArray())
        // Throws IllegalStateException if the preferences write does not commit; the counter
        // starts at five tries.
        check(
            prefs.edit()
                .putString("host", host)
                .putString("iv", cipher.iv.encode())
                .putString("data", data.encode())
                .putInt("tries", 5)
                .commit(),
        )
    }

    // A wrong PIN fails the GCM tag check; each attempt uses up one try.
    fun read(host: String, pin: String): String {
        check(available(host))
        // A missing counter reads as 0, which wipes the vault.
        val tries = prefs.getInt("tries", 0)
        if (tries <= 0) {
            clear()
            throw LoginExpired()
        }
        // The try is spent before decrypting, so an attempt that throws midway still counts.
        check(prefs.edit().putInt("tries", tries - 1).commit())

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key = store().getKey(alias, null) as SecretKey
        val iv = prefs.getString("iv", "")!!.decode()
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        cipher.updateAAD("$host:$pin".toByteArray())
        val value = try {
            cipher.doFinal(prefs.getString("data", "")!!.decode())
        } catch (_: AEADBadTagException) {
            // tries is the value before the decrement, so 1 means the last try was just used. With
            // five tries, four wrong PINs give notices with 4, 3, 2 and 1 left, and the fifth
            // wipes the vault.
            if (tries == 1) {
                clear()
                throw LoginExpired()
            }
            throw Notice("Неверный PIN. Осталось попыток — ${tries - 1}.")
        }
        // A correct PIN restores the full five tries.
        prefs.edit().putInt("tries", 5).commit()
        return String(value)
    }
}
