package mobi.brisazo.ray.lip_service_clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** What a test sets on the phone that Robolectric plays, and what it reads back. */
final class Phone {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("lipservice", Context.MODE_PRIVATE);
    }

    /** The running services list that ActivityManager reports. */
    static void serviceRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), ClockServiceClass.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** Moves the default time zone so that the local clock reads hour:minute now. */
    static void clockAt(int hour, int minute) throws InterruptedException {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (utc.get(Calendar.SECOND) >= 55) {
            Thread.sleep((61 - utc.get(Calendar.SECOND)) * 1000L);
            utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        int offset = Math.floorMod(hour * 60 + minute - now + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Plays the engine reporting ready, which Robolectric never does, and returns what it spoke. */
    static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) {
            return null;
        }
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }
}
