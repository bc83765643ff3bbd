/*
 * Performs a Diffie-Hellman key agreement over a fixed modulus and turns the agreed value into an
 * AES key for encrypting and decrypting byte arrays. The constructor picks a private exponent and
 * computes the matching public value, which publicKeyArray exports for the peer. deriveSharedKey
 * takes the peer's public bytes, computes the shared secret, hashes it with SHA-256 and prepares
 * the key, IV and cipher. encrypt and decrypt depend on that state, so deriveSharedKey must run
 * first, or the cipher field is still null.
 */
package de.telbelix.client.photon;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DiffieHellmanCryptoProvider {
	
	protected static final byte EncryptionParameters = 1;

	private static final String OakleyGenerator = "22";

	/**
	 * The generator text is parsed as a base-10 integer.
	 */
	private static final BigInteger PrimeRoot = new BigInteger(OakleyGenerator, 10);
	private static final BigInteger Prime = new BigInteger(OakleyGroups.OakleyPrime768);

	private BigInteger privateKey;
	private BigInteger publicKey;
	private BigInteger sharedKey;
	private byte[] sharedKeyArray;

    private SecretKeySpec skeySpec;
    private IvParameterSpec ivSpec;
    
    private Cipher cipher;

	public DiffieHellmanCryptoProvider() {
		// The private exponent is a 160-bit probable prime rather than an arbitrary random number.
		this.privateKey = this.GenerateRandomSecret(160);
		this.publicKey = calculatePublicKey();
	}
	
	private BigInteger GenerateRandomSecret(int numBits){
	    BigInteger rest = Prime.subtract(BigInteger.ONE);
	    
	    BigInteger resultPlusTwo = null;
	    // Retries until the candidate lies strictly between zero and Prime - 1.
	    while ((resultPlusTwo == null) || (resultPlusTwo.compareTo(BigInteger.ZERO) == 0) || (resultPlusTwo.compareTo(rest) >= 0)) {
	        resultPlusTwo = BigInteger.probablePrime(numBits, new SecureRandom());
	    }
	    return resultPlusTwo;
	}

	private BigInteger calculatePublicKey() {
	    // Public value is PrimeRoot raised to privateKey, mod Prime.
	    return PrimeRoot.modPow(this.privateKey, Prime);
	}
	
	private BigInteger calculateSharedKey(BigInteger a){
		// Raising the peer's public value to our private exponent gives the same result the peer
		// gets from ours.
		return a.modPow(this.privateKey, Prime);
	}

	public void deriveSharedKey(byte[] othersPublic) {
		
		try {
		    // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a set top bit does
		    // not make the value negative.
		    BigInteger bigInt = new BigInteger(1, othersPublic);
			this.sharedKey = calculateSharedKey(bigInt);

		    this.sharedKeyArray = this.sharedKey.toByteArray();
		    
		    // drop the leading sign byte
		    if(this.sharedKeyArray[0] == 0){
		        byte[] tmp = new byte[sharedKeyArray.length - 1];
		        System.arraycopy(sharedKeyArray, 1, tmp, 0, tmp.length);
		        sharedKeyArray = tmp;
		    }

			MessageDigest sha256 = MessageDigest.getInstance("SHA256");
			
			// The 32-byte digest is used directly as the key, giving AES-256.
			byte[] keyHash = sha256.digest(sharedKeyArray);
		    
            this.skeySpec = new SecretKeySpec(keyHash, "AES");
            // The IV is 16 bytes, the AES block size, and the same IV serves every message.
            this.ivSpec = new IvParameterSpec(new byte[16]);

            this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        } 
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}  
		catch (NoSuchPaddingException e) {
            throw new IllegalStateException(e);
        }

	}

	public byte[] encrypt(byte[] data) {
		try {
			// Re-initialising on every call resets the cipher, so each message is encrypted on its
			// own with the same key and IV.
			this.cipher.init(Cipher.ENCRYPT_MODE, this.skeySpec, this.ivSpec);
			return this.cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (IllegalBlockSizeException e) {
			throw new IllegalStateException(e);
		} catch (BadPaddingException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] decrypt(byte[] data) {
		return decrypt(data, 0, data.length);
	}
	
	public byte[] decrypt(byte[] data, int offset, int length) {
		try {
			// Any failure here is printed and the method returns null instead of throwing, so
			// callers must check for null.
			this.cipher.init(Cipher.DECRYPT_MODE, this.skeySpec, this.ivSpec);
			return this.cipher.doFinal(data, offset, length);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * The bytes are in two's-complement form and may start with a zero sign byte.
	 */
	public Byte[] publicKeyArray() {
	    if (this.publicKey == null)
	        return null;
	    
	    byte[] bytes = this.publicKey.toByteArray();
	    Byte[] parsed = new Byte[bytes.length];
	    for (int i=0; i<bytes.length; i++) {
	        parsed[i] = Byte.valueOf(bytes[i]);
	    }
	    return parsed;
	}

	protected void setPrivateKey(BigInteger key)
	{
	    this.privateKey = key;
	    // The public value is recomputed so that it matches the new private key.
	    this.publicKey = this.calculatePublicKey();
	}
	
	protected void setKeys(BigInteger aPrivateKey, BigInteger aPublicKey)
	{
	    this.privateKey = aPrivateKey;
	    // No check is made here that the two values belong together.
	    this.publicKey = aPublicKey;
	}
	
	@Override
	public String toString() {
	    return String.format("privateKey: %d\npublicKey: %d\nsharedKey: %d\nsharedKey: %s\nalgorithm: %s",
	            this.privateKey,
	            this.publicKey == null?0:this.publicKey,
	            this.sharedKeyArray == null? 0:new BigInteger(this.sharedKeyArray),
	            this.sharedKeyArray == null? "":SupportClass.ByteArrayToString(this.sharedKeyArray),
                this.cipher == null? "":this.cipher.getAlgorithm());
	}
}
