package ch.feller.zeptrion;

import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import ch.feller.common.AppStart;

/** The zeptrion variant's start: {@code mvn test -Dtest=ZeptrionAppStart}. */
@RunWith(ZeptrionTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZeptrionAppStart extends AppStart {
}
