/*
 * Supplies the decryption key from a configured string, optionally suffixed with the local host
 * name so each host gets a different key. Both setters must run before generateKey, which reads
 * the fields on each call.
 */
package com.hd123.rumba.enc.key;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 默认密钥生成器。不绑定环境时，密钥即 key 本身；绑定环境时，密钥为 key、“@”与本机主机名相连。
 */
public class DefaultKeyGenerator implements IsKeyGenerator {

  private String key;
  private boolean bindingEnvironment = false;

  /**
   * @param key
   *          指定密钥
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * @param bindingEnvironment
   *          是否绑定环境，即本机主机名
   */
  public void setBindingEnvironment(boolean bindingEnvironment) {
    this.bindingEnvironment = bindingEnvironment;
  }

  /**
   * @throws IllegalStateException
   *           未指定密钥，或取不到本机主机名时抛出
   */
  @Override
  public String generateKey() {
    // A missing key is only detected here, on each call, since setKey does no checking.
    if (key == null) {
      throw new IllegalStateException("No key is set.");
    }
    if (!bindingEnvironment) {
      return key;
    }

    try {
      // For example, key "k" on host "db1" yields "k@db1".
      return key + "@" + InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      throw new IllegalStateException(e);
    }
  }
}
