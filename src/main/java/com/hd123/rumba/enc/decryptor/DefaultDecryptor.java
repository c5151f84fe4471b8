package com.hd123.rumba.enc.decryptor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.hd123.rumba.enc.key.IsKeyGenerator;

/**
 * 默认解密器。密文形如 <code>ENC(Base64)</code>，Base64 是明文 UTF-8 字节经 AES/ECB/PKCS5Padding
 * 加密的结果，AES 密钥取密钥生成器所给密钥的 UTF-8 字节的 SHA-256 摘要的前 16 字节。
 */
public class DefaultDecryptor implements Decryptor {

  private IsKeyGenerator keyGenerator;

  /**
   * @param keyGenerator
   *          密钥生成器，每次解密时向它取密钥
   */
  public DefaultDecryptor(IsKeyGenerator keyGenerator) {
    this.keyGenerator = keyGenerator;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String decrypt(String str) throws DecryptionException {
    if (str == null || !str.startsWith("ENC(") || !str.endsWith(")")) {
      return str;
    }

    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(
          keyGenerator.generateKey().getBytes(StandardCharsets.UTF_8));
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
      byte[] encrypted = Base64.getDecoder().decode(str.substring(4, str.length() - 1));
      return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // Covers bad Base64, a wrong key or bad padding, and a failing key generator.
      throw new DecryptionException("Cannot decrypt " + str, e);
    }
  }
}
