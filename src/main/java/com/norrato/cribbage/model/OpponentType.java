package com.norrato.cribbage.model;

/**
 * Computer opponents come in three strengths; HUMAN is the only non-computer entry.
 */
public enum OpponentType {
	COMPUTER_STANDARD, COMPUTER_CHALLENGING, COMPUTER_BRUTAL, HUMAN;
}
