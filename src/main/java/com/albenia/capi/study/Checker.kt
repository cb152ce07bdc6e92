/*
 * Checks a study definition and its fieldwork data against each other and builds a Study only when
 * no check has failed. Every problem goes through err into one list as "where: message", so a
 * single run reports all of them at once. The lookup maps built in init are shared by every check.
 * Expressions are parsed once per distinct source text and cached, and the cache is handed to the
 * Study. run fixes the order: definition checks first, then the study name and period, then
 * decoding of parameters, tables and assignments, then the checks that need decoded rows.
 */
package com.albenia.capi.study

import com.albenia.capi.study.expr.ExprType
import com.albenia.capi.study.expr.Expression
import com.albenia.capi.study.expr.ExpressionSyntaxException
import com.albenia.capi.study.expr.TypeInference
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.model.AssignmentColumn
import com.albenia.capi.study.model.CheckInField
import com.albenia.capi.study.model.FieldworkData
import com.albenia.capi.study.model.Option
import com.albenia.capi.study.model.Question
import com.albenia.capi.study.model.QuestionType
import com.albenia.capi.study.model.QuotaScope
import com.albenia.capi.study.model.RuleAction
import com.albenia.capi.study.model.RuleType
import com.albenia.capi.study.model.StudyDefinition
import com.albenia.capi.study.model.TableDecl
import com.albenia.capi.study.model.ValueType
import com.albenia.capi.study.rules.StudyRules
import java.time.DateTimeException
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Сверяет связность определения исследования и данных поля. Все ошибки собираются, а не
 * обрываются на первой.
 */
internal class Checker(private val def: StudyDefinition, private val data: FieldworkData) {
    /**
     * Each entry has the form "where: message", written only by err. run returns a copy of this
     * list when it is not empty.
     */
    private val errors: MutableList<String> = ArrayList<String>()
    /**
     * Parsed expressions keyed by their exact source text, so the same text used in several places
     * is parsed once. References and types are still checked at each use, because each use has its
     * own Refs.
     */
    private val expressions = HashMap<String, Expression>()
    private val tableDecls: Map<String, TableDecl>
    private val parameterNames: Set<String>
    private val fieldsByCode: Map<String, CheckInField>
    /**
     * Position of each check-in field in declared order, used to decide which fields are already
     * filled in. With duplicate codes, associate keeps the last index; the duplicate itself is
     * reported by checkNames.
     */
    private val fieldIndex: Map<String, Int>
    private val questionsByCode: Map<String, Question>
    /**
     * Position of each question in declared order, used both for "asked before" checks and for
     * inline placement.
     */
    private val questionIndex: Map<String, Int>
    private val assignmentColumns: Map<String, AssignmentColumn>
    private val textNames: Set<String>

    init {
        // All lookups are built before any check runs, so a check can resolve any name whatever
        // order the checks run in. If a name is duplicated, associateBy keeps the last
        // declaration.
        this.tableDecls = def.tables.associateBy({ it.name })
        this.parameterNames = def.parameters.map { it.name }.toSet()
        this.fieldsByCode = def.checkIn.fields.associateBy({ it.code })
        this.fieldIndex = def.checkIn.fields.withIndex().associate { (index, field) -> field.code to index }
        this.questionsByCode = def.questions.associateBy({ it.code })
        this.questionIndex = def.questions.withIndex().associate { (index, question) -> question.code to index }
        val columns = def.assignments?.columns
        // Without an assignments block this map is empty, so any assignments.<column> reference is
        // reported as an unknown column.
        this.assignmentColumns = (columns ?: emptyList()).associateBy({ it.name })
        this.textNames = def.texts.keys
    }

    /**
     * The order of steps matters. checkTexts must run before checkQuestions, because question
     * placeholders are checked against the questions each text reads. decodeTables must run before
     * checkColumnReferences, decodeAssignments and checkCodesAgainstRows, which all look rows up
     * by code.
     */
    fun run(): StudyLoadResult {
        val tz = checkTimeZone()
        checkParameters()
        checkTables()
        checkAssignmentDecl()
        checkCheckInForm()
        checkRules()
        checkAbandonReasons()
        val textRefs = checkTexts()
        checkQuestions(textRefs)
        checkExportVariables()
        // The fieldwork file must name the same study as the definition; a mismatch is recorded
        // but checking goes on.
        if (data.study != def.study) {
            err("fieldwork.study", "is '" + data.study + "', the definition is '" + def.study + "'")
        }
        val period = checkPeriod()
        val parameters = resolveParameters()
        val tables = decodeTables()
        checkColumnReferences(tables)
        val assignments = decodeAssignments(tables)
        checkCodesAgainstRows(tables)
        // tz and period are null only after an error has already been recorded. Testing them here
        // lets the compiler treat them as non-null when the Study is built.
        if (errors.isEmpty() && tz != null && period != null) {
            return StudyLoadResult.Loaded(
                Study(
                    def, data, tz, period.first, period.second, parameters,
                    tables, assignments, expressions
                )
            )
        }
        return StudyLoadResult.Invalid(errors.toList())
    }

    private fun checkTimeZone(): ZoneId? {
        try {
            // ZoneId.of throws a DateTimeException both for a malformed ID and for an unknown
            // region ID. Either case becomes one error.
            return ZoneId.of(def.timeZone)
        } catch (e: DateTimeException) {
            err("timeZone", "unknown time zone '" + def.timeZone + "'")
            return null
        }
    }

    private fun checkParameters() {
        // INT_LIST is looked for in parameters, table columns and assignment columns. However many
        // uses there are, a format below 2 gives a single "format" error.
        val intListUsed =
            def.parameters.any { p -> p.type == ValueType.INT_LIST } ||
                    def.tables.any { t ->
                        t.columns.any { c -> c.type == ValueType.INT_LIST }
                    } ||
                    (def.assignments?.columns ?: emptyList()).any {
                        c -> c.type == ValueType.INT_LIST
                    }
        if (intListUsed && def.format < 2) {
            err("format", "intList needs format 2 or later")
        }

        checkNames("parameters", def.parameters.map { p -> p.name })
        // Each default is decoded only to report type errors here. resolveParameters decodes it
        // again without reporting.
        for (p in def.parameters) decodeOrError("parameters[" + p.name + "].default", p.default, p.type)
    }

