/*
 * Runs a background loop that blocks on a WatchService for the watched file's parent directory,
 * passing create and modify events whose name matches the file to the subclass callback.
 * Interrupting the thread from getThread ends the loop quietly; an invalid key or I/O failure ends
 * it with an exception.
 */
package com.talsatra.dl.core.io;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches a single file for creation or modification by registering its
 * parent directory with a {@link java.nio.file.WatchService}. Changes are
 * reported through {@link #onChange(File)} on a background thread.
 */
public abstract class FileWatcher {

  private final File fileToWatch;
  private Thread thread;

  public FileWatcher(final File fileToWatch) {
    this.fileToWatch = Preconditions.checkNotNull(fileToWatch);
  }

  public void start() {
    // Each call starts a new thread and overwrites this reference, so getThread returns only the
    // latest one.
    thread = new Thread(new FileWatcherRunnable(), "FileWatcher -- " + fileToWatch.getAbsolutePath());
    thread.start();
  }

  @VisibleForTesting
  Thread getThread() {
    return thread;
  }

  protected abstract void onChange(final File file);

  private class FileWatcherRunnable implements Runnable {
    @Override
    public void run() {
      // WatchService registers directories, not files; getAbsoluteFile gives a bare name like
      // "app.conf" a parent.
      final Path path = Paths.get(fileToWatch.getAbsoluteFile().getParent());
      try (final WatchService watchService = path.getFileSystem().newWatchService()) {
        path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        while (true) {
          final WatchKey watchKey;
          try {
            watchKey = watchService.take();
          } catch (final InterruptedException e) {
            // Restores the interrupt flag before returning.
            Thread.currentThread().interrupt();
            return;
          }
          for (final WatchEvent<?> event : watchKey.pollEvents()) {
            // Overflow events carry no file name and signal lost events, so they are skipped.
            if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
              continue;
            }
            final Path newFile = (Path) event.context();
            // The context is relative to the watched directory, so it equals the bare file name.
            if (newFile.toString().equals(fileToWatch.getName())) {
              onChange(fileToWatch);
            }
          }
          // Without reset the key delivers no further events; false means the directory is no
          // longer watchable.
          if (!watchKey.reset()) {
            throw new IllegalStateException("The watch key is no longer valid. " + fileToWatch.getName()
                + " will not be watched for updates.");
          }
        }
      } catch (final IOException e) {
        throw new IllegalStateException("An unexpected error occurred. " + fileToWatch.getName()
              + " will not be watched for updates.", e);
      }
    }
  }
}
