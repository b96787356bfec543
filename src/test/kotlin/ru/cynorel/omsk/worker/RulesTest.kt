/*
 * Unit tests for the parsing and formatting helpers: details text, the raw events array, the
 * progress stepper, the set of live responses, and prices. They run under Robolectric because some
 * helpers are MainActivity members.
 */
package ru.cynorel.omsk.worker

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val act = Robolectric.buildActivity(MainActivity::class.java).get()

    @Test fun parseDetailsSplitsAtFirstColonKeepsOrderAndDropsEmpties() {
        // Per the expectation, the first keyless line becomes "Задача" and later keyless lines are
        // dropped. A repeated key keeps its first position but takes the last value, and empty
        // values are dropped. The split is at the first colon, so "10:30" stays whole.
        val d = parseDetails("Перевезти шкаф\n Откуда: ул. Ленина, 1 \nКогда: 10:30\nКуда:\nбез двоеточия\nОткуда: пр. Мира, 2")
        assertEquals(listOf("Задача" to "Перевезти шкаф", "Откуда" to "пр. Мира, 2", "Когда" to "10:30"), d.toList())
        // A line starting with a colon is kept whole as the task, and the empty "Куда:" is
        // dropped.
        assertEquals(mapOf("Задача" to ": без ключа"), parseDetails(": без ключа\nКуда:"))
    }

    @Test fun eventsRawCutsTheArrayPastBracketsInStringsAndStepperTakesTheFurthestStage() {
        // Brackets inside strings, one after an escaped quote, must not end the array, and "tail"
        // after it must be excluded.
        val o = """{"id":1,"note":"[x]","events":[{"new_status":"done","c":"a]\"["},{"new_status":"confirmed"}],"tail":[1]}"""
        val ev = eventsRaw(o)
        assertEquals("""[{"new_status":"done","c":"a]\"["},{"new_status":"confirmed"}]""", ev)
        assertEquals("", eventsRaw("""{"id":1}"""))
        val rows = act.workerStepper(ev)
        val bold = (0 until rows.childCount).map { ((rows.getChildAt(it) as LinearLayout).getChildAt(1) as TextView) }
            .filter { it.typeface?.style == Typeface.BOLD }.map { it.text }
        // Of the done and confirmed events, only the furthest stage, "Завершена", is bold.
        assertEquals(listOf("Завершена"), bold)
    }

    @Test fun respondedSetKeepsLiveResponsesOnly() {
        val r = """[{"order_id":1,"status":"sent"},{"order_id":2,"status":"chosen"},{"order_id":3,"status":"withdrawn"},{"status":"sent"}]"""
        // "withdrawn" entries and entries without order_id are left out; empty input gives an
        // empty set.
        assertEquals(setOf(1, 2), respondedSet(r))
        assertEquals(setOf<Int>(), respondedSet(""))
    }

    @Test fun pricesParseDigitsAndFormatInThrees() {
        // Digits are collected and parsed, while null and text without digits give 0. Per the
        // test, "123456789" comes out as 1234567.
        assertEquals(listOf(12500, 0, 0, 1234567), listOf("12 500 ₽", null, "договорная", "123456789").map { act.wrParsePrice(it) })
        // Groups of three digits are separated by a space.
        assertEquals(listOf("1 234 567", "999", "1 000", "0"), listOf(1234567, 999, 1000, 0).map { act.fmtRubW(it) })
    }
}
