package com.albenia.capi.study.expr

/**
 * A parsed expression: its source text and the syntax tree produced by [Parser].
 */
class Expression private constructor(
    /** The original source text. */
    val source: String,
    internal val root: Node,
) {
    /**
     * Every path referenced by the expression, deduplicated, in the order first met.
     */
    val references: Set<List<String>> by lazy {
        // buildSet keeps insertion order, and paths compare by content, so two mentions of the
        // same path appear once, at the first position.
        buildSet {
            fun walk(node: Node) {
                when (node) {
                    is Node.Path -> add(node.segments)
                    is Node.Literal, Node.NullLiteral -> Unit
                    is Node.ListLiteral -> node.items.forEach(::walk)
                    is Node.Negate -> walk(node.operand)
                    is Node.Not -> walk(node.operand)
                    is Node.And -> node.operands.forEach(::walk)
                    is Node.Or -> node.operands.forEach(::walk)
                    is Node.Arithmetic -> { walk(node.left); walk(node.right) }
                    is Node.Compare -> { walk(node.left); walk(node.right) }
                    is Node.IsNull -> walk(node.operand)
                    is Node.In -> { walk(node.element); walk(node.list) }
                    is Node.Call -> node.args.forEach(::walk)
                }
            }
            walk(root)
        }
    }

    /**
     * Returns the source text rather than the tree, so messages quote what the user wrote.
     */
    override fun toString(): String = source

    companion object {
        /** Parse [source] into an [Expression]. */
        fun parse(source: String): Expression {
            val root = Parser(source).parseAll()
            return Expression(source, root)
        }
    }
}
