/*
 * Main screen of a speaking clock. It loads settings from the "lipservice" preferences into
 * fields, shows them on hour pickers and toggle buttons, and writes them back from SaveVal when a
 * picker changes or the activity pauses or is destroyed. Flags hold -1 or 1 and each tap flips the
 * sign. The start button starts or stops ClockServiceClass and checks the running-service list for
 * the result. A tap on the clock builds the current time as a Korean or English sentence,
 * depending on the locale language, and speaks it through a fresh TextToSpeech engine, but only if
 * the ringer mode and the mute and vibrate flags allow it.
 */
package mobi.brisazo.ray.lip_service_clock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as the init listener of the engine made in onCreate and as the utterance listener of each
 * engine made in clock_click.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private BackPressCloseHandler backPressCloseHandler;

    int s_width;
    int s_height ;

    Button bt1224;
    Button start_button;
    ImageButton btmute;
    ImageButton btvib;

    /**
     * Start and finish hours come from pickers limited to 0..24.
     */
    public int start_time;
    public int finish_time;
    public int hour1224;  //-1이면 오전 오후, 1 이면 24시간
    public int service_status; //-1 이면 정지, 1은 작동중
    int muteonoff;  // -1이면 무음 끄고, 1은 무음 켜고
    /**
     * Holds -1 or 1 after LoadVal, like muteonoff; 1 lets clock_click speak while the ringer is in
     * vibrate mode.
     */
    int vibonoff;

    /**
     * Replaced on each clock tap and shut down in onDestroy, so only the current instance stays
     * bound.
     */
    private TextToSpeech myTTS;
    Locale locale;
    String displayCountry;  //나라명 뽑아냄 Korea
    String country; //나라코드
    String langcode;
    /**
     * Set by clock_click before the new engine is created and read later inside that engine's init
     * callback.
     */
    String myTime;
    int mHour;
    /**
     * Holds Calendar.AM or Calendar.PM from the last clock tap.
     */
    int apm;
    int mMinute;
    String ampm;

    AudioManager mAudioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //화면 크기를 얻어와 메인 레이아웃의 크기를 지정한다.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        int height = size.y;
        LinearLayout ll = findViewById(R.id.ll_main);
        final ViewGroup.LayoutParams lp = ll.getLayoutParams();
        lp.width = width;
        // The subtracted margin grows with screen height: 399 gives 375, 600 gives 526, and 1920
        // gives 1820.
        if(height < 400) {
            lp.height = height-24 ;
        } else if( (height>=400) & (height<=800)) {
            lp.height = height - 74;
        }else if(height>800) {
            lp.height = height-100;
        }

        ll.setLayoutParams(lp);

        backPressCloseHandler = new BackPressCloseHandler(this);
        start_button = findViewById(R.id.service_start);
        bt1224 = findViewById(R.id.hour_1224);
        btmute = findViewById(R.id.mute_onoff);
        btvib = findViewById(R.id.vib_onoff);

        // Must run before the pickers and toggle buttons below read the fields, or they would show
        // zeros instead of the defaults.
        LoadVal();

        // The activity's onInit does nothing, so this engine never speaks; clock_click shuts it
        // down before building its own.
        myTTS = new TextToSpeech(this, this);

        //서비스가 동작중인지 확인하고, 버튼에 표시
        if (isMyServiceRunning(ClockServiceClass.class)== true) {
            service_status = 1 ;
            start_button.setText(getString(R.string.stop_service)) ;
        }else
        {
            service_status = -1 ;
            start_button.setText(getString(R.string.start_service)) ;
        }
        if (hour1224 == -1) {
            bt1224.setText("12H") ;
        }else {
            bt1224.setText("24H") ;
        }


        if (muteonoff == -1) {
            btmute.setImageResource(R.drawable.sound_off);
            btmute.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            btmute.setImageResource(R.drawable.sound_on);
            btmute.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (vibonoff == -1) {
            btvib.setImageResource(R.drawable.vib_off);
            btvib.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            btvib.setImageResource(R.drawable.vib_on);
            btvib.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        final NumberPicker start_pick = findViewById(R.id.start_time);
        start_pick.setMinValue(0);
        // 0..24 with wrap, so scrolling past 24 returns to 0; 24 is also the finish default from
        // LoadVal.
        start_pick.setMaxValue(24);
        start_pick.setWrapSelectorWheel(true);
        start_pick.setValue(start_time);
        // Stops the picker's inner text field from taking focus, so the value changes only by
        // scrolling.
        start_pick.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        start_pick.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                start_time = newVal ;
                // Each scroll step is saved at once, along with any unsaved toggle flags.
                SaveVal() ;
            }
        });
        final NumberPicker finish_pick = findViewById(R.id.finish_time);
        finish_pick.setMinValue(0);
        finish_pick.setMaxValue(24);
        finish_pick.setWrapSelectorWheel(true);
        finish_pick.setValue(finish_time);
        finish_pick.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        finish_pick.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                finish_time = newVal ;
                SaveVal() ;
            }
        });

    }
    @Override
    protected void onDestroy() {
        // Settings are saved before teardown; the engine is shut down last so it does not stay
        // bound after the activity is gone.
        SaveVal() ;
        super.onDestroy();
        myTTS.shutdown();
    }

    @Override
    protected void onPause() {
        SaveVal() ;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-reads the stored settings into the fields; the pickers and buttons keep what they
        // showed before.
        LoadVal();
        super.onResume();
    }


    @Override
    public void onInit(int status) {

    }

    public void service_start_click(View v) {
        start_button = findViewById(R.id.service_start);
        // Flips -1 to 1 to start and 1 to -1 to stop.
        service_status = service_status * -1; //시작 누를 때마다 +-전환

        if(service_status == 1 )
        {
            Intent svc = new Intent(this, ClockServiceClass.class);
            startService(svc);
            start_button.setText(getString(R.string.stop_service)) ;
            // If the service is not yet in the list right after startService, the status goes back
            // to -1 and the button offers start again.
            if(isMyServiceRunning(ClockServiceClass.class)) {
                Toast.makeText(this, getString(R.string.lip_service_running),Toast.LENGTH_SHORT).show();
                start_button.setText(getString(R.string.stop_service)) ;
            } else {
                Toast.makeText(this, getString(R.string.service_can_not_start),Toast.LENGTH_SHORT).show();
                start_button.setText(getString(R.string.start_service)) ;
                service_status = service_status *-1 ;
            }
        } else {
            Intent svc = new Intent(this, ClockServiceClass.class);
            stopService(svc);
            start_button.setText(getString(R.string.start_service)) ;
            // The status stays -1 here even if the service is still listed; only the toast reports
            // it.
            if(isMyServiceRunning(ClockServiceClass.class)) {
                Toast.makeText(this, getString(R.string.lip_service_running),Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.lip_service_stoped),Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Reports the live service state by toast and changes no field.
     */
    public void service_check_click(View v) {
        if(isMyServiceRunning(ClockServiceClass.class)) {
            Toast.makeText(this, getString(R.string.lip_service_running),Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.lip_service_stoped),Toast.LENGTH_SHORT).show();
        }
    }

    public void hour1224_click(View v) {
        // The new value is kept only in the field until the next SaveVal, which runs on a picker
        // change, pause or destroy.
        hour1224 = hour1224 * -1 ;
        Button bt = findViewById(R.id.hour_1224);
        if (hour1224 == -1) {
            bt.setText("12H") ;
        }else {
            bt.setText("24H") ;
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the list uncapped, and the match is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void SaveVal() {
        SharedPreferences pref = getSharedPreferences("lipservice", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("start_time", start_time);
        editor.putInt("finish_time", finish_time);
        editor.putInt("hour1224", hour1224);
        editor.putInt("muteonoff", muteonoff);
        editor.putInt("vibonoff", vibonoff);
        editor.putInt("service_status", service_status);
        // apply commits to memory now and writes to disk in the background, so the next LoadVal
        // sees the new values at once.
        editor.apply();
    }

    /**
     * getInt returns 0 for a missing key, so 0 doubles as not stored and is replaced by a default;
     * a saved finish of 0 therefore loads as 24.
     */
    public void LoadVal() {
        SharedPreferences pref = getSharedPreferences("lipservice", MODE_PRIVATE);
        start_time = pref.getInt("start_time", 0);
        if (start_time == 0) {
            start_time = 0;
        }
        finish_time = pref.getInt("finish_time", 0);
        if (finish_time == 0) {
            finish_time = 24;
        }
        hour1224 = pref.getInt("hour1224", 0);
        if (hour1224 == 0) {
            // Defaults are 12-hour mode, mute flag on and vibrate flag on.
            hour1224 = -1;
        }

        muteonoff = pref.getInt("muteonoff", 0);
        if (muteonoff == 0) {
            muteonoff = 1;
        }
        vibonoff = pref.getInt("vibonoff", 0);
        if (vibonoff == 0) {
            vibonoff = 1;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void clock_click (View v)
    {
        Calendar c = Calendar.getInstance();

        if (hour1224 == -1) {
            // HOUR gives 0..11 and HOUR_OF_DAY gives 0..23, both taken from the device's default
            // time zone.
            mHour = c.get(Calendar.HOUR);
        } else {
            mHour = c.get(Calendar.HOUR_OF_DAY);
        }
        apm = c.get(Calendar.AM_PM) ;
        mMinute = c.get(Calendar.MINUTE);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // In normal ringer mode the time is always spoken.
        // In vibrate mode it is spoken only if vibonoff is 1, and in silent mode only if muteonoff
        // is 1. Any other case returns without speaking.
        if  ((muteonoff ==1 ) & (vibonoff ==1 ) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL))  // 사운드 온/ 켜짐음량이면
        {
        }  else if( (muteonoff ==-1 ) & (vibonoff ==1 ) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL))  // 사운드 오프/ 켜짐음량이면
        {
        }  else if( (muteonoff ==1 ) & (vibonoff ==-1 ) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL))  // 사운드 온/ 켜짐음량이면
        {
        }else if((muteonoff ==-1 ) & (vibonoff ==-1 ) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL))  // 사운드 오프/ 켜짐음량이면
        {
        }else  if ((vibonoff == 1 ) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE))  // 진동 음량이면 울려
        {
        }else if ((muteonoff == 1) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT))  // 무음일때 무음 켜져있으면 울려
        {
        } else{
            return;
        }

        // Only the language code picks the phrasing: "ko" gets Korean sentences and every other
        // language gets English.
        locale = this.getResources().getConfiguration().locale;
        displayCountry = locale.getDisplayCountry();  //나라명 뽑아냄 Korea
        country = locale.getCountry(); //KR
        langcode = locale.getLanguage(); //ko

        switch (langcode) {
            case "ko":
                if (hour1224 == -1) {
                    // In 12-hour mode the Korean words for AM and PM lead the sentence.
                    switch (apm) {
                        case Calendar.AM:  //오전
                            ampm = "오전" ;
                            break;
                        case Calendar.PM:  //오후
                            ampm="오후"   ;
                            break;
                    }
                    // Calendar.HOUR reports 12 PM as 0, so it is shown as 12. For example, 12:05
                    // PM gives HOUR 0 and AM_PM PM, which becomes 12. Midnight stays 0.
                    if((apm==Calendar.PM)&(mHour ==0)) {
                        mHour = 12 ;
                    }

                    String boon ;

                    if (mMinute == 0) {
                        boon="정각" ;
                    } else   {
                        boon=String.valueOf(mMinute)+"분,";
                    }
                    // For example, 3:07 PM gives "오후, 3 시, 7분, 입니다. " and 3:00 PM gives "오후, 3 시,
                    // 정각 입니다. ".
                    myTime = ampm+ ", "+ String.valueOf(mHour) + " 시, " + boon + " 입니다. " ;
                } else {
                    String boon ;
                    if (mMinute == 0) {
                        boon="정각";
                    } else {
                        boon=String.valueOf(mMinute) + "분, " ;
                    }
                    // In 24-hour mode there is no AM or PM prefix: 14:05 gives "14 시, 5분,  입니다. ".
                    myTime = String.valueOf(mHour) + " 시, "   + boon  + " 입니다. " ;
                }
                break ;

            default:
                if (hour1224 == -1) {
                    switch (apm) {
                        case Calendar.AM:  //오전
                            ampm= "A.M";
                            break;
                        case Calendar.PM:  //오후
                            ampm= "P.M";
                            break;
                    }
                    if((apm==Calendar.PM)&(mHour ==0)) {
                        // Same fix as the Korean branch: 12:00 PM reads HOUR 0 and becomes 12.
                        mHour = 12 ;
                    }

                    String boon ;
                    if (mMinute == 0) {
                        boon = "o'clock";
                    } else {
                        boon = String.valueOf(mMinute);
                    }
                    // Commas make the engine pause between parts: 3:07 PM gives "3, 7, P.M" and
                    // 12:00 PM gives "12, o'clock, P.M".
                    myTime = String.valueOf(mHour) + ", " + boon + ", " + ampm;
                } else {
                    String boon ;
                    if (mMinute == 0) {
                        boon = "o'clock";
                    } else {
                        boon = String.valueOf(mMinute);
                    }
                    // For example, 14:00 gives "14, o'clock" and 9:30 gives "9, 30".
                    myTime =  String.valueOf(mHour) + ", " + boon;
                }
                break ;
        }

        // Speech starts only in onInit because the engine cannot speak before it reports ready.
        // myTTS already points to this new instance by the time onInit runs. The engine from
        // onCreate or the last tap is shut down first, so that only one stays bound.
        myTTS.shutdown();
        myTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

            // API 21 and later use the four-argument speak; older versions pass the same utterance
            // id through a parameter map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ttsGreater21(myTime);
            } else {
            ttsUnder20(myTime);
            }

    }
        });
        // Registered on the new engine so the utterance with the id "TTSEND" reaches
        // onUtteranceCompleted.
        myTTS.setOnUtteranceCompletedListener(this);
    }

    @SuppressWarnings("deprecation")
    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTSEND");
        // QUEUE_FLUSH drops anything still queued, so only the latest time is spoken.
        myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, map);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(String text) {
        myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, "TTSEND");
    }

    @Override
    public void  onUtteranceCompleted(String utteranceId)  {
        // Only the id given in ttsUnder20 and ttsGreater21 stops the engine, and other ids are
        // ignored.
        if(utteranceId.equals("TTSEND")) {
            myTTS.stop() ;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default finish on back does not run here, and the handler
        // decides what happens.
        backPressCloseHandler.onBackPressed();
    }

    public void  mute_click(View v) {
        // Changes only the field and the icon; the scale type set in onCreate stays, and the flag
        // is stored on the next SaveVal.
        muteonoff = muteonoff * -1;
        if (muteonoff == -1) {
            btmute.setImageResource(R.drawable.sound_off);
        } else {
            btmute.setImageResource(R.drawable.sound_on);
        }
    }

    public void  vib_click(View v) {
        // Toggles between 1 and -1 like mute_click; clock_click checks it only when the ringer is
        // in vibrate mode.
        vibonoff = vibonoff * -1;
        if (vibonoff == -1) {
            btvib.setImageResource(R.drawable.vib_off);
        }  else {
            btvib.setImageResource(R.drawable.vib_on);
        }

    }

}
