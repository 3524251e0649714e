package org.fendarel.startfx.forex.club.trading.app;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app's tests under Robolectric, with the manifest, resources and SDK that the build
 * configures (com/android/tools/test_config.properties and robolectric.properties).
 */
public class FXRobolectricTestRunner extends RobolectricTestRunner {

    public FXRobolectricTestRunner(Class<?> testClass) throws InitializationError {
        // Adds no behaviour of its own; the configuration files named above drive the run.
        super(testClass);
    }

}
