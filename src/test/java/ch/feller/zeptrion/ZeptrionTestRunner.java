package ch.feller.zeptrion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test on the zeptrion variant: its manifest (package ch.feller.zeptrion, ZeptrionApplication)
 * and its resource APK, instead of the KNX app's that test_config.properties names.
 */
public class ZeptrionTestRunner extends RobolectricTestRunner {

  public ZeptrionTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected Properties getBuildSystemApiProperties() {
    Properties properties = new Properties();
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("zeptrion_test_config.properties")) {
      properties.load(in);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return properties;
  }
}
