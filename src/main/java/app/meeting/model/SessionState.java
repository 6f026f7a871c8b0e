/*
 * Six session states, from UNKNOWN and INITIALIZING through CLOSED.
 */
package app.meeting.model;

public enum SessionState {
  UNKNOWN,
  INITIALIZING,
  RUNNING,
  ENDING,
  ERROR,
  CLOSED
}
