package it.agap.imum2.data

import android.util.Base64

object CryptoUtils {

    private const val KEY = "aDeveloper123"

    /** Cifra una stringa con XOR + Base64. Restituisce stringa vuota se l'input è vuoto. */
    fun encrypt(plainText: String): String {
        if (plainText.isEmpty()) return ""
        val keyBytes   = KEY.toByteArray(Charsets.UTF_8)
        val inputBytes = plainText.toByteArray(Charsets.UTF_8)
        val xored      = ByteArray(inputBytes.size) { i ->
            (inputBytes[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte()
        }
        return Base64.encodeToString(xored, Base64.NO_WRAP)
    }

    /** Decifra una stringa cifrata con [encrypt]. Restituisce stringa vuota se l'input è vuoto o corrotto. */
    fun decrypt(encrypted: String): String {
        if (encrypted.isEmpty()) return ""
        return try {
            val keyBytes  = KEY.toByteArray(Charsets.UTF_8)
            val xored     = Base64.decode(encrypted, Base64.NO_WRAP)
            val plain     = ByteArray(xored.size) { i ->
                (xored[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte()
            }
            String(plain, Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }
}
