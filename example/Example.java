/*
 * Command-line demo that builds a Spring context from an XML file path and prints every String
 * bean as name = value.
 */
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 示例：载入 Spring XML 上下文（第一个参数，默认 example/context.xml），打印其中每个 String bean。
 */
public class Example {

  public static void main(String[] args) {
    String file = args.length > 0 ? args[0] : "example/context.xml";
    // Try-with-resources closes the context once all beans are printed.
    try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(file)) {
      context.getBeansOfType(String.class).forEach((name, value) -> System.out.println(name + " = " + value));
    }
  }
}
