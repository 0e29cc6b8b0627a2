/*
 * Checks that FileWatcher reports writes to its file, both in a temporary folder and by bare name,
 * and that its thread ends on interrupt.
 */
package com.talsatra.dl.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWatcherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void noticesChange() throws Exception {
        assertNoticed(new File(tmp.getRoot(), "watched.txt"));
        // A bare file name is watched in the working directory.
        File relative = new File("watched-" + System.nanoTime() + ".txt");
        try {
            assertNoticed(relative);
        } finally {
            // The relative file lies outside the temporary folder, so it is removed here.
            Files.deleteIfExists(relative.toPath());
        }
    }

    private void assertNoticed(File file) throws Exception {
        CountDownLatch changed = new CountDownLatch(1);
        File[] seen = new File[1];
        FileWatcher watcher = new FileWatcher(file) {
            @Override protected void onChange(File f) { seen[0] = f; changed.countDown(); }
        };
        watcher.start();
        try {
            // The watcher registers asynchronously, so keep writing until it reports.
            for (int i = 0; i < 100 && !changed.await(100, TimeUnit.MILLISECONDS); i++) {
                // Rewrites the file with new content on each pass until a change is seen, up to
                // 100 times.
                Files.write(file.toPath(), ("v" + i).getBytes());
            }
            assertEquals(0, changed.getCount());
            // The callback receives a File equal to the one given to the constructor.
            assertEquals(file, seen[0]);
        } finally {
            // Interrupting the watcher thread stops it; the join waits up to five seconds before
            // the liveness check.
            watcher.getThread().interrupt();
            watcher.getThread().join(5000);
        }
        assertFalse(watcher.getThread().isAlive());
    }
}
