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
   * Checks the monitor now and every period until the future is done; once the monitor is
   * canceled, the future ends with an InterruptedException as its cause (a CancellationException
   * would escape the callers' get).
   */
  public void checkMonitorCanceled(IProgressMonitor monitor, CompletableFuture<?> future, long periodMillis) {
    final Runnable check = () -> {
      if (monitor.isCanceled()) {
        future.completeExceptionally(new InterruptedException("Canceled"));
      }
    };
    check.run();
    final ScheduledFuture<?> checking = scheduler.scheduleAtFixedRate(check, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    future.whenComplete((result, cause) -> checking.cancel(false));
  }
}
