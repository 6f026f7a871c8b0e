/*
 * Two session end reasons: a single user or an inactive host.
 */
package app.meeting.model;

public enum SessionEndReason {
  SINGLE_USER,
  HOST_INACTIVE
}
