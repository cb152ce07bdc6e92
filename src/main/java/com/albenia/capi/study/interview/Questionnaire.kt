package com.albenia.capi.study.interview

import com.albenia.capi.study.Row
import com.albenia.capi.study.Study
import com.albenia.capi.study.checkin.Choice
import com.albenia.capi.study.expr.Evaluator
import com.albenia.capi.study.expr.Resolver
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.model.Option
import com.albenia.capi.study.model.Question
import com.albenia.capi.study.model.QuestionType
import com.albenia.capi.study.model.StudyDefinition
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.math.BigDecimal
import java.time.Instant

/**
 * Pages, visibility, choices and answer normalization for a study's questionnaire. A question
 * with no `inline` owner is a page; one naming a page's question is shown on that page.
 */
class Questionnaire(val study: Study, private val checkIn: CheckInContext) {

    private val def: StudyDefinition = study.definition
    private val evaluator = Evaluator(study.zone)
    /**
     * If codes repeat, the last question with that code is the one found.
     */
    private val byCode: Map<String, Question> = def.questions.associateBy { it.code }

    /** The pages in definition order, each with the questions inlined into it. */
    val pages: List<Page> = def.questions
        .filter { it.inline == null }
        .map { page -> Page(page, def.questions.filter { it.inline == page.code }) }

    /** Whether [q] is shown. A question with no `showIf` is always shown; otherwise the condition decides. */
    fun isVisible(q: Question, answers: Answers, now: Instant, startedAt: Instant): Boolean =
        q.showIf == null || evaluator.condition(study.expression(q.showIf), resolver(answers, now, startedAt))

    /** A page is shown when any of its questions is. */
    fun isVisible(page: Page, answers: Answers, now: Instant, startedAt: Instant): Boolean =
        page.questions.any { isVisible(it, answers, now, startedAt) }

    /** The first visible page at or after [from], or null when there is none. */
    fun nextPage(from: Int, answers: Answers, now: Instant, startedAt: Instant): Int? =
        (from until pages.size).firstOrNull { isVisible(pages[it], answers, now, startedAt) }

    /** The last visible page before [from], or null when there is none. */
    fun previousPage(from: Int, answers: Answers, now: Instant, startedAt: Instant): Int? =
        (from - 1 downTo 0).firstOrNull { isVisible(pages[it], answers, now, startedAt) }

    /**
     * The choices offered for [q]. With `showCodes` each label is prefixed by its code; the
     * stored code is unchanged.
     */
    fun choices(q: Question, answers: Answers, now: Instant, startedAt: Instant): List<Choice> {
        val offered = offered(q, answers, now, startedAt)
        // Code 3 with label "Yes" is shown as "3. Yes".
        return if (q.showCodes) offered.map { it.copy(label = "${it.code}. ${it.label}") } else offered
    }

    /** The choices [q] offers, narrowed by its option filter or, for a lookup, its row filter. */
    private fun offered(q: Question, answers: Answers, now: Instant, startedAt: Instant): List<Choice> =
        when (q.type) {
            QuestionType.SINGLE, QuestionType.MULTI -> q.options
                .filter { q.optionFilter == null || evaluator.condition(study.expression(q.optionFilter), resolver(answers, now, startedAt, option = it)) }
                .map { Choice(it.code.toLong(), it.label, null, null, it.specify, it.specifyLabel) }
            QuestionType.PICK -> {
                // A pick question must name a table that the study defines; otherwise this throws.
                val table = study.tables.getValue(q.table!!)
                val rows = table.rows.filter { q.filter == null || evaluator.condition(study.expression(q.filter), resolver(answers, now, startedAt, row = it)) }
                // The other option has no group and always comes after the table rows.
                rows.map { Choice(it.code, it.label, q.groupBy?.let { column -> it.column(column)?.display() }, null, false) }
                    .plus(listOfNotNull(q.otherOption?.let { Choice(it.code.toLong(), it.label, null, null, it.specify, it.specifyLabel) }))
            }
            QuestionType.TEXT, QuestionType.NUMBER, QuestionType.TIME -> emptyList()
        }

