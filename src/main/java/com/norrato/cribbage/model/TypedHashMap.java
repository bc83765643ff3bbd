/*
 * Extends HashMap with put helpers that box primitive keys and values, so callers can store byte,
 * int or long keys without writing the boxing. The map records a key type and a value type, but
 * these are only returned by keyType and valueType: no put method checks them. Because of erasure
 * the (K) and (V) casts are unchecked, so a mismatched entry is stored without error and fails
 * only where a caller casts it back. toStingKeys copies the entries into a new map whose keys are
 * all Strings.
 */
package com.norrato.cribbage.model;

import java.util.HashMap;

public class TypedHashMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;
	/**
	 * Both type fields are package-private and are set only by the constructors.
	 */
	Class<?> keyType;
	Class<?> valueType;

	/**
	 * The no-argument form records Byte keys and Object values.
	 */
	public TypedHashMap() {
		super();
		this.keyType = Byte.class;
		this.valueType = Object.class;
	}

	public TypedHashMap(Class<?> keyType, Class<?> valueType) {
		super();
		this.keyType = keyType;
		this.valueType = valueType;
	}

	public TypedHashMap(Class<?> keyType, Class<?> valueType, int initialCapacity) {
		super(initialCapacity);
		this.keyType = keyType;
		this.valueType = valueType;
	}

	public Class<?> keyType() {
		return keyType;
	}

	/**
	 * The array reference itself is stored, so later changes to the caller's array show through
	 * the map.
	 */
	public void putByteBytes(byte k, byte[] v) {
		super.put((K) Byte.valueOf(k), (V) v);
	}

	public void putByteDouble(byte k, double v) {
		super.put((K) Byte.valueOf(k), (V) Double.valueOf(v));
	}

	public void putByteFloat(byte k, float v) {
		super.put((K) Byte.valueOf(k), (V) Float.valueOf(v));
	}

	public void putByteInt(byte k, int v) {
		super.put((K) Byte.valueOf(k), (V) Integer.valueOf(v));
	}
	public void putByteLong(byte k, long v) {
		super.put((K) Byte.valueOf(k), (V) Long.valueOf(v));
	}
	public void putByteObject(byte k, Object v) {
		super.put((K) Byte.valueOf(k), (V) v);
	}
	public void putBytes(byte k, byte v) {
		super.put((K) Byte.valueOf(k), (V) Byte.valueOf(v));
	}
	public void putIntByte(int k, byte v) {
		super.put((K) Integer.valueOf(k), (V) Byte.valueOf(v));
	}

	public void putIntBytes(int k, byte[] v) {
		super.put((K) Integer.valueOf(k), (V) v);
	}
	public void putIntDouble(int k, double v) {
		super.put((K) Integer.valueOf(k), (V) Double.valueOf(v));
	}

	public void putIntFloat(int k, float v) {
		super.put((K) Integer.valueOf(k), (V) Float.valueOf(v));
	}
	public void putIntInt(int k, int v) {
		super.put((K) Integer.valueOf(k), (V) Integer.valueOf(v));
	}
	public void putIntLong(int k, long v) {
		super.put((K) Integer.valueOf(k), (V) Long.valueOf(v));
	}
	public void putIntObject(int k, Object v) {
		super.put((K) Integer.valueOf(k), (V) v);
	}
	public void putLongByte(long k, byte v) {
		super.put((K) Long.valueOf(k), (V) Byte.valueOf(v));
	}
	public void putLongBytes(long k, byte[] v) {
		super.put((K) Long.valueOf(k), (V) v);
	}
	public void putLongDouble(long k, double v) {
		super.put((K) Long.valueOf(k), (V) Double.valueOf(v));
	}
	public void putLongFloat(long k, float v) {
		super.put((K) Long.valueOf(k), (V) Float.valueOf(v));
	}

	public void putLongInt(long k, int v) {
		super.put((K) Long.valueOf(k), (V) Integer.valueOf(v));
	}
	public void putLongLong(long k, long v) {
		super.put((K) Long.valueOf(k), (V) Long.valueOf(v));
	}
	public void putLongObject(long k, Object v) {
		super.put((K) Long.valueOf(k), (V) v);
	}
	/**
	 * The keySet is first turned into an array snapshot. Each non-String key goes through
	 * String.valueOf, so a null key becomes "null". Byte 5 and Integer 5 both become "5", and
	 * whichever the HashMap iterates last wins. Values are shared with the new map, not copied.
	 * The new map keeps the default Byte/Object type record.
	 */
	public TypedHashMap<String, Object> toStingKeys() {
		TypedHashMap<String, Object> newMap = new TypedHashMap<String, Object>();
		for (Object obj : this.keySet().toArray()) {
			if (obj instanceof String) {
				newMap.put((String) obj, this.get(obj));
			} else {
				newMap.put(String.valueOf(obj), this.get(obj));
			}
		}
		return newMap;
	}

	public Class<?> valueType() {
		return valueType;
	}
}
