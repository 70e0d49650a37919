/*
 * Tests the JsonUtils singleton by calling it and checking its output. They cover the sample that
 * main prints, and how getMap and getLsMap turn JSON or maps into string maps. They also cover
 * which inputs give empty results or exceptions, and how the toJson, fromJson and JSONObject
 * helpers treat doubles and nulls.
 */
package cn.bd.wap.utils.gson

import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonUtilsTest {
    private val json = JsonUtils.getInstance()

    @Test
    fun mainPrintsTheParsedSample() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Captures standard output as UTF-8; the finally block puts the console back even if main
        // throws, so later output is not swallowed by the buffer.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            JsonUtils.main(arrayOf())
        } finally {
            System.setOut(console)
        }
        val printed = out.toString("UTF-8")
        assertTrue(printed.contains("""jsonNew = {"alipay_trade_app_pay_response":{"code":"10000","msg":"Success""""))
        assertTrue(printed.contains("\nsign_type:RSA2\n"))
    }

    @Test
    fun mapsFormatNumberLikeValuesAndKeepTheOthers() {
        // Number-like values are trimmed: "1.00" gives "1" and 2.50 gives "2.5", while "1.00a" is
        // not a number and stays as written.
        assertEquals(linkedMapOf("amount" to "1", "count" to "10", "rate" to "2.5", "name" to "1.00a"),
            json.getMap("""{"amount":"1.00","count":10,"rate":2.50,"name":"1.00a"}"""))
        assertEquals(linkedMapOf("amount" to "3.1"), json.getMap(mapOf("amount" to "3.10")))
        // A JSON null value becomes an empty string, not a missing key.
        assertEquals(linkedMapOf("name" to "", "count" to "1"), json.getMap("""{"name":null,"count":1}"""))
        assertEquals(listOf(linkedMapOf("id" to "7", "name" to "a")), json.getLsMap(listOf(mapOf("id" to "7.0", "name" to "a"))))
    }

    @Test
    fun mapsOfOtherShapesAreEmptyAndNestedOrBrokenJsonFails() {
        assertTrue(json.getMap(listOf(1, 2)).isEmpty())
        assertTrue(json.getMap("").isEmpty())
        assertTrue(json.getLsMap(mapOf("id" to 1)).isEmpty())
        // A nested object cannot be flattened to a string value and throws, unlike the non-object
        // inputs above, which yield empty maps.
        assertThrows(UnsupportedOperationException::class.java) { json.getMap("""{"a":{"b":1}}""") }
        assertThrows(JsonSyntaxException::class.java) { json.getMap("not json") }
    }

    @Test
    fun doublesAreRoundedByToJsonAndKeptByToJsonStr() {
        // toJson writes 2.5 as 3 and toJsonStr keeps 2.5; fromJsonStr also gives 3.0, which shows
        // it goes through the rounding path.
        assertEquals("""{"price":3}""", json.toJson(mapOf("price" to 2.5)))
        assertEquals("""{"price":2.5}""", json.toJsonStr(mapOf("price" to 2.5)))
        assertEquals(mapOf("price" to 3.0), json.fromJsonStr(mapOf("price" to 2.5), Map::class.java))
        assertEquals("", json.toJson(null))
        assertEquals("", json.toJsonStr(null))
    }

    @Test
    fun jsonNullsReadAsEmptyStringsAndJsonObjectsConvert() {
        val type = object : TypeToken<Map<String, String>>() {}.type
        assertEquals(mapOf("name" to ""), json.fromJson<Map<String, String>>("""{"name":null}""", type))
        assertEquals(mapOf("name" to "a"), json.jsonObjectToObj(JSONObject("""{"name":"a"}"""), Map::class.java))
        assertEquals("""{"name":"a"}""", json.jsonToStr(JSONObject("""{"name":"a"}""")))
        // A null JSONObject gives "{}", whereas toJson(null) gives an empty string.
        assertEquals("{}", json.jsonToStr(null))
    }
}