    private fun checkTables() {
        checkNames("tables", def.tables.map { t -> t.name })
        for (t in def.tables) {
            val where = "tables[" + t.name + "]"
            checkNames(where + ".columns", t.columns.map { c -> c.name })
            for (c in t.columns) {
                // Every row carries code and label implicitly (decodeRows reads them itself), so
                // declaring either as a column is rejected.
                if (IMPLICIT_COLUMNS.contains(c.name)) {
                    err(where + ".columns", "'" + c.name + "' is an implicit column and must not be declared")
                }
            }
            for (c in t.columns) {
                // A reference may name any declared table, including the table that declares it.
                // Only existence and the column type are checked here; the codes themselves are
                // checked later against the decoded rows.
                val referencedTable = c.table
                if (referencedTable != null) {
                    if (!tableDecls.containsKey(referencedTable)) {
                        err(where + ".columns[" + c.name + "].table", "unknown table '" + referencedTable + "'")
                    }
                    if (c.type != ValueType.INT && c.type != ValueType.INT_LIST)  // ссылка на таблицу — код строки одного значения либо целочисленного списка
                        err(where + ".columns[" + c.name + "].table", "applies to int and intList columns only")
                }
            }
            val co = t.coordinates
            if (co != null) {
                // The count check and the per-name checks are independent. A list of three names
                // with one unknown name gives two errors.
                if (co.size != 2) {
                    err(where + ".coordinates", "must name two columns, latitude and longitude")
                }
                for (n in co) {
                    val c = t.columns.firstOrNull { x -> x.name == n }
                    if (c == null) {
                        err(where + ".coordinates", "no column '" + n + "'")
                    } else if (c.type != ValueType.DECIMAL) {
                        err(where + ".coordinates", "column '" + n + "' must be decimal")
                    }
                }
            }
            val w = t.timeWindow
            // The time-window pair must name two required time columns. attributeType later reads
            // these columns as DateTime, but only when they are read on a check-in field.
            if (w != null) {
                if (w.size != 2) {
                    err(where + ".timeWindow", "must name two columns, start and end")
                }
                for (n in w) {
                    val c = t.columns.firstOrNull { x -> x.name == n }
                    if (c == null) {
                        err(where + ".timeWindow", "no column '" + n + "'")
                    } else if (c.type != ValueType.TIME || c.optional) {
                        err(where + ".timeWindow", "column '" + n + "' must be a required time")
                    }
                }
            }
        }
    }

    private fun checkAssignmentDecl() {
        // Without an assignments block there is nothing to check.
        val columns = def.assignments?.columns ?: return

        checkNames("assignments.columns", columns.map { c -> c.name })
        for (c in columns) {
            val where = "assignments.columns[" + c.name + "]"
            if (c.name == "interviewer") {
                err(where, "'interviewer' is implicit and must not be declared")
            }
            val table = c.table
            // Both set, or neither set, is an error. decodeAssignments decodes a table-backed
            // column, whose type is null, as INT.
            if ((table == null) == (c.type == null)) err(where, "needs exactly one of 'table' or 'type'")

            if (table != null) {
                if (!tableDecls.containsKey(table)) {
                    err(where, "unknown table '" + table + "'")
                }
            }
        }
    }

    private fun checkCheckInForm() {
        val fields = def.checkIn.fields
        checkNames("checkIn.fields", fields.map { f -> f.code })
        for (f in fields) {
            if (RESERVED_CHECKIN.contains(f.code)) {
                err("checkIn.fields[" + f.code + "]", "'" + f.code + "' is reserved")
            }
        }
        // Index i is the field's position. Refs(fieldsBefore = i) lets showIf and filter read only
        // earlier fields; for the third field (i = 2), only fields 0 and 1 are readable.
        var i = 0
        while (i < fields.size) {
            val f = fields.get(i)
            val where = "checkIn.fields[" + f.code + "]"
            // Check-in fields have no "other" option and no special answers, so null and an empty
            // list stand in for them.
            checkChoices(where, f.type, f.options, f.table, f.groupBy, null, emptyList(), f.optionFilter)
            val refs = Refs(fieldsBefore = i)
            if (f.enabledIf != null) {
                // enabledIf can read only param.*, so it gets a separate Refs instead of the
                // field-ordered one.
                compile(where + ".enabledIf", f.enabledIf, Refs(paramsOnly = true), ExprType.Bool)
            }
            if (f.showIf != null) {
                compile(where + ".showIf", f.showIf, refs, ExprType.Bool)
            }
            if (f.filter != null) {
                // copy keeps the fieldsBefore limit and adds row.* for this field's table. The
                // optionFilter below adds option.* over the field's own options instead.
                compile(where + ".filter", f.filter, refs.copy(rowTable = f.table), ExprType.Bool)
            }
            if (f.optionFilter != null) {
                compile(where + ".optionFilter", f.optionFilter, refs.copy(options = f.options), ExprType.Bool)
            }
            if (f.assignmentColumn != null) {
                val c = assignmentColumns.get(f.assignmentColumn)
                if (c == null) {
                    err(where + ".assignmentColumn", "no assignment column '" + f.assignmentColumn + "'")
                } else if (c.table != null && c.table != f.table) {
                    err(
                        where + ".assignmentColumn",
                        "column '" + f.assignmentColumn + "' holds rows of '" + c.table
                                + "', the field picks from '" + f.table + "'"
                    )
                }
            }
            if (f.sortByDistance) {
                val t = tableDecls.get(f.table)
                if (t == null || t.coordinates == null) {
                    err(where + ".sortByDistance", "table '" + f.table + "' has no coordinates")
                }
            }
            i++
        }
        // Photo categories are matched against WIRE_CODE, which allows lower-case letters only,
        // instead of the NAME pattern used elsewhere.
        checkNames("checkIn.photos", def.checkIn.photos.map { p -> p.category }, WIRE_CODE)
        for (p in def.checkIn.photos) {
            val where = "checkIn.photos[" + p.category + "]"
            if (p.min < 0) {
                err(where, "min must not be negative")
            }
            // A null max means no upper limit. Worked cases: min 0, max 0 is rejected; min 3, max
            // 2 is rejected; min 0, max 1 is accepted.
            if (p.max != null && p.max < Math.max(p.min, 1)) {
                err(where, "max must be at least min and at least 1")
            }
        }
        val proximity = def.checkIn.proximity
        if (proximity != null) {
            // The proximity field must be a pick field whose table declares coordinates. A missing
            // field and a non-pick field give the same message.
            val f = fieldsByCode.get(proximity.field)
            if (f == null || f.type != QuestionType.PICK) {
                err("checkIn.proximity.field", "must be a pick field")
            } else {
                val t = tableDecls.get(f.table)
                if (t == null || t.coordinates == null) {
                    err("checkIn.proximity.field", "table '" + f.table + "' has no coordinates")
                }
            }
            // The radius can read only param.*.
            compile("checkIn.proximity.radius", proximity.radius, Refs(paramsOnly = true), ExprType.Decimal)
        }
    }

