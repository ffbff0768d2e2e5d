package com.telvono.parkeasy_android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, as Android starts each run of the app in a new process:
 * the app's process-wide singletons (signed-in user, fragments, database helpers) start empty.
 */
public class NewProcessTestRunner extends RobolectricTestRunner {

    public NewProcessTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + method.getName())
                .build();
    }
}
