/*
 * Runs an action on each line of a file, read with a chosen charset.
 */
package file.lines

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

/**
 * use closes the reader even if the action throws, and constrainOnce forbids iterating the
 * sequence a second time.
 */
public fun File.forEachLine(charset: Charset = Charsets.UTF_8, action: (String) -> Unit): Unit =
    BufferedReader(InputStreamReader(FileInputStream(this), charset)).use { reader ->
        LineSequence(reader).constrainOnce().forEach(action)
    }
