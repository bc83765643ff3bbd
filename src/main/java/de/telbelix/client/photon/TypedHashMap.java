/*
 * A HashMap that also stores a key class and a value class given at construction and returns them
 * from keyType() and valueType(); put and get never check entries against them.
 */
package de.telbelix.client.photon;

import java.util.HashMap;

public class TypedHashMap<K, V> extends HashMap<K, V>
{
    private static final long serialVersionUID =  1L;      // For Java serialization.

    Class keyType;
	Class valueType;
	
	public TypedHashMap(Class keyT, Class valuT, int iniCapacity)
	{
		super(iniCapacity);
        keyType = keyT;
		valueType = valuT;
	}

    /**
     * Leaves the initial capacity at HashMap's default.
     */
    public TypedHashMap(Class keyT, Class valuT)
    {
	    keyType = keyT;
		valueType = valuT;
    }
	
	public Class keyType()
	{
		return keyType;
	}

    public Class valueType()
    {
	    return valueType;
	}
}
