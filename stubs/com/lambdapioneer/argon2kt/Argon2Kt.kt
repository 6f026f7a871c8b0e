// Stand-in for argon2kt (its hashing is Android-native JNI): hashes with BouncyCastle's pure-Java Argon2.
package com.lambdapioneer.argon2kt

import java.util.Base64
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

class Argon2Kt {
    fun hash(
        mode: Argon2Mode,
        password: ByteArray,
        salt: ByteArray,
        tCostInIterations: Int,
        mCostInKibibyte: Int,
        parallelism: Int,
        hashLengthInBytes: Int,
    ): Argon2KtResult {
        // The version is fixed at 1.3 here, while argon2kt takes it as an argument.
        val parameters = Argon2Parameters.Builder(mode.bouncyCastleType)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withIterations(tCostInIterations)
            .withMemoryAsKB(mCostInKibibyte)
            .withParallelism(parallelism)
            .build()
        val rawHash = ByteArray(hashLengthInBytes)
        Argon2BytesGenerator().apply { init(parameters) }.generateBytes(password, rawHash)
        // The PHC string format: mode, version 0x13 (19), cost parameters, then salt and hash in
        // unpadded standard Base64.
        val base64 = Base64.getEncoder().withoutPadding()
        val encoded = "\$${mode.encodedName}\$v=19\$m=$mCostInKibibyte,t=$tCostInIterations,p=$parallelism" +
            "\$${base64.encodeToString(salt)}\$${base64.encodeToString(rawHash)}"
        return Argon2KtResult(encoded)
    }
}

/**
 * Only the encoded string is kept, while argon2kt's result also gives the raw hash.
 */
class Argon2KtResult(private val encodedOutput: String) {
    fun encodedOutputAsString(): String = encodedOutput
}

enum class Argon2Mode(internal val encodedName: String, internal val bouncyCastleType: Int) {
    ARGON2_D("argon2d", Argon2Parameters.ARGON2_d),
    ARGON2_I("argon2i", Argon2Parameters.ARGON2_i),
    ARGON2_ID("argon2id", Argon2Parameters.ARGON2_id),
}