    private fun checkRules() {
        // Rule ids are checked for form and duplicates before any rule body is checked.
        checkNames("rules", def.rules.map { r -> r.id })
        for (r in def.rules) {
            if (BUILT_IN_RULES.contains(r.id)) {
                err("rules[" + r.id + "]", "'" + r.id + "' is a built-in rule")
            }
        }
        // в правилах видны все поля анкеты и interview.*, но не вопросы
        val full = Refs(fieldsBefore = Int.MAX_VALUE, interview = true)
        // Each rule gets shape checks for its type, then each expression it has is compiled
        // against the environment that expression is allowed to read.
        for (r in def.rules) {
            val where = "rules[" + r.id + "]"
            when (r.type) {
                RuleType.WINDOW -> {
                    if (r.action == null) {
                        err(where, "a window rule needs an 'action'")
                    }
                    if (r.from == null && r.to == null) {
                        err(where, "a window rule needs 'from' or 'to'")
                    }
                }

                RuleType.QUOTA -> {
                    if (r.scope == null) {
                        err(where, "a quota rule needs a 'scope'")
                    }
                    if (r.max == null) {
                        err(where, "a quota rule needs 'max'")
                    }
                    // A quota may leave action unset or set it to INTERVIEW_START; any other
                    // action is rejected.
                    if (r.action != null && r.action != RuleAction.INTERVIEW_START) {
                        err(where, "a quota gates interviewStart only")
                    }
                }
            }
            if (r.enabledIf != null) {
                compile(where + ".enabledIf", r.enabledIf, Refs(paramsOnly = true), ExprType.Bool)
            }
            if (r.from != null) {
                // from and to must give DateTime. They can read every check-in field and
                // interview.*, but not questions, because full leaves questionsBefore null.
                compile(where + ".from", r.from, full, ExprType.DateTime)
            }
            if (r.to != null) {
                compile(where + ".to", r.to, full, ExprType.DateTime)
            }
            if (r.max != null) {
                compile(where + ".max", r.max, full, ExprType.Integer)
            }
            if (r.message != null) {
                // в сообщении допустимы только {from} и {to}
                checkPlaceholders(where + ".message", r.message, setOf("from", "to"))
            }
            // Only the INTERVIEWER scope is checked against the rule type at this point.
            if (r.scope == QuotaScope.INTERVIEWER && r.type != RuleType.QUOTA) {
                err(where, "'scope' applies to quotas only")
            }
        }
        // Each checkInEndsAt entry must give a DateTime. It can read all check-in fields, but
        // neither interview.* nor questions.
        var i = 0
        while (i < def.checkInEndsAt.size) {
            compile("checkInEndsAt[" + i + "]", def.checkInEndsAt.get(i), Refs(fieldsBefore = Int.MAX_VALUE), ExprType.DateTime)
            i++
        }
    }

    private fun checkAbandonReasons() {
        // Abandon reasons are options, so they get the same duplicate-code and label checks as
        // question options.
        checkCodes("abandonReasons", def.abandonReasons)
    }

    private fun checkTexts(): Map<String, Set<String>> {
        checkNames("texts", def.texts.keys.toList())
        // текст видит все поля и вопросы; порядок вопросов сверяется там, где текст подставлен
        val full = Refs(fieldsBefore = Int.MAX_VALUE, questionsBefore = def.questions.size, interview = true)
        // Maps each text key to the question codes its expression reads, in declaration order.
        // Example: a text reading q2.label and checkin.name maps to {"q2"}.
        val result = LinkedHashMap<String, Set<String>>()
        for (e in def.texts.entries) {
            // compile returns null only on a syntax error; that text then reads no questions.
            // Reference or type errors still return the expression, so its references are counted.
            val expr = compile("texts." + e.key, e.value, full, ExprType.Text)
            val refs: Set<List<String>> =
                (if (expr != null) expr.references else emptySet())
            // Only the first element of each path is kept, and only when it is a question code.
            // checkin.*, param.* and the other reserved roots drop out here.
            val roots = refs.map { p -> p.get(0) }.filter { questionsByCode.containsKey(it) }.toSet()
            result.put(e.key, roots)
        }
        return result
    }

    private fun checkQuestions(textRefs: Map<String, Set<String>>) {
        // The order of questions matters: index i is used for showIf, whenHidden and filter
        // visibility, for inline placement, and for placeholder ordering.
        checkNames("questions", def.questions.map { q -> q.code })
        for (q in def.questions) {
            if (RESERVED_ROOTS.contains(q.code)) {
                err("questions[" + q.code + "]", "'" + q.code + "' is reserved")
            }
        }
        var i = 0
        while (i < def.questions.size) {
            val q = def.questions.get(i)
            val where = "questions[" + q.code + "]"
            checkChoices(where, q.type, q.options, q.table, q.groupBy, q.otherOption, q.specialAnswers, q.optionFilter)
            // exclusive is allowed only on multi, and each listed code must be one of the
            // question's options. Both rules are reported independently.
            if (q.type != QuestionType.MULTI && !q.exclusive.isEmpty()) {
                err(where + ".exclusive", "applies to multi only")
            }
            for (n in q.exclusive) {
                if (q.options.none { o -> o.code == n }) err(where + ".exclusive", "no option " + n)
            }
            if (q.type != QuestionType.NUMBER && (q.min != null || q.max != null || q.integer)) {
                err(where, "min, max and integer apply to number only")
            }
            // Equal min and max are allowed; only min greater than max is rejected.
            if (q.min != null && q.max != null && q.min > q.max) {
                err(where, "min is greater than max")
            }
            if (q.whenHidden != null && q.showIf == null) {
                err(where + ".whenHidden", "has no effect without showIf")
            }
            if (q.inline != null) checkInline(where, i, q.inline)
            // Questions can read all check-in fields, interview.*, and only the questions at
            // indices below i. A question cannot read itself.
            val refs = Refs(fieldsBefore = Int.MAX_VALUE, questionsBefore = i, interview = true)
            if (q.showIf != null) {
                compile(where + ".showIf", q.showIf, refs, ExprType.Bool)
            }
            if (q.whenHidden != null) {
                // whenHidden must give the same type as the answer, for example Integer for a
                // number question with integer set, and Decimal otherwise.
                compile(where + ".whenHidden", q.whenHidden, refs, valueType(q.type, q.integer))
            }
            if (q.optionFilter != null) {
                compile(where + ".optionFilter", q.optionFilter, refs.copy(options = q.options), ExprType.Bool)
            }
            if (q.filter != null) {
                compile(where + ".filter", q.filter, refs.copy(rowTable = q.table), ExprType.Bool)
            }
            // Each {name} in the text or instruction must be a declared text. Each question that
            // text reads must come before this question. Example: a question at index 3 using
            // {greeting}, whose text reads a question at index 5, gets an error.
            for (line in listOfNotNull(q.text, q.instruction)) {
                for (ref in checkPlaceholders(where, line, textNames)) {
                    for (root in textRefs.get(ref).orEmpty()) {
                        // getValue cannot fail here, because checkTexts kept only roots that are
                        // question codes. Unknown placeholder names give an empty set through
                        // orEmpty.
                        if (questionIndex.getValue(root) >= i) {
                            err(where, "{" + ref + "} reads " + root + ", which is not asked before this question")
                        }
                    }
                }
            }
            i++
        }
    }

