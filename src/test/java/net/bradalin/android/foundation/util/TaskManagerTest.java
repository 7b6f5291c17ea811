/*
 * Checks the callbacks of BradalinTask when tasks run through a TaskManager. Each task blocks in
 * doWork on its own latch, so the test can start several tasks and then either release them
 * directly or cancel them through the manager first. onSuccess records the thread it ran on, and
 * onError records the exception message. The calls list therefore shows whether each callback ran,
 * and where.
 */
package net.bradalin.android.foundation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.bradalin.android.StandInApp;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    private final TaskManager tasks = new TaskManager();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private class Task extends BradalinTask<String, String> {
        /**
         * Holds doWork until the test counts down, so a cancel can happen while both tasks are
         * still working.
         */
        final CountDownLatch release = new CountDownLatch(1);

        Task() {
            super(tasks);
        }

        @Override
        protected String doWork(String... params) throws Exception {
            release.await();
            // A null parameter takes the failure path, so onError receives the message "no value".
            if (params[0] == null) {
                throw new IllegalArgumentException("no value");
            }
            return params[0];
        }

        @Override
        protected void onSuccess(String result) {
            calls.add(result + " on " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker"));
        }

        @Override
        protected void onError(Exception e) {
            calls.add("error " + e.getMessage());
        }
    }

    @Test
    public void callbacksComeOnTheMainThread() throws Exception {
        Task ok = tasks.add(new Task());
        Task failing = tasks.add(new Task());
        ok.execute("done");
        // The cast makes Java pass an array with one null element; a bare null would pass a null
        // array, and params[0] would throw a different exception.
        failing.execute((String) null);
        ok.release.countDown();
        failing.release.countDown();

        StandInApp.await(() -> calls.size() == 2);
        assertTrue(calls.contains("done on main"));
        assertTrue(calls.contains("error no value"));
    }

    @Test
    public void cancelStopsEveryCallback() throws Exception {
        Task first = tasks.add(new Task());
        Task second = tasks.add(new Task());
        first.execute("a");
        second.execute((String) null);

        tasks.cancel();
        first.release.countDown();
        second.release.countDown();
        // The pause lets both released doWork calls return; idling the main looper then runs any
        // callbacks they posted, so any callback that the cancel failed to stop would show up in
        // calls.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(first.isCancelled() && second.isCancelled());
        assertEquals(0, calls.size());
    }
}
