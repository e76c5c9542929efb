/*
 * Runs the clock-speaking service under Robolectric with a phone set up as if in a pocket, then
 * covers its proximity sensor and checks what, if anything, it speaks. Each test starts from the
 * pocket state in pocket(), changes one condition through the shared Phone helper (clock,
 * preferences, call state, screen, ringer), and reads the result through cover(), which resets the
 * speech shadow before each sensor event. The default time zone moved by the clock helper is put
 * back after each test.
 */
package mobi.brisazo.ray.lip_service_clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.common.collect.Iterables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClockServiceTest {
    /**
     * Captured when the test object is built, before any test moves the zone, so restoreZone() can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private SensorManager sensors;
    private ServiceController<ClockServiceClass> controller;

    /** A phone in a pocket: proximity sensor, screen off, no call, the service running. */
    @Before
    public void pocket() {
        sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(proximity);
        shadowOf((PowerManager) Phone.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        Phone.serviceRunning(true);
        // A 0 to 24 window covers the whole day, so only the condition under test can silence the
        // service; hour1224 at -1 selects the 12-hour form with A.M or P.M.
        Phone.prefs().edit().putInt("start_time", 0).putInt("finish_time", 24)
                .putInt("muteonoff", 1).putInt("vibonoff", 1).putInt("hour1224", -1).commit();
        // The service must be created and started only after the sensor, screen and preferences
        // are in place.
        controller = Robolectric.buildService(ClockServiceClass.class).create().startCommand(0, 1);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Covers the sensor with the given reading and returns what the service spoke. */
    private String cover(float distance) {
        // Without this reset, getLastTextToSpeechInstance would still return the engine from an
        // earlier cover(), and a silent service would look as if it had spoken.
        ShadowTextToSpeech.reset();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {distance}).build());
        // Returns null when no engine was created since the reset, which is how the quiet cases
        // show up.
        return Phone.spoken();
    }

    private String coveredAt(int hour, int start, int finish) throws Exception {
        // Minute 30 keeps each case well inside its hour, so only the hour is checked against the
        // window.
        Phone.clockAt(hour, 30);
        Phone.prefs().edit().putInt("start_time", start).putInt("finish_time", finish).commit();
        return cover(0);
    }

    @Test
    public void serviceGoesForegroundListeningToProximity() {
        ClockServiceClass service = controller.get();
        assertTrue(shadowOf(sensors).hasListener(service, proximity));
        Notification note = shadowOf(service).getLastForegroundNotification();
        Context app = Phone.app();
        assertEquals(app.getString(R.string.app_name), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.relax_eyes), note.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        controller.destroy();
        assertFalse(shadowOf(sensors).hasListener(service));
    }

    @Test
    public void coveredSensorSpeaksTime() throws Exception {
        Phone.clockAt(9, 5);
        assertEquals("9, 5, A.M", cover(0));

        // This reference keeps the first engine after the later cover() resets the shadow list.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Running the queued main-looper work delivers the end of the utterance, after which the
        // engine is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(tts).isStopped());

        cover(0);
        // A second cover shuts down the engine made by the first one before it makes a new engine.
        assertTrue(shadowOf(tts).isShutdown());
        // While the service runs, it holds exactly one call-state listener; destroy releases both
        // that listener and the latest engine.
        assertEquals(1, callListeners());
        controller.destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals(0, callListeners());
    }

    /** How many call-state listeners the phone holds. */
    private static int callListeners() {
        TelephonyManager phone = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
        return Iterables.size(ReflectionHelpers.<Iterable<?>>callInstanceMethod(shadowOf(phone), "getListenersForFlags",
                ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE)));
    }

    @Test
    public void speechIdIsComparedByValue() {
        cover(0);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A new String with the same text is a different object, so this passes only if the id is
        // compared with equals rather than ==.
        controller.get().onUtteranceCompleted(new String("TTSEND"));
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void speaksOnlyWithinHoursWindow() throws Exception {
        assertNotNull(coveredAt(9, 9, 18));
        // The finish hour is excluded: 18:30 with a 9 to 18 window stays quiet.
        assertNull(coveredAt(18, 9, 18));
        // With start 22 greater than finish 6, the window wraps past midnight, so 23:30 and 5:30
        // speak and 12:30 does not.
        assertNotNull(coveredAt(23, 22, 6));
        assertNotNull(coveredAt(5, 22, 6));
        assertNull(coveredAt(12, 22, 6));
        // Equal start and finish give an empty window, not a full day.
        assertNull(coveredAt(12, 12, 12));
    }

    @Test
    public void staysQuietWhenPhoneSaysSo() {
        // A reading of 5 counts as not covered.
        assertNull(cover(5));

        TelephonyManager phone = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(cover(0));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        PowerManager power = (PowerManager) Phone.app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(true);
        assertNull(cover(0));
        shadowOf(power).setIsInteractive(false);

        Phone.serviceRunning(false);
        assertNull(cover(0));
        Phone.serviceRunning(true);

        ((AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Phone.prefs().edit().putInt("muteonoff", -1).commit();
        assertNull(cover(0));
    }

    @Test
    public void servicePhrasesFollowLanguageAndHourForm() throws Exception {
        Phone.clockAt(12, 0);
        // In the 12-hour form, 12:00 is read as 12 P.M.; with hour1224 at 1 the period marker is
        // dropped.
        assertEquals("12, o'clock, P.M", cover(0));
        Phone.prefs().edit().putInt("hour1224", 1).commit();
        assertEquals("12, o'clock", cover(0));

        // In Korean the 12-hour marker comes first in the phrase, and the hour and minute words
        // follow the numbers.
        RuntimeEnvironment.setQualifiers("ko");
        Phone.clockAt(15, 7);
        assertEquals("15 시, 7분,  입니다. ", cover(0));
        Phone.prefs().edit().putInt("hour1224", -1).commit();
        Phone.clockAt(12, 0);
        assertEquals("오후, 12 시, 정각 입니다. ", cover(0));
    }

    @Test
    public void bootStartsServiceOnlyWhenSavedOn() {
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast reaches its receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A service_status of 1 is what makes the boot receiver start the service.
        Phone.prefs().edit().putInt("service_status", 1).commit();
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ClockServiceClass.class.getName(), started.getComponent().getClassName());
    }
}
