/*
 * Round-trips one operation request through Protocol to exercise every serializable type. A
 * BigInteger type is registered, and a byte-keyed parameter map is filled with scalars at keys 0
 * to 14, arrays at keys 50 to 58, and nested event, request and response objects at keys 100 to
 * 102. The map is serialized with operation code 9, parsed back from a ByteBuffer and compared
 * entry by entry.
 */
package de.telbelix.client.photon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import org.junit.Test;

public class ProtocolTest {
    /**
     * The writer and reader are public static because getMethod finds only public methods. They
     * convert through BigInteger's two's-complement bytes, which the constructor below reads back.
     */
    public static byte[] writeBigInteger(BigInteger value) {
        return value.toByteArray();
    }

    public static BigInteger readBigInteger(byte[] data) {
        return new BigInteger(data);
    }

    @Test
    public void everyTypeComesBackFromAnOperationRequest() throws Exception {
        PhotonPeer.registerType(BigInteger.class, (byte) 'B', ProtocolTest.class.getMethod("writeBigInteger", BigInteger.class),
                ProtocolTest.class.getMethod("readBigInteger", byte[].class));
        TypedHashMap<Byte, Object> inner = new TypedHashMap<>(Byte.class, Object.class);
        inner.put((byte) 1, "inner");
        HashMap<Object, Object> map = new HashMap<>();
        map.put("key", 1);
        map.put(2, null);
        TypedHashMap<String, Integer> typed = new TypedHashMap<>(String.class, Integer.class);
        typed.put("a", 1);
        // Covers null, an empty Vector, and "long" repeated 10000 times, a 40000-character string.
        // The entry at index 10 is the typed map checked below.
        Object[] values = { "text", (byte) -7, (short) 300, 70000, 1L << 40, 1.5f, 2.25, true, null, map, typed,
                new Vector<Object>(Arrays.asList(3, 4)), new BigInteger("12345678901234567890"), new Vector<Object>(), "long".repeat(10000) };
        // Each pair holds what is sent and what must come back. Primitive arrays come back as
        // boxed arrays, which is why each result can be cast to Object[] below, and an empty
        // int[0][] comes back as Integer[0][].
        Object[][] arrays = { { new int[] { 1, 2 }, new Integer[] { 1, 2 } }, { new String[] { "a", "b" }, new String[] { "a", "b" } },
                { new int[][] { { 1 }, { 2, 3 } }, new Integer[][] { { 1 }, { 2, 3 } } }, { new int[0][], new Integer[0][] }, { new byte[] { 1, -2 }, new Byte[] { 1, -2 } },
                { new Byte[] { 5 }, new Byte[] { 5 } }, { new byte[][] { { 1 }, { 2 } }, new Byte[][] { { 1 }, { 2 } } },
                { new Object[] { "a", 1, null }, new Object[] { "a", 1, null } },
                { new BigInteger[] { BigInteger.ONE, BigInteger.TEN }, new BigInteger[] { BigInteger.ONE, BigInteger.TEN } } };
        TypedHashMap<Byte, Object> parameters = new TypedHashMap<>(Byte.class, Object.class);
        for (int i = 0; i < values.length; i++) parameters.put((byte) i, values[i]);
        for (int i = 0; i < arrays.length; i++) parameters.put((byte) (50 + i), arrays[i][0]);
        parameters.put((byte) 100, new EventData((byte) 3, inner));
        parameters.put((byte) 101, new OperationRequest((byte) 4, inner));
        parameters.put((byte) 102, new OperationResponse((byte) 5, (short) -300, "why", inner));

        OperationRequest back = Protocol.deserializeOperationRequest(ByteBuffer.wrap(Protocol.serializeOperationRequest(parameters, (byte) 9)));

        assertEquals(9, back.OperationCode);
        // 15 values, 9 arrays and 3 nested objects make 27 entries, so the null value must still
        // keep its key.
        assertEquals(parameters.size(), back.Parameters.size());
        for (int i = 0; i < values.length; i++) assertEquals("parameter " + i, values[i], back.Parameters.get((byte) i));
        // The typed map keeps its declared Integer value type across the round trip.
        assertEquals(Integer.class, ((TypedHashMap<?, ?>) back.Parameters.get((byte) 10)).valueType());
        for (int i = 0; i < arrays.length; i++) assertArrayEquals("array " + i, (Object[]) arrays[i][1], (Object[]) back.Parameters.get((byte) (50 + i)));
        EventData event = (EventData) back.Parameters.get((byte) 100);
        OperationRequest request = (OperationRequest) back.Parameters.get((byte) 101);
        OperationResponse response = (OperationResponse) back.Parameters.get((byte) 102);
        assertTrue(event.Code == 3 && request.OperationCode == 4 && response.OperationCode == 5);
        assertEquals(-300, response.ReturnCode);
        assertEquals("why", response.DebugMessage);
        // All three nested objects must come back with parameters equal to the same inner map.
        assertEquals(Arrays.asList(inner, inner, inner), Arrays.asList(event.Parameters, request.Parameters, response.Parameters));
    }
}
