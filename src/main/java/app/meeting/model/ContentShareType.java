/*
 * Four kinds of shared content, from screen sharing to slides.
 */
package app.meeting.model;

public enum ContentShareType {
  SCREENSHARE,
  FILESHARE,
  VIDEO,
  SLIDES
}
