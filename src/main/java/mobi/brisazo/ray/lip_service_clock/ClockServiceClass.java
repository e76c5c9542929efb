package mobi.brisazo.ray.lip_service_clock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ClockServiceClass extends Service implements SensorEventListener,TextToSpeech.OnUtteranceCompletedListener {
	Sensor proxSensor;			//근접센서 선언
	SensorManager sm;			//센서관리자 선언
	AudioManager mAudioManager;	//핸드폰 Audio, 진동 설정 확인을 위한 선언
	TelephonyManager tm = null;	//핸드폰 상태 확인을 위한 Telephony Manager 선언 
	Notification barNotif;
	
	int mHour;
	int mMinute;
	int apm;					//오전 오후 받는 변수 AM/PM 
	String myTime;				//TTS에 들어갈 최종 시간
	int mmHour;					//시스템 시간이 시작시간과 끝 시간 사이인지 확인하는 변수
	
	TextToSpeech myTTS;
	
	/**
	 * Each flag is 1 or -1 once saved, and 0 when never saved. The four normal-ringer-mode cases
	 * accept only 1 or -1, so unsaved flags never speak in that mode.
	 */
	int muteonoff,vibonoff;		//진동/무음 onoff 여부 확인변수
	/**
	 * start_time and finish_time are hours compared against HOUR_OF_DAY, so they are expected to
	 * be in the range 0 to 23.
	 */
	int start_time,finish_time;				//지정해 놓은 시간 변수
	/**
	 * -1 selects 12-hour speech; any other value, including the default 0, selects 24-hour.
	 */
	public int hour1224;		//12/24시간 변수
	String Call_State;			//핸드폰 콜 상태 확인 변수
	PhoneStateListener listener;
	
	String boon;				//분 확인 하는 변수
	String ampm;				//오전 오후 판단 변수 
	
	Locale locale;
	String langcode;
	
	
	@Override
	 public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId){
		sm = (SensorManager) getSystemService(SENSOR_SERVICE); //센서관리자 생성
		proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY); //근접센서 가져옴
		// onDestroy unregisters this listener through sm, so sm must have been set here first.
		sm.registerListener(this, proxSensor,SensorManager.SENSOR_DELAY_NORMAL); //센서리스너 등록
		
		//Notification 생성
		Intent bIntent = new Intent(this,MainActivity.class);
		PendingIntent pbIntent = PendingIntent.getActivity(this, 0, bIntent, 0);
		NotificationCompat.Builder bBuilder = new NotificationCompat.Builder(this) .setSmallIcon(R.drawable.ic_launcher) .setContentTitle(getString(R.string.app_name)) .setContentText(getString(R.string.relax_eyes)) .setAutoCancel(true) .setOngoing(true) .setContentIntent(pbIntent);
		// Notification id 1 is passed to startForeground so the service keeps running in the
		// foreground.
		barNotif = bBuilder.build();
		
		//Notification을 등록시켜준다.
		startForeground(1, barNotif);
		//Notification 생성  여기까지
		
		return START_STICKY;
    }
    
	@Override
	public void onDestroy(){
    	sm.unregisterListener(this); //센서 등록해제
		if (tm != null) tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		if (myTTS != null) myTTS.shutdown();
		super.onDestroy();
	}
	
	//감지된 센서의 값이 바뀌면 호출된다.
	//근접센서에 물체가 가까이 있으면 시간을 알려준다.
	@RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		mAudioManager=(AudioManager)getSystemService(AUDIO_SERVICE); //각종 소리, 진동 var
		SharedPreferences pref = getSharedPreferences("lipservice",MODE_PRIVATE);
		start_time = pref.getInt("start_time", 0);
		finish_time = pref.getInt("finish_time", 0);
		muteonoff = pref.getInt("muteonoff", 0);
		vibonoff = pref.getInt("vibonoff", 0);
		hour1224 = pref.getInt("hour1224", 0);
        
		//Call State Changed Listener
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int event = PhoneStateListener.LISTEN_CALL_STATE;
		// A new listener is created and registered on every sensor event, after the one before it
		// is unregistered. Call_State is only changed from inside its callback.
		if (listener != null) tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		listener = new PhoneStateListener(){
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				
				switch (state){
				case TelephonyManager.CALL_STATE_IDLE:
					Call_State = "CALL_STATE_IDLE";
					break;
				
				case TelephonyManager.CALL_STATE_RINGING:
					Call_State = "CALL_STATE_RINGING";
					break;
				
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Call_State = "CALL_STATE_OFFHOOK";
					break;
				}
			}
		};
		tm.listen(listener, event); //PhoneStateListener
		//Call State Change Listener
		
		//근접센서에 물체가 가까이 있으면 TTS 문구를 송출한다.
		//조건에 알맞게 TTS 문구 출력
		//1. 벨소리 모드에서 진동/무음 설정이 모두 지정되어 있거나 2. 진동 모드에서 진동 on 이거나 3. 무음 모드에서 무음 on (사용자가 저장한 애플리케이션 시간 사이)
		//AudioManager.RINGER_MODE_VIBRATE 체크로 Vibration ON/OFF 확인 가능
		if(((muteonoff == 1) & (vibonoff == 1) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) |
		   ((muteonoff == -1) & (vibonoff == 1) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) | 
		   ((muteonoff == 1) & (vibonoff == -1) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) |
		   ((muteonoff == -1) & (vibonoff == -1) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) |
		   ((vibonoff == 1) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) | 
		   ((muteonoff == 1) & (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)) )
		{

			// Speech needs an idle call state already reported. Before the first report Call_State
			// is null, so nothing is spoken.
			if(Call_State == "CALL_STATE_IDLE") //벨소리 라겅 통화상태 확인
			{
				// Only an exact reading of 0 counts as near.
				if(sensorEvent.values[0] == 0){ //근접센서 조건
					if(isMyServiceRunning(ClockServiceClass.class)){
						mmHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); //현재 시간을 mmHour 에 가져옴
						
						PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE); //스크린 On/off 확인해서 스크린 off 일때만 작동하게끔
						// Both branches speak only while the screen is off. isInteractive needs
						// API 20, so older devices use isScreenOn.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) { //.isScreenOn 는 api levle 20에서 .isInteractive() 로 변경되었음.
							if(!pm.isScreenOn())
							{
								// The window is [start_time, finish_time). For example, 9 to 18
								// speaks from 9:00 to 17:59, and 22 to 6 wraps past midnight. When
								// start_time equals finish_time, neither test passes and nothing is
								// spoken.
								if(start_time < finish_time) //사용자가 설정한 시간 사이의 시간만 작동
									if((mmHour >= start_time) && (mmHour < finish_time))
										what_time(); //안드로이드 버전에 맞는 TTS 실행
								
								//자정을 넘겨서 설정했을 시에 타임 조건 체크
								if(start_time > finish_time)
									if((mmHour >= start_time) || (mmHour < finish_time))
										what_time();
							}
						} else { // 20 and up
							if(!pm.isInteractive())
							{
								// This uses the same window rule as the pre-20 branch.
								if(start_time < finish_time) //사용자가 설정한 시간 사이의 시간만 작동
									if((mmHour >= start_time) && (mmHour < finish_time))
										what_time(); //안드로이드 버전에 맞는 TTS 실행
								
								//자정을 넘겨서 설정했을 시에 타임 조건 체크
								if(start_time > finish_time)
									if((mmHour >= start_time) || (mmHour < finish_time))
										what_time();
							}
						}
					}//if(isMyServiceRunning(ClockServiceClass.class)
				}
			} 
		} //근접센서, 진동/무음 OnOff, 통화여부 if 끝
	
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {


	}
	
	//해당 클래스의 서비스가 동작중인지 여부를 반환해준다.
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lifts the cap on how many running services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	
	@SuppressWarnings("deprecation")
	private void ttsUnder20(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
        // The id TTSEND is the tag onUtteranceCompleted checks.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTSEND");
        myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(String text) {
        myTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, "TTSEND");
    }
    //TTS가 끝났을 시 TTS해제 하는 부분
	@Override
	public void onUtteranceCompleted(String utteranceId){
		if(utteranceId.equals("TTSEND")){
			myTTS.stop();
		}
	}
    
	//TTS 함수, 다국어 지원 설정
    public void what_time(){
    	//다국어 지원설정(기본 영어)
    	locale = getResources().getConfiguration().locale;
    	// Any language other than ko falls through to English.
    	langcode = locale.getLanguage();

        Calendar c = Calendar.getInstance(); 
        //현재 시간중 시간 읽기 -> .HOUR 12시간 //.HOUR_OF_DAY 24시간 변경
        if(hour1224 == -1)
        {
        	// HOUR gives 0 to 11, so noon and midnight both read 0 here.
        	mHour = c.get(Calendar.HOUR); //12시간 시간 적용
        }
        else
        {
        	mHour = c.get(Calendar.HOUR_OF_DAY); //24시간 시간 적용
        }
        
        apm = c.get(Calendar.AM_PM); //오전인가 오후인가 읽기
        mMinute = c.get(Calendar.MINUTE); //분 읽기

        //언어별로 TTS 실행 기본(영어), 한글(한국어)
        switch(langcode)
        {
        	case "ko": //한국어 설정
        		if(hour1224 == -1) { //12시간제 체크
        			//12시간제 적용
                	switch (apm){
                	case (Calendar.AM):
                	ampm = "오전";
                	
                	break;
                	
                	
                	case (Calendar.PM):
                	ampm = "오후";
                	
                	break;
                	}
                	
                	// Only PM 0 becomes 12, so 12:05 PM is spoken as "오후, 12 시, 5분". Midnight
                	// stays 0 under AM.
                	if((apm == Calendar.PM) && (mHour == 0))
                	{
                		mHour = 12;
                	}
                	
                	if(mMinute == 0)
                	{
                		boon = "정각";
                	}
                	else
                	{
                		// The trailing comma is part of the minute text; minute 0 uses 정각 instead.
                		boon = String.valueOf(mMinute) + "분, ";
                	}
                	
                	//12시간제 시간 상세 구현
                    myTime = ampm + ", " + String.valueOf(mHour) + " 시, " + boon + " 입니다. ";
            	}
        		else {
        			//24시간제 적용
        			if(mMinute == 0)
                	{
                		boon = "정각";
                	}
                	else
                	{
                		boon = String.valueOf(mMinute) + "분, ";
                	}
        			//24시간제 시간 상세 구현
                    myTime = String.valueOf(mHour) + " 시, " + boon + " 입니다. ";
        		}
        		break;
        		
        	default: //영어 설정
        		if(hour1224 == -1) { //12시간제 체크
        			//12시간제 적용
                	switch (apm){
                	case (Calendar.AM):
                	ampm = "A.M";
                	
                	break;
                	
                	
                	case (Calendar.PM):
                	ampm = "P.M";
                	
                	break;
                	}
                	
                	if((apm == Calendar.PM) && (mHour == 0) )
                	{
                		mHour = 12;
                	}
                	
                	// For example, 3:07 PM is spoken as "3, 7, P.M" and 3:00 PM as "3, o'clock,
                	// P.M".
                	if(mMinute == 0)
                	{
                		boon = "o'clock";
                	}
                	else
                	{
                		boon = String.valueOf(mMinute);
                	}
                	
                	//12시간제 영어 시간 구현
                    myTime = String.valueOf(mHour) + ", " + boon + ", " + ampm;
        		}
        		else {
        			//24시간제 적용
        			if(mMinute == 0)
                	{
                		boon = "o'clock";
                	}
                	else
                	{
                		boon = String.valueOf(mMinute);
                	}
        			//24시간제 영어 시간 구현
                    myTime = String.valueOf(mHour) + ", " + boon;
        		}
        		break;
        }

        // A new engine is built for every announcement, and speech waits for onInit. myTime is
        // already set when onInit reads it. The engine from the last announcement is shut down
        // first, and the last one is shut down in onDestroy.
        if (myTTS != null) myTTS.shutdown();
        myTTS= new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// The four-argument speak needs API 21, so every lower level uses ttsUnder20.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					ttsGreater21(myTime);
		        }

		        else {
		            ttsUnder20(myTime);
		        }
	        }
		});
        myTTS.setOnUtteranceCompletedListener(this);
    }
}
