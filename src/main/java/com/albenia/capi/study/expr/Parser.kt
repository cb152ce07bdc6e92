/*
 * Turns an expression's source text into a Node tree by recursive descent over the tokens the
 * Lexer produces. Each parse method handles one precedence level and calls the next tighter level
 * for its operands. All methods share one cursor, index, which only moves forward. parseAll is the
 * entry point, and every syntax error is thrown as ExpressionSyntaxException carrying the source
 * and the offending token's position.
 */
package com.albenia.capi.study.expr

import java.math.BigDecimal

/**
 * Parses an expression's tokens into its [Node] tree.
 *
 * Precedence, lowest to highest: `or`, `and`, `not`, comparison (including
 * `in`), arithmetic (`+` `-`), unary `-`, then primaries. A run of `and` or
 * `or` operands is collected into a single node.
 *
 * An equality or inequality comparison against a literal `null` is rewritten
 * to an [Node.IsNull] test here.
 */
internal class Parser(private val source: String) {

    /**
     * Lexed once at construction. The cursor relies on the list ending in an END token, because
     * peek does no bounds check and advance stops at END.
     */
    private val tokens: List<Token> = Lexer(source).tokenize()
    private var index = 0

    /**
     * The whole input must be consumed: for "a b", parseOr returns the path a, and the leftover
     * 'b' is reported here.
     */
    fun parseAll(): Node {
        val result = parseOr()
        val trailing = peek()
        if (trailing.kind != Kind.END) {
            fail("unexpected ${trailing.describe()}", trailing)
        }
        return result
    }

    private fun parseOr(): Node {
        // A single operand is returned as is, so every Or node built below holds at least two
        // operands.
        val first = parseAnd()
        if (!atKeyword("or")) return first
        val operands = mutableListOf(first)
        while (atKeyword("or")) {
            advance()
            operands += parseAnd()
        }
        return Node.Or(operands)
    }

    private fun parseAnd(): Node {
        // A single operand is returned unwrapped, so an And node always has two or more operands.
        val first = parseNot()
        if (!atKeyword("and")) return first
        val operands = mutableListOf(first)
        while (atKeyword("and")) {
            advance()
            operands += parseNot()
        }
        return Node.And(operands)
    }

    private fun parseNot(): Node {
        if (atKeyword("not")) {
            advance()
            // Recursing lets "not not x" nest two Not nodes.
            return Node.Not(parseNot())
        }
        return parseCompare()
    }

    private fun parseCompare(): Node {
        val left = parseSum()
        val token = peek()
        // `in` is tried before the symbol operators. Only one comparison is taken per level, so in
        // "a < b < c" the second '<' is left over and rejected by parseAll.
        if (token.kind == Kind.KEYWORD && token.text == "in") {
            advance()
            return Node.In(left, parseSum())
        }
        // Picks the CompareOp whose symbol matches the operator text. Any other token means there
        // is no comparison, and the sum is returned unchanged.
        val op = token.let { if (it.kind == Kind.OPERATOR) CompareOp.entries.firstOrNull { c -> c.symbol == it.text } else null }
            ?: return left
        advance()
        return comparison(op, left, parseSum())
    }

    private fun comparison(op: CompareOp, left: Node, right: Node): Node {
        val leftNull = left == Node.NullLiteral
        val rightNull = right == Node.NullLiteral
        if (!(leftNull || rightNull)) return Node.Compare(op, left, right)
        // "null = x" becomes IsNull(x, negated = false). "x < null" has no null test and stays a
        // Compare. In "null = null" the subject is the right-hand NullLiteral.
        val subject = if (leftNull) right else left
        return when (op) {
            CompareOp.EQ -> Node.IsNull(subject, negated = false)
            CompareOp.NE -> Node.IsNull(subject, negated = true)
            else -> Node.Compare(op, left, right)
        }
    }

    private fun parseSum(): Node {
        var left = parseUnary()
        while (true) {
            val token = peek()
            if (token.kind != Kind.OPERATOR || (token.text != "+" && token.text != "-")) return left
            advance()
            // Folding into left makes the operators left-associative: "a - b + c" gives
            // Arithmetic(plus = true, Arithmetic(plus = false, a, b), c).
            left = Node.Arithmetic(plus = token.text == "+", left, parseUnary())
        }
    }

