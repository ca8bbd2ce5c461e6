/*
 * Runs SetRingtoneService's intent handler directly under Robolectric, then checks which local
 * broadcast came back and which default sound URI the system settings now hold. setUp registers
 * one receiver that records the action of every success or error broadcast in results. setSound
 * builds the request from an audio item, an empty folder and a RingtoneManager type, and handles
 * it on the test thread. It then drains the main looper so delivered broadcasts are in results
 * before a test asserts on them.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Tests compare the whole list, so a missing, extra or duplicate broadcast fails them, not
     * just a wrong one.
     */
    private final List<String> results = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both the success and the error action go to the same receiver, so one list shows which
        // outcome happened and how often.
        IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly, instead of starting the service, makes the whole job
        // finish before this line returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Broadcasts posted to the main thread only reach the receiver once the paused main looper
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesABundledTrackAndMakesItTheDefaultNotificationSound() throws Exception {
        setSound(new AudioItem("tone_a.wav", "Tone A", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET"), results);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // The default URI is resolved through the content resolver, so its bytes are those of the
        // stored copy; they must equal the bundled asset byte for byte.
        try (InputStream copy = context.getContentResolver().openInputStream(uri);
             InputStream bundled = context.getAssets().open("tone_a.wav")) {
            assertArrayEquals(bundled.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aBundledTrackThatIsMissingReportsAnError() {
        setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of("com.privator.med_abdelmutalib.SetRingtoneService.ERROR"), results);
        // After a failed copy the ringtone default must stay unset, that is, null.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
