package com.branenex.model;

/**
 * Job state codes; they start at 1, so a zero value matches no state.
 */
public class JobStatus {
  // if job has been submitted but not started.
  public static final int Queued = 1;
  public static final int Running = 2;
  public static final int Paused = 3;
  public static final int Stopped = 4;
  public static final int Completed = 5;
  // job cancelled by user after it was queued.
  public static final int Cancelled = 6;
}
