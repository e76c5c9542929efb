/*
 * Starts the clock service from a received broadcast, but only when a saved preference asks for
 * it.
 */
package mobi.brisazo.ray.lip_service_clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootStartClock extends BroadcastReceiver {
	 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        SharedPreferences pref = context.getSharedPreferences("lipservice",context.MODE_PRIVATE);
	        
	        // Only the stored value 1 starts the service; a missing key reads as 0, and any other
	        // value is ignored.
	        if(pref.getInt("service_status", 0) == 1){ 
	        	//부팅완료시 자동실행 서비스 시작시킬 것을 설정했으면
	        	Intent myIntent = new Intent(context, ClockServiceClass.class);
	            context.startService(myIntent);
	        }
	    }
}
