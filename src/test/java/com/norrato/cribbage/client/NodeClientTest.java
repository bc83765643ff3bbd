package com.norrato.cribbage.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrato.cribbage.model.TypedHashMap;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Android's org.json, as on a device. */
@RunWith(RobolectricTestRunner.class)
public class NodeClientTest {
    @Test
    public void socketJsonKeyRulesBothWays() throws Exception {
        TypedHashMap<Byte, Object> params = NodeClient.jsonToMap(new JSONObject("{\"10\":3, \"255\":\"lobby\","
                + " \"x\":true, \"13\":null, \"12\":{\"200\":1, \"5001\":\"ann\", \"3000000000\":2, \"7\":[4, {\"300\":5}]}}"));
        assertEquals(3, params.get((byte) 10));
        assertEquals("lobby", params.get((byte) -1));   // top-level keys are cut to a byte
        assertEquals(true, params.get((byte) 0));       // a key that is no number becomes 0
        assertTrue(params.containsKey((byte) 13));
        assertNull(params.get((byte) 13));
        Map<?, ?> nested = (Map<?, ?>) params.get((byte) 12);
        assertEquals(1, nested.get((byte) -56));        // nested keys: Byte up to 255, wrapping negative,
        assertEquals("ann", nested.get(5001));          // then Integer,
        assertEquals(2, nested.get(3000000000L));       // then Long
        List<?> list = (List<?>) nested.get((byte) 7);
        assertEquals(4, list.get(0));
        assertEquals(5, ((TypedHashMap<?, ?>) list.get(1)).get((byte) 44));   // objects in arrays: 300 cut to 44
        assertTrue(NodeClient.jsonToMap(null).isEmpty());

        // toward the server (opCustom): Byte keys as unsigned decimals, nested maps and lists as JSON
        TypedHashMap<Byte, Object> out = new TypedHashMap<Byte, Object>();
        HashMap<Object, Object> room = new HashMap<Object, Object>();
        room.put((byte) 5, "lobby");
        room.put(21, 1234567890123L);
        out.put((byte) -1, "myroom");
        out.put((byte) -8, room);
        out.put((byte) 3, Arrays.asList((byte) 1, 2));
        Method build = NodeClient.class.getDeclaredMethod("buildFromMap", Map.class);
        build.setAccessible(true);
        JSONObject json = (JSONObject) build.invoke(NodeClient.getInstance(), out);
        assertEquals("myroom", json.getString("255"));
        assertEquals("lobby", json.getJSONObject("248").getString("5"));
        assertEquals(1234567890123L, json.getJSONObject("248").getLong("21"));
        assertEquals(2, json.getJSONArray("3").getInt(1));
        assertEquals("myroom", NodeClient.jsonToMap(json).get((byte) -1));
    }
}
