/*
 * Checked exception for a failed decryption that keeps both a message and the underlying cause.
 */
package com.hd123.rumba.enc.decryptor;

/**
 * 解密失败。
 */
public class DecryptionException extends Exception {

  private static final long serialVersionUID = 1L;

  public DecryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
