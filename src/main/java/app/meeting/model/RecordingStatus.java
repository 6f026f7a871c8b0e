/*
 * Four recording stages: initiating, running, paused and stopped.
 */
package app.meeting.model;

public enum RecordingStatus {
  INITIATING,
  RUNNING,
  PAUSED,
  STOPPED
}
