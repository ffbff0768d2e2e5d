package com.telvono.parkeasy_android;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telvono.parkeasy_android.enums.Url;

import org.junit.rules.ExternalResource;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * Each test's host: the backend replacement started before it and stopped after it, and the
 * MainActivity it started closed after it, as the app's static screen state needs before the next
 * test's start in the same process.
 */
public final class AppRule extends ExternalResource {

    private BackendServer backend;
    private final List<Activity> open = new ArrayList<>();

    public BackendServer backend() {
        return backend;
    }

    /** Starts the app as the launcher does (AppHost.startApp); it closes after the test. */
    public MainActivity startApp() {
        return closeAfter(AppHost.startApp());
    }

    public <T extends Activity> T closeAfter(T activity) {
        open.add(activity);
        return activity;
    }

    @Override
    protected void before() {
        backend = AppHost.start();
    }

    @Override
    protected void after() {
        for (Activity activity : open) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        backend.stop();
        System.clearProperty(Url.BASE_URL_PROPERTY);
    }
}
