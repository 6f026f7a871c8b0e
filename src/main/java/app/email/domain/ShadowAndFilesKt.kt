/*
 * Keeps a shadow view's elevation in step with a scroll view's position, and packs files into a
 * zip archive. All four scroll and layout callbacks go to updateShadowOnScroll, which raises the
 * shadow while content remains below and flattens it at the bottom. attachShadowOnScroll wires
 * both callbacks onto a NestedScrollView. zipFiles writes a flat archive next to the source after
 * clearing any old archive with deleteFileTree, which renames each item before it deletes it.
 */
@file:JvmName("ShadowAndFilesKt")

package app.email.domain

import android.view.View
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun onNestedScrollShadow(
  scrollView: NestedScrollView,
  shadow: View,
  view: View?,
  scrollX: Int,
  scrollY: Int,
  oldScrollX: Int,
  oldScrollY: Int
) {
  updateShadowOnScroll(scrollView, shadow)
}

fun onScrollViewShadow(
  scrollView: ScrollView,
  shadow: View,
  view: View?,
  scrollX: Int,
  scrollY: Int,
  oldScrollX: Int,
  oldScrollY: Int
) {
  updateShadowOnScroll(scrollView, shadow)
}

fun onNestedScrollShadowLayout(
  scrollView: NestedScrollView,
  shadow: View,
  view: View?,
  left: Int,
  top: Int,
  right: Int,
  bottom: Int,
  oldLeft: Int,
  oldTop: Int,
  oldRight: Int,
  oldBottom: Int
) {
  updateShadowOnScroll(scrollView, shadow)
}

fun onScrollViewShadowLayout(
  scrollView: ScrollView,
  shadow: View,
  view: View?,
  left: Int,
  top: Int,
  right: Int,
  bottom: Int,
  oldLeft: Int,
  oldTop: Int,
  oldRight: Int,
  oldBottom: Int
) {
  updateShadowOnScroll(scrollView, shadow)
}

fun File.zipFiles(archiveName: String): File? {
  if (!exists()) {
    return null
  }
  // For a directory, only its direct children are taken; subdirectories are skipped in the loop
  // below, not walked.
  val files = if (isDirectory) listFiles() else arrayOf(this)
  // The archive goes in the source's parent directory, and any old file or directory of the same
  // name is removed first.
  val outputZipFile = File(parent, archiveName).apply {
    deleteFileTree()
  }
  // createNewFile fails if the old archive could not be deleted, so null is returned instead of
  // writing over it.
  if (!outputZipFile.createNewFile()) {
    return null
  }
  ZipOutputStream(BufferedOutputStream(FileOutputStream(outputZipFile))).use { outputZipStream ->
    for (file in files) {
      // Directories and empty files produce no entry.
      if (file.isFile && file.length() > 0) {
        val fileInputStream = FileInputStream(file)
        val bufferedInputStream = BufferedInputStream(fileInputStream, 8192)
        bufferedInputStream.use { inputStream ->
          val zipEntry = ZipEntry(file.name)
          outputZipStream.putNextEntry(zipEntry)
          inputStream.copyTo(outputZipStream)
        }
      }
    }
    // Returning from inside use still closes the stream first, which finishes the archive before
    // the caller gets it.
    return outputZipFile
  }
}

fun File.deleteFileTree(): Boolean {
  return try {
    if (exists()) {

      if(isDirectory)
      {
        // Children are removed first because a directory can only be deleted once it is empty.
        listFiles()?.also {
          for(file in it)
          {
            file.deleteFileTree()
          }
        }
      }

      // The item is renamed to its path plus "_deleted" and then deleted. The result is false if
      // it did not exist, the rename failed or an exception was thrown.
      val deletedFile = File("${getPath()}_deleted")
      if (renameTo(deletedFile)) {
        return deletedFile.delete()
      }
    }
    false
  } catch (e: Exception) {
    e.printStackTrace()
    false
  }
}

fun NestedScrollView.attachShadowOnScroll(view: View) {
  setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
    onNestedScrollShadow(this, view, v, scrollX, scrollY, oldScrollX, oldScrollY)
  })
  // The layout listener updates the shadow when the content size changes without any scrolling.
  addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
    onNestedScrollShadowLayout(this, view, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
  }
}

// Actualiza el shadow en función del scrolling
private fun updateShadowOnScroll(
  scrollView: View,
  shadow: View
) {
  // canScrollVertically(1) stays true while more content lies below. 4 is in dp and becomes pixels
  // through density; for example, density 2.75 gives 11px.
  if (scrollView.canScrollVertically(1)) {
    shadow.elevation = 4 * scrollView.resources.displayMetrics.density
  }
  else {
    shadow.elevation = 0f
  }
}
