/*
 * Checks StudyLoader on the fixture package and the expression layer beneath it. Loading takes
 * parameter values from fieldwork and reads the tables, refuses a newer format by its number, and
 * collects every definition error, each prefixed by the path of the entry it belongs to. The
 * expression tests parse a string, infer its type with a resolver that maps name paths to types,
 * and evaluate it against values.
 */
package com.albenia.capi.study

import com.albenia.capi.study.expr.Evaluator
import com.albenia.capi.study.expr.ExprType
import com.albenia.capi.study.expr.Expression
import com.albenia.capi.study.expr.ExpressionSyntaxException
import com.albenia.capi.study.expr.Resolver
import com.albenia.capi.study.expr.TypeInference
import com.albenia.capi.study.expr.Value
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.time.ZoneOffset

class StudyLoadTest {
    @Test
    fun packageLoads() {
        val study = (Fixture.load() as StudyLoadResult.Loaded).study
        // The fieldwork value replaces the declared default.
        assertEquals(Value.Decimal(BigDecimal("150")), study.parameters["radius"])
        assertEquals(listOf(1L, 2L, 3L), study.tables.getValue("shops").rows.map { it.code })
    }

    @Test
    fun tooNewFormatIsRefused() {
        // The replace depends on the exact text "format": 2 in the JSON; if that spacing changes,
        // nothing is replaced and the load no longer reports format 3.
        val newer = Fixture.text("definition.json").replace("\"format\": 2", "\"format\": 3")
        assertEquals(StudyLoadResult.UnsupportedFormat(3), Fixture.load(newer))
    }

    @Test
    fun brokenDefinitionListsEveryError() {
        // Two separate faults: note's showIf now refers to note itself, and the perShop max
        // expression ends on a dangling plus. Loading reports both rather than stopping at the
        // first.
        val broken = Fixture.text("definition.json")
            .replace("checkin.kind == 2", "checkin.note == 2")
            .replace("\"param.perShop\"", "\"param.perShop +\"")
        val errors = (Fixture.load(broken) as StudyLoadResult.Invalid).errors
        assertEquals(2, errors.size)
        assertEquals("checkIn.fields[note].showIf: checkin.note: field 'note' is not filled in before this one", errors[0])
        // Only the start is compared, so the wording after the path and message may vary;
        // errors[1] is the message shown on failure.
        assertTrue(errors[1], errors[1].startsWith("rules[perShop].max: unexpected end of expression"))
    }

    @Test
    fun expressionParsesTypeChecksAndEvaluates() {
        // Names resolve as path lists, so visits is listOf("visits").
        val types = mapOf(listOf("visits") to ExprType.ListOf(ExprType.Integer), listOf("name") to ExprType.Text)
        val expression = Expression.parse("count(visits) + 1 >= 3 and name != 'x'")
        val check = TypeInference.infer(expression) { types.getValue(it) }
        assertEquals(ExprType.Bool, check.type)
        assertEquals(emptyList<String>(), check.errors)
        assertEquals(
            listOf("cannot add a string and an integer"),
            TypeInference.infer(Expression.parse("name + 1")) { types.getValue(it) }.errors,
        )
        val values = mapOf(listOf("visits") to Value.Items(listOf(Value.Integer(4), Value.Integer(5))), listOf("name") to Value.Text("y"))
        // count(visits) is 2, plus 1 gives 3, which is >= 3, and 'y' != 'x', so the whole
        // expression is TRUE.
        assertEquals(Value.TRUE, Evaluator(ZoneOffset.UTC).evaluate(expression, Resolver { values[it] }))
    }

    @Test
    fun syntaxErrorGivesItsPosition() {
        // Comparisons do not chain: counting from 0, the second '<' sits at index 6, and that is
        // the position reported.
        val e = assertThrows(ExpressionSyntaxException::class.java) { Expression.parse("a < b < c") }
        assertEquals(6, e.position)
    }
}
