/*
 * Drives the main screen under Robolectric: launches it, clicks its buttons, pickers and analog
 * clock, and checks labels, images, toasts, saved preferences and the speech produced. Settings
 * reach the screen through the shared preferences file, which is read on open; toggles are written
 * only by SaveVal() or by closing the screen, while picker changes are written at once. Taps on
 * the clock are read back through the Phone helper, which fires the engine's ready callback and
 * returns the last spoken text. The default zone that clockAt moves is restored after each test.
 */
package mobi.brisazo.ray.lip_service_clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static MainActivity open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so listeners and the saved
        // settings are in place before any click.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static String label(MainActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static int image(MainActivity activity, int id) {
        // Compares the resource id the image was made from, so the on and off states can be told
        // apart without comparing bitmaps.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Sets the clock just before the tap, so that a slow open cannot cross a minute. */
    private static String tapClockAt(MainActivity activity, int hour, int minute) throws InterruptedException {
        Phone.clockAt(hour, minute);
        return tapClock(activity);
    }

    /** Taps the clock and returns what the engine made for it speaks. */
    private static String tapClock(MainActivity activity) {
        activity.findViewById(R.id.analog_clock).performClick();
        // Unlike the service test, no speech reset happens here, so a caller that needs a fresh
        // reading after earlier speech must reset first.
        return Phone.spoken();
    }

    @Test
    public void mainScreenShowsSavedSettings() {
        // The vibrate flag is left unset and still shows as on, and the unset pickers read 0 and
        // 24.
        Phone.prefs().edit().putInt("hour1224", 1).putInt("muteonoff", -1).commit();
        MainActivity activity = open();

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // The main layout is stretched to the full display width.
        assertEquals(size.x, activity.findViewById(R.id.ll_main).getLayoutParams().width);
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).loadedRequest);
        assertEquals(activity.getString(R.string.start_service), label(activity, R.id.service_start));
        assertEquals("24H", label(activity, R.id.hour_1224));
        assertEquals(R.drawable.sound_off, image(activity, R.id.mute_onoff));
        assertEquals(R.drawable.vib_on, image(activity, R.id.vib_onoff));
        assertEquals(0, ((NumberPicker) activity.findViewById(R.id.start_time)).getValue());
        assertEquals(24, ((NumberPicker) activity.findViewById(R.id.finish_time)).getValue());
    }

    @Test
    public void screenSizesLayoutByHeightBand() {
        RuntimeEnvironment.setQualifiers("w360dp-h900dp");
        // A 900dp-high screen and a 350dp-high screen fall into different height bands, each
        // giving its own fixed layout height.
        assertEquals(800, open().findViewById(R.id.ll_main).getLayoutParams().height);
        RuntimeEnvironment.setQualifiers("w360dp-h350dp");
        assertEquals(326, open().findViewById(R.id.ll_main).getLayoutParams().height);
    }

    @Test
    public void clockHandsFollowTimeUntilScreenCloses() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        AnalogClockClass clock = screen.get().findViewById(R.id.analog_clock);
        Phone.clockAt(15, 30);
        // CalcTime() is called directly so the hand values reflect the time just set, not the time
        // at setup.
        clock.CalcTime();
        assertEquals(105, clock.rHour);
        // The minute value is checked as a range rather than an exact number, so the test does not
        // depend on the seconds of the current minute.
        assertTrue(clock.rMin >= 180 && clock.rMin <= 185);

        Handler redraw = ReflectionHelpers.getField(clock, "mHandler");
        // A pending message 0 means a redraw is scheduled; destroying the screen must remove it,
        // or the handler would keep running after the screen is gone.
        assertTrue(redraw.hasMessages(0));
        screen.pause().stop().destroy();
        assertFalse(redraw.hasMessages(0));
    }

    @Test
    public void startButtonStartsAndStopsService() {
        MainActivity activity = open();
        // Marked as running before the click, because after starting, the activity checks the
        // running list to choose its toast and label.
        Phone.serviceRunning(true);
        activity.findViewById(R.id.service_start).performClick();

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(ClockServiceClass.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.lip_service_running), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.stop_service), label(activity, R.id.service_start));

        Phone.serviceRunning(false);
        activity.findViewById(R.id.service_start).performClick();
        // The stop path is taken only once the service is reported as not running.
        assertEquals(ClockServiceClass.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.lip_service_stoped), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.start_service), label(activity, R.id.service_start));
    }

    @Test
    public void serviceThatDoesNotStartLetsNextClickTryAgain() {
        MainActivity activity = open();
        // Nothing is reported as running, so the start looks failed: the toast says so and the
        // label stays on start.
        activity.findViewById(R.id.service_start).performClick();
        assertEquals(activity.getString(R.string.service_can_not_start), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.start_service), label(activity, R.id.service_start));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing the list makes the second started intent observable, proving the failed click
        // did not block a retry.
        app.clearStartedServices();
        activity.findViewById(R.id.service_start).performClick();
        assertNotNull(app.getNextStartedService());
    }

    @Test
    public void checkButtonTellsWhetherServiceRuns() {
        MainActivity activity = open();
        activity.findViewById(R.id.service_check).performClick();
        assertEquals(activity.getString(R.string.lip_service_stoped), ShadowToast.getTextOfLatestToast());
        Phone.serviceRunning(true);
        activity.findViewById(R.id.service_check).performClick();
        assertEquals(activity.getString(R.string.lip_service_running), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hourButtonTogglesSpeechForm() {
        MainActivity activity = open();
        activity.findViewById(R.id.hour_1224).performClick();
        // A click changes only the label; SaveVal() is what writes 1 to hour1224.
        assertEquals("24H", label(activity, R.id.hour_1224));
        activity.SaveVal();
        assertEquals(1, Phone.prefs().getInt("hour1224", 0));
        activity.findViewById(R.id.hour_1224).performClick();
        assertEquals("12H", label(activity, R.id.hour_1224));
    }

    @Test
    public void soundAndVibrateButtonsToggle() {
        MainActivity activity = open();
        activity.findViewById(R.id.mute_onoff).performClick();
        activity.findViewById(R.id.vib_onoff).performClick();
        assertEquals(R.drawable.sound_off, image(activity, R.id.mute_onoff));
        assertEquals(R.drawable.vib_off, image(activity, R.id.vib_onoff));
        activity.SaveVal();
        // An off toggle is saved as -1, matching the values the service test writes.
        assertEquals(-1, Phone.prefs().getInt("muteonoff", 0));
        assertEquals(-1, Phone.prefs().getInt("vibonoff", 0));
        activity.findViewById(R.id.vib_onoff).performClick();
        assertEquals(R.drawable.vib_on, image(activity, R.id.vib_onoff));
    }

    @Test
    public void pickerChangeIsSavedAtOnce() {
        MainActivity activity = open();
        NumberPicker start = activity.findViewById(R.id.start_time);
        NumberPicker finish = activity.findViewById(R.id.finish_time);
        // Calling the change listener directly saves the new value without SaveVal().
        shadowOf(start).getOnValueChangeListener().onValueChange(start, 0, 22);
        shadowOf(finish).getOnValueChangeListener().onValueChange(finish, 24, 6);
        assertEquals(22, Phone.prefs().getInt("start_time", 0));
        assertEquals(6, Phone.prefs().getInt("finish_time", 0));
    }

    @Test
    public void tapOnClockSpeaksTime() throws Exception {
        MainActivity activity = open();
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("3, 7, P.M", tapClockAt(activity, 15, 7));
        // The engine made when the screen opened is shut down by the tap, which then makes its own
        // engine.
        assertTrue(shadowOf(before).isShutdown());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper completes the utterance, and the new engine is then stopped.
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void phrasesFollowLanguageAndHourForm() throws Exception {
        assertEquals("12, o'clock, P.M", tapClockAt(open(), 12, 0));
        Phone.prefs().edit().putInt("hour1224", 1).commit();
        // With hour1224 at 1, 15:00 is read in the 24-hour form and has no P.M.
        assertEquals("15, o'clock", tapClockAt(open(), 15, 0));

        RuntimeEnvironment.setQualifiers("ko");
        assertEquals("15 시, 7분,  입니다. ", tapClockAt(open(), 15, 7));
        Phone.prefs().edit().putInt("hour1224", -1).commit();
        // In the 12-hour Korean form, midnight is read with the A.M marker and hour 0.
        assertEquals("오전, 0 시, 정각 입니다. ", tapClockAt(open(), 0, 0));
    }

    @Test
    public void ringerModeAndFlagsDecideSpeech() {
        AudioManager audio = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);
        MainActivity activity = open();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The screen opens with sound on, so this click turns it off, and with the silent ringer
        // that means no speech.
        activity.findViewById(R.id.mute_onoff).performClick();
        assertNull(tapClock(activity));

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate ringer mode, speech follows the vibrate flag, which is still on here.
        assertNotNull(tapClock(activity));
        activity.findViewById(R.id.vib_onoff).performClick();
        // The previous tap left spoken text on the last engine; without this reset the next check
        // would read it again.
        ShadowTextToSpeech.reset();
        assertNull(tapClock(activity));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity activity = open();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The first back press only shows a toast and keeps the screen open.
        assertEquals(1, ShadowToast.shownToastCount());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsSurviveReopening() {
        Phone.serviceRunning(true);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        activity.findViewById(R.id.hour_1224).performClick();
        activity.findViewById(R.id.mute_onoff).performClick();
        NumberPicker start = activity.findViewById(R.id.start_time);
        shadowOf(start).getOnValueChangeListener().onValueChange(start, 0, 9);
        first.pause().stop().destroy();
        // Closing the screen writes the settings, and it records service_status as 1 because the
        // service was reported running.
        assertEquals(1, Phone.prefs().getInt("service_status", 0));

        MainActivity again = open();
        assertEquals("24H", label(again, R.id.hour_1224));
        assertEquals(R.drawable.sound_off, image(again, R.id.mute_onoff));
        assertEquals(9, ((NumberPicker) again.findViewById(R.id.start_time)).getValue());
        // Reopening shows each saved value, and the start button reads stop because the service is
        // still reported running.
        assertEquals(again.getString(R.string.stop_service), label(again, R.id.service_start));
    }
}
