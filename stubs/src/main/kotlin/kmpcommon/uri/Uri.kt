/**
 * Stand-in for the app's module kmpcommon.uri, which this source release lacks: a parsed URI
 * over java.net.URI, with helpers between file paths and file URIs.
 */
package kmpcommon.uri

import java.io.File
import java.net.URI

class Uri private constructor(private val uri: URI) {
    val scheme: String? get() = uri.scheme
    val path: String? get() = uri.path

    override fun toString(): String = uri.toString()
    override fun equals(other: Any?): Boolean = other is Uri && other.uri == uri
    override fun hashCode(): Int = uri.hashCode()

    companion object {
        fun parse(s: String): Uri = Uri(URI(s))
        internal fun of(uri: URI): Uri = Uri(uri)
    }
}

/** The file URI of this path, e.g. "/home/a b/x.mp3" gives "file:///home/a%20b/x.mp3". */
fun String.fileUri(): Uri {
    val path = File(this).absoluteFile.normalize().path.replace(File.separatorChar, '/')
    return Uri.of(URI("file", "", if (path.startsWith("/")) path else "/$path", null))
}

@JvmName("fileUriOf")
fun fileUri(path: String): Uri = path.fileUri()

/** The local path of a file URI. */
fun Uri.filePath(): String = File(URI(toString())).path
