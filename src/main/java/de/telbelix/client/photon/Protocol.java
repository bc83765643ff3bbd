/*
 * Encodes values into a tagged binary format and decodes them again, where each value is normally
 * a one-byte ASCII type code followed by its payload. Writing goes through DataOutputStream, which
 * is big-endian, and reading goes through a caller-supplied ByteBuffer, whose byte order must
 * match. serialize picks a writer from the runtime type, and deserialize switches on the type
 * code; both recurse for maps, vectors and arrays. Types the dispatch does not know are handled
 * through two static registries filled by tryRegisterType and shared by both directions. Operation
 * requests, responses and events are all built from a parameter table: a byte key, then a typed
 * value, per entry.
 */
package de.telbelix.client.photon;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Protocol {

  //Dictionaries for custom types
  static TypedHashMap CodeDict;
  /**
   * Maps a Java class to its CustomType, used when encoding an object or array of that class.
   */
  static TypedHashMap TypeDict;
  
  static {
    //Dictionaries for custom types
    CodeDict = new TypedHashMap(Byte.class, CustomType.class);
    TypeDict = new TypedHashMap(Class.class, CustomType.class);
  }

  //See if a custom type can be added to dictionaries
  public static boolean tryRegisterType(Class type, byte code, Method serializeFunction, Method deserializeFunction) {
    if (!CodeDict.containsKey(code) && !TypeDict.containsKey(type)) {
      CustomType ct = new CustomType(type, code, serializeFunction, deserializeFunction);
      CodeDict.put(code, ct);
      TypeDict.put(type, ct);
      return true;
    }

    return false;
  }

  //Helper to handle custom data types
  private static boolean serializeCustom(DataOutputStream writer, Object customObject) {
    // Encodes a registered object as 'c', its one-byte code, a 16-bit length and the raw bytes. It
    // returns false for an unregistered class or a reflection or write error, and serialize then
    // throws.
    if (TypeDict.containsKey(customObject.getClass())) {
      CustomType ct = (CustomType) TypeDict.get(customObject.getClass());
      try {
        byte[] data = (byte[]) ct.SerializeFunction.invoke(null, customObject);
        writer.write((byte) 'c');
        writer.write(ct.Code);
        serializeShort(writer, (short) data.length, false);
        writer.write(data);
        return true;
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }

    return false;
  }

  //Helper to handle custom data types
  private static Object deserializeCustom(ByteBuffer buff, byte typeCode) {
    short size = buff.getShort();

    if (size <= 0)
      return null;
    else {
      // Checks the length against the remaining bytes before allocating, so a corrupt size throws
      // BufferUnderflowException rather than allocating a huge array.
      checkLength(buff, size);
      byte[] data = new byte[size];
      buff.get(data, 0, size);
      // The payload is consumed before the code is checked, so an unregistered code still leaves
      // the buffer positioned after this value.
      if (!CodeDict.containsKey(typeCode))
        return null;
      try {
        return ((CustomType) CodeDict.get(typeCode)).DeserializeFunction.invoke(null, new Object[] {data});
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  //Serialize parameters
  public static byte[] serializeParameters(TypedHashMap parameters, byte code) {
    byte[] result;

    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(bout);

      // A null table is written as an empty one, so the count field is 0.
      if (parameters == null)
        parameters = new TypedHashMap(Byte.class, Object.class);

      writer.write(code);
      serializeShort(writer, (short) parameters.size(), false);
      for (Enumeration en = Collections.enumeration(parameters.keySet()); en.hasMoreElements(); ) {
        Byte parKey = (Byte) en.nextElement();
        writer.write(parKey);
        serialize(writer, parameters.get(parKey), true);
      }

      writer.close();
      bout.close();

      result = bout.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
      result = null;
    }

    return result;
  }

  //Serialize operation request
  public static byte[] serializeOperationRequest(TypedHashMap parameters, byte operationCode) {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream writer = new DataOutputStream(bout);

    try {
      writer.write(operationCode);

      if (parameters == null)
        parameters = new TypedHashMap(Byte.class, Object.class);

      serializeShort(writer, (short) parameters.size(), false);
      // Produces the same layout as serializeParameters, walking entries instead of keys. Keys
      // must be Byte, or the cast throws ClassCastException.
      for (Map.Entry entry : (Set<Map.Entry>) parameters.entrySet()) {
        writer.write((Byte) entry.getKey());
        serialize(writer, entry.getValue(), true);
      }
      writer.close();
      bout.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // On an IOException, whatever was written before the failure is returned.
    byte[] result = bout.toByteArray();
    return result;
  }

  private static void serializeOperationRequest(DataOutputStream writer, OperationRequest value, boolean setType) {
    try {
      // Nested form is 'q' followed by the full serializeParameters output, which carries the
      // operation code and count itself.
      if (setType) writer.write((byte) 'q');
      writer.write(serializeParameters(value.Parameters, value.OperationCode));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Layout is 'p', the operation code, a 16-bit return code, the debug message, then the count and
   * entries as in serializeParameters.
   */
  private static void serializeOperationResponse(DataOutputStream writer, OperationResponse value, boolean setType) {
    try {
      if (setType) writer.write((byte) 'p');
      writer.write(value.OperationCode);
      serializeShort(writer, value.ReturnCode, false);
      // An empty or null message is written as the bare null code '*', so
      // deserializeOperationResponse reads it back as null, not "".
      if (value.DebugMessage == null || value.DebugMessage.length() == 0)
        writer.write((byte) '*');
      else {
        serializeString(writer, value.DebugMessage, true);
      }

      // This replaces a null Parameters field on the caller's response object with an empty map,
      // and that change stays after the call.
      if (value.Parameters == null) value.Parameters = new TypedHashMap(Byte.class, Object.class);

      serializeShort(writer, (short) value.Parameters.size(), false);
      for (Enumeration en = Collections.enumeration(value.Parameters.keySet()); en.hasMoreElements(); ) {
        Byte parKey = (Byte) en.nextElement();
        writer.write(parKey);
        serialize(writer, value.Parameters.get(parKey), true);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void serializeEventData(DataOutputStream writer, EventData eventData, boolean setType) {
    try {
      // Nested form is 'e', then the event code and parameter table from serializeParameters.
      if (setType) writer.write((byte) 'e');
      writer.write(serializeParameters(eventData.Parameters, eventData.Code));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  //Serialize any type
  private static void serialize(DataOutputStream writer, Object serObject, boolean setType) throws IOException {
    if (serObject == null)
      writer.writeByte('*');
    else if (serObject instanceof String)
      serializeString(writer, (String) serObject, setType);
    else if (serObject instanceof TypedHashMap)
      serializeTypedHashMap(writer, (TypedHashMap) serObject, setType);
    else if (serObject instanceof HashMap)
      serializeHashMap(writer, (HashMap) serObject, setType);
    else if (serObject instanceof Boolean)
      serializeBoolean(writer, (Boolean) serObject, setType);
    else if (serObject instanceof Byte)
      serializeByte(writer, (Byte) serObject, setType);
    else if (serObject instanceof Short)
      serializeShort(writer, (Short) serObject, setType);
    else if (serObject instanceof Integer)
      serializeInteger(writer, (Integer) serObject, setType);
    else if (serObject instanceof Long)
      serializeLong(writer, (Long) serObject, setType);
    else if (serObject.getClass().isArray()) {
      // Arrays are routed four ways: byte[] and Byte[] to the 'x' form, arrays whose component
      // type is exactly Object to 'z' with one type code per element, and everything else to 'y'
      // with one shared code.
      if (serObject instanceof byte[]) {
        serializeByteArray(writer, (byte[]) serObject, setType);
      }
      else if (serObject.getClass().getComponentType().equals(Byte.class)) {
        serializeByteArray(writer, (Byte[]) serObject, setType);
      }
      else if (serObject.getClass().getComponentType().equals(Object.class))
        serializeObjectArray(writer, (Object[]) serObject, setType);
      else
        serializeArray(writer, serObject, setType);
    }
    else if (serObject instanceof Float)
      serializeFloat(writer, (Float) serObject, setType);
    else if (serObject instanceof Double)
      serializeDouble(writer, (Double) serObject, setType);
    else if (serObject instanceof EventData)
      serializeEventData(writer, (EventData) serObject, setType);
    else if (serObject instanceof OperationRequest)
      serializeOperationRequest(writer, (OperationRequest) serObject, setType);
    else if (serObject instanceof OperationResponse)
      serializeOperationResponse(writer, (OperationResponse) serObject, setType);
    else if (serObject instanceof Vector)
      serializeVector(writer, (Vector) serObject, setType);
    else if (!serializeCustom(writer, serObject)) {
      throw new RuntimeException("Cannot serialize: " + serObject.getClass().toString());
    }
  }

  private static void serializeString(DataOutputStream writer, String serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('s');
    // writeUTF writes an unsigned 16-bit byte count followed by modified UTF-8, so the encoded
    // string must fit in 65535 bytes.
    writer.writeUTF(serObject);
  }

  private static void serializeInteger(DataOutputStream writer, Integer serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('i');
    writer.writeInt(serObject);
  }

  private static void serializeByteArray(DataOutputStream writer, byte[] serObject, boolean setType)
    throws IOException {
    if (setType)
      writer.writeByte('x');

    // The length is a 32-bit int here, unlike the 16-bit counts used by the other containers. Each
    // byte follows without a type code.
    writer.writeInt(serObject.length);
    for (int i = 0; i < serObject.length; i++) {
      serializeByte(writer, serObject[i], false);
    }
  }

  private static void serializeByteArray(DataOutputStream writer, Byte[] serObject, boolean setType)
    throws IOException {
    if (setType)
      writer.writeByte('x');

    writer.writeInt(serObject.length);
    for (Byte b : serObject) {
      // Null elements are rejected because raw bytes have no null form.
      if (b == null)
        throw new UnsupportedOperationException("Null values allowed only for Object variables!");
      writer.writeByte(b);
    }
  }

  public static void serializeHashMap(DataOutputStream writer, HashMap serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('h');

    // writeShort keeps only the low 16 bits of the size, so the map must have at most 65535
    // entries to be read back whole. Every key and value carries its own type code.
    writer.writeShort(serObject.size());
    for (Enumeration en = Collections.enumeration(serObject.keySet()); en.hasMoreElements(); ) {
      Object serKey = en.nextElement();
      if (serKey == null) {
        throw new UnsupportedOperationException("Null keys are now allowed for HashMap!");
      }

      Object serVal = serObject.get(serKey);
      serialize(writer, serKey, true);
      serialize(writer, serVal, true);
    }
  }

  private static void serializeTypedHashMap(DataOutputStream writer, TypedHashMap serObject, boolean setType)
    throws IOException {
    if (setType)
      writer.writeByte('D');

    // Each side of the map writes 0 when it is declared as Object and its fixed type code
    // otherwise. Entries then carry a per-value code only on an Object side.
    if (serObject.keyType().equals(Object.class))
      writer.writeByte(0);
    else
      writer.writeByte(getCodeOfType(serObject.keyType()));

    if (serObject.valueType().equals(Object.class))
      writer.writeByte(0);
    else
      writer.writeByte(getCodeOfType(serObject.valueType()));

    writer.writeShort(serObject.size());
    for (Enumeration en = Collections.enumeration(serObject.keySet()); en.hasMoreElements(); ) {
      Object serKey = en.nextElement();
      if (serKey == null)
        throw new UnsupportedOperationException("Null keys are now allowed for TypedHashMap!");

      Object serVal = serObject.get(serKey);
      // For example, a map with a String key type and an Object value type writes 's' once in the
      // header; each entry is then a bare string followed by a typed value.
      serialize(writer, serKey, serObject.keyType().equals(Object.class));
      serialize(writer, serVal, serObject.valueType().equals(Object.class));
    }
  }

  private static void serializeVector(DataOutputStream writer, Vector serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('v');

    // Only the first element writes its type code, and the reader applies that one code to every
    // element. So all elements must encode under the first element's code: for Integers 1 and 2,
    // the output is 'v', count 2, 'i', int 1, int 2.
    writer.writeShort(serObject.size());
    // An empty vector has no first element, so a 0 byte fills the type-code slot the reader always
    // consumes.
    if (serObject.isEmpty())
      writer.writeByte(0);
    boolean first = true;
    for (Enumeration en = serObject.elements(); en.hasMoreElements(); ) {
      Object serVal = en.nextElement();
      serialize(writer, serVal, first);
      first = false;
    }
  }

  private static void serializeBoolean(DataOutputStream writer, Boolean serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('o');
    writer.writeBoolean(serObject);
  }

  private static void serializeByte(DataOutputStream writer, Byte serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('b');
    writer.writeByte(serObject);
  }

  private static void serializeShort(DataOutputStream writer, Short serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('k');
    writer.writeShort(serObject);
  }

  private static void serializeLong(DataOutputStream writer, Long serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('l');
    writer.writeLong(serObject);
  }

  private static void serializeFloat(DataOutputStream writer, Float serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('f');
    writer.writeFloat(serObject);
  }

  private static void serializeDouble(DataOutputStream writer, Double serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('d');
    writer.writeDouble(serObject);
  }


  //Get one-byte code corresponding to a value type
  private static char getCodeOfType(Class type) {
    // Returns the code for fixed-format types, with boxed and primitive classes sharing a code.
    // Any other class, including Object, Vector and custom types, gives 0, which callers treat as
    // having no fixed code.
    char tc = 0;
    if (type.equals(Byte.class) || type.equals(byte.class)) tc = 'b';
    else if (type.equals(Short.class) || type.equals(short.class)) tc = 'k';
    else if (type.equals(Integer.class) || type.equals(int.class)) tc = 'i';
    else if (type.equals(Long.class) || type.equals(long.class)) tc = 'l';
    else if (type.equals(String.class)) tc = 's';
    else if (type.equals(Boolean.class) || type.equals(boolean.class)) tc = 'o';
    else if (type.equals(Float.class) || type.equals(float.class)) tc = 'f';
    else if (type.equals(Double.class) || type.equals(double.class)) tc = 'd';
    else if (type.equals(HashMap.class)) tc = 'h';
    else if (type.isArray()) {
      // Byte and byte arrays get 'x'; any other array class gets 'y', regardless of its element
      // type.
      if (type.getComponentType().equals(Byte.class) || type.getComponentType().equals(byte.class)) tc = 'x';
      else tc = 'y';
    }
    else if (type.equals(TypedHashMap.class)) tc = 'D';
    else if (type.equals(EventData.class)) tc = 'e';
    else if (type.equals(OperationRequest.class)) tc = 'q';
    else if (type.equals(OperationResponse.class)) tc = 'p';

    return tc;
  }

  //Helper function for serializing arrays
  private static void serializeArray(DataOutputStream writer, Object serObject, boolean setType) throws IOException {
    if (setType)
      writer.writeByte('y');

    int arrayLength = Array.getLength(serObject);
    writer.writeShort(arrayLength);

    Class objectType = serObject.getClass().getComponentType();
    byte typeCode = (byte) getCodeOfType(objectType);

    // For int[]{1,2} the code is 'i', so the output is 'y', 2, 'i', int 1, int 2. For a nested
    // int[][], the shared code is 'y' and each inner array repeats length, code and elements
    // without its own 'y'.
    if (typeCode != 0) {
      writer.writeByte(typeCode);
      for (int i = 0; i < arrayLength; i++) {
        if (Array.get(serObject, i) == null) {
          throw new UnsupportedOperationException("Null values allowed only for Object variables!");
        }
               
        serialize(writer, Array.get(serObject, i), false);
      }
    }
    else {
      // A component type with no fixed code must be registered as a custom type. The custom form
      // writes no null marker, so every element is passed to the serializer.
      CustomType ct = (CustomType) TypeDict.get(objectType);

      if (ct == null) {
        throw new UnsupportedOperationException("cannot serialize array of type " + objectType);
      }

      writer.write((byte) 'c');
      writer.write(ct.Code);

      for (int i = 0; i < arrayLength; i++) {
        try {
          // Reflection failures are wrapped in IOException here, whereas serializeCustom prints
          // them and returns false.
          byte[] data = (byte[]) ct.SerializeFunction.invoke(null, Array.get(serObject, i));
          serializeShort(writer, (short) data.length, false);
          writer.write(data);
        } catch (ArrayIndexOutOfBoundsException e) {
          throw new IOException(e);
        } catch (IllegalArgumentException e) {
          throw new IOException(e);
        } catch (IllegalAccessException e) {
          throw new IOException(e);
        } catch (InvocationTargetException e) {
          throw new IOException(e);
        }
      }
    }
  }

  private static void serializeObjectArray(DataOutputStream writer, Object[] serObject, boolean setType)
    throws IOException {
    if (setType)
      writer.writeByte('z');

    // The length uses the 16-bit field, then every element is written with its own type code, so
    // elements may differ in type and may be null.
    short arrayLength = (short) serObject.length;
    serializeShort(writer, arrayLength, false);

    for (int i = 0; i < serObject.length; i++) {
      serialize(writer, serObject[i], true);
    }
  }


  //Deserialize any value
  public static Object deserialize(ByteBuffer reader, char typeCode) {
    // The caller has already consumed the type code. Fixed-size primitives read directly from the
    // buffer and come back boxed.
    switch (typeCode) {
      case 's':
        return deserializeString(reader);
      case 'b':
        return reader.get();
      case 'k':
        return reader.getShort();
      case 'i':
        return reader.getInt();
      case 'l':
        return reader.getLong();
      case 'f':
        return reader.getFloat();
      case 'd':
        return reader.getDouble();
      case 'o':
        // Any nonzero byte decodes as true.
        return reader.get() != 0;
      case 'h':
        return deserializeHashMap(reader);
      case 'D':
        return deserializeTypedHashMap(reader);
      case 'v':
        return deserializeVector(reader);
      case 'y':
        return deserializeArray(reader);
      case 'z':
        return deserializeObjectArray(reader);
      case 'x':
        return deserializeByteArray(reader);
      case 'e':
        return deserializeEventData(reader);
      case 'p':
        return deserializeOperationResponse(reader);
      case 'q':
        return deserializeOperationRequest(reader);
      case 'c':
        // A custom value carries a second byte, the registered code, before its length and data.
        byte contentTypeCode = reader.get();
        return deserializeCustom(reader, contentTypeCode);
      case '*':
        return null;
      case 0:
        return null;
      default:
        // The code is shown as a signed byte value.
        throw new RuntimeException("Unsupported value type: " + (int) ((byte) typeCode));
    }
  }

  /**
   * Reads the leading type code and then the value; used for any value whose type is not fixed by
   * its container.
   */
  public static Object deserialize(ByteBuffer reader) {
    char typeCode = (char) reader.get();
    return deserialize(reader, typeCode);
  }

  public static OperationRequest deserializeOperationRequest(ByteBuffer reader) {
    OperationRequest operation = new OperationRequest();
    byte operationCode = reader.get();
    operation.OperationCode = operationCode;
    operation.Parameters = deserializeParameters(reader);

    return operation;
  }

  /**
   * Reads back what serializeOperationResponse writes after 'p'. The message is read as a typed
   * value, so '*' yields null.
   */
  public static OperationResponse deserializeOperationResponse(ByteBuffer reader) {
    OperationResponse operation = new OperationResponse();
    byte operationCode = reader.get();
    operation.OperationCode = operationCode;
    short returnCode = reader.getShort();
    operation.ReturnCode = returnCode;
    operation.DebugMessage = (String) deserialize(reader);
    operation.Parameters = deserializeParameters(reader);

    return operation;
  }

  /**
   * Decodes what follows an 'e': the event code, then a parameter table.
   */
  public static EventData deserializeEventData(ByteBuffer reader) {
    EventData eventData = new EventData();
    eventData.Code = reader.get();

    if (eventData.Code == 'h')
      eventData.Parameters = deserializeParameters(reader);
    else
      eventData.Parameters = deserializeParameters(reader);

    return eventData;
  }

  //Make sure a length read from the stream fits the data that is left
  private static void checkLength(ByteBuffer reader, int len) {
    // A negative length or one past the remaining bytes throws BufferUnderflowException, the same
    // exception ByteBuffer raises on a short read.
    if (len < 0 || len > reader.remaining())
      throw new BufferUnderflowException();
  }

  private static String deserializeString(ByteBuffer reader) {
    // The mask turns the signed short into 0..65535, matching the unsigned length prefix written
    // by writeUTF.
    int len = reader.getShort() & 0xFFFF;
    checkLength(reader, len);
    byte[] strbuf = new byte[len];
    reader.get(strbuf);
    return new String(strbuf, Charset.forName("UTF-8"));
  }

  private static Byte[] deserializeByteArray(ByteBuffer reader) {
    // A byte array always comes back as Byte[], even when byte[] was written.
    int len = reader.getInt();
    checkLength(reader, len);
    Byte[] arr = new Byte[len];
    for (int i = 0; i < len; i++) {
      arr[i] = reader.get();
    }

    return arr;
  }

  private static Vector deserializeVector(ByteBuffer reader) {
    short len = reader.getShort();
    // One type code is read for every element, mirroring serializeVector; for an empty vector this
    // is the 0 placeholder.
    char typeCode = (char) reader.get();
    Vector vec = new Vector(len);

    for (int i = 0; i < len; i++) {
      Object newElem = deserialize(reader, typeCode);
      vec.add(newElem);
    }

    return vec;
  }

  public static HashMap deserializeHashMap(ByteBuffer reader) {
    // Each key and value is read with its own leading type code, as serializeHashMap writes them.
    short len = reader.getShort();
    HashMap hm = new HashMap();

    for (int i = 0; i < len; i++) {
      Object key = deserialize(reader);
      Object value = deserialize(reader);
      hm.put(key, value);
    }

    return hm;
  }

  private static TypedHashMap deserializeTypedHashMap(ByteBuffer reader) {
    byte keyTypeCode = reader.get();
    byte valueTypeCode = reader.get();
    short len = reader.getShort();

    // A side coded as '*' or 0 means Object, so each entry on that side starts with its own type
    // code. Otherwise the header code is applied to each bare value.
    boolean keyIsObj = keyTypeCode == 42 || keyTypeCode == 0;
    boolean valIsObj = valueTypeCode == 42 || valueTypeCode == 0;

    // getTypeOfCode throws on a header code it does not know.
    TypedHashMap hm = new TypedHashMap(getTypeOfCode(keyTypeCode), getTypeOfCode(valueTypeCode));

    for (int i = 0; i < len; i++) {
      Object key = deserialize(reader, (char) (keyIsObj ? reader.get() : keyTypeCode));
      Object value = deserialize(reader, (char) (valIsObj ? reader.get() : valueTypeCode));
      hm.put(key, value);
    }

    return hm;
  }

  /**
   * Builds an array of the boxed class for the code, so 'i' gives Integer[], not int[].
   */
  public static Object constructArray(char typeCode, short len) {
    Class<?> type = getTypeOfCode((byte) typeCode);
    Object o = Array.newInstance(type, len);
    return o;
  }

  /**
   * Maps a wire code back to a class. Primitive codes map to boxed classes, and both '*' and 0 map
   * to Object. An unknown code prints a message and throws.
   */
  private static Class getTypeOfCode(byte code) {
    Class typ;
    switch (code) {
      case 's':
        typ = String.class;
        break;
      case 'b':
        typ = Byte.class;
        break;
      case 'k':
        typ = Short.class;
        break;
      case 'i':
        typ = Integer.class;
        break;
      case 'l':
        typ = Long.class;
        break;
      case 'f':
        typ = Float.class;
        break;
      case 'd':
        typ = Double.class;
        break;
      case 'o':
        typ = Boolean.class;
        break;
      case 'h':
        typ = HashMap.class;
        break;
      case 'D':
        typ = TypedHashMap.class;
        break;
      case 'y':
        typ = Array.class;
        break;
      case 'x':
        typ = Byte[].class;
        break;
      case 'c':
        typ = CustomType.class;
        break;
      case 'z':
        typ = Object[].class;
        break;
      case '*':
      case 0:
        typ = Object.class;
        break;
      case 'q':
        typ = OperationRequest.class;
        break;
      case 'p':
        typ = OperationResponse.class;
        break;
      case 'n':
        typ = Integer[].class;
        break;
      case 'a':
        typ = String[].class;
        break;
      case 'e':
        typ = EventData.class;
        break;
      default:
        System.out.println("missing type: " + code);
        throw new RuntimeException("deserialize(): " + code);
    }
    return typ;
  }

  /**
   * Reads the 16-bit length and the shared element code written by serializeArray; the leading 'y'
   * has already been consumed.
   */
  private static Object deserializeArray(ByteBuffer reader) {
    short len = reader.getShort();
    char typeCode = (char) reader.get();

    Object ret;

    // Nested arrays carry no outer element class on the wire. The first inner array is decoded
    // first, and its runtime class becomes the outer component type. An int[][] therefore comes
    // back as Integer[][], and an empty one as Object[0][].
    if (typeCode == 'y') {
      if (len == 0)
        return new Object[0][];
      Object firstElem = deserializeArray(reader);
      ret = Array.newInstance(firstElem.getClass(), len);
      Array.set(ret, 0, firstElem);
      for (int i = 1; i < len; i++) {
        Object elem = deserializeArray(reader);
        Array.set(ret, i, elem);
      }
    }
    else if (typeCode == 'x') {
      // Each inner byte array has its own 32-bit length and decodes to Byte[].
      ret = Array.newInstance(Byte[].class, len);
      for (int i = 0; i < len; i++) {
        Object elem = deserializeByteArray(reader);
        Array.set(ret, i, elem);
      }
    }
    else if (typeCode == 'c') {
      byte cTypeCode = reader.get();
      ret = null;

      // For a registered code, each element is a 16-bit size plus bytes handed to the registered
      // deserializer. An element whose deserializer throws is printed and left null in the array.
      if (CodeDict.containsKey(cTypeCode)) {
        CustomType ct = (CustomType) CodeDict.get(cTypeCode);
        ret = Array.newInstance(ct.Type, len);
        for (int i = 0; i < len; i++) {
          short elemSize = reader.getShort();
          // Checks each element size against the remaining bytes before allocating the element
          // buffer.
          checkLength(reader, elemSize);
          byte[] data = new byte[elemSize];
          reader.get(data, 0, elemSize);
          try {
            Object elem = ct.DeserializeFunction.invoke(null, new Object[] {data});
            Array.set(ret, i, elem);
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (InvocationTargetException e) {
            e.printStackTrace();
          }
        }
      }
    }
    else {
      // For primitive codes, the elements are read bare and stored into a boxed array from
      // constructArray.
      ret = constructArray(typeCode, len);
      for (int i = 0; i < len; i++) {
        Object elem = deserialize(reader, typeCode);
        Array.set(ret, i, elem);
      }
    }
    return ret;
  }

  private static Object[] deserializeObjectArray(ByteBuffer reader) {
    short len = reader.getShort();
    // Each element takes at least its one type-code byte, so a count above the remaining bytes, or
    // a negative count, cannot be valid and is rejected before allocating.
    checkLength(reader, len);
    Object[] arr = new Object[len];
    for (int i = 0; i < len; i++) {
      Object elem = (Object) deserialize(reader, (char) reader.get());
      arr[i] = elem;
    }

    return arr;
  }

  /**
   * Reads the count and entries written by serializeParameters; the leading code byte is read by
   * the caller. Keys are raw bytes, and values carry type codes.
   */
  public static TypedHashMap deserializeParameters(ByteBuffer reader) {
    TypedHashMap dict = new TypedHashMap(Byte.class, Object.class);

    short pcount = reader.getShort();

    for (int i = 0; i < pcount; i++) {
      byte key = reader.get();
      Object value = deserialize(reader);
      dict.put(key, value);
    }

    return dict;
  }
}