    /**
     * Inline questions must form a run placed right after a single-choice host. Example: host A at
     * 4, B inline in A at 5 and C inline in A at 6 pass. If a question not inline in A sits at 5,
     * C fails.
     */
    private fun checkInline(where: String, at: Int, host: String) {
        val hostAt = questionIndex.get(host)
        if (hostAt == null || hostAt >= at) {
            err(where + ".inline", "'" + host + "' is not an earlier question")
            // Returning here is needed: the checks below call getValue on host and read index at -
            // 1. Both are only valid once the host is known to be earlier, which also makes at at
            // least 1.
            return
        }
        if (questionsByCode.getValue(host).type != QuestionType.SINGLE) err(where + ".inline", "host '" + host + "' must be a single question")
        val prev = def.questions.get(at - 1)
        if (prev.code != host && prev.inline != host) err(where + ".inline", "must follow '" + host + "' or another question inline in it")
    }

    /**
     * Shared shape rules for check-in fields and questions: which types need options or a table,
     * and where options, optionFilter, otherOption and special answers may appear.
     */
    private fun checkChoices(
        where: String, type: QuestionType, options: List<Option>,
        table: String?, groupBy: String?, other: Option?,
        special: List<Option>, optionFilter: String?,
    ) {
        when (type) {
            QuestionType.SINGLE, QuestionType.MULTI -> {
                if (options.isEmpty()) {
                    err(where, "a " + type.name.lowercase() + " question needs options")
                }
                checkCodes(where + ".options", options)
            }

            QuestionType.PICK -> {
                val t = if (table == null) null else tableDecls.get(table)
                if (t == null) {
                    err(where + ".table", if (table == null) "a pick needs a table" else "unknown table '" + table + "'")
                }
                // groupBy may name a declared column or one of the implicit columns, code and
                // label. When the table is unknown, only the table error is given.
                if (groupBy != null && t != null && !t.columnNames().contains(groupBy)) {
                    err(where + ".groupBy", "no column '" + groupBy + "'")
                }
            }

            // Number, time and text answers have no type-specific structure to check here; the
            // checks below still keep options and filters off them.
            QuestionType.NUMBER, QuestionType.TIME, QuestionType.TEXT -> {}
        }
        if (type != QuestionType.SINGLE && type != QuestionType.MULTI) {
            if (!options.isEmpty()) err(where + ".options", "apply to single and multi only")
            if (optionFilter != null) err(where + ".optionFilter", "applies to single and multi only")
        }
        if (other != null && type != QuestionType.PICK) {
            err(where + ".otherOption", "applies to pick only")
        }
        // специальные ответы — для text, number, time и pick; у single и multi вместо них варианты
        if (!special.isEmpty() && (type == QuestionType.SINGLE || type == QuestionType.MULTI)) {
            err(where + ".specialAnswers", "apply to text, number, time and pick only; add an option instead")
        }
        // коды строк таблицы сверяются отдельно, после decodeTables
        val rangeOnly: MutableList<Option> = special.toMutableList()
        // Special answers and the "other" option are checked as one list. A special answer that
        // shares its code with the other option is therefore reported as a duplicate.
        if (other != null) rangeOnly.add(other)
        checkCodes(where + ".specialAnswers", rangeOnly)
    }

    /** Разбирает выражение (с кешем по исходному тексту), проверяет его ссылки и тип; ошибки — в errors. */
    private fun compile(where: String, source: String, refs: Refs, expected: ExprType): Expression? {
        // On a cache hit there is no parse. A syntax error returns before anything is cached, so
        // the same bad text is parsed again and reported at every place that uses it.
        val expr: Expression = try {
            expressions.get(source) ?: Expression.parse(source).also { expressions.put(source, it) }
        } catch (e: ExpressionSyntaxException) {
            err(where, e.message ?: "syntax error")
            return null
        }
        // Every referenced path is checked, and each problem is reported as "a.b.c: reason". Type
        // inference below runs only if all paths passed.
        val problems = expr.references.mapNotNull { ref ->
            val why = checkReference(ref, refs)
            if (why == null) null else ref.joinToString(".") + ": " + why
        }
        for (problem in problems) {
            err(where, problem)
        }
        // вывод типов — только при корректных ссылках: pathType полагается на их известность
        if (problems.isEmpty()) {
            // Inference asks pathType for the type of each referenced path. This is only reached
            // when every reference has passed checkReference.
            val type = TypeInference.infer(expr) { path -> pathType(path, refs) }
            for (problem in type.errors) err(where, "type error: " + problem)
            // The expected-type check is skipped when inference reported errors, so one mistake is
            // not reported twice.
            if (type.errors.isEmpty() && !ExprType.fits(type.type, expected)) {
                err(where, "should give " + expected.article() + ", but gives " + type.type.article())
            }
        }
        // The expression is returned even when reference or type errors were recorded. Only a
        // syntax error gives null.
        return expr
    }

    /** Тип значения по пути; известность пути уже проверена. */
    private fun pathType(path: List<String>, refs: Refs): ExprType {
        // Lookups here use first and getValue without guards. They rely on checkReference having
        // accepted the path, which compile guarantees before calling inference.
        val root = path.get(0)
        if (root == "param") return def.parameters.first { p -> p.name == path.get(1) }.type.exprType()

        if (root == "interviewer") return ExprType.Integer
        if (root == "now") return ExprType.DateTime
        if (root == "interview") return ExprType.DateTime
        if (root == "fieldwork") return ExprType.DateTime
        // option.<attr> is typed as a single-choice attribute over the options in scope, so its
        // type is unified across all of them.
        if (root == "option") return attributeType(QuestionType.SINGLE, refs.options ?: emptyList(), null, path.get(1), false)
        if (root == "row") return attributeType(QuestionType.PICK, emptyList(), refs.rowTable, path.get(1), false)
        if (root == "assignments") {
            // A table-backed assignment column has a null type and reads as Integer row codes.
            // Either way the path gives a list of that element type.
            val t = assignmentColumns.getValue(path.get(1)).type
            val element = if (t == null) ExprType.Integer else t.exprType()
            return ExprType.ListOf(element)
        }
        if (root == "checkin") {
            if (path.get(1) == "startedAt") return ExprType.DateTime
            val f = fieldsByCode.getValue(path.get(1))
            // Check-in attributes pass occurrence = true, so only on check-in fields can a
            // time-window column read as DateTime. A check-in field's bare value is typed with
            // integer = false.
            return if (path.size == 2) valueType(f.type, false) else attributeType(f.type, f.options, f.table, path.get(2), true)
        }
        val q = questionsByCode.getValue(root)
        return if (path.size == 1) valueType(q.type, q.integer) else attributeType(q.type, q.options, q.table, path.get(1), false)
    }

