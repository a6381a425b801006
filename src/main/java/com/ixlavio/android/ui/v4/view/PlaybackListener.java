package com.ixlavio.android.ui.v4.view;

import com.ixlavio.android.model.UnreadConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Told how an AutoRecordingPlayerView's queue of recorded conversations went.
 */
public interface PlaybackListener {

    void onPlaybackProgress(long millisecondsPlayed);

    /**
     * Playback stopped early: the conversations not finished yet, the one playing first.
     */
    void onPlaybackList(List<UnreadConversation> pendingList);

    /**
     * Every conversation of the queue was played.
     */
    void onFinished();

    /**
     * The name AutoRecordingPlayerView calls onPlaybackList by.
     */
    default void onPendingConversations(ArrayList<UnreadConversation> pendingList) {
        onPlaybackList(pendingList);
    }

    /**
     * The name AutoRecordingPlayerView calls onFinished by.
     */
    default void onPlaybackFinished() {
        onFinished();
    }
}
