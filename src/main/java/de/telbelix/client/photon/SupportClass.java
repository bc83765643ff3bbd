/*
 * Static helpers for the client. One prints an exception with its stack trace, one renders maps as
 * text and expands nested maps recursively, and three write shorts, ints and longs as big-endian
 * bytes into a caller's array. One formats bytes as dash-separated hex, and two hand maps to and
 * from Protocol for byte conversion. A nested class serialises access to one shared Random, which
 * is the only state kept between calls.
 */
package de.telbelix.client.photon;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Random;

/**
* Collection of some TelbeLix helper functions.
* 
**/
public class SupportClass {


    /**
     * Prints the exception's own text first, then its full trace, and flushes so the output
     * appears at once even on a buffered stream.
     */
    public static void WriteStackTrace(Exception throwable, PrintStream stream) {
        stream.println(throwable.toString());
        throwable.printStackTrace(stream);
        stream.flush();
    }

    /**
     * \ingroup publicApi
     **/
    public static String HashMapToString(HashMap parameters) {
        // A null map yields the text null rather than throwing.
        if (parameters == null) {
            return "null";
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for (Object key : parameters.keySet()) {
            // Before the first entry only the opening brace is present, so a length above one
            // means an entry was already written and a separator is needed.
            if (stringBuilder.length() > 1) {
                stringBuilder.append(", ");
            }
            
            String val = (parameters.get(key) == null)?"null":parameters.get(key).toString();
            
            // Nested maps are rendered by this same method, so {a=1, b={c=2}} keeps its inner
            // braces instead of using the map's own toString.
            if (parameters.get(key) instanceof TypedHashMap || parameters.get(key) instanceof HashMap) {
                val = HashMapToString((HashMap)parameters.get(key));
            }  
                                   
            stringBuilder.append(key+"="+val);
        }

        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * \ingroup publicApi
     **/
    public static void NumberToByteArray(byte[] buffer, int offset, short value) {
        // Writes two bytes, most significant first: 0x1234 puts 0x12 at buffer[offset] and 0x34 at
        // buffer[offset+1]. The caller must leave room for both, or the array index is out of
        // range.
        final ByteBuffer b = ByteBuffer.allocate(2);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putShort(value);

        // assuming it always writes a fixed sized value, we can safely overwrite
        buffer[offset] = b.array()[0];
        buffer[offset + 1] = b.array()[1];
    }

    /**
     * \ingroup publicApi
     **/
    public static void NumberToByteArray(byte[] buffer, int offset, int value) {
        // Copies the four big-endian bytes from offset onward, so 258 (0x00000102) becomes 00 00
        // 01 02. offset is a local copy, so the caller's variable is unchanged.
        final ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putInt(value);

        // assuming it always writes a fixed sized value, we can safely overwrite
        for (final byte byteTmp : b.array()) {
            buffer[offset++] = byteTmp;
        }
    }

    /**
     * \ingroup publicApi
     **/
    public static void NumberToByteArray(byte[] buffer, int offset, long value) {
        // Same layout for eight bytes, so buffer needs at least offset + 8 slots.
        final ByteBuffer b = ByteBuffer.allocate(8);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putLong(value);

        // assuming it always writes a fixed sized long, we can safely overwrite
        for (final byte byteTmp : b.array()) {
            buffer[offset++] = byteTmp;
        }
    }

    final static String HEXES = "0123456789ABCDEF";

    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // The high nibble, then the low nibble, are each looked up in HEXES, and a dash
            // follows every byte, so {0x1F, 0xA0} gives 1F-A0-.
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
            hex.append('-');
        }
        return hex.toString();
    }


	/**
	 * Gets the hex String representation of the bytes in input. 
	 * 
	 * @param input the data as bytes of the string
	 * @return the String representation
	 */
	public static String ByteArrayToString(byte[] input) {
        // Unlike getHex, a null input yields an empty string instead of null.
        if (input == null)
            return new String();

        return getHex(input);
    }

    /**
     * \ingroup publicApi
     **/
    public static HashMap DeserializeData(byte[] src) {
        if (src != null) {
        	// The array is wrapped, not copied, so the deserializer reads src directly from its
        	// start.
        	return Protocol.deserializeHashMap(ByteBuffer.wrap(src));
        }
        else
            return null;
    }

    /**
     * \ingroup publicApi
     **/
    public static byte[] serializeData(HashMap data) {
        byte[] byteStream = null;

        if (data != null) {
            ByteArrayOutputStream stream =  new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            // A failed write is only printed, and the method still returns whatever bytes reached
            // the stream before the failure.
            try {
            Protocol.serializeHashMap(dataOut, data, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
            dataOut.close();
            stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // toByteArray still works after close, because closing a ByteArrayOutputStream does
            // not affect its contents.
            byteStream = stream.toByteArray();
        }

        return byteStream;
    }

    /**
     * implements a thread safe random functionality
     */
    public static class ThreadSafeRandom {
        private static Random random = new Random();

        /**
         * Each call locks the shared Random, so concurrent callers take values one at a time from
         * the same sequence.
         */
        public static int next() { synchronized( random ) { return random.nextInt(); }}
    }
}
