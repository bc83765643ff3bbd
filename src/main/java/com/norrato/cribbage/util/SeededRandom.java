package com.norrato.cribbage.util;

import org.uncommons.maths.random.AESCounterRNG;
import org.uncommons.maths.random.SeedException;
import org.uncommons.maths.random.SeedGenerator;

import java.security.GeneralSecurityException;

/**
 * The deck's random source: AES in counter mode, keyed by the given seed (16, 24 or 32 bytes), or by
 * one drawn from a seed generator.
 */
public class SeededRandom extends AESCounterRNG {
	private static final long serialVersionUID = 1L;

	public SeededRandom(byte[] seed) throws GeneralSecurityException {
		super(seed);
	}

	public SeededRandom(SeedGenerator seedGenerator) throws GeneralSecurityException, SeedException {
		super(seedGenerator);
	}
}
