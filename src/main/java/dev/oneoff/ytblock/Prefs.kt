/*
 * Keeps the enabled flag, a salted PIN hash, a failure counter and a lockout deadline in one
 * private SharedPreferences file. setPin writes a fresh salt and hash, and checkPin rehashes the
 * input with the stored salt and compares hex strings. Five wrong tries in a row set a deadline 30
 * minutes ahead, during which checkPin refuses without counting.
 */
package dev.oneoff.ytblock

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Persistent state, and the PIN that guards it.
 *
 * The PIN is stored as a salted PBKDF2 hash, never in the clear.
 */
object Prefs {
    private const val FILE = "ytblock"
    private const val ENABLED = "enabled"
    private const val PIN_HASH = "pin_hash"
    private const val PIN_SALT = "pin_salt"
    private const val FAILURES = "pin_failures"
    private const val LOCKED_UNTIL = "pin_locked_until"

    private const val TRIES = 5
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; the L suffix makes the product a Long.
     */
    private const val LOCKOUT_MS = 30 * 60 * 1000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED, false)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(ENABLED, on).apply()
    }

    fun hasPin(context: Context): Boolean = prefs(context).contains(PIN_HASH)

    fun setPin(context: Context, pin: String) {
        // A new random 16-byte salt is made on every setPin, so the same PIN gives a different
        // hash each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs(context).edit()
            .putString(PIN_SALT, salt.hex())
            .putString(PIN_HASH, hash(pin, salt).hex())
            .remove(FAILURES)
            .remove(LOCKED_UNTIL)
            .apply()
    }

    /** Milliseconds until the PIN can be tried again, or 0 if it can be. */
    fun lockedFor(context: Context): Long {
        val until = prefs(context).getLong(LOCKED_UNTIL, 0L)
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    fun checkPin(context: Context, pin: String): Boolean {
        val p = prefs(context)
        // While locked out, no attempt is counted and no hash is computed.
        if (lockedFor(context) > 0) return false
        val salt = p.getString(PIN_SALT, null)?.unhex() ?: return false
        val expected = p.getString(PIN_HASH, null) ?: return false

        if (hash(pin, salt).hex() == expected) {
            p.edit().remove(FAILURES).apply()
            return true
        }

        // For example, on the fifth miss failures becomes 5, which is at least TRIES, so the
        // counter resets to 0 and the lockout starts.
        val failures = p.getInt(FAILURES, 0) + 1
        val edit = p.edit()
        if (failures >= TRIES) {
            edit.putInt(FAILURES, 0).putLong(LOCKED_UNTIL, System.currentTimeMillis() + LOCKOUT_MS)
        } else {
            edit.putInt(FAILURES, failures)
        }
        edit.apply()
        return false
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 20_000, 256))
            .encoded

    /**
     * Each byte becomes two lowercase hex characters, even negative ones (-1 gives "ff"), so a
     * 16-byte salt gives 32 characters.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    /**
     * This reverses hex(): "0aff" splits into "0a" and "ff", which become the bytes 10 and -1.
     */
    private fun String.unhex(): ByteArray? =
        chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