    /** То, что получил бы ответ на вопрос в выражении. */
    private fun valueType(type: QuestionType, integer: Boolean): ExprType {
        // Single and pick answers are typed as Integer codes, and multi answers as a list of them.
        // Number is Integer or Decimal depending on the integer flag.
        when (type) {
            QuestionType.SINGLE, QuestionType.PICK -> return ExprType.Integer
            QuestionType.MULTI -> return ExprType.ListOf(ExprType.Integer)
            QuestionType.TEXT -> return ExprType.Text
            QuestionType.NUMBER -> return if (integer) ExprType.Integer else ExprType.Decimal
            QuestionType.TIME -> return ExprType.TimeOfDay
        }
    }

    /** Тип значения атрибута ответа, варианта (объединение опций) или строки таблицы. */
    private fun attributeType(
        type: QuestionType, options: List<Option>,
        table: String?, attr: String, occurrence: Boolean,
    ): ExprType {
        // code and label are typed the same way for every answer kind, before the table or options
        // are looked at.
        if (attr == "code") return ExprType.Integer
        if (attr == "label") return ExprType.Text
        if (type == QuestionType.PICK) {
            val t = tableDecls.get(table)
            if (t == null) return ExprType.Unknown

            // On a check-in field, a time-window column gives DateTime instead of the TimeOfDay
            // that its TIME type would give.
            if (occurrence && t.timeWindow != null && t.timeWindow.contains(attr)) return ExprType.DateTime

            val c = t.columns.firstOrNull { x -> x.name == attr }
            return if (c == null || c.type == null) ExprType.Unknown else c.type.exprType()
        }
        // Options that lack the attribute, or hold JSON null for it, are skipped. When none has
        // it, the result is Unknown. When ExprType.unify gives null for two types, that pair
        // becomes Unknown before the reduction goes on.
        val joined: List<ExprType> = options.mapNotNull { o -> o.attrs.get(attr)?.jsonType() }
        val unified = joined.reduceOrNull { a, b -> ExprType.unify(a, b) ?: ExprType.Unknown }
        return if (unified != null) unified else ExprType.Unknown
    }

    /** Тип значения атрибута варианта; null для JSON null. */
    private fun JsonElement.jsonType(): ExprType? {
        // Worked cases: "x" is Text; true is Bool; 3 is Integer; 3.0 and 1e3 are Decimal because
        // of '.' or 'e'. An object or array is Unknown.
        if (this == JsonNull) return null
        val primitive = this as? JsonPrimitive ?: return ExprType.Unknown
        if (primitive.isString) return ExprType.Text
        if (primitive.booleanOrNull != null) return ExprType.Bool
        return if (primitive.content.any { c -> c == '.' || c == 'e' || c == 'E' }) ExprType.Decimal else ExprType.Integer
    }

    /**
     * Maps declared value types to expression types. INT_LIST is read as a list of Integer.
     */
    private fun ValueType.exprType(): ExprType {
        when (this) {
            ValueType.BOOL -> return ExprType.Bool
            ValueType.INT -> return ExprType.Integer
            ValueType.DECIMAL -> return ExprType.Decimal
            ValueType.STRING -> return ExprType.Text
            ValueType.DURATION -> return ExprType.Duration
            ValueType.TIME -> return ExprType.TimeOfDay
            ValueType.DATE -> return ExprType.Date
            ValueType.INT_LIST -> return ExprType.ListOf(ExprType.Integer)
        }
    }

    /**
     * @return почему ссылка здесь недопустима или null, если корректна
     */
    private fun checkReference(path: List<String>, refs: Refs): String? {
        // param is checked before paramsOnly, so param.* is readable everywhere. In a params-only
        // scope, every other root, including now, is then refused.
        val root = path.get(0)
        if (root == "param") return if (path.size == 2 && parameterNames.contains(path.get(1))) null else (if (path.size == 2) ("no parameter '" + path.get(1) + "'") else "write param.<name>")
        if (refs.paramsOnly) return "only parameters can be read here"
        when (root) {
            "interviewer" -> return if (path.size == 2 && path.get(1) == "number") null else "write interviewer.number"
            "now" -> return if (path.size == 1) null else "now has no attributes"
            "interview" -> return if (!refs.interview) "interview.* is not readable here" else (if (path.size == 2 && "startedAt" == path.get(1)) null else "write interview.startedAt")
            "fieldwork" -> return if (path.size == 2 && setOf("start", "end").contains(path.get(1))) null else "write fieldwork.start or fieldwork.end"
            "option" -> {
                // option.* needs Refs.options, which only optionFilter compilation sets. Any
                // attribute of any option in scope is accepted, along with code and label.
                if (refs.options == null) return "option.* is readable only in an optionFilter"
                if (path.size != 2) return "write option.<attribute>"
                if (path.get(1) != "code" && path.get(1) != "label" && !attrsOf(refs.options).contains(path.get(1))) {
                    return "no option attribute '" + path.get(1) + "'"
                }
                return null
            }

            "row" -> {
                // row.* needs Refs.rowTable, which only filter compilation sets.
                if (refs.rowTable == null) return "row.* is readable only in a table filter"
                if (path.size != 2) return "write row.<column>"
                val decl = tableDecls.get(refs.rowTable)
                // An unknown table gives an empty column set, so every row.<column> is refused
                // here. The unknown table itself is reported by checkChoices.
                val cols = if (decl == null) emptySet<String>() else decl.columnNames()
                if (!cols.contains(path.get(1))) return "table '" + refs.rowTable + "' has no column '" + path.get(1) + "'"

                return null
            }

            "assignments" -> {
                // An assignments path must be exactly two parts long and name a declared column.
                if (path.size != 2) return "write assignments.<column>"
                if (!assignmentColumns.containsKey(path.get(1))) return "no assignment column '" + path.get(1) + "'"

                return null
            }

            "checkin" -> return checkCheckinPath(path, refs)
            else -> return checkQuestionPath(path, refs)
        }
    }

