/*
 * Converts strings to and from hex AES-CBC ciphertext, and also provides gzip compression and
 * SHA-1 hex digests. The two-argument encrypt and decrypt methods cut the key string to its first
 * 16 characters and use its bytes directly as a 128-bit key. The four-argument forms can instead
 * stretch the key with PBKDF2. The no-padding variants fill the plaintext out to whole blocks with
 * padToBlock rather than using PKCS7. Both directions use the same fixed IV, so a given key and
 * plaintext always produce the same hex.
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
import java.security.spec.InvalidKeySpecException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	/**
	 * Runs 1000 PBKDF2 iterations for 128 bits, giving a 16-byte AES key, with the password taken
	 * from the key bytes decoded in the platform default charset; a rejected key spec is rethrown
	 * as InvalidKeyException.
	 */
	static byte[] deriveAesKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
		SecretKeyFactory kdf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");		// PBKDF2 salted with the key itself (the hex output carries no salt), so the derived key follows from the key alone
		try {
			return kdf.generateSecret(new PBEKeySpec(new String(key).toCharArray(), key, 1000, 128)).getEncoded();
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e);
		}
	}
	
	// Pads data with the byte 20 up to a multiple of the 16-byte block size
	private static byte[] padToBlock(byte[] data) {
		// Java's % keeps the sign of the dividend, so inputs longer than 16 bytes give a negative
		// value, and the next line adds 16 to any negative value by masking the sign bit. For
		// example, 20 bytes gives (16-20)%16 = -4, then -4+16 = 12, so padSize is 32. Five bytes
		// gives 11 and a padSize of 16, while 0 or 16 bytes get no padding.
		int extraBytes = (16 - data.length) % 16;
		extraBytes = extraBytes + ((extraBytes >> 31) & 16);
		int padSize = data.length + extraBytes;
		byte[] padded = new byte[padSize];
		for (int i = 0; i < padSize; i++) {
			if (i < data.length) {
				padded[i] = data[i];
			} else {
				padded[i] = 20;
			}				
		}
		return padded;
	}
	
	public static byte[] compress(String str) {
    	ByteArrayOutputStream obj = null;
    	GZIPOutputStream gzip = null;
    	
    	try {
    		obj = new ByteArrayOutputStream(str.length());
    		// Both constructors create a stream without sync flushing; the check exists because
    		// the two-argument form is only available from KitKat on.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        		gzip = new GZIPOutputStream(new BufferedOutputStream(obj), false);
        	} else {
        		gzip = new GZIPOutputStream(new BufferedOutputStream(obj));
        	}
    		byte[] strbuf = str.getBytes("UTF-8");
            gzip.write(strbuf, 0, strbuf.length);
    		// finish writes the gzip trailer into the BufferedOutputStream, and the flush then
    		// pushes the buffered bytes into obj; without the flush, toByteArray could return a
    		// truncated stream.
    		gzip.finish();
    		gzip.flush();
    		return obj.toByteArray();
    	} catch (Exception e) {
    		e.printStackTrace();
    		// On failure, callers get an empty array rather than an exception.
    		return new byte[0];
    	} finally {
    		if (gzip != null) {try {gzip.close();} catch (IOException ioe) {}};
    		if (obj != null) {try {obj.close();} catch (IOException ioe) {}};
    	}
    }
	
	public static String encrypt(String aesKey, String plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// A key shorter than 16 characters makes substring throw StringIndexOutOfBoundsException,
		// while 16 ASCII characters give the 16 bytes that AES-128 needs.
		return encrypt(aesKey.substring(0, 16), plainText, false, false);
	}
	
	public static String encryptNoPadding(String aesKey, String plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Decrypting this output with decryptNoPadding returns the text with its trailing bytes of
		// value 20 still attached.
		return encrypt(aesKey.substring(0, 16), plainText, false, true);
	}
	
	public static String encrypt(String aesKey, String plainText, boolean derive, boolean noPadding) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyBytes = aesKey.getBytes();
		byte[] key = derive ? deriveAesKey(keyBytes) : keyBytes;
		// Only the NoPadding cipher needs whole blocks up front; otherwise the cipher adds PKCS7
		// padding itself.
		byte[] plainBytes = (noPadding ? padToBlock(plainText.getBytes()) : plainText.getBytes());
		byte[] encrypted = encryptAes(key, plainBytes, noPadding);
		return toHex(encrypted);
	}

	public static String decrypt(String aesKey, String hexText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return decrypt(aesKey.substring(0, 16), hexText, false, false);
	}
	
	public static String decryptNoPadding(String aesKey, String hexText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return decrypt(aesKey.substring(0, 16), hexText, false, true);
	}
	
	public static String decrypt(String aesKey, String hexText, boolean derive, boolean noPadding) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyBytes = aesKey.getBytes();
		byte[] key = derive ? deriveAesKey(keyBytes) : keyBytes;
		// toByte parses pairs of hex digits in either case, so it accepts toHex output whether
		// upper or lower.
		byte[] encrypted = toByte(hexText);
		byte[] decrypted = decryptAes(key, encrypted, noPadding);
		// The bytes are turned into text with the platform default charset, matching the
		// getBytes() call in encrypt.
		return new String(decrypted);
	}
			
	private static byte[] encryptAes(byte[] key, byte[] plainText, boolean noPadding) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		IvParameterSpec iv = new IvParameterSpec("fedcba9876543210".getBytes());
		Cipher cipher = Cipher.getInstance(noPadding ? "AES/CBC/NoPadding" : "AES/CBC/PKCS7PADDING");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		return cipher.doFinal(plainText);		
	}
	
	private static byte[] decryptAes(byte[] key, byte[] encrypted, boolean noPadding) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		IvParameterSpec iv = new IvParameterSpec("fedcba9876543210".getBytes());
		Cipher cipher = Cipher.getInstance(noPadding ? "AES/CBC/NoPadding" : "AES/CBC/PKCS7PADDING");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		return cipher.doFinal(encrypted);
	}
	
	public static String generateSHA1(String input, boolean returnLowerCase) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest crypt = MessageDigest.getInstance("SHA-1");
		// Unlike the cipher methods, this hashes the UTF-8 bytes rather than the default charset.
		crypt.update(input.getBytes("UTF-8"));
		return CryptoUtil.toHex(crypt.digest(), returnLowerCase);
	}
	
	private static final String hexDigitsLower = "0123456789abcdef";
	private static final String hexDigitsUpper = "0123456789ABCDEF";
	private static void appendHexByte(StringBuffer sb, byte b, boolean returnLowerCase) {
		String hexDigits = returnLowerCase ? hexDigitsLower : hexDigitsUpper;
	    // Masking after the shift drops the sign extension of negative bytes: b = -1 (0xFF) shifts
	    // to -1, masks to 15 and prints 'f' or 'F'.
	    sb.append(hexDigits.charAt((b >> 4) & 0x0f));
	    sb.append(hexDigits.charAt(b & 0x0f));
	}
	
	public static byte[] toByte(String hex) {
		// An odd-length string loses its last character, and a pair that is not hex throws
		// NumberFormatException. For example, Integer.valueOf("ff", 16) is 255, which byteValue
		// wraps to -1.
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < bytes.length; i++) {
			bytes[i] = Integer.valueOf(hex.substring(i * 2, (i * 2) + 2), 16).byteValue();
		}
		return bytes;
	}
	
	public static String toHex(byte[] data) {
		return toHex(data, false);
	}
	    
	public static String toHex(byte[] data, boolean returnLowerCase) {	        		
		// Null input yields an empty string rather than an exception.
		if (data == null)
			return "";
		StringBuffer sb = new StringBuffer(2 * data.length);
		for(int i = 0; i < data.length; i++) {
			appendHexByte(sb, data[i], returnLowerCase);
		}
		return sb.toString();
	}
	
	/**
	 * Unlike the String overload, this one returns null instead of throwing when SHA-1 is
	 * unavailable.
	 */
	public static String generateSHA1(byte[] input, boolean returnLowerCase) {
    	String hashtext = null;
    	MessageDigest crypt;
    	try {
    		crypt = MessageDigest.getInstance("SHA-1");
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    		crypt = null;
    	}
    	
    	if (crypt != null) {
    		crypt.update(input);
    		byte[] hash = crypt.digest();
    		hashtext = toHex(hash, returnLowerCase);
    	}
    	return hashtext;
    }
}
