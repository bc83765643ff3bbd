package com.norrato.cribbage.common;

import java.io.Serializable;

/** Enum for opponent types */
public enum OpponentType implements Serializable {
	/**
	 * Java serializes enum constants by name, so renaming one breaks values already sent or
	 * stored.
	 */
	COMPUTER_EASY,
	COMPUTER_INT,
	COMPUTER_ADV,
	HUMAN
}
