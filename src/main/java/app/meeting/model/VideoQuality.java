/*
 * Four quality levels: DEFAULT, plus HIGH, MEDIUM and LOW.
 */
package app.meeting.model;

public enum VideoQuality {
  DEFAULT,
  HIGH,
  MEDIUM,
  LOW
}
