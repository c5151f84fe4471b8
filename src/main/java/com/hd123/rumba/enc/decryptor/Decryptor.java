package com.hd123.rumba.enc.decryptor;

/**
 * 解密器。
 */
public interface Decryptor {

  /**
   * @param str
   *          待解密的值，可以为 null
   * @return 密文的明文；不是密文的值原样返回
   * @throws DecryptionException
   *           解密失败时抛出
   */
  String decrypt(String str) throws DecryptionException;
}
