/*
 * Runs the tests under Robolectric with one change to class loading: packages under
 * org.apache.http. are not acquired by the sandbox loader, so the test classpath's own classes are
 * used for them.
 */
package com.obtarel.west.lcd.sdk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from httpclient rather than android-all's old copies.
 */
public class LcdTestRunner extends RobolectricTestRunner {

    public LcdTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
