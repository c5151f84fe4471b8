/*
 * Decrypts the string values held in a Spring bean factory's bean definitions before any bean is
 * created. When postProcessBeanFactory runs, it uses the configured Decryptor, or else builds a
 * DefaultDecryptor from the configured key generator, or else from a DefaultKeyGenerator fed with
 * key and bindingEnvironment. So every setter must be called before post-processing. One resolver
 * wraps that decryptor; it is applied to each bean definition except this configurer's own, then
 * to aliases, and it is registered for embedded values.
 */
package com.hd123.rumba.enc.spring;

import com.hd123.rumba.enc.decryptor.DecryptionException;
import com.hd123.rumba.enc.decryptor.Decryptor;
import com.hd123.rumba.enc.decryptor.DefaultDecryptor;
import com.hd123.rumba.enc.key.DefaultKeyGenerator;
import com.hd123.rumba.enc.key.IsKeyGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.util.StringValueResolver;

/**
 * {@link DecryptorConfigurer} 使用 {@link StringValueResolver} 解密 {@link BeanDefinition} 中的值。
 */
public class DecryptorConfigurer implements BeanFactoryPostProcessor, BeanNameAware, BeanFactoryAware,
    PriorityOrdered {

  private static final Logger logger = LoggerFactory.getLogger(DecryptorConfigurer.class);

  private BeanFactory beanFactory;
  private String beanName;
  /**
   * Because the class implements PriorityOrdered, Spring runs it among the priority-ordered
   * post-processors; this value only orders it within that group.
   */
  private int order = Ordered.LOWEST_PRECEDENCE;
  private String key;
  private boolean bindingEnvironment = false;
  /**
   * Optional; when null, ensureKeyGenerator builds a DefaultKeyGenerator from key and
   * bindingEnvironment.
   */
  private IsKeyGenerator keyGenerator;
  /**
   * Optional; when set, it takes precedence over keyGenerator, key and bindingEnvironment, which
   * are then ignored.
   */
  private Decryptor decryptor;

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
    this.beanFactory = beanFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBeanName(String name) {
    this.beanName = name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getOrder() {
    return order;
  }

  /**
   * @param order
   *          排序值
   */
  public void setOrder(int order) {
    this.order = order;
  }

  /**
   * @return 密钥
   */
  public String getKey() {
    return key;
  }

  /**
   * @param key
   *          指定密钥。具体采用的密钥还取决于 {@link #setBindingEnvironment(boolean)} bindingEnvironment
   *          {@link #setKeyGenerator(IsKeyGenerator) keyGenerator} 的配置。
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * @return 是否解密绑定环境
   */
  public boolean isBindingEnvironment() {
    return bindingEnvironment;
  }

  /**
   * @param bindingEnvironment
   *          系统是否以解密绑定环境。如果指定 <code>true</code>
   *          ，则密钥将取决于环境，并且以{@link #getKey() key}指定的密钥会作为因子混合在其中，所以在创建密文时，必须使用相同的 key 和 environment
   *          创建。否则，密钥即是 {@link #getKey() key} 本身
   */
  public void setBindingEnvironment(boolean bindingEnvironment) {
    this.bindingEnvironment = bindingEnvironment;
  }

  /**
   * @return 密钥生成器
   */
  public IsKeyGenerator getKeyGenerator() {
    return keyGenerator;
  }

  /**
   * @param keyGenerator
   *          指定用于解密的密钥生成器。一般无需指定
   */
  public void setKeyGenerator(IsKeyGenerator keyGenerator) {
    this.keyGenerator = keyGenerator;
  }

  /**
   * @return 解密器
   */
  public Decryptor getDecryptor() {
    return decryptor;
  }

  /**
   * @param decryptor
   *          指定用于解密的解密器。一般无需指定
   */
  public void setDecryptor(Decryptor decryptor) {
    this.decryptor = decryptor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactoryToProcess)
      throws BeansException {
    // The fallback decryptor is created per call and is not stored back into the field, so
    // getDecryptor still returns null afterwards.
    Decryptor decryptor = ensureDecryptor();
    StringValueResolver valueResolver = new DecryptingStringValueResolver(decryptor);
    BeanDefinitionVisitor visitor = new BeanDefinitionVisitor(valueResolver);
    String[] beanNames = beanFactoryToProcess.getBeanDefinitionNames();
    for (String beanName : beanNames) {
      // Only this configurer's own definition is skipped, and only in the factory it was
      // registered in, so its key value is not passed through decryption; a bean with the same
      // name in another factory is still visited.
      if (beanName.equals(this.beanName) && beanFactoryToProcess.equals(this.beanFactory)) {
        continue;
      }

      BeanDefinition bd = beanFactoryToProcess.getBeanDefinition(beanName);
      try {
        visitor.visitBeanDefinition(bd);
      } catch (Exception ex) {
        // Any failure while visiting a definition is reported with that definition's resource and
        // bean name, and kept as the cause.
        throw new BeanDefinitionStoreException(bd.getResourceDescription(), beanName, ex.getMessage(),
            ex);
      }
    }

    // Alias names and targets go through the same resolver, so aliases can be stored encrypted as
    // well.
    beanFactoryToProcess.resolveAliases(valueResolver);
    // Registering the resolver lets values Spring resolves later as embedded values also pass
    // through decryption.
    beanFactoryToProcess.addEmbeddedValueResolver(valueResolver);
  }

  private Decryptor ensureDecryptor() {
    if (decryptor != null) {
      return decryptor;
    }

    return new DefaultDecryptor(ensureKeyGenerator());
  }

  private IsKeyGenerator ensureKeyGenerator() {
    if (keyGenerator != null) {
      return keyGenerator;
    }

    // Reads key and bindingEnvironment at the moment of processing, so later changes to them have
    // no effect on this run.
    DefaultKeyGenerator dkg = new DefaultKeyGenerator();
    dkg.setKey(key);
    dkg.setBindingEnvironment(bindingEnvironment);
    return dkg;
  }

  /**
   * Inner class so it can use the outer logger.
   */
  private class DecryptingStringValueResolver implements StringValueResolver {

    private Decryptor decryptor;

    public DecryptingStringValueResolver(Decryptor decryptor) {
      // Checked only when JVM assertions are enabled; otherwise a null decryptor fails later on
      // the first resolveStringValue call.
      assert (decryptor != null);
      this.decryptor = decryptor;
    }

    @Override
    public String resolveStringValue(String str) {
      try {
        return decryptor.decrypt(str);
      } catch (DecryptionException e) {
        // A DecryptionException is logged and the input is returned unchanged, so values that
        // cannot be decrypted stay as written. Other exceptions escape, and during the definition
        // visit they are wrapped in a BeanDefinitionStoreException.
        logger.error("", e);
        return str;
      }
    }
  }
}
