package com.albenia.capi.study.checkin

import com.albenia.capi.study.Row
import com.albenia.capi.study.Study
import com.albenia.capi.study.expr.Evaluator
import com.albenia.capi.study.expr.Resolver
import com.albenia.capi.study.expr.StudyTime
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.model.CheckInField
import com.albenia.capi.study.model.Option
import com.albenia.capi.study.model.PhotoCategory
import com.albenia.capi.study.model.QuestionType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** `null` for nulls, objects, arrays and primitives that are neither text, boolean nor number. */
fun JsonElement.toValue(): Value? {
    if (this is JsonNull) return null
    val primitive = this as? JsonPrimitive ?: return null
    // Checked first, so a quoted "true" or "12" stays text.
    if (primitive.isString) return Value.Text(primitive.content)

    primitive.booleanOrNull?.let { return Value.of(it) }
    // Only integers that fit a Long become Integer; larger ones fall through to Decimal.
    primitive.longOrNull?.let { return Value.Integer(it) }

    // An integral number stays an integer; any other number becomes a decimal.
    return primitive.content.toBigDecimalOrNull()?.let { decimal -> Value.Decimal(decimal) }
}

/**
 * DateTime goes out as epoch milliseconds and Duration as minutes; toValue reads both back as
 * Integer.
 */
fun Value.toJson(): JsonElement = when (this) {
    is Value.Text -> JsonPrimitive(value)
    is Value.Integer -> JsonPrimitive(value)
    is Value.Decimal -> JsonPrimitive(value)
    is Value.Bool -> JsonPrimitive(value)
    is Value.Date -> JsonPrimitive(value.toString())
    is Value.TimeOfDay -> JsonPrimitive(toString())
    is Value.DateTime -> JsonPrimitive(value.toEpochMilli())
    is Value.Duration -> JsonPrimitive(value.toMinutes())
    is Value.Items -> JsonArray(values.map { it?.toJson() ?: JsonNull })
}

/**
 * The check-in form of a loaded [study] as filled in by interviewer [interviewer]: which fields
 * show, what they offer, what is still wrong, how far the chosen place is, and the wire form of
 * the answers. Expressions see parameters, `interviewer.number`, `fieldwork.*`, the interviewer's
 * `assignments.*` and the earlier fields as `checkin.*`.
 */
class CheckInForm(val study: Study, private val interviewer: Int) {
    private val evaluator = Evaluator(study.zone)
    private val fields: List<CheckInField> = study.definition.checkIn.fields
    private val byCode: Map<String, CheckInField> = fields.associateBy { it.code }

    /** This interviewer's rows of the assignment data. */
    private val assignments: List<Map<String, Value?>> =
        study.assignments.filter { (it["interviewer"] as? Value.Integer)?.value == interviewer.toLong() }

    val photoCategories: List<PhotoCategory> get() = study.definition.checkIn.photos

    /**
     * The value of a path outside `now` and `interview.*`. [startedAt] is the check-in start that
     * `checkin.startedAt` and time-window columns are read at; [row] and [option] scope `row.*`
     * and `option.*` in a filter.
     */
    fun resolve(path: List<String>, values: CheckInValues, startedAt: Instant?, row: Row?, option: Option?): Value? {
        val name = path.getOrNull(1)
        return when (path[0]) {
            "param" -> name?.let { study.parameters[it] }
            "interviewer" -> if (name == "number") Value.Integer(interviewer.toLong()) else null
            "fieldwork" -> when (name) {
                "start" -> Value.DateTime(study.fieldworkStart)
                "end" -> Value.DateTime(study.fieldworkEnd)
                else -> null
            }
            "assignments" -> name?.let { column -> Value.Items(assignments.mapNotNull { it[column] }) }
            "checkin" -> when {
                name == null -> null
                name == "startedAt" && path.size == 2 -> startedAt?.let { Value.DateTime(it) }
                path.size == 2 -> values.values[name]
                else -> byCode[name]?.let { attribute(it, values.values[name], path[2], startedAt) }
            }
            "row" -> name?.let { row?.column(it) }
            "option" -> if (option != null) name?.let { optionAttribute(option, it) } else null
            else -> null
        }
    }

    /** An option's `code`, `label` or one of its attributes. */
    fun optionAttribute(option: Option, attr: String): Value? = when (attr) {
        "code" -> Value.Integer(option.code.toLong())
        "label" -> Value.Text(option.label)
        else -> option.attrs[attr]?.toValue()
    }

    /** The fields shown, in form order: enabled by the parameters, and with `showIf` met. */
    fun visible(values: CheckInValues, now: Instant): List<CheckInField> = fields.filter { shown(it, values, now) }