    /** The question's text with each `{name}` placeholder replaced by the value of the named text expression. */
    fun text(q: Question, answers: Answers, now: Instant, startedAt: Instant): String =
        substitute(q.text, answers, now, startedAt)

    /** The question's instruction with its placeholders filled in, if it has one. */
    fun instruction(q: Question, answers: Answers, now: Instant, startedAt: Instant): String? =
        q.instruction?.let { substitute(it, answers, now, startedAt) }

    /**
     * [answers] made consistent with the definition:
     *  - hidden questions lose their answer, special marker and specify texts, and take the value
     *    of their `whenHidden` expression when they have one;
     *  - an answer outside a question's current choices is dropped;
     *  - an answered question loses its special marker;
     *  - specify texts are kept only for chosen options that ask for them.
     */
    fun normalize(answers: Answers, now: Instant, startedAt: Instant): Answers {
        var current = answers

        // In definition order, so later questions see earlier ones already normalized.
        for (q in def.questions) {
            // A hidden question skips the choice check below, so a `whenHidden` value is stored
            // even if it is not among the choices.
            if (!isVisible(q, current, now, startedAt)) {
                current = clear(q, current)
                // A hidden question may take a value from its `whenHidden` expression.
                if (q.whenHidden != null) {
                    // The expression sees the answers with this question already cleared, and
                    // earlier questions already normalized.
                    current = current.with(q.code, evaluator.evaluate(study.expression(q.whenHidden), resolver(current, now, startedAt)))
                }
                continue
            }
            val value = current.get(q.code)
            // Computed only when a stored answer has to be checked against the choices.
            val offered by lazy { choices(q, current, now, startedAt).map { it.code }.toSet() }

            val kept = when {
                value == null -> true
                // A value that is not an integer yields null, which is never in the set of codes,
                // so a wrongly typed answer is dropped.
                q.type == QuestionType.SINGLE || q.type == QuestionType.PICK -> (value as? Value.Integer)?.value in offered
                // An empty selection is kept, since `all` holds on no items; a non-list value or
                // any non-integer item drops the answer.
                q.type == QuestionType.MULTI -> (value as? Value.Items)?.values?.all { (it as? Value.Integer)?.value in offered } == true
                else -> true
            }
            if (!kept) current = current.with(q.code, null)

            // An answer replaces the special marker.
            if (current.get(q.code) != null) current = current.with(specialVariable(q), null)

            // Keep only the specify texts of chosen options that ask for them.
            val keepSpecify = specifyVariables(q, current.get(q.code))
            current = Answers(current.values.filterKeys { variable -> !isSpecifyOf(q, variable) || variable in keepSpecify })
        }
        return current
    }

    /** The problems with the visible questions on [page], in page order. */
    fun problems(page: Page, answers: Answers, now: Instant, startedAt: Instant): List<AnswerProblem> =
        page.questions
            .filter { isVisible(it, answers, now, startedAt) }
            .mapNotNull { problem(it, answers) }

    private fun problem(q: Question, answers: Answers): AnswerProblem? {
        val value = answers.get(q.code)
        // A special marker satisfies a required question as well as an answer does.
        if (value == null) {
            // A special marker answers a required question too.
            return if (q.required && answers.get(specialVariable(q)) == null) AnswerProblem.Missing(q) else null
        }

        // Each chosen option that asks for a specification needs non-blank text.
        for (variable in specifyVariables(q, value)) {
            // A missing text, a non-text value or a blank string all count as unspecified.
            if ((answers.get(variable) as? Value.Text)?.value.isNullOrBlank()) {
                return AnswerProblem.SpecifyMissing(q)
            }
        }

        if (q.type == QuestionType.NUMBER) {
            // A non-numeric value gets no integer or range check.
            val n = when (value) {
                is Value.Integer -> BigDecimal.valueOf(value.value)
                is Value.Decimal -> value.value
                else -> return null
            }
            // Whole values pass whatever their scale: 3.00 strips to 3 (scale 0) and 300 to 3E+2
            // (scale -2), but 3.50 strips to 3.5 (scale 1) and fails.
            if (q.integer && n.stripTrailingZeros().scale() > 0) return AnswerProblem.NotInteger(q)
            // The bounds are compared as doubles, so a decimal with more precision than a double
            // holds is rounded before the range check.
            val number = n.toDouble()
            if ((q.min != null && number < q.min) || (q.max != null && number > q.max)) {
                return AnswerProblem.OutOfRange(q, q.min, q.max)
            }
        }
        return null
    }

