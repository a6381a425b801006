/*
 * Receives the result of an audio upload made through the HTTP service interface and finishes the
 * outgoing placeholder message in the fragment. On success it renames the local recording to the
 * url's file name in the audio directory and marks the message downloaded with that url. It also
 * hands a url and duration JSON object to the fragment's postAudioMessage. On an error or a
 * missing url it drops the message with a toast. UI work is posted to the AsyncNetworkThread named
 * by MAIN_THREAD_NAME.
 */
package com.ixlavio.android.ui.v4.fragments.chat;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.ixlavio.android.R;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class AudioUploadResponseHandler extends IOncamHTTPResponse.Stub {

    /**
     * The four fields are fixed at construction and describe one upload: the owning fragment, the
     * local recording path, the placeholder message and its duration string.
     */
    final AudioChatFragment fragment;

    final String audioFilePath;

    final ConversationMessage message;

    final String duration;

    AudioUploadResponseHandler(AudioChatFragment audioChatFragment, String audioFilePath, ConversationMessage conversationMessage, String duration) {
        this.fragment = audioChatFragment;
        this.audioFilePath = audioFilePath;
        this.message = conversationMessage;
        this.duration = duration;
    }

    /**
     * Bulk results are only logged; the message stays as it is.
     */
    public void onBulkResult(boolean success, HTTPObject[] objects, Bundle bundle) throws RemoteException {
        Log.INFO(AudioChatFragment.TAG, "v4_uploadAudioMessageToXmppServer : onBulkResult");
    }

    public void onError(ParcelableException ex) throws RemoteException {
        Log.ERROR(AudioChatFragment.TAG, "v4_uploadAudioMessageToXmppServer : onError");
        ex.getException().printStackTrace();
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            public void run() {
                // Skipped when the fragment has no activity, in which case the message stays in
                // the list.
                if (AudioUploadResponseHandler.this.fragment.getActivity() != null) {
                    Toast.makeText(AudioUploadResponseHandler.this.fragment.getActivity(), R.string.failed_uploading_audio_to_webserver, Toast.LENGTH_SHORT).show();
                    AudioUploadResponseHandler.this.fragment.getMessageList().remove(AudioUploadResponseHandler.this.message);
                    AudioUploadResponseHandler.this.fragment.messageAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void onResult(boolean success, HTTPObject data, Bundle extras) throws RemoteException {
        Log.INFO(AudioChatFragment.TAG, "v4_uploadAudioMessageToXmppServer : onResult");
        // The uploaded file's url comes from the extras under "url"; success and data are not
        // read.
        final String audioFileUrl = extras.getString("url", null);
        // With no url in extras, a toast is shown and, as in onError, the pending message is
        // dropped from the list.
        if (audioFileUrl == null) {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                public void run() {
                    if (AudioUploadResponseHandler.this.fragment.getActivity() != null) {
                        Toast.makeText(AudioUploadResponseHandler.this.fragment.getActivity(), R.string.failed_uploading_audio_to_webserver, Toast.LENGTH_SHORT).show();
                        AudioUploadResponseHandler.this.fragment.getMessageList().remove(AudioUploadResponseHandler.this.message);
                        AudioUploadResponseHandler.this.fragment.messageAdapter.notifyDataSetChanged();
                    }
                }
            });
            return;
        }
        Log.INFO(AudioChatFragment.TAG, "v4_uploadAudioMessageToXmppServer : onResult : audioFileUrl : " + audioFileUrl);

        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            public void run() {
                // Renaming lets togglePlayback find the file locally under the url's name instead
                // of downloading it.
                new File(AudioUploadResponseHandler.this.audioFilePath).renameTo(new File(CommonUtils.getAudioFileDirPath() + "/" + CommonUtils.getFileNameFromUrl(audioFileUrl)));
                AudioUploadResponseHandler.this.message.mMediaMessage.url = audioFileUrl;
                AudioUploadResponseHandler.this.message.setDownloaded(true);
                AudioUploadResponseHandler.this.fragment.messageAdapter.notifyDataSetChanged();
            }
        });
        // Built and posted on the calling thread, with no order enforced against the rename
        // runnable.
        JSONObject jsonMediaObj = new JSONObject();
        try {
            jsonMediaObj.put("url", audioFileUrl);
            jsonMediaObj.put("duration", this.duration);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        this.fragment.postAudioMessage(jsonMediaObj);
    }
}
