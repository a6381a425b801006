package com.ixlavio.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.service.OncamBackgroundDropinService;
import com.ixlavio.android.ui.dialog.DialogDropInBgChatterPermission;
import com.ixlavio.android.util.CommonUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Connecting a call: the media connection made through ClientConnection tells the listener
 * registered for the call's screen (here the background drop-in service) that it is up.
 */
@RunWith(RobolectricTestRunner.class)
public class CallConnectionTest {

    static {
        System.loadLibrary("oncam");
    }

    @Test
    public void createdConnectionReportsEstablishedToItsListener() {
        OncamBackgroundDropinService service = Robolectric.setupService(OncamBackgroundDropinService.class);
        ClientConnection connection = service.connection;

        connection.createGuestConnectionForOne2One(service, "42", "guest", 0);

        assertNotEquals(0, connection.getConnectionPointer(false));
        assertTrue(service.UIHandler.hasMessages(16));   // MSG_CONNECTION_SUCCESS
        assertTrue(service.UIHandler.hasMessages(14));   // MSG_PUBLISHING_STARTED
        connection.destroy(true);
    }

    @Test
    public void becomingAChatterInTheBackgroundAsksBeforeTheMicrophoneOpens() {
        OncamBackgroundDropinService service = Robolectric.setupService(OncamBackgroundDropinService.class);
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        audio.setMicrophoneMute(true);   // as the drop-in starts
        LMMD me = new LMMD();
        me.uid = CommonUtils.getCurrentUserIdInt();
        ArrayList<LMMD> chatters = new ArrayList<LMMD>();
        chatters.add(me);

        service.onIncomingLmmdNv(chatters, false);

        assertTrue(audio.isMicrophoneMute());
        assertEquals(DialogDropInBgChatterPermission.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }
}