    /** [n] as an integer value when [q] asks for integers and [n] is whole, else as a decimal. */
    fun numberValue(q: Question, n: BigDecimal): Value =
        if (q.integer && n.stripTrailingZeros().scale() <= 0) Value.Integer(n.toLong()) else Value.Decimal(n)

    /**
     * Answers read from JSON, typed by each question. Other keys are kept only as special
     * markers (`_special`) or specify texts (`_txt`).
     */
    fun answersFromJson(json: JsonObject): Answers {
        val values = LinkedHashMap<String, Value>()
        for ((key, element) in json) {
            val primitive = element as? JsonPrimitive
            val value: Value? = when (val q = byCode[key]) {
                null -> when {
                    // A special marker is kept only when it is an integer.
                    key.endsWith("_special") -> primitive?.longOrNull?.let { Value.Integer(it) }
                    key.endsWith("_txt") -> primitive?.takeIf { it.isString }?.content?.let { Value.Text(it) }
                    else -> null
                }
                else -> when (q.type) {
                    QuestionType.SINGLE, QuestionType.PICK -> primitive?.longOrNull?.let { Value.Integer(it) }
                    // Non-integer items are skipped, so [1, "x", 2] gives items 1 and 2; a
                    // non-array gives no answer.
                    QuestionType.MULTI -> (element as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.longOrNull?.let(Value::Integer) }?.let { Value.Items(it) }
                    QuestionType.TEXT -> primitive?.takeIf { it.isString }?.content?.let { Value.Text(it) }
                    // Integral numbers become integers whatever `integer` says; anything else
                    // whose content parses as a decimal, including a quoted "3.5", becomes a
                    // decimal.
                    QuestionType.NUMBER -> primitive?.longOrNull?.let { Value.Integer(it) }
                        ?: primitive?.content?.toBigDecimalOrNull()?.let { Value.Decimal(it) }
                    QuestionType.TIME -> primitive?.takeIf { it.isString }?.content?.let { Value.parseTimeOfDay(it) }
                }
            }
            // A key whose value fails to convert is left out, not stored as null.
            value?.let { values[key] = it }
        }
        return Answers(values)
    }

    /** The variable holding a question's special marker. */
    fun specialVariable(q: Question): String = "${q.code}_special"

    /** The variable holding the text entered for one option's "please specify" prompt. */
    fun specifyVariable(q: Question, code: Long): String = "${q.code}_${code}_txt"

    /** The specify variables for the chosen options in [v] that ask for a specification. */
    fun specifyVariables(q: Question, v: Value?): Set<String> {
        val chosen = when (v) {
            is Value.Integer -> listOf(v.value)
            is Value.Items -> v.values.mapNotNull { (it as? Value.Integer)?.value }
            else -> return emptySet()
        }
        // The other option is included so a pick question's "other" can ask for a specification.
        val asking = (q.options + listOfNotNull(q.otherOption)).filter { it.specify }.map { it.code.toLong() }.toSet()
        return chosen.filter { it in asking }.map { specifyVariable(q, it) }.toSet()
    }