    /** Путь к полю анкеты: поле и, при необходимости, его атрибут. */
    private fun checkCheckinPath(path: List<String>, refs: Refs): String? {
        // checkin.startedAt is readable whatever the fieldsBefore limit is. Otherwise the path
        // must have two or three parts.
        if (path.size == 2 && "startedAt" == path.get(1)) return null
        if (path.size < 2 || path.size >= 4) return "write checkin.<field> or checkin.<field>.<column>"
        val f = fieldsByCode.get(path.get(1))
        if (f == null) return "no check-in field '" + path.get(1) + "'"
        // With fieldsBefore = 2, a field at index 2 or later is refused. Int.MAX_VALUE admits
        // every field.
        if (fieldIndex.getValue(f.code) >= refs.fieldsBefore) return "field '" + f.code + "' is not filled in before this one"
        return if (path.size == 3) attributeProblem(f.type, f.options, f.table, path.get(2)) else null
    }

    /** Путь к ответу на вопрос: сам ответ, атрибуты выбранной опции либо строки выбранного. */
    private fun checkQuestionPath(path: List<String>, refs: Refs): String? {
        // Every root not matched earlier lands here, so a misspelled name gives "unknown name".
        // This is checked before whether questions are readable at all.
        val q = questionsByCode.get(path.get(0))
        if (q == null) return "unknown name '" + path.get(0) + "'"
        if (refs.questionsBefore == null) return "questions are not readable here"
        // The index must be strictly below questionsBefore. For the question at index i, only
        // questions 0 to i-1 pass.
        if (questionIndex.getValue(q.code) >= refs.questionsBefore) return "question '" + q.code + "' is not asked before this point"
        if (path.size > 2) return "write " + q.code + " or " + q.code + ".<attribute>"
        return if (path.size == 2) attributeProblem(q.type, q.options, q.table, path.get(1)) else null
    }

    /** То, что мешает атрибуту ответа, варианта или строки; null, если он есть. */
    private fun attributeProblem(type: QuestionType, options: List<Option>, table: String?, attr: String): String? {
        // For single and multi, any attribute carried by any option passes, even if the chosen
        // option lacks it.
        if (type == QuestionType.SINGLE || type == QuestionType.MULTI) {
            if (attr == "code" || attr == "label" || attrsOf(options).contains(attr)) return null

            return "no option attribute '" + attr + "'"
        }
        if (type == QuestionType.PICK) {
            val decl = tableDecls.get(table)
            val cols = if (decl == null) emptySet<String>() else decl.columnNames()
            // For pick, any declared column passes, and so do the implicit code and label columns.
            // An unknown table refuses every attribute.
            return if (cols.contains(attr)) null else "table '" + table + "' has no column '" + attr + "'"
        }
        // Number, time and text answers have no attributes at all.
        return "a " + type.name.lowercase() + " answer has no attributes"
    }

    /** Подстановки {имя} должны быть среди known; возвращает имена найденных для дальнейшей проверки. */
    private fun checkPlaceholders(where: String, text: String, known: Set<String>): List<String> {
        // Only braces enclosing a name of the NAME form match, so text like "{ 1 }" is not treated
        // as a substitution. All matches are returned, including unknown and repeated ones.
        val names =
            PLACEHOLDER.findAll(text).map { m -> m.groupValues[1] }.toList()
        for (name in names) {
            if (!known.contains(name)) err(where, "unknown substitution {" + name + "}")
        }
        return names
    }

    private fun checkPeriod(): Pair<Instant, Instant>? {
        // Both ends are parsed before either result is tested, so two bad datetimes give two
        // errors.
        val start = parseInstant("fieldwork.fieldwork.start", data.fieldwork.start)
        val end = parseInstant("fieldwork.fieldwork.end", data.fieldwork.end)
        if (start == null || end == null) return null

        // Equal start and end is rejected along with a start after the end.
        if (!start.isBefore(end)) {
            err("fieldwork.fieldwork", "start must be before end")
            return null
        }
        return start to end
    }

    /**
     * Names in the data that the definition does not declare are reported. The result has one
     * entry for every declared parameter, holding null where decoding failed.
     */
    private fun resolveParameters(): Map<String, Value?> {
        for (name in data.parameters.keys.filter { n -> !parameterNames.contains(n) }) {
            err("fieldwork.parameters", "no parameter '" + name + "' in the definition")
        }
        val map = LinkedHashMap<String, Value?>()
        for (p in def.parameters) {
            val supplied = data.parameters.get(p.name)
            // A value supplied in the fieldwork data replaces the default; otherwise the declared
            // default is decoded, its type error already reported by checkParameters.
            val value =
                if (supplied != null) decodeOrError("fieldwork.parameters." + p.name, supplied, p.type) else try { decodeTyped(p.default, p.type) } catch (e: IllegalArgumentException) { null }
            map.put(p.name, value)
        }
        return map
    }

    private fun decodeTables(): Map<String, Table> {
        // Tables in the data that the definition does not declare are reported and dropped.
        for (name in data.tables.keys.filter { n -> !tableDecls.containsKey(n) }) {
            err("fieldwork.tables", "no table '" + name + "' in the definition")
        }
        val map = LinkedHashMap<String, Table>()
        for (decl in def.tables) {
            val rows = data.tables.get(decl.name)
            // A missing table is reported but still gets an empty Table. Later steps can then look
            // it up and find no rows, instead of finding no table.
            if (rows == null) err("fieldwork.tables", "table '" + decl.name + "' is missing")
            map.put(decl.name, Table(decl, decodeRows(decl, if (rows == null) emptyList() else rows)))
        }
        return map
    }

    /**
     * Decodes rows one by one. A row without a usable code is reported and left out. Any other row
     * is kept even with errors, and its bad values are null.
     */
    private fun decodeRows(decl: TableDecl, rawRows: List<JsonObject>): List<Row> {
        val rows: MutableList<Row> = ArrayList<Row>()
        val seen = HashSet<Long>()
        val columnsByName = decl.columns.associateBy { it.name }
        for (i in rawRows.indices) {
            val raw = rawRows.get(i)

            // The code must be a JSON number that parses as Long. "12" as a string, 12.5, and JSON
            // null (whose content is "null") all fail.
            val codeElement = raw.get("code") as? JsonPrimitive
            var code: Long? = null
            if (codeElement != null && !codeElement.isString) code = codeElement.content.toLongOrNull()
            // Rows without a code are identified by their position in the array, such as "#4".
            val where = "fieldwork.tables." + decl.name + "[" + (if (code == null) ("#" + i) else code) + "]"
            if (code == null) {
                err(where, "needs an integer 'code'")
            } else {
                // A duplicate code is reported, but its row is still added, so both rows stay in
                // the list.
                if (!seen.add(code)) {
                    err(where, "duplicate code " + code)
                }
                val labelElement = raw.get("label") as? JsonPrimitive
                val label = if (labelElement != null && labelElement.isString) labelElement.content else null
                if (label == null || label.isBlank()) {
                    err(where, "needs a non-empty 'label'")
                }
                // Keys other than declared columns and code/label are reported but otherwise
                // ignored.
                for (key in raw.keys) {
                    if (!columnsByName.containsKey(key) && !IMPLICIT_COLUMNS.contains(key)) {
                        err(where, "unknown column '" + key + "'")
                    }
                }
                val values = LinkedHashMap<String, Value?>()
                for (c in decl.columns) {
                    val element = raw.get(c.name) ?: JsonNull
                    // A missing key is treated as JSON null, so absent and explicit null are
                    // checked the same way against optional.
                    if (element == JsonNull && !c.optional) {
                        err(where, "missing required column '" + c.name + "'")
                    }
                    values.put(c.name, decodeOrError(where + "." + c.name, element, c.type))
                }
                // An invalid label was already reported; the empty string only lets the row be
                // built.
                rows.add(Row(code, label ?: "", values))
            }
        }
        return rows
    }

