package org.example.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the example game with the commands of the system property "start", separated
 * by ';'. Run with
 * <pre>
 *   mvn -B test -Dtest=Start -Dstart="init; screen; tap m4399_ope_id_ok"
 * </pre>
 * ("help" lists the commands).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {
    @Test
    public void start() {
        new Player().run(System.getProperty("start", "help").split(";"));
    }
}
