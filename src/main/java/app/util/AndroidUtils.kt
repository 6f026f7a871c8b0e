/*
 * Stateless helpers exposed as Java statics through @JvmStatic. They cover describing an object by
 * class and identity, building a Bundle whose put method is chosen from each value's runtime type,
 * checking a permission together with its app op, and finding a view by id below a parent. None of
 * them keeps state between calls.
 */
package app.util

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.os.Process
import android.util.Size
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import java.io.Serializable

object AndroidUtils {
    /**
     * Appends a short description of an object: its simple class name,
     * '{' and the identity hash code of the object in hex, or "null".
     *
     * @param obj The object to create a description for.
     * @param dest The string builder to which the description is to be added.
     */
    @JvmStatic
    fun appendObjectDescription(obj: Any?, dest: StringBuilder): Unit {
        if (obj == null) {
            dest.append("null")
        } else {
            // Anonymous classes have an empty simple name, so the binary name is cut after its
            // last dot; for example, com.x.Foo$1 gives Foo$1. A name with no dot, or with its only
            // dot at index 0, is used whole.
            val name = obj.javaClass.simpleName.ifEmpty {
                val name = obj.javaClass.name
                name.lastIndexOf('.').let { if (it > 0) name.substring(it + 1) else name }
            }
            dest.append(name)
                .append('{')
                .append(Integer.toHexString(System.identityHashCode(obj)))
        }
    }

    /**
     * The Bundle is pre-sized to the pair count. A repeated key keeps its last value, because each
     * put replaces the earlier entry. Any value type with no matching branch throws
     * IllegalArgumentException.
     */
    @JvmStatic
    fun bundleOf(vararg pairs: Pair<String, Any?>) = Bundle(pairs.size).apply {
            // Branch order matters because the first match wins: a Bundle is itself Parcelable, so
            // it must be tested before the Parcelable branch.
            pairs.forEach { (key, value) ->
                when (value) {
                    null -> putString(key, null) // Any nullable type will suffice.

                    // Scalars
                    is Boolean -> putBoolean(key, value)
                    is Byte -> putByte(key, value)
                    is Char -> putChar(key, value)
                    is Double -> putDouble(key, value)
                    is Float -> putFloat(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Short -> putShort(key, value)

                    // References
                    is Bundle -> putBundle(key, value)
                    is CharSequence -> putCharSequence(key, value)
                    is Parcelable -> putParcelable(key, value)

                    // Scalar arrays
                    is BooleanArray -> putBooleanArray(key, value)
                    is ByteArray -> putByteArray(key, value)
                    is CharArray -> putCharArray(key, value)
                    is DoubleArray -> putDoubleArray(key, value)
                    is FloatArray -> putFloatArray(key, value)
                    is IntArray -> putIntArray(key, value)
                    is LongArray -> putLongArray(key, value)
                    is ShortArray -> putShortArray(key, value)

                    // Reference arrays
                    is Array<*> -> {
                        // The element type comes from the array's runtime class, not from its
                        // contents. An Array<Any> that holds only strings has Object as its
                        // component type, so it matches none of the checks below and throws.
                        val componentType = value::class.java.componentType!!
                        @Suppress("UNCHECKED_CAST") // Checked by reflection.
                        when {
                            Parcelable::class.java.isAssignableFrom(componentType) -> {
                                putParcelableArray(key, value as Array<Parcelable>)
                            }
                            // String is tested before CharSequence so that an Array<String> goes
                            // to putStringArray. An Array<StringBuilder> reaches the CharSequence
                            // branch instead.
                            String::class.java.isAssignableFrom(componentType) -> {
                                putStringArray(key, value as Array<String>)
                            }
                            CharSequence::class.java.isAssignableFrom(componentType) -> {
                                putCharSequenceArray(key, value as Array<CharSequence>)
                            }
                            // Any other array whose element type is Serializable, such as
                            // Array<Int> with Integer elements, is stored whole as a single
                            // Serializable.
                            Serializable::class.java.isAssignableFrom(componentType) -> {
                                putSerializable(key, value as Serializable)
                            }
                            else -> {
                                val valueType = componentType.canonicalName
                                throw IllegalArgumentException( "Illegal value array type $valueType for key \"$key\"")
                            }
                        }
                    }

                    // Last resort. Also we must check this after Array<*> as all arrays are serializable.
                    is Serializable -> putSerializable(key, value)
                    is IBinder -> putBinder(key, value)
                    is Size -> putSize(key, value)
                    is SizeF -> putSizeF(key, value)

                    else -> {
                        val valueType = value.javaClass.canonicalName
                        throw IllegalArgumentException("Illegal value type $valueType for key \"$key\"")
                    }
                }
            }
        }

    /**
     * Returns PERMISSION_GRANTED (0), PERMISSION_DENIED (-1), or -2 when the permission is held
     * but its app op is not allowed. A permission with no app op is granted once the plain check
     * passes.
     */
    @JvmStatic
    fun checkOpPermission(context: Context, permission: String): Int {
        val pid = Process.myPid()
        val uid = Process.myUid()
        var packageName = context.packageName

        // Only an explicit DENIED result stops the check here; any other result goes on to the
        // app-op step.
        if (context.checkPermission(permission, pid, uid) != PackageManager.PERMISSION_DENIED) {
            AppOpsManager.permissionToOp(permission)?.let { op ->
                val resolvedPackageName = if (packageName != null) {
                    packageName
                } else {
                    // With no package name on the context, the first package registered for this
                    // uid is used. An empty or null package list returns DENIED.
                    context.packageManager.getPackagesForUid(uid)
                        ?.let { if (it.isNotEmpty()) it[0] else null }
                        ?: return PackageManager.PERMISSION_DENIED
                }

                val appOpsManager = context.getSystemService(AppOpsManager::class.java)!!
                // noteProxyOpNoThrow records the op for the package and returns its mode instead
                // of throwing. Every mode other than MODE_ALLOWED, MODE_IGNORED for example,
                // yields -2.
                if (appOpsManager.noteProxyOpNoThrow(op, resolvedPackageName) !=
                    AppOpsManager.MODE_ALLOWED
                ) {
                    // Denied by the app op rather than by the permission itself.
                    return -2
                }
            }
            return PackageManager.PERMISSION_GRANTED
        }
        return PackageManager.PERMISSION_DENIED
    }

    /**
     * Searches each direct child's subtree in index order and returns the first match;
     * findViewById also tests the child itself. The parent is never matched, and a parent that is
     * not a ViewGroup yields null.
     */
    @JvmStatic
    fun <T : View> findViewInChildren(parent: View, id: Int): T? = if (parent is ViewGroup) parent.let { group ->
        for (i in 0 until group.childCount) {
            group.getChildAt(i).findViewById<T>(id)
                ?.let { return it }
        }
        null
    } else null
}
