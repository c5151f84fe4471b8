/*
 * Tests the Spring configurer that replaces ENC(...) strings in bean definitions, and also uses
 * the decryptor and key generator directly. Each test builds an unrefreshed context with the
 * helper, holding configurer properties and String beans s0, s1 and so on. It then refreshes the
 * context and checks the bean values. The helper enc produces ciphertext that DefaultDecryptor
 * accepts. The tests cover precedence among key, keyGenerator and decryptor, host binding,
 * placeholders, aliases, embedded values and failures.
 */
package com.hd123.rumba.enc.spring;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

import com.hd123.rumba.enc.decryptor.DecryptionException;
import com.hd123.rumba.enc.decryptor.Decryptor;
import com.hd123.rumba.enc.decryptor.DefaultDecryptor;
import com.hd123.rumba.enc.key.DefaultKeyGenerator;
import com.hd123.rumba.enc.key.IsKeyGenerator;

public class DecryptorConfigurerTest {

  // Encrypts as the README's openssl recipe does.
  private static String enc(String plain, String key) throws Exception {
    // Uses the same key derivation as DefaultDecryptor, the first 16 bytes of the SHA-256 of the
    // key's UTF-8 bytes, so the values round-trip through it.
    byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8)), 16);
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
    return "ENC(" + Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(UTF_8))) + ")";
  }

  // A context declaring the configurer with these properties, then String beans s0, s1, ...
  private static GenericApplicationContext context(Map<String, Object> properties, String... values) {
    // The context is returned unrefreshed, so callers can still add post-processors or aliases
    // before refresh.
    var context = new GenericApplicationContext();
    BeanDefinitionBuilder configurer = BeanDefinitionBuilder.genericBeanDefinition(DecryptorConfigurer.class);
    // Each map entry becomes a bean property of the configurer, so its keys must match the
    // configurer's property names.
    properties.forEach(configurer::addPropertyValue);
    context.registerBeanDefinition("configurer", configurer.getBeanDefinition());
    for (int i = 0; i < values.length; i++) {
      // The value is passed as a constructor argument, so each bean is a String equal to
      // values[i].
      context.registerBean("s" + i, String.class, values[i]);
    }
    return context;
  }

  @Test
  public void key() throws Exception {
    var context = context(Map.of("key", "k"), enc("a", "k"), "plain");
    context.refresh();
    assertEquals("a", context.getBean("s0"));
    assertEquals("plain", context.getBean("s1"));
  }

  @Test
  public void bindingEnvironment() throws Exception {
    // The generated key becomes "k@" plus the host name, so only s0 was encrypted with the key
    // that will be used.
    var context = context(Map.of("key", "k", "bindingEnvironment", true),
        enc("a", "k@" + InetAddress.getLocalHost().getHostName()), enc("b", "k"));
    context.refresh();
    assertEquals("a", context.getBean("s0"));
    // s1 was encrypted with plain "k" and cannot be decrypted under the host-bound key, and the
    // test expects it to stay as its ciphertext.
    assertEquals(enc("b", "k"), context.getBean("s1"));
  }

  @Test
  public void keyGeneratorWinsOverKey() throws Exception {
    IsKeyGenerator generator = () -> "g";
    // Both are set, and only a value encrypted with "g" decrypts, so the generator's key must be
    // the one used.
    var context = context(Map.of("key", "k", "keyGenerator", generator), enc("a", "g"));
    context.refresh();
    assertEquals("a", context.getBean("s0"));
  }

  @Test
  public void decryptorWinsOverKeyGenerator() throws Exception {
    IsKeyGenerator generator = () -> "k";
    // This decryptor maps any ENC( value to "own", so seeing "own" proves it replaced the default
    // decryptor built from the generator.
    Decryptor decryptor = str -> str.startsWith("ENC(") ? "own" : str;
    var context = context(Map.of("keyGenerator", generator, "decryptor", decryptor), enc("a", "k"));
    context.refresh();
    assertEquals("own", context.getBean("s0"));
  }

  @Test
  public void placeholdersAliasesAndEmbeddedValues() throws Exception {
    // s0 holds a placeholder whose property is ciphertext, so the check on s0 needs both
    // configurers to act on the same value.
    var context = context(Map.of("key", "k"), "${p}");
    var placeholders = new PropertySourcesPlaceholderConfigurer();
    var properties = new Properties();
    properties.setProperty("p", enc("a", "k"));
    placeholders.setProperties(properties);
    context.addBeanFactoryPostProcessor(placeholders);
    // The alias name itself is ciphertext, so getBean("alias") below only works if alias names are
    // decrypted as well.
    context.registerAlias("s0", enc("alias", "k"));
    context.refresh();
    assertEquals("a", context.getBean("s0"));
    assertEquals("a", context.getBean("alias"));
    // What @Value resolves through.
    assertEquals("b", context.getBeanFactory().resolveEmbeddedValue(enc("b", "k")));
  }

  @Test
  public void badValueIsKeptButOwnDecryptorFailureStops() throws Exception {
    var context = context(Map.of(), enc("a", "k"));
    context.refresh();
    // With no key configured, the encrypted value is expected to be kept as is rather than fail
    // the refresh.
    assertEquals(enc("a", "k"), context.getBean("s0"));

    Decryptor failing = str -> {
      throw new IllegalStateException(str);
    };
    // The configurer's own key looks encrypted as well, and must not reach the decryptor.
    var failed = context(Map.of("key", "ENC(k)", "decryptor", failing), "ENC(x)");
    // A throwing custom decryptor is expected to abort the refresh, with the exception naming the
    // affected bean and wrapping the original exception.
    var ex = assertThrows(BeanDefinitionStoreException.class, failed::refresh);
    assertEquals("s0", ex.getBeanName());
    assertEquals(IllegalStateException.class, ex.getCause().getClass());
  }

  @Test
  public void directUse() throws Exception {
    var generator = new DefaultKeyGenerator();
    generator.setKey("k");
    var decryptor = new DefaultDecryptor(generator);
    assertEquals("a", decryptor.decrypt(enc("a", "k")));
    // Without the closing parenthesis the value is not treated as ciphertext and comes back
    // unchanged.
    assertEquals("ENC(x", decryptor.decrypt("ENC(x"));
    assertNull(decryptor.decrypt(null));
    // Invalid Base64 and a wrong key both surface as DecryptionException.
    assertThrows(DecryptionException.class, () -> decryptor.decrypt("ENC(not base64!)"));
    assertThrows(DecryptionException.class, () -> decryptor.decrypt(enc("a", "other")));
  }
}
