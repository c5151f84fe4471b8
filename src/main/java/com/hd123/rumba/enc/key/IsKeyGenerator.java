package com.hd123.rumba.enc.key;

/**
 * 密钥生成器。
 */
public interface IsKeyGenerator {

  /**
   * @return 用于解密的密钥
   */
  String generateKey();
}
