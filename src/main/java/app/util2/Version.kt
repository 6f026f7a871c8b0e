/*
 * Represents a three-part version, each part from 0 to 255, packed into one int. Comparison,
 * equality and hashing all use that packed int.
 */
package app.util2

class Version(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<Version> {

  private val packedValue: Int

  init {
    if (!(major in 0..255 && minor in 0..255 && patch in 0..255)) {
      throw IllegalArgumentException("Version components are out of range: $major.$minor.$patch")
    }
    // For example, 1.5.30 packs to 65536 + 1280 + 30 = 66846.
    packedValue = (major shl 16) + (minor shl 8) + patch
  }

  override fun compareTo(other: Version): Int {
    // Packed values stay below 2^24, so this subtraction cannot overflow.
    return this.packedValue - other.packedValue
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Version) return false
    return this.packedValue == other.packedValue
  }

  override fun hashCode() = packedValue

  override fun toString(): String = "$major.$minor.$patch"

  companion object {
    @JvmField
    val DEFAULT_VERSION = Version(1, 5, 30)
  }
}
