package com.norrato.cribbage.model;

/**
 * Computer opponents come in three strengths; HUMAN and HUMAN_COMPETITIVE are the non-computer entries.
 */
public enum OpponentType {
	COMPUTER_STANDARD, COMPUTER_CHALLENGING, COMPUTER_BRUTAL, HUMAN, HUMAN_COMPETITIVE;
}
