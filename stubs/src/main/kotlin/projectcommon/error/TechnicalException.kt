/**
 * Stand-in for the app's module projectcommon.error, which this source release lacks: an
 * exception carrying an error code shown to the user.
 */
package projectcommon.error

open class TechnicalException(
    val code: String,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(if (message == null) code else "$code $message", cause)
