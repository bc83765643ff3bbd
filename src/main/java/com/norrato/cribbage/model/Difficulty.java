/*
 * Three named difficulty levels, declared as STANDARD, CHALLENGING, BRUTAL.
 */
package com.norrato.cribbage.model;

public enum Difficulty {
    STANDARD, CHALLENGING, BRUTAL
}
