package com.telrania.freevpn;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MyApplication initializes WorkManager, which may happen once a process, while Robolectric makes
 * a new application for every test: before each one, the last test's WorkManager is drained,
 * closed and forgotten.
 */
public class WorkManagerReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field delegated = WorkManagerImpl.class.getDeclaredField("sDelegatedInstance");
            Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            delegated.setAccessible(true);
            instance.setAccessible(true);
            WorkManagerImpl old = (WorkManagerImpl) delegated.get(null);
            if (old != null) {
                CountDownLatch drained = new CountDownLatch(1);
                old.getWorkTaskExecutor().executeOnTaskThread(drained::countDown);
                drained.await(10, TimeUnit.SECONDS);
                old.getWorkDatabase().close();
            }
            delegated.set(null, null);
            instance.set(null, null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
