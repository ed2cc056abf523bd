/*
 * Tests the org.jsonmap JSON types. The cases cover parsing and printing, dotted-path search,
 * lenient opt reads against strict get reads, building objects from key-value pairs or UTF-8
 * bytes, and the element list of an array.
 */
package org.jsonmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class JSONObjectTest {

    @Test
    public void parsesAndPrintsNestedValuesEscapesAndNumbers() {
        // 2147483648 is one past Integer.MAX_VALUE, so it must come back as a Long while 1 stays
        // an Integer.
        String text = "{\"a\":{\"b\":[1,2147483648,1.5,true,null,\"x\\\"y\\n\\u00e9\"]},\"e\":{},\"f\":[]}";
        JSONObject o = new JSONObject(text);
        JSONArray b = o.getJSONObject("a").getJSONArray("b");
        assertEquals(Integer.valueOf(1), b.get(0));
        assertEquals(Long.valueOf(2147483648L), b.get(1));
        assertEquals(1.5, (Double) b.get(2), 0);
        assertEquals(Boolean.TRUE, b.get(3));
        assertNull(b.get(4));
        assertEquals("x\"y\n\u00e9", b.getString(5));
        // Both compact and two-space indented output parse back to an equal object; indented
        // output puts a space after each colon.
        assertEquals(o, new JSONObject(o.toString()));
        assertEquals(o, new JSONObject(o.toString(2)));
        assertTrue(o.toString(2).contains("\n  \"a\": {"));
    }

    @Test(expected = JSONException.class)
    public void refusesBrokenText() {
        // A trailing comma before the closing brace is rejected.
        new JSONObject("{\"a\":1,}");
    }

    @Test
    public void searchesDottedPathsIntoObjectsAndArrays() {
        JSONObject o = new JSONObject("{\"a\":{\"list\":[{\"n\":\"first\"},{\"n\":2}]},\"flag\":\"true\"}");
        // A path accepts both the bracket form and the dotted form of an array index.
        assertEquals("first", o.searchString("a.list[0].n"));
        assertEquals(Integer.valueOf(2), o.searchInt("a.list.1.n"));
        // An index past the end, or a missing key partway along the path, gives null instead of
        // throwing.
        assertNull(o.search("a.list[2].n"));
        assertNull(o.search("a.missing.n"));
        // flag holds the text "true", and searchBoolean turns it into Boolean.TRUE.
        assertEquals(Boolean.TRUE, o.searchBoolean("flag"));
        assertEquals(2, o.searchJSONArray("a.list").size());
        JSONArray fallback = new JSONArray();
        // a.list.0 is an object, not an array, so the default array comes back.
        assertSame(fallback, o.search("a.list.0", fallback));
        assertSame(o.searchJSONArray("a.list"), o.search("a.list", fallback));
        assertSame(fallback, o.search("b.c", fallback));
        // After the search at b.c with a default, searchJSONArray("b.c") returns that same default
        // instance.
        assertSame(fallback, o.searchJSONArray("b.c"));
    }

    @Test
    public void optReadsGiveDefaultsForMissingOrMistypedValues() {
        JSONObject o = new JSONObject("{\"s\":\"text\",\"n\":7,\"ns\":\"12\",\"o\":{}}");
        // A missing key gives "" from optString, or the given default when one is passed.
        assertEquals("", o.optString("missing"));
        assertNull(o.optString("missing", null));
        assertEquals("7", o.optString("n"));
        // Numeric text converts for optInt; text that is not a number, or an object, gives the
        // default instead.
        assertEquals(12, o.optInt("ns"));
        assertEquals(5, o.optInt("s", 5));
        assertEquals(9L, o.optLong("o", 9L));
        // Non-boolean text reads as false, and a value of the wrong container type reads as null.
        assertFalse(o.optBoolean("s"));
        assertNull(o.optJSONObject("s"));
        assertNull(o.optJSONArray("o"));
        assertEquals(7, o.getInt("n"));
    }

    @Test(expected = JSONException.class)
    public void getIntRefusesAMissingValue() {
        // Unlike optInt, getInt throws for a missing key.
        new JSONObject().getInt("missing");
    }

    @Test
    public void buildsFromKeyValuePairsAndBytes() {
        // Arguments alternate key and value; a null value still adds its key, so size is 3.
        JSONObject o = new JSONObject("id", 3, "title", null, "list", new JSONArray("[1]"));
        assertEquals(3, o.size());
        assertTrue(o.containsKey("title"));
        assertEquals(3, o.getInt("id"));
        JSONObject fromBytes = new JSONObject("{\"k\":\"\u00e9\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("\u00e9", fromBytes.getString("k"));
        // getBytes writes compact UTF-8, so the é survives the round trip through bytes.
        assertEquals("{\"k\":\"\u00e9\"}", new String(fromBytes.getBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void toJSONListKeepsTheElementObjects() {
        JSONArray array = new JSONArray("[{\"a\":1},2,{\"a\":3}]");
        // The list holds the array's own objects, so a put through the list shows up in the array.
        for (JSONObject o : array.toJSONList()) {
            o.put("seen", true);
        }
        assertEquals(Boolean.TRUE, array.getJSONObject(0).get("seen"));
        assertEquals(Boolean.TRUE, array.getJSONObject(2).get("seen"));
    }
}
