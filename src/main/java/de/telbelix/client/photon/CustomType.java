package de.telbelix.client.photon;

import java.lang.reflect.Method;

public class CustomType {
	
	/**
	 * Type of the custom object to serialize. This has to be a class.
	 */
	public final Class Type;
	
	/**
	 * Key byte value of the custom type.
	 */
	public final byte Code;
	
	/**
	 * Function to serialize the custom type.
	 */
	public final Method SerializeFunction;
	
	/**
	 * Function to deserialize the custom type.
	 */
	public final Method DeserializeFunction;
	
	/// <summary>Initializes a new instance of the CustomType class.</summary>
	public CustomType(Class type, byte code, Method serializeFunction, Method deserializeFunction) {
		this.Type = type;
		this.Code = code;
		this.SerializeFunction = serializeFunction;
		this.DeserializeFunction = deserializeFunction;
	}
}
