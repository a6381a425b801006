/*
 * Stand-in for the YouTube Android Player API's thumbnail loader
 * (com.google.android.youtube.player.YouTubeThumbnailLoader), which no registry serves. The app
 * names the type only (as a map value), so the stand-in is the bare type.
 */
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
}
