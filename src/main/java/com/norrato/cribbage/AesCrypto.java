/*
 * Converts strings to hex-encoded AES-CBC ciphertext and back, and provides SHA-1 hex digests,
 * hex/byte conversion and GZIP compression as static helpers. The two-argument encrypt and decrypt
 * methods pass into the four-argument versions. Those take key bytes from the password, optionally
 * through CryptoUtil's derivation, then run the private CBC routines and convert with toHex and
 * toByte. Both CBC routines use the same constant IV, so ciphertext only decrypts with the same
 * key and the same padding flag. The no-padding path relies on padBytes to reach whole 16-byte
 * blocks before encryption.
 */
package com.norrato.cribbage;

import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
	/**
	 * Mirror of aesEncryptCbc, with the same key spec, IV and transformation choice. With
	 * noPadding, data must be a multiple of 16 bytes or doFinal throws IllegalBlockSizeException.
	 * AES itself needs a 16, 24 or 32 byte key, otherwise init throws InvalidKeyException.
	 */
	private static byte[] aesDecryptCbc(byte[] keyBytes, byte[] data, boolean noPadding) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec ivForCBCEncryption = new IvParameterSpec("fedcba9876543210".getBytes());
		// Choose the AES/CBC mode - Cipher block chaining
		Cipher cipher = Cipher.getInstance(noPadding ? "AES/CBC/NoPadding" : "AES/CBC/PKCS7PADDING");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivForCBCEncryption);
		return cipher.doFinal(data);
	}
	
	private static byte[] aesEncryptCbc(byte[] keyBytes, byte[] data, boolean noPadding) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec ivForCBCEncryption = new IvParameterSpec("fedcba9876543210".getBytes());
		// Choose the AES/CBC mode - Cipher block chaining
		Cipher cipher = Cipher.getInstance(noPadding ? "AES/CBC/NoPadding" : "AES/CBC/PKCS7PADDING");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivForCBCEncryption);
		return cipher.doFinal(data);
	}

	/**
	 * Appends one byte as two hex digits, high nibble first. The & 0x0F after the shift drops sign
	 * extension: for (byte)0xFF, b>>4 is -1 and -1 & 0x0F is 15, which gives 'f'.
	 */
	private static void appendHexByte(StringBuffer hexString, byte b, boolean lowerCase) {
		if(lowerCase) {
			hexString.append("0123456789abcdef".charAt((b>>4)&0x0F));
			hexString.append("0123456789abcdef".charAt(b&0x0F));
		} else {
			hexString.append("0123456789ABCDEF".charAt((b>>4)&0x0F));
			hexString.append("0123456789ABCDEF".charAt(b&0x0F));
		}
    }
    
	/**
	 * Returns the complete gzip stream of the UTF-8 bytes of str. Any exception, including a null
	 * str failing at str.length(), is printed and yields an empty array. Even an empty string
	 * produces a gzip header and trailer, so an empty result means failure.
	 */
	public static byte[] compress (final String str) {
		byte[] output = new byte[0];	
		ByteArrayOutputStream obj = null;
		GZIPOutputStream gzip = null;
		try {
			obj = new ByteArrayOutputStream(str.length());
			if(Build.VERSION.SDK_INT >= 19) {
				gzip = new GZIPOutputStream(new BufferedOutputStream(obj), false);
			} else {
				gzip = new GZIPOutputStream(new BufferedOutputStream(obj));
			}
			byte [] b = str.getBytes("UTF-8");
			gzip.write(b, 0, b.length);	
			// finish writes the last deflate data and the trailer into the BufferedOutputStream.
			// The flush then moves that buffer into obj; without it, toByteArray could miss the
			// end of the stream.
			gzip.finish();
			gzip.flush();
			output = obj.toByteArray();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (gzip != null) 
					gzip.close();
			} catch (IOException e) {
			}
			try {
				if(obj != null)
					obj.close();
			} catch (IOException e) {
			}
		}		
		return output;
	}
	
	private static byte[] deriveAesKey(byte[] aPassword) throws NoSuchAlgorithmException, InvalidKeyException {
		// The same key CryptoUtil derives, so both read each other's output
		return CryptoUtil.deriveAesKey(aPassword);
	}

	public static String decrypt(String password, String input) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Uses the first 16 characters of password as the raw key with no derivation. A shorter
		// password throws StringIndexOutOfBoundsException, and characters past 16 are ignored.
		return decrypt(password.substring(0, 16), input, false, false);
	}
	
	public static String decryptNoPadding(String password, String input) throws InvalidAlgorithmParameterException, InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return decrypt(password.substring(0, 16), input, false, true);
	}

	/**
	 * Copies bytes into an array rounded up to a multiple of 16, filling the extra bytes with the
	 * value 20. Java's % keeps the dividend's sign, so pad can be negative; pad>>31 is then -1 and
	 * & block_size adds 16 back. For length 5, pad is 11 and the result has 16 bytes. For length
	 * 20, pad is -4 + 16 = 12, giving 32 bytes. Lengths 16 and 0 get no filler.
	 */
	private static byte[] padBytes(byte[] bytes) {
		int i=0;
		int bytesToPad = bytes.length;
		byte[] paddedBytes;
		int block_size = 16;
		int pad = ((block_size - bytesToPad) % block_size);
		paddedBytes = new byte[(pad+(pad >>31 & block_size))+bytesToPad];
		for (i=0; i<paddedBytes.length; i++) {
			if(i<bytesToPad) 
				paddedBytes[i] = bytes[i];
			else 
				paddedBytes[i] = 20;
		}
		return paddedBytes;
	}

	public static String encrypt(String password, String input) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return encrypt(password.substring(0, 16), input, false, false);
	}
	
	public static String encryptNoPadding(String password, String input) throws InvalidAlgorithmParameterException, InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return encrypt(password.substring(0, 16), input, false, true);
	}

	public static String generateSHA1(final String aInput, boolean returnLowerCase) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest mda = MessageDigest.getInstance("SHA-1");
		mda.update(aInput.getBytes("UTF-8"));
		byte []sha1hash = mda.digest();
		return toHex(sha1hash, returnLowerCase);        
	}

	/**
	 * Halves the length with integer division, so an odd trailing character is ignored, and a
	 * non-hex pair throws NumberFormatException. byteValue wraps values above 127, so "ff" parses
	 * to 255 and is stored as -1.
	 */
	public static byte[] toByte(final String aHexString) {
		final byte[] data = new byte[aHexString.length()/2];
		for (int i = 0; i < data.length; i++){
			String s = aHexString.substring(i*2, i*2 + 2);
			data[i] = Integer.valueOf(s, 16).byteValue();
		}
		return data;
	} 

	public static String toHex(byte[] aByteArray) {
		return toHex(aByteArray, false);
	}
	
	public static String toHex(byte[] aByteArray, boolean returnLowerCase) {
		if(aByteArray == null)
			return "";
		StringBuffer hexString = new StringBuffer(2*aByteArray.length); 
		for (int i = 0; i < aByteArray.length; ++i)
			appendHexByte(hexString, aByteArray[i], returnLowerCase);
		return hexString.toString();
	} 

	/**
	 * Both this method and encrypt convert between text and bytes with the platform default
	 * charset, through new String and getBytes().
	 */
	public static String decrypt(String password, String encryptedHex, boolean deriveKey, boolean noPadding) throws InvalidAlgorithmParameterException, InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyBytes = password.getBytes();
		if(deriveKey) {
			keyBytes = deriveAesKey(keyBytes);
		}
		return new String(aesDecryptCbc(keyBytes, AesCrypto.toByte(encryptedHex),noPadding));
	}

	public static String encrypt(String password, String input, boolean deriveKey, boolean noPadding) throws InvalidAlgorithmParameterException, InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyBytes = password.getBytes();
		if(deriveKey) {
			keyBytes = deriveAesKey(keyBytes);
		}
		// Only the no-padding path pads by hand, since NoPadding needs whole blocks; the other
		// path leaves padding to PKCS7.
		return toHex(aesEncryptCbc(keyBytes, noPadding ? padBytes(input.getBytes()) : input.getBytes(),noPadding));
	}

	/**
	 * Unlike the String overload, this one swallows NoSuchAlgorithmException and returns null when
	 * SHA-1 is unavailable.
	 */
	public static String generateSHA1(byte[] data, boolean returnLowerCase) {
    	MessageDigest md = null;
        String digestString = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        if(md != null) {
        	byte[] sha1Data = md.digest(data);
        	digestString = toHex(sha1Data, returnLowerCase);
        }
		return digestString;        
    }

}