    private fun parseUnary(): Node {
        val token = peek()
        if (token.kind == Kind.OPERATOR && token.text == "-") {
            advance()
            // Unary minus binds tighter than + and -, so "-a + b" is (-a) + b, and "--x" is
            // Negate(Negate(x)).
            return Node.Negate(parseUnary())
        }
        return parsePrimary()
    }

    private fun parsePrimary(): Node {
        val token = advance()
        return when (token.kind) {
            // toLongOrNull yields null past Long's range, for example 9223372036854775808, and
            // that becomes a syntax error.
            Kind.INTEGER -> Node.Literal(Value.Integer(token.text.toLongOrNull() ?: fail("integer too large", token)))
            Kind.DECIMAL -> Node.Literal(Value.Decimal(BigDecimal(token.text)))
            Kind.DURATION -> Node.Literal(Value.parseDuration(token.text) ?: fail("duration too large", token))
            Kind.STRING -> Node.Literal(Value.Text(token.text))
            Kind.KEYWORD -> when (token.text) {
                "true" -> Node.Literal(Value.TRUE)
                "false" -> Node.Literal(Value.FALSE)
                "null" -> Node.NullLiteral
                else -> fail("unexpected '${token.text}'", token)
            }
            // A name immediately followed by '(' is a function call. Otherwise it starts a dotted
            // path.
            Kind.IDENT -> if (atPunct("(")) parseCall(token) else parsePath(token)
            Kind.PUNCT -> when (token.text) {
                "(" -> parseOr().also { expectPunct(")") }
                "[" -> parseList()
                else -> fail("unexpected '${token.text}'", token)
            }
            Kind.OPERATOR -> fail("unexpected '${token.text}'", token)
            Kind.END -> fail("unexpected end of expression", token)
        }
    }

    private fun parsePath(first: Token): Node {
        val segments = mutableListOf(first.text)
        while (atPunct(".")) {
            advance()
            // The token after '.' is consumed before it is checked, so the error points at it.
            val segment = advance()
            if (segment.kind != Kind.IDENT) fail("expected a name after '.'", segment)
            segments += segment.text
        }
        return Node.Path(segments)
    }

    private fun parseCall(name: Token): Node {
        val function = BuiltinFunction.named(name.text) ?: fail("unknown function '${name.text}'", name)
        expectPunct("(")
        val arguments = mutableListOf<Node>()
        if (!atPunct(")")) {
            arguments += parseOr()
            while (atPunct(",")) {
                advance()
                arguments += parseOr()
            }
        }
        expectPunct(")")
        // Arity is checked only after all arguments are parsed, and the error is reported at the
        // function name.
        if (arguments.size !in function.minArgs..function.maxArgs) {
            fail("wrong number of arguments to ${function.functionName}()", name)
        }
        // `answered()` takes a question path as its first argument, not any other node.
        if (function == BuiltinFunction.ANSWERED && arguments[0] !is Node.Path) {
            fail("answered() takes a question code", name)
        }
        return Node.Call(function, arguments)
    }

    private fun parseList(): Node {
        val elements = mutableListOf<Node>()
        if (!atPunct("]")) {
            elements += parseOr()
            while (atPunct(",")) {
                advance()
                elements += parseOr()
            }
        }
        expectPunct("]")
        return Node.ListLiteral(elements)
    }

    // --- cursor ------------------------------------------------------------------

    private fun peek(): Token = tokens[index]

    private fun advance(): Token {
        val token = tokens[index]
        // Staying on END means repeated reads at the end keep returning END, and errors use its
        // position.
        if (token.kind != Kind.END) index++
        return token
    }

    private fun atKeyword(word: String): Boolean = peek().let { it.kind == Kind.KEYWORD && it.text == word }

    private fun atPunct(symbol: String): Boolean = peek().let { it.kind == Kind.PUNCT && it.text == symbol }

    private fun expectPunct(symbol: String) {
        val token = advance()
        if (token.kind != Kind.PUNCT || token.text != symbol) {
            fail("expected '$symbol' but found ${token.describe()}", token)
        }
    }

    /**
     * Returning Nothing lets fail sit on the right of ?: and in when branches that must yield a
     * Node.
     */
    private fun fail(message: String, token: Token): Nothing = throw ExpressionSyntaxException(message, source, token.position)
}