    /** The answers offered for [field]; pick rows carry their group and, with a fix, their distance. */
    fun choices(field: CheckInField, values: CheckInValues, now: Instant, here: GeoPoint?): List<Choice> = when (field.type) {
        QuestionType.SINGLE, QuestionType.MULTI -> field.options
            .filter { field.optionFilter == null || condition(field.optionFilter, values, now, option = it) }
            .map { Choice(it.code.toLong(), it.label, null, null, it.specify, it.specifyLabel) }
        QuestionType.PICK -> {
            val table = study.tables.getValue(field.table!!)
            // An assignment column narrows the rows to those assigned to this interviewer.
            val assigned = field.assignmentColumn?.let { column ->
                assignments.mapNotNull { (it[column] as? Value.Integer)?.value }.toSet()
            }
            val choices = table.rows
                .filter { assigned == null || it.code in assigned }
                .filter { field.filter == null || condition(field.filter, values, now, row = it) }
                .map { row ->
                    val distance = here?.let { h -> point(table.declaration.coordinates, row)?.let { metres(h, it) } }
                    Choice(row.code, row.label, field.groupBy?.let { row.column(it)?.display() }, distance, false)
                }
            if (field.sortByDistance) choices.sortedWith(ChoiceDistanceComparator()) else choices
        }
        QuestionType.TEXT, QuestionType.NUMBER, QuestionType.TIME -> emptyList()
    }