    /** Drops [q]'s answer, special marker and specify texts. */
    private fun clear(q: Question, answers: Answers): Answers =
        Answers(answers.values.filterKeys { key ->
            key != q.code && key != specialVariable(q) && !isSpecifyOf(q, key)
        })

    // True when [variable] is one of [q]'s "please specify" text variables.
    private fun isSpecifyOf(q: Question, variable: String): Boolean {
        val prefix = "${q.code}_"
        // Only `<code>_<digits>_txt` matches. For question `a`, `a_b_3_txt` is rejected because
        // `b_3` is not all digits, so another question's texts are not touched.
        if (!variable.startsWith(prefix) || !variable.endsWith("_txt")) return false
        val digits = variable.substring(prefix.length, variable.length - "_txt".length)
        return digits.isNotEmpty() && digits.all(Char::isDigit)
    }

    private fun substitute(template: String, answers: Answers, now: Instant, startedAt: Instant): String =
        PLACEHOLDER.replace(template) { m ->
            val fill = def.texts[m.groupValues[1]] ?: return@replace m.value
            when (val v = evaluator.evaluate(study.expression(fill), resolver(answers, now, startedAt))) {
                // A null result fills the placeholder with an empty string.
                null -> ""
                is Value.Text -> v.value
                else -> v.toString()
            }
        }

    /**
     * [row] scopes `row.x` in a row filter and [option] scopes `option.x` in an option filter;
     * other names resolve to answers or to the check-in form.
     */
    private fun resolver(answers: Answers, now: Instant, startedAt: Instant, row: Row? = null, option: Option? = null) =
        object : Resolver {
            override fun resolve(path: List<String>): Value? = value(path, answers, now, startedAt, row, option)

            override fun isAnswered(path: List<String>): Boolean {
                // For a question, a special marker counts as answered; any other name counts as
                // answered when it resolves to a value.
                val q = byCode[path[0]] ?: return resolve(path) != null
                return answers.get(q.code) != null || answers.get(specialVariable(q)) != null
            }
        }

    /**
     * These reserved names are matched first, so a question coded `now` or `row` cannot be reached
     * through this lookup.
     */
    private fun value(path: List<String>, answers: Answers, now: Instant, startedAt: Instant, row: Row?, option: Option?): Value? = when (path[0]) {
        "now" -> Value.DateTime(now)
        "interviewer", "param", "checkin", "fieldwork", "assignments" ->
            checkIn.form.resolve(path, checkIn.values, checkIn.startedAt, null, null)
        "interview" -> if (path.getOrNull(1) == "startedAt") Value.DateTime(startedAt) else null
        "row" -> path.getOrNull(1)?.let { row?.column(it) }
        "option" -> if (option != null) path.getOrNull(1)?.let { checkIn.form.optionAttribute(option, it) } else null
        else -> {
            val q = byCode[path[0]] ?: return null
            val v = answers.get(q.code)
            // Only the first segment after the code is used; any further segments are ignored.
            if (path.size == 1) v else attribute(q, v, path[1])
        }
    }

    // An attribute of the chosen option or, for a lookup question, of the chosen table row.
    private fun attribute(q: Question, v: Value?, attr: String): Value? {
        // Only a single integer answer has attributes; a multi answer or an empty one gives null.
        val code = (v as? Value.Integer)?.value ?: return null
        if (q.type == QuestionType.PICK) {
            // The other option is checked before the table, so its code wins over a row with the
            // same code.
            q.otherOption?.takeIf { it.code.toLong() == code }?.let { return checkIn.form.optionAttribute(it, attr) }
            val table = q.table ?: return null
            val row = study.tables[table]?.byCode?.get(code) ?: return null
            return row.column(attr)
        }
        return q.options.firstOrNull { it.code.toLong() == code }?.let { checkIn.form.optionAttribute(it, attr) }
    }

    companion object {
        /**
         * A name must start with a letter, so `{1}` is never replaced.
         */
        private val PLACEHOLDER = Regex("""\{([A-Za-z][A-Za-z0-9_]*)\}""")
    }
}
