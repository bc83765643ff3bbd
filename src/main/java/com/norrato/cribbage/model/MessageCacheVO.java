/*
 * Holds one cached message: a long key taken from a timestamp, whether it came from a player or a
 * room, and a byte-keyed map of its contents. Identity rests on the key alone: equals, hashCode
 * and compareTo all use only messageKey, so two messages with the same key but different buffers
 * count as equal and sort together.
 */
package com.norrato.cribbage.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 
 * Transfer Object to store a single message in the message cache
 * 
 *
 */
public class MessageCacheVO implements Serializable, Comparable<MessageCacheVO> {
	public enum MessageType{PLAYER, ROOM};
	
	private static final long serialVersionUID = 1L;
	
	private long messageKey;
	private MessageType type;
	private HashMap<Byte, Object> buffer;
	
	
	public MessageCacheVO( long timestamp, MessageType sourceType, HashMap<Byte, Object> buffer ) {
		super();
		this.messageKey = timestamp;
		this.type = sourceType;
		this.buffer = buffer;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj ) {
			return true;
		}
		if ( obj == null ) {
			return false;
		}
		if ( MessageCacheVO.class != obj.getClass() ) {
			return false;
		}
		MessageCacheVO other = ( MessageCacheVO ) obj;
		if ( messageKey != other.messageKey ) {
			return false;
		}
		return true;
	}

	public HashMap<Byte, Object> getBuffer() {
		return buffer;
	}

	public long getMessageKey() {
		return messageKey;
	}

	public MessageType getType() {
		return type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( int ) ( messageKey ^ ( messageKey >>> 32 ) );
		return result;
	}

	public void setBuffer( HashMap<Byte, Object> buffer ) {
		this.buffer = buffer;
	}

	/**
	 * Changing the key changes hashCode and equality, so an entry held in a hashed collection
	 * should not be rekeyed in place.
	 */
	public void setMessageKey( long timestamp ) {
		this.messageKey = timestamp;
	}

	public void setType( MessageType sourceType ) {
		this.type = sourceType;
	}

	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append( type.name() );
		str.append( ":" );
		str.append( messageKey );
		str.append( ":" );
		str.append(  ( buffer != null ? buffer.size() : 0 ) );
		return str.toString();
	}

	@Override
	public int compareTo( MessageCacheVO another ) {
		// A null argument sorts after this entry; otherwise entries order by ascending key, so key
		// 5 comes before key 9.
		if ( another == null ) {
			return -1;
		}
		
		int returnVal = Long.compare( messageKey, another.getMessageKey() );
		
		return returnVal;
	}
	
	
}