    /** The label of the option or row chosen in field [code]; several are joined; null when none. */
    fun labelOf(code: String, values: CheckInValues): String? {
        val field = byCode[code] ?: return null
        val labels = codes(values.values[code])?.mapNotNull { chosen ->
            if (field.type == QuestionType.PICK) study.tables[field.table]?.byCode?.get(chosen)?.label
            else field.options.firstOrNull { it.code.toLong() == chosen }?.label
        }
        return labels?.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    /** The text variable of a chosen option's "please specify" entry. */
    fun specifyVariable(field: CheckInField, code: Long): String = "${field.code}_${code}_txt"

    /** What keeps the visible fields from being accepted, one problem a field, in form order. */
    fun problems(values: CheckInValues, now: Instant, here: GeoPoint?): List<FieldProblem> =
        visible(values, now).mapNotNull { field ->
            val value = values.values[field.code]
            when {
                value == null -> if (field.required) FieldProblem.Missing(field) else null
                field.type !in CODED -> null
                else -> {
                    val offered = choices(field, values, now, here).associateBy { it.code }
                    val chosen = codes(value)
                    when {
                        chosen == null || chosen.any { it !in offered } -> FieldProblem.NotOffered(field)
                        chosen.any { offered.getValue(it).specify && values.texts[specifyVariable(field, it)].isNullOrBlank() } ->
                            FieldProblem.SpecifyMissing(field)
                        else -> null
                    }
                }
            }
        }

    /**
     * [values] made consistent with the form, field by field in order: a hidden field loses its
     * value and texts, a choice no longer offered is dropped, and specify texts stay only for
     * chosen options that ask for them.
     */
    fun normalize(values: CheckInValues, now: Instant, here: GeoPoint?): CheckInValues {
        var current = values
        for (field in fields) {
            if (!shown(field, current, now)) {
                current = CheckInValues(
                    current.values - field.code,
                    current.texts.filterKeys { it != field.code && !isSpecifyOf(field, it) },
                )
                continue
            }
            val value = current.values[field.code]
            if (value != null && field.type in CODED) {
                val offered = choices(field, current, now, here).map { it.code }.toSet()
                val chosen = codes(value)
                if (chosen == null || !offered.containsAll(chosen)) current = current.copy(values = current.values - field.code)
            }
            val keep = specifyVariables(field, current.values[field.code])
            current = current.copy(texts = current.texts.filterKeys { !isSpecifyOf(field, it) || it in keep })
        }
        return current
    }

    /** The answers as sent: each visible field's value under its code, and its specify texts. */
    fun wireFields(values: CheckInValues, now: Instant): JsonObject = buildJsonObject {
        for (field in visible(values, now)) {
            val value = values.values[field.code] ?: continue
            put(field.code, value.toJson())
            for (variable in specifyVariables(field, value)) values.texts[variable]?.let { put(variable, JsonPrimitive(it)) }
        }
    }

    /** The values of a sent check-in, typed by each field; other text keys are specify texts. */
    fun valuesFromWire(fields: JsonObject): CheckInValues {
        val values = LinkedHashMap<String, Value?>()
        val texts = LinkedHashMap<String, String>()
        for ((key, element) in fields) {
            val primitive = element as? JsonPrimitive
            when (byCode[key]?.type) {
                null -> if (key.endsWith("_txt") && primitive?.isString == true) texts[key] = primitive.content
                QuestionType.MULTI -> values[key] = (element as? JsonArray)?.let { items -> Value.Items(items.map { it.toValue() }) }
                QuestionType.TIME -> values[key] = primitive?.takeIf { it.isString }?.let { Value.parseTimeOfDay(it.content) }
                else -> values[key] = element.toValue()
            }
        }
        return CheckInValues(values, texts)
    }

    /** Great-circle metres from [here] to the row chosen in [field]; null without a fix or a placed choice. */
    fun distanceToChosen(field: String, values: CheckInValues, here: GeoPoint?): Double? {
        val target = chosenPoint(field, values) ?: return null
        return here?.let { metres(it, target) }
    }

    /** The study's proximity requirement against the chosen row, with the radius in metres. */
    fun proximity(values: CheckInValues, here: GeoPoint?): ProximityCheck {
        val rule = study.definition.checkIn.proximity ?: return ProximityCheck.NotApplicable
        val target = chosenPoint(rule.field, values) ?: return ProximityCheck.NotApplicable
        val radius = when (val r = evaluator.evaluate(study.expression(rule.radius), resolver(values, null))) {
            is Value.Integer -> r.value.toDouble()
            is Value.Decimal -> r.value.toDouble()
            else -> return ProximityCheck.NotApplicable
        }
        if (here == null) return ProximityCheck.NoFix
        val distance = metres(here, target)
        return if (distance <= radius) ProximityCheck.Within(distance, radius) else ProximityCheck.TooFar(distance, radius)
    }

    // Enabled by its parameters-only enabledIf, and shown by its showIf.
    private fun shown(field: CheckInField, values: CheckInValues, now: Instant): Boolean =
        (field.enabledIf == null || condition(field.enabledIf, values, now)) &&
            (field.showIf == null || condition(field.showIf, values, now))

    // While the form is filled in, the check-in starts now.
    private fun condition(source: String, values: CheckInValues, now: Instant, row: Row? = null, option: Option? = null) =
        evaluator.condition(study.expression(source), resolver(values, now, row, option))

    private fun resolver(values: CheckInValues, now: Instant?, row: Row? = null, option: Option? = null) = Resolver { path ->
        if (path[0] == "now") now?.let { Value.DateTime(it) } else resolve(path, values, now, row, option)
    }

    // An attribute of the chosen option or row. Time-window columns of a pick read as the window's
    // occurrence at the check-in start, its opening or its closing.
    private fun attribute(field: CheckInField, value: Value?, attr: String, startedAt: Instant?): Value? {
        val code = (value as? Value.Integer)?.value ?: return null
        if (field.type != QuestionType.PICK) return field.options.firstOrNull { it.code.toLong() == code }?.let { optionAttribute(it, attr) }
        val table = study.tables[field.table] ?: return null
        val row = table.byCode[code] ?: return null
        val window = table.declaration.timeWindow
        if (window == null || attr !in window) return row.column(attr)
        val start = row.column(window[0]) as? Value.TimeOfDay ?: return null
        val end = row.column(window[1]) as? Value.TimeOfDay ?: return null
        val occurrence = StudyTime.occurrence(start, end, startedAt ?: return null, study.zone)
        return Value.DateTime(if (attr == window[0]) occurrence.start else occurrence.end)
    }

    private fun chosenPoint(code: String, values: CheckInValues): GeoPoint? {
        val field = byCode[code] ?: return null
        val table = study.tables[field.table] ?: return null
        val chosen = (values.values[code] as? Value.Integer)?.value ?: return null
        return point(table.declaration.coordinates, table.byCode[chosen] ?: return null)
    }

    private fun point(coordinates: List<String>?, row: Row): GeoPoint? {
        if (coordinates == null || coordinates.size != 2) return null
        val latitude = (row.column(coordinates[0]) as? Value.Decimal)?.value ?: return null
        val longitude = (row.column(coordinates[1]) as? Value.Decimal)?.value ?: return null
        return GeoPoint(latitude.toDouble(), longitude.toDouble())
    }

    // The chosen codes of a single, pick or multi value; null for a value of another kind.
    private fun codes(value: Value?): List<Long>? = when (value) {
        is Value.Integer -> listOf(value.value)
        is Value.Items -> value.values.map { (it as? Value.Integer)?.value ?: return null }
        else -> null
    }

    private fun specifyVariables(field: CheckInField, value: Value?): Set<String> {
        val asking = field.options.filter { it.specify }.map { it.code.toLong() }.toSet()
        return codes(value).orEmpty().filter { it in asking }.map { specifyVariable(field, it) }.toSet()
    }

    // Only `<code>_<digits>_txt` belongs to the field, so another field's texts are not touched.
    private fun isSpecifyOf(field: CheckInField, variable: String): Boolean {
        val prefix = "${field.code}_"
        if (!variable.startsWith(prefix) || !variable.endsWith("_txt") || variable.length <= prefix.length + 4) return false
        return variable.substring(prefix.length, variable.length - 4).all(Char::isDigit)
    }

    private companion object {
        val CODED = setOf(QuestionType.SINGLE, QuestionType.MULTI, QuestionType.PICK)
        const val EARTH_RADIUS_METRES = 6_371_000.0

        /** Haversine great-circle distance. */
        fun metres(a: GeoPoint, b: GeoPoint): Double {
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLon = Math.toRadians(b.longitude - a.longitude)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * EARTH_RADIUS_METRES * asin(sqrt(h.coerceAtMost(1.0)))
        }
    }
}
