/*
 * Checks how KssJsonMapper converts a JSONObject into plain Java maps and lists, and that an empty
 * object is rejected with a coded exception.
 */
package com.xiaomi.c.b.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import a.a.a.a.KssException;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KssJsonMapperTest {
    @Test
    public void nestedObjectBecomesMapsAndLists() throws Exception {
        Map<String, Object> map = KssJsonMapper.toMap(new JSONObject(
                "{\"stat\":\"OK\",\"data\":{\"size\":12,\"ratio\":0.5,\"ok\":true,\"none\":null,"
                        + "\"blocks\":[{\"id\":\"b1\"},\"b2\"]}}"));
        assertEquals("OK", map.get("stat"));
        Map<?, ?> data = (Map<?, ?>) map.get("data");
        // Integers come back as Long and decimals as Double, which is why the expected literals
        // are 12L and 0.5.
        assertEquals(12L, data.get("size"));
        assertEquals(0.5, data.get("ratio"));
        assertEquals(true, data.get("ok"));
        // A JSON null keeps its key in the map.
        assertEquals(true, data.containsKey("none"));
        // Array elements keep their order and kind: an object becomes a map and a string stays a
        // string.
        assertEquals(Arrays.asList(java.util.Collections.singletonMap("id", "b1"), "b2"),
                data.get("blocks"));
    }

    @Test
    public void emptyObjectIsAnError() throws Exception {
        try {
            KssJsonMapper.toMap(new JSONObject());
            fail();
        } catch (KssException e) {
            assertEquals(501003, e.getCode());
        }
    }
}