    /**
     * Each assignment row gets an integer interviewer and values for every declared column.
     * Table-backed values are checked against the decoded rows.
     */
    private fun decodeAssignments(tables: Map<String, Table>): List<Map<String, Value?>> {
        val result = ArrayList<Map<String, Value?>>()
        for (i in data.assignments.indices) {
            val raw = data.assignments.get(i)
            val where = "fieldwork.assignments[" + i + "]"
            val ivElement = raw.get("interviewer") as? JsonPrimitive
            var iv: Long? = null
            if (ivElement != null && !ivElement.isString) iv = ivElement.content.toLongOrNull()
            if (iv == null) err(where, "needs an integer 'interviewer'")
            for (key in raw.keys) {
                if (key == "interviewer") continue
                if (!assignmentColumns.containsKey(key)) {
                    err(where, "unknown column '" + key + "'")
                }
            }
            val values = LinkedHashMap<String, Value?>()
            for (c in assignmentColumns.values) {
                val element = raw.get(c.name) ?: JsonNull
                if (element == JsonNull && !c.optional) {
                    err(where, "missing required column '" + c.name + "'")
                }
                // A table-backed column has no type, since checkAssignmentDecl demands exactly one
                // of table or type, so it decodes as INT. The row check below then applies to
                // single codes.
                val type = c.type ?: ValueType.INT
                val decoded = decodeOrError(where + "." + c.name, element, type)
                if (c.table != null && decoded is Value.Integer) {
                    // An undeclared table has no entry here, and the row check is skipped;
                    // checkAssignmentDecl already reported it.
                    val byCode = tables.get(c.table)?.byCode
                    if (byCode != null && !byCode.containsKey(decoded.value)) {
                        err(where + "." + c.name, "no row " + decoded.value + " in table '" + c.table + "'")
                    }
                }
                values.put(c.name, decoded)
            }
            // interviewer is always stored, as null when missing or not an integer, and is added
            // after the declared columns.
            values.put("interviewer", if (iv == null) null else Value.Integer(iv))
            result.add(values)
        }
        return result
    }

    /** Коды в столбцах со ссылкой на таблицу должны быть строками этой таблицы. */
    private fun checkColumnReferences(tables: Map<String, Table>) {
        // For each column that references a table, every code in every row must exist there.
        // Example: an intList [3, 7] against a table holding only row 3 gives one error, for 7.
        for (t in tables.values) {
            for (c in t.declaration.columns.filter { c -> c.table != null }) {
                val byCode = tables.get(c.table)?.byCode
                // An undeclared referenced table is skipped here; checkTables already reported it.
                if (byCode == null) continue
                for (row in t.rows) {
                    val value = row.column(c.name)
                    // Null values and list items that are not integers contribute no codes and are
                    // not checked.
                    val codes: List<Long> = if (value is Value.Integer) listOf(value.value) else (if (value is Value.Items) value.values
                        .mapNotNull { v -> (v as? Value.Integer)?.value }
                    else emptyList())
                    for (code in codes) {
                        if (!byCode.containsKey(code)) err(
                            "fieldwork.tables." + t.declaration.name + "[" + row.code + "]." + c.name,
                            "no row " + code + " in table '" + c.table + "'"
                        )
                    }
                }
            }
        }
    }

    /** Коды специальных ответов и «Другого» у pick не должны совпадать с кодами строк его таблицы. */
    private fun checkCodesAgainstRows(tables: Map<String, Table>) {
        // A pick answer's special and "other" codes must not collide with row codes of the pick's
        // table. A pick with an unknown table is skipped.
        for (q in def.questions.filter { q -> q.type == QuestionType.PICK }) {
            val byCode = tables.get(q.table)?.byCode
            if (byCode == null) continue
            // «Другой» сверяется так же, как специальные ответы
            val codes = q.specialAnswers + listOfNotNull(q.otherOption)
            for (o in codes.filter { byCode.containsKey(it.code.toLong()) }) {
                err("questions[" + q.code + "]", "code " + o.code + " is also a row of table '" + q.table + "'")
            }
        }
    }

    /**
     * Type mismatches from decodeTyped come back as IllegalArgumentException. They become an error
     * at where, and the value becomes null.
     */
    private fun decodeOrError(where: String, element: JsonElement, type: ValueType): Value? {
        try {
            return decodeTyped(element, type)
        } catch (e: IllegalArgumentException) {
            err(where, e.message ?: "wrong type")
            return null
        }
    }

    /**
     * OffsetDateTime.parse needs an explicit offset, so a local date-time without one fails. Parse
     * failures are DateTimeExceptions.
     */
    private fun parseInstant(where: String, text: String): Instant? {
        try {
            return OffsetDateTime.parse(text).toInstant()
        } catch (e: DateTimeException) {
            err(where, "'" + text + "' is not an ISO 8601 datetime with an offset")
            return null
        }
    }

    /**
     * Имена переменных выгрузки, которые порождают поля анкеты и вопросы: зарезервированные слова
     * SPSS, технические переменные, длина больше SPSS_MAX_NAME байт и совпадения без учёта регистра.
     */
    private fun checkExportVariables() {
        // seen is shared by check-in fields and questions. A field and a question whose generated
        // names differ only by case are reported as colliding.
        val seen = HashMap<String, String>()
        for (f in def.checkIn.fields) {
            checkExportGenerated(
                seen, "checkIn.fields[" + f.code + "]", f.code,
                f.type, f.options, null, false
            )
        }
        for (q in def.questions) {
            checkExportGenerated(
                seen, "questions[" + q.code + "]", q.code,
                q.type, q.options, q.otherOption, !q.specialAnswers.isEmpty()
            )
        }
    }

