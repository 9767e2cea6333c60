/*
 * Builds and reads flat JSON objects with plain string handling. parseTypeAndRequestId pulls two
 * string fields out with a regex, and unescape reverses their backslash escapes. event assembles
 * type, requestId and any extra fields, passing every value through quote; error and completed are
 * fixed shapes built on event. Only string-valued fields are recognised, so a key whose value is a
 * number or null reads as null.
 */
package ru.solrilor.notifications.voice

/**
 * Минимальные JSON-события моста. Парсинг входящих полей — регулярным выражением, без JSONObject.
 */
object NativeVoiceBridgeMessages {
    fun parseTypeAndRequestId(raw: String): Pair<String?, String?> {
        return extractString(raw, "type") to extractString(raw, "requestId")
    }

    /**
     * Keys are written without escaping, so they must not contain quotes; map order is kept. For
     * example, event("voice:started", "r1") gives {"type":"voice:started","requestId":"r1"}.
     */
    fun event(type: String, requestId: String, extras: Map<String, String> = emptyMap()): String {
        val fields = buildList {
            add("\"type\":${quote(type)}")
            add("\"requestId\":${quote(requestId)}")
            for ((k, v) in extras) {
                add("\"$k\":${quote(v)}")
            }
        }
        return "{${fields.joinToString(",")}}"
    }

    /**
     * Detail is cut to its first 80 characters.
     */
    fun error(requestId: String, code: String, detail: String): String =
        event(
            NativeVoiceRecorderPolicy.EVT_ERROR,
            requestId,
            mapOf("code" to code, "detail" to detail.take(80)),
        )

    fun completed(
        requestId: String,
        mimeType: String,
        filename: String,
        base64: String,
    ): String =
        event(
            NativeVoiceRecorderPolicy.EVT_COMPLETED,
            requestId,
            mapOf(
                "mimeType" to mimeType,
                "filename" to filename,
                "base64" to base64,
            ),
        )

    private fun extractString(raw: String, key: String): String? {
        // The value part matches either a backslash plus any character or any character other than
        // a quote or backslash, so an escaped quote does not end the value. For example,
        // {"requestId": "a\"b"} captures a\"b, which unescapes to a"b. The first match in the text
        // wins.
        val pattern = Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
        val m = pattern.find(raw) ?: return null
        return unescape(m.groupValues[1])
    }

    /**
     * Backslashes are doubled first, so the backslashes added by the later replacements are not
     * doubled again.
     */
    private fun quote(value: String): String =
        "\"" + value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t") + "\""

    private fun unescape(value: String): String {
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c == '\\' && i + 1 < value.length) {
                when (val n = value[i + 1]) {
                    '"' -> out.append('"')
                    '\\' -> out.append('\\')
                    'n' -> out.append('\n')
                    'r' -> out.append('\r')
                    't' -> out.append('\t')
                    else -> {
                        out.append(n)
                    }
                }
                i += 2
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }
}
