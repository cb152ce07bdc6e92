/*
 * Turns expression source text into a flat token list in one left-to-right pass, using a single
 * cursor `pos` that every scanning method reads and advances. `tokenize` skips whitespace, then
 * picks a scanner from the next character: digits go to `number`, letters to `word`, a quote to
 * `string`, and anything else to `symbol`. Each token records its start offset. A successful run
 * ends the list with an END token, and malformed input throws ExpressionSyntaxException at the
 * offending token's start.
 */
package com.albenia.capi.study.expr

/**
 * Splits an expression into [Token]s.
 */
internal class Lexer(private val source: String) {

    /**
     * Never reset, so calling `tokenize` a second time on the same Lexer starts at the end and
     * returns only END.
     */
    private var pos = 0

    fun tokenize(): List<Token> {
        val tokens = ArrayList<Token>()
        while (true) {
            skipWhitespace()
            if (pos >= source.length) break
            tokens += next()
        }
        // END has empty text and sits at `source.length`, e.g. offset 5 for "a + b".
        tokens += Token(Kind.END, "", pos)
        return tokens
    }

    private fun next(): Token {
        val start = pos
        val c = source[pos]
        return when {
            // Only ASCII digits and letters start numbers or words, so a leading dot or a
            // non-ASCII letter goes to `symbol`.
            c.isAsciiDigit() -> number(start)
            c.isAsciiLetter() -> word(start)
            c == '\'' -> string(start)
            else -> symbol(start)
        }
    }

    private fun number(start: Int): Token {
        while (pos < source.length && source[pos].isAsciiDigit()) pos++
        // A dot that is not followed by a digit is not part of a decimal; rejectGlued() below reports it.
        if (pos + 1 < source.length && source[pos] == '.' && source[pos + 1].isAsciiDigit()) {
            // For "12.5" this yields DECIMAL "12.5". For "12.x" the dot is left unconsumed, and
            // `rejectGlued` below throws on it.
            pos++
            while (pos < source.length && source[pos].isAsciiDigit()) pos++
            rejectGlued(start)
            return Token(Kind.DECIMAL, source.substring(start, pos), start)
        }
        // The suffix applies only to integers, e.g. "30m" becomes DURATION "30m". For "1.5h" the
        // decimal branch returns first, so `rejectGlued` throws on the 'h'.
        if (pos < source.length && (source[pos] == 'm' || source[pos] == 'h')) {
            pos++
            rejectGlued(start)
            return Token(Kind.DURATION, source.substring(start, pos), start)
        }
        rejectGlued(start)
        return Token(Kind.INTEGER, source.substring(start, pos), start)
    }

    /**
     * A number cannot be directly followed by a letter, digit, underscore, or dot: `5abc`,
     * `12.34.56` and `20min` are syntax errors instead of being split into separate tokens.
     */
    private fun rejectGlued(start: Int) {
        if (pos < source.length && (source[pos].isAsciiLetter() || source[pos].isAsciiDigit()
                || source[pos] == '_' || source[pos] == '.')
        ) {
            throw ExpressionSyntaxException("malformed number", source, start)
        }
    }

    private fun word(start: Int): Token {
        while (pos < source.length && (source[pos].isAsciiLetter() || source[pos].isAsciiDigit() || source[pos] == '_')) {
            pos++
        }
        val text = source.substring(start, pos)
        // Keywords match case-sensitively, so "AND" or "True" becomes an IDENT.
        val kind = if (text in KEYWORDS) Kind.KEYWORD else Kind.IDENT
        return Token(kind, text, start)
    }

    /**
     * The token text is the unescaped value without its quotes, and its offset is the opening
     * quote's, e.g. 'it''s' gives STRING "it's".
     */
    private fun string(start: Int): Token {
        pos++ // consume the opening quote
        val value = StringBuilder()
        while (pos < source.length) {
            val c = source[pos]
            if (c == '\'') {
                // A doubled quote is the escape for a literal quote; a single quote ends the string.
                if (pos + 1 < source.length && source[pos + 1] == '\'') {
                    value.append('\'')
                    pos += 2
                    continue
                }
                pos++
                return Token(Kind.STRING, value.toString(), start)
            }
            value.append(c)
            pos++
        }
        // Reached when input ends before a closing quote, e.g. 'ab'' where the final pair is read
        // as an escaped quote.
        throw ExpressionSyntaxException("unterminated string", source, start)
    }

    private fun symbol(start: Int): Token {
        // Pairs are tried first so that "<=" is not split into '<' and '='; a lone '=' or '!'
        // reaches the else branch and throws.
        if (pos + 1 < source.length && source.substring(pos, pos + 2) in TWO_CHAR_OPERATORS) {
            pos += 2
            return Token(Kind.OPERATOR, source.substring(start, pos), start)
        }
        val c = source[pos++]
        return when (c) {
            '(', ')' -> Token(Kind.PUNCT, c.toString(), start)
            '[', ']' -> Token(Kind.PUNCT, c.toString(), start)
            ',' -> Token(Kind.PUNCT, c.toString(), start)
            '.' -> Token(Kind.PUNCT, c.toString(), start)
            '<', '>', '+', '-' -> Token(Kind.OPERATOR, c.toString(), start)
            else -> throw ExpressionSyntaxException("unexpected character '$c'", source, start)
        }
    }

    private fun skipWhitespace() {
        // Only these four characters count as whitespace; others, such as a form feed, reach
        // `symbol` and throw.
        while (pos < source.length && (source[pos] == ' ' || source[pos] == '\t' || source[pos] == '\n' || source[pos] == '\r')) {
            pos++
        }
    }

    private fun Char.isAsciiDigit() = this in '0'..'9'
    private fun Char.isAsciiLetter() = this in 'a'..'z' || this in 'A'..'Z'

    private companion object {
        val KEYWORDS = setOf("and", "or", "not", "in", "true", "false", "null")
        val TWO_CHAR_OPERATORS = setOf("==", "!=", "<=", ">=")
    }
}