    /**
     * The three name rules are exclusive: only the first one that fails is reported. The collision
     * check always runs. Length is counted in UTF-8 bytes; a 60-character name plus "_12_txt"
     * gives 67 bytes, over the limit.
     */
    private fun checkExportVariable(seen: HashMap<String, String>, where: String, name: String) {
        val key = name.lowercase()
        if (SPSS_RESERVED.contains(key)) {
            err(where, "'" + name + "' is a reserved word in SPSS")
        } else if (EXPORT_TECHNICAL.contains(key)) {
            err(where, "'" + name + "' is taken by a technical variable of the export")
        } else if (name.toByteArray(Charsets.UTF_8).size > SPSS_MAX_NAME) {
            err(where, "variable '" + name + "' is longer than " + SPSS_MAX_NAME + " bytes")
        }
        // seen maps lower-cased names to the first spelling. The case note is added only when the
        // two spellings differ, as with "Age" and "age".
        val dup = seen.put(key, name)
        if (dup != null) {
            err(
                where,
                "variable '" + name + "' collides with another variable" +
                        (if (dup == name) "" else (" ('" + dup + "'; SPSS ignores case)"))
            )
        }
    }

    /** Имя поля и порождённые им: name_code_txt для уточнений, name_special, name_code у multi. */
    private fun checkExportGenerated(
        seen: HashMap<String, String>, where: String, name: String,
        type: QuestionType, options: List<Option>, other: Option?,
        special: Boolean,
    ) {
        // Example: a multi "brand" with options 1 and 2, where option 2 has specify set, yields
        // brand, brand_2_txt, brand_1 and brand_2.
        checkExportVariable(seen, where, name)
        for (o in (options + listOfNotNull(other)).filter { o -> o.specify }) {
            checkExportVariable(seen, where, name + "_" + o.code + "_txt")
        }
        if (special) {
            checkExportVariable(seen, where, name + "_special")
        }
        if (type == QuestionType.MULTI) {
            for (o in options) checkExportVariable(seen, where, name + "_" + o.code)
        }
    }

    /** Имена должны подходить под шаблон и не повторяться. */
    private fun checkNames(where: String, names: List<String>, pattern: Regex = NAME) {
        // An invalid name is reported once for each time it occurs. A repeated name is reported
        // once whatever its count: ["a", "a", "a"] gives one error.
        for (name in names.filter { n -> !pattern.matches(n) }) {
            err(where, "'" + name + "' is not a valid name")
        }
        val counts = names.groupBy { n -> n }
        for (e in counts.entries.filter { it.value.size > 1 }) {
            err(where, "'" + e.key + "' is used more than once")
        }
    }

    private fun checkCodes(where: String, options: List<Option>) {
        // Each duplicated code is reported once, however many options share it.
        val counts = options.groupBy { o -> o.code }
        for (e in counts.entries.filter { it.value.size > 1 }) {
            err(where, "code " + e.key + " is used more than once")
        }
        for (o in options) {
            if (o.label.isBlank()) {
                err(where, "code " + o.code + " has no label")
            }
        }
        // A specifyLabel is allowed only together with specify, and must not be blank when
        // present.
        for (o in options.filter { o -> o.specifyLabel != null && !o.specify }) {
            err(where, "code " + o.code + " has a specifyLabel but no specify")
        }
        for (o in options.filter { o -> o.specifyLabel != null && o.specifyLabel.isBlank() }) {
            err(where, "code " + o.code + " has a blank specifyLabel")
        }
    }

    /**
     * Union of attribute keys over all options. An attribute held by any one option counts as
     * present.
     */
    private fun attrsOf(options: List<Option>): Set<String> {
        val result: MutableSet<String> = mutableSetOf<String>()
        for (o in options) result.addAll(o.attrs.keys)
        return result
    }

    /**
     * Declared column names plus the implicit code and label, which every row has.
     */
    private fun TableDecl.columnNames(): Set<String> {
        val names: MutableSet<String> = this.columns.map { c -> c.name }.toMutableSet()
        names.addAll(IMPLICIT_COLUMNS)
        return names
    }

    /**
     * The only writer of errors. Every message is prefixed with a path such as
     * "questions[q1].showIf".
     */
    private fun err(where: String, message: String) {
        errors.add(where + ": " + message)
    }

    /**
     * @property paramsOnly читать можно только param.*
     */
    private data class Refs(
        val paramsOnly: Boolean = false,
        /** Сколько полей анкеты уже заполнено. */
        val fieldsBefore: Int = 0,
        /** Сколько вопросов уже заполнено; null — окружение без вопросов. */
        val questionsBefore: Int? = null,
        /** Читается ли interview.*. */
        val interview: Boolean = false,
        val options: List<Option>? = null,
        val rowTable: String? = null,
    )

    private companion object {
        /**
         * The limit counts UTF-8 bytes, not characters.
         */
        const val SPSS_MAX_NAME = 64
        val NAME: Regex = "[A-Za-z][A-Za-z0-9_]*".toRegex()
        /**
         * Lower-case only, unlike NAME, which also allows upper-case letters.
         */
        val WIRE_CODE: Regex = "[a-z][a-z0-9_]*".toRegex()
        /**
         * Group 1 captures the name inside the braces.
         */
        val PLACEHOLDER: Regex = "\\{([A-Za-z][A-Za-z0-9_]*)\\}".toRegex()
        val IMPLICIT_COLUMNS: Set<String> = setOf("code", "label")
        /**
         * Rule ids reserved for built-in rules; a declared rule may not reuse them.
         */
        val BUILT_IN_RULES: Set<String> = setOf(StudyRules.FIELDWORK_PERIOD, "clock_unverified")
        /**
         * checkReference handles each of these roots before looking up questions. A question with
         * one of these codes could never be read, so such codes are rejected.
         */
        val RESERVED_ROOTS: Set<String> =
            setOf("checkin", "param", "fieldwork", "interviewer", "assignments", "option", "row", "now", "interview")
        /**
         * checkin.startedAt resolves before any field lookup, so a field with this code could not
         * be read.
         */
        val RESERVED_CHECKIN: Set<String> = setOf("startedAt")

        /** Зарезервированные слова SPSS; сравниваются в нижнем регистре. */
        val SPSS_RESERVED: Set<String> = setOf(
            "all", "and", "by", "eq", "ge", "gt", "le", "lt",
            "ne", "not", "or", "to", "with"
        )

        /** Имена технических переменных выгрузки. */
        val EXPORT_TECHNICAL: Set<String> = setOf(
            "interview_id", "checkin_id", "interviewer", "definition_version",
            "data_revision", "start", "end", "duration", "time_verified",
            "state", "abandon_reason", "abandon_reason_txt", "validity",
            "validity_reasons", "verdict", "test"
        )
    }
}
