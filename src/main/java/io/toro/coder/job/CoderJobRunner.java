package io.toro.coder.job;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;

public class CoderJobRunner {

  private static final CoderJobRunner INSTANCE = new CoderJobRunner();

  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
    final Thread thread = new Thread(task, "coder-job-runner");
    thread.setDaemon(true);
    return thread;
  });

  public static CoderJobRunner getInstance() {
    return INSTANCE;
  }

  /**
   * Checks the monitor every period until the future is done; once the monitor is canceled, the
   * future ends with an InterruptedException as its cause (a CancellationException would escape
   * the callers' get).
   */
  public void checkMonitorCanceled(IProgressMonitor monitor, CompletableFuture<?> future, long periodMillis) {
    final ScheduledFuture<?> check = scheduler.scheduleAtFixedRate(() -> {
      if (monitor.isCanceled()) {
        future.completeExceptionally(new InterruptedException("Canceled"));
      }
    }, 0, periodMillis, TimeUnit.MILLISECONDS);
    future.whenComplete((result, cause) -> check.cancel(false));
  }
}
