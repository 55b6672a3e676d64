/**
 * Part of the stand-in for the app's module io.eltavan.remoteconfig: a tiny JSON reader and
 * writer (maps, lists, strings, numbers, booleans, null) for its small files and replies.
 */
package io.eltavan.remoteconfig

internal object Json {
    fun parse(text: String): Any? = Reader(text).run { value().also { skip(); require(i == s.length) { "trailing data at $i" } } }

    fun write(v: Any?): String = StringBuilder().also { write(it, v) }.toString()

    private fun write(b: StringBuilder, v: Any?) {
        when (v) {
            null, is Boolean, is Number -> b.append(v)
            is Map<*, *> -> v.entries.joinTo(b, ",", "{", "}") { write(b, it.key.toString()); b.append(':'); write(b, it.value); "" }
            is Iterable<*> -> v.joinTo(b, ",", "[", "]") { write(b, it); "" }
            else -> {
                b.append('"')
                for (c in v.toString()) when {
                    c == '"' || c == '\\' -> b.append('\\').append(c)
                    c < ' ' -> b.append("\\u%04x".format(c.code))
                    else -> b.append(c)
                }
                b.append('"')
            }
        }
    }

    private class Reader(val s: String) {
        var i = 0

        fun skip() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            skip()
            require(i < s.length) { "unexpected end" }
            return when (s[i]) {
                '{' -> LinkedHashMap<String, Any?>().also { m ->
                    i++
                    items('}') { val k = value() as String; skip(); require(s[i++] == ':') { "':' expected at $i" }; m[k] = value() }
                }
                '[' -> ArrayList<Any?>().also { l -> i++; items(']') { l.add(value()) } }
                '"' -> string()
                else -> {
                    val start = i
                    while (i < s.length && s[i] !in ",}] \t\r\n") i++
                    when (val word = s.substring(start, i)) {
                        "true" -> true
                        "false" -> false
                        "null" -> null
                        else -> word.toLongOrNull() ?: word.toDouble()
                    }
                }
            }
        }

        fun items(end: Char, item: () -> Unit) {
            skip()
            if (s[i] == end) { i++; return }
            while (true) {
                item()
                skip()
                when (s[i++]) {
                    ',' -> continue
                    end -> return
                    else -> throw IllegalArgumentException("',' or '$end' expected at $i")
                }
            }
        }

        fun string(): String {
            val b = StringBuilder()
            i++
            while (true) {
                when (val c = s[i++]) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> b.append('\n')
                        't' -> b.append('\t')
                        'r' -> b.append('\r')
                        'b' -> b.append('\b')
                        'f' -> b.append('\u000c')
                        'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> b.append(e)
                    }
                    else -> b.append(c)
                }
            }
        }
    }
}

internal fun Any?.obj(key: String): Map<*, *>? = (this as? Map<*, *>)?.get(key) as? Map<*, *>
internal fun Any?.str(key: String): String? = (this as? Map<*, *>)?.get(key) as? String
internal fun Any?.num(key: String): Number? = (this as? Map<*, *>)?.get(key) as? Number
internal fun Any?.bool(key: String): Boolean? = (this as? Map<*, *>)?.get(key) as? Boolean
