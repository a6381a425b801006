/*
 * Encrypts and decrypts strings with the JCE "DES" cipher, using a key derived from the class's
 * key constant, and carries ciphertext as uppercase hex text. encrypt passes the input's bytes
 * through getRawKey and the private byte-level encrypt, then hex-encodes the result. decrypt
 * parses the hex back to bytes, deciphers them and builds a String. The string toHex and fromHex
 * do only the hex conversion.
 */
package com.ixlavio.android.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Crypto {
  private static final String AES_KEY = "";
  private static final String CRYPTO_ALGORITHM = "DES";

  public static String encrypt(String input) throws Exception {
    return toHex(encrypt(getRawKey(AES_KEY.getBytes()), input.getBytes()));
  }

  public static String decrypt(String cipherText) throws Exception {
    final byte[] result = decrypt(getRawKey(AES_KEY.getBytes()), toByte(cipherText));
    return new String(result);
  }

  /**
   * Wraps the seed in a DESKeySpec, which reads its first 8 bytes, and returns the encoded key
   * that the DES factory generates from it.
   */
  private static byte[] getRawKey(byte[] seed) throws Exception {
    SecretKeyFactory skf = SecretKeyFactory.getInstance(CRYPTO_ALGORITHM);
    DESKeySpec keySpec = new DESKeySpec(seed);
    skf.generateSecret(keySpec);

	return skf.generateSecret(keySpec).getEncoded();
  }

  private static byte[] encrypt(byte[] key, byte[] clear) throws Exception {
    SecretKeySpec secSpec = new SecretKeySpec(key, CRYPTO_ALGORITHM);
    Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHM);

    cipher.init(Cipher.ENCRYPT_MODE, secSpec);
    return cipher.doFinal(clear);
  }

  private static byte[] decrypt(byte[] key, byte[] encrypted) throws Exception {
    SecretKeySpec keySpec = new SecretKeySpec(key, CRYPTO_ALGORITHM);
	Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
    cipher.init(Cipher.DECRYPT_MODE, keySpec);
    return cipher.doFinal(encrypted);
  }

  private final static String HEX = "0123456789ABCDEF";

  public static String toHex(String txt) {
    return toHex(txt.getBytes());
  }
  public static String fromHex(String hex) {
    return new String(toByte(hex));
  }

  /**
   * Each character pair is parsed in base 16, so "4AFF" gives 0x4A and then 255, which byteValue
   * narrows to -1; an odd final character is dropped.
   */
  private static byte[] toByte(String hexString) {
    int len = hexString.length()/2;
    byte[] result = new byte[len];
    for (int i = 0; i < len; i++)
      result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
    return result;
  }

  private static String toHex(byte[] buf) {
    if (buf == null)
      return "";
    StringBuffer result = new StringBuffer(2*buf.length);
    for (int i = 0; i < buf.length; i++) {
      appendHex(result, buf[i]);
    }
    return result.toString();
  }
  private static void appendHex(StringBuffer sb, byte b) {
    // The mask removes sign extension: for b = -1, b>>4 is -1 and &0x0f gives 15, so the output is
    // "FF".
    sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
  }

}
