/*
 * Cleans operator-typed text and measures or cuts it in Unicode code points rather than UTF-16
 * chars. Both cleaning entry points route through clean, which differ only in whether line breaks
 * survive.
 */
package com.albenia.capi.data

object OperatorText {
    fun singleLine(raw: String): String = clean(raw, allowLineBreaks = false)
    fun multiLine(raw: String): String = clean(raw, allowLineBreaks = true)
    fun length(text: String): Int = text.codePointCount(0, text.length)
    fun truncate(text: String, max: Int): String {
        // Example: "a😀b" is 4 chars but 3 code points, so truncate(it, 2) returns "a😀":
        // offsetByCodePoints steps over the surrogate pair instead of splitting it.
        return if (length(text) <= max) text else text.substring(0, text.offsetByCodePoints(0, max))
    }

    // Normalizes line breaks to '\n', drops control characters and unpaired surrogates;
    // in single-line mode line breaks and tabs become spaces.
    private fun clean(raw: String, allowLineBreaks: Boolean): String {
        // "\r\n" is replaced first so a Windows break becomes one '\n', not two.
        val lineNormalized = raw.replace("\r\n", "\n").replace('\r', '\n')
        val output = StringBuilder(lineNormalized.length)
        var i = 0
        while (i < lineNormalized.length) {
            val char = lineNormalized[i]
            // A high surrogate is kept only together with a following low one; alone, it is
            // dropped.
            if (Character.isHighSurrogate(char)) {
                val low = lineNormalized.getOrNull(i + 1)
                if (low != null && Character.isLowSurrogate(low)) {
                    output.append(char).append(low)
                    // This step plus the loop's own step moves past both halves of the pair.
                    i += 1
                }
            } else if (!Character.isLowSurrogate(char)) {
                when {
                    // Tab and '\n' are control characters, so they are handled here before the
                    // control filter below would drop them.
                    char == '\n' || char == '\t' ->
                        output.append(if (allowLineBreaks) char else ' ')
                    Character.getType(char) != Character.CONTROL.toInt() -> output.append(char)
                }
            }
            i += 1
        }
        return output.toString()
    }
}
