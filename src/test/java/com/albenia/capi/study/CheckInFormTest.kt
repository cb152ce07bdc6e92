/*
 * Exercises CheckInForm on the shop-visit study at Fixture.noon. It covers which fields showIf
 * makes visible, how normalize drops answers of fields that become hidden, which problems block a
 * check-in, and how proximity and shop choices depend on the device position. It also checks that
 * values survive a round trip through the wire JSON. Each test builds CheckInValues with the
 * values helper and compares the results with fields looked up by code in the study definition.
 */
package com.albenia.capi.study

import com.albenia.capi.study.checkin.CheckInForm
import com.albenia.capi.study.checkin.CheckInValues
import com.albenia.capi.study.checkin.FieldProblem
import com.albenia.capi.study.checkin.GeoPoint
import com.albenia.capi.study.checkin.ProximityCheck
import com.albenia.capi.study.expr.Value
import org.junit.Assert.assertEquals
import org.junit.Test

class CheckInFormTest {
    private val form = CheckInForm(Fixture.study, 7)
    private val now = Fixture.noon
    /**
     * proximity puts this point 0.0 m from shop 2 and about 1390 m from shop 1, so it serves as
     * the near point for shop 2 and the far point for shop 1.
     */
    private val atNearShop = GeoPoint(41.3275, 19.8187)

    /**
     * first throws NoSuchElementException when no check-in field has the code, so a renamed field
     * fails the test at once instead of comparing against null.
     */
    private fun field(code: String) = form.study.definition.checkIn.fields.first { it.code == code }

    /**
     * The pairs become the values map, and texts holds the free texts keyed like kind_2_txt; a
     * pair may carry a null Value.
     */
    private fun values(vararg values: Pair<String, Value?>, texts: Map<String, String> = emptyMap()) =
        CheckInValues(mapOf(*values), texts)

    @Test
    fun showIfDecidesVisibilityAndNormalizeClearsHiddenFields() {
        // With kind 2 the note field is visible, and kind 2 brings its kind_2_txt text.
        val other = values(
            "shop" to Value.Integer(2), "kind" to Value.Integer(2), "note" to Value.Text("n"),
            texts = mapOf("kind_2_txt" to "kiosk"),
        )
        assertEquals(listOf("shop", "kind", "note"), form.visible(other, now).map { it.code })
        // Changing kind to 1 hides note, so normalize removes both note's value and the kind_2_txt
        // text, as the expected values two lines down show.
        val open = form.normalize(other.copy(values = other.values + ("kind" to Value.Integer(1))), now, atNearShop)
        assertEquals(listOf("shop", "kind"), form.visible(open, now).map { it.code })
        assertEquals(values("shop" to Value.Integer(2), "kind" to Value.Integer(1)), open)
    }

    @Test
    fun problemsNameMissingNotOfferedAndUnspecifiedAnswers() {
        // An empty form reports only shop and kind as missing, in field order; note is not among
        // them.
        assertEquals(
            listOf(FieldProblem.Missing(field("shop")), FieldProblem.Missing(field("kind"))),
            form.problems(CheckInValues(), now, null),
        )
        // Shop 3 is assigned to another interviewer.
        assertEquals(
            listOf(FieldProblem.NotOffered(field("shop")), FieldProblem.SpecifyMissing(field("kind"))),
            form.problems(values("shop" to Value.Integer(3), "kind" to Value.Integer(2)), now, null),
        )
        // kind 2 needs its kind_2_txt text; without it the previous assertion reports
        // SpecifyMissing.
        val done = values("shop" to Value.Integer(2), "kind" to Value.Integer(2), texts = mapOf("kind_2_txt" to "kiosk"))
        assertEquals(emptyList<FieldProblem>(), form.problems(done, now, null))
    }

    @Test
    fun proximityMeasuresFromTheChosenShop() {
        // Within carries the measured distance and the allowed radius: 0.0 m against 150.0 m.
        assertEquals(ProximityCheck.Within(0.0, 150.0), form.proximity(values("shop" to Value.Integer(2)), atNearShop))
        val far = form.proximity(values("shop" to Value.Integer(1)), atNearShop) as ProximityCheck.TooFar
        // The expected 1390 m is checked with a 5 m tolerance.
        assertEquals(1390.0, far.distanceMeters, 5.0)
        // Without a fix the result is NoFix whichever shop is chosen.
        assertEquals(ProximityCheck.NoFix, form.proximity(values("shop" to Value.Integer(2)), null))
    }

    @Test
    fun pickOffersAssignedShopsNearestFirst() {
        // With a position the offered shops are sorted by distance, so shop 2 (0 m) comes before
        // shop 1 (about 1390 m); shop 3 is not offered at all.
        val choices = form.choices(field("shop"), CheckInValues(), now, atNearShop)
        assertEquals(listOf(2L, 1L), choices.map { it.code })
        assertEquals(listOf("South", "North"), choices.map { it.group })
        // Without a position the shops keep code order 1, 2.
        assertEquals(listOf(1L, 2L), form.choices(field("shop"), CheckInValues(), now, null).map { it.code })
    }

    @Test
    fun wireFieldsRoundTrip() {
        val filled = values(
            "shop" to Value.Integer(2), "kind" to Value.Integer(2), "note" to Value.Text("by the station"),
            texts = mapOf("kind_2_txt" to "kiosk"),
        )
        val wire = form.wireFields(filled, now)
        // Keys follow field order, and each free text comes right after the field it belongs to.
        assertEquals("""{"shop":2,"kind":2,"kind_2_txt":"kiosk","note":"by the station"}""", wire.toString())
        assertEquals(filled, form.valuesFromWire(wire))
    }
}
