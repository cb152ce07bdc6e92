/*
 * Sealed set of immutable expression-tree node types. Because they are data classes, nodes compare
 * by structure, so equal trees are equal values.
 */
package com.albenia.capi.study.expr

/** The parsed expression tree. */
internal sealed interface Node {
    data class Literal(val value: Value) : Node

    data class Path(val segments: List<String>) : Node

    data class Call(val function: BuiltinFunction, val args: List<Node>) : Node

    data class Negate(val operand: Node) : Node

    data class Arithmetic(val plus: Boolean, val left: Node, val right: Node) : Node

    data class Compare(val op: CompareOp, val left: Node, val right: Node) : Node

    data class In(val element: Node, val list: Node) : Node

    data class IsNull(val operand: Node, val negated: Boolean) : Node

    data class ListLiteral(val items: List<Node>) : Node

    /** The bare `null` keyword. */
    data object NullLiteral : Node

    data class Not(val operand: Node) : Node

    /**
     * And and Or hold an operand list rather than a left/right pair, so a chain of one operator
     * can be a single node.
     */
    data class And(val operands: List<Node>) : Node

    data class Or(val operands: List<Node>) : Node
}
