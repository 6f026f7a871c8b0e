// Stand-in for WebRTC's VideoFileRenderer: the app only names the type; nothing here makes one or writes frames to a file.
package org.webrtc;

public class VideoFileRenderer {
}
