package com.norrato.cribbage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Android's cipher provider (AES/CBC/PKCS7PADDING), as on a device. */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {
    private static final String KEY = "PLACEHOLDER_KEY1";   // the key the home screen saves passwords with

    @Test
    public void encryptionHexAndSha1RoundTrip() throws Exception {
        String saved = CryptoUtil.encrypt(KEY, "s3cret");
        assertTrue(saved, saved.matches("[0-9A-F]{32}"));   // one AES block as upper-case hex
        assertEquals("s3cret", CryptoUtil.decrypt(KEY, saved));
        // the older format pads with byte 20, which the reader's trim() removes
        assertEquals("s3cret", CryptoUtil.decryptNoPadding(KEY, CryptoUtil.encryptNoPadding(KEY, "s3cret")).trim());

        // a key derived from the key decrypts what it encrypted
        assertEquals("s3cret", CryptoUtil.decrypt(KEY, CryptoUtil.encrypt(KEY, "s3cret", true, false), true, false));
        assertEquals("s3cret", AesCrypto.decrypt(KEY, AesCrypto.encrypt(KEY, "s3cret", true, false), true, false));

        byte[] bytes = {0, 15, -1, -128, 127};
        assertEquals("000FFF807F", CryptoUtil.toHex(bytes));
        assertEquals("000fff807f", CryptoUtil.toHex(bytes, true));
        assertArrayEquals(bytes, CryptoUtil.toByte("000fff807f"));
        // the FIPS 180 example "abc"
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptoUtil.generateSHA1("abc", true));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", CryptoUtil.generateSHA1("abc".getBytes(), false));
    }
}
