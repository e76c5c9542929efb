package mobi.brisazo.ray.lip_service_clock;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.Toast;

//뒤로 가기 2번 누르면 종료될 수 있도록 도와주는 클래스이다.
public class BackPressCloseHandler {
	private long backKeyPressedTime = 0;
	private Toast toast;
	 
	private Activity activity;
	 
	public BackPressCloseHandler(Activity context) {
	    this.activity = context;
	}
	 
	/**
	 * A press more than 2 s after the last armed press shows the toast and re-arms. A press within
	 * 2 s leaves the activity.
	 */
	public void onBackPressed() {
	    //현재 누른 시간이 처음 누른시간 + 2초를 지난 시간이면
	    if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
	    	backKeyPressedTime = System.currentTimeMillis();
	        showGuide();
	        return;
	    }
	    //현재 누른 시간이 처음 누른시간 + 2초 이내이면
	    if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
	    	//apk를 종료스키며, MainActivity 를 다시 켜준다.
	    	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //설정된 화면유지를 다시 설정해주기 위해 화면유지를 해제한다.
	        Intent t = new Intent(activity,MainActivity.class);
	    	activity.startActivity(t);
	        activity.moveTaskToBack(true);
	        activity.finish();
	        // toast is non-null here, because reaching this branch needs an earlier showGuide
	        // call.
	        toast.cancel();
	    }
	}
	 
	public BackPressCloseHandler() {  }
	public void showGuide() {
		toast = Toast.makeText(activity, "'뒤로'버튼을 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT);      
	    toast.show();
	}
}
