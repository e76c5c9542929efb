package mobi.brisazo.ray.lip_service_clock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

//움직이는 시계를 위한 클래스이다. 
public class AnalogClockClass extends View {
	
	//이미지의 위치와 그림파일을 저장하는 변수들을 선언한다.
	int cx,cy;
	Bitmap clock, pins[];
	Bitmap mScaledBackground;
	Rect src, dest;
	int cw,pw,ph;		//cw 는 시계 폭의 절반, pw 는 pin 폭의 절반, ph 는 pin 의 높이에서 10을 뺀 값
	
	//시간을 재는 변수들을 선언한다. 시는 0~11, 분과 초는 0~59 로 저장한다.
	int hour, min, sec;
	//각각의 시,분,초 바늘을 회전시키기 위한 각도를 저장하는 변수를 선언한다.
	int rHour, rMin, rSec;
	
	/**
	 * This Handler re-posts itself on every message, so there is always one pending message and
	 * the view redraws every 500 ms until the view leaves its window.
	 */
	private Handler mHandler = new Handler() {   
	    @Override
	    public void handleMessage(Message msg) {   
	        invalidate();		//0.5초에 한번씩 onDraw 를 다시 호출한다.
	        mHandler.sendEmptyMessageDelayed(0, 500);   
	    }   
	};
	
	//생성자 함수, 이 이미지 View 가 생성될 떄 호출이 된다.
	public AnalogClockClass(Context context,AttributeSet attrs) {
		super(context,attrs);					//상위 클래스의 생성자를 호출한다.	
		
		//사용자의 Display 크기를 가져온다.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels; //사용자 화면의 폭
		int height = dm.heightPixels; //사용자 화면의 높이
	        
		//사용자의 화면의 중심위치를 구한다.
	    cx = width  / 2;	//시계의 화면 중심 가로 위치를 계산한다.
		// The clock centre sits at 37.5% of the screen height, not at the middle. For example, a
		// height of 1920 gives cy = 720.
		cy = (int)(height * 0.75 / 2);	//시계의 화면 중심 세로 위치를 계산한다.
		
		Resources res = context.getResources();
		//그림을 불러들인다. 그림파일을 메모리로 읽어 들여서 Bitmap 으로 변경한다.
		clock = BitmapFactory.decodeResource(res, R.drawable.dial_01);
		
		//복사위치를 측정하기 위해 Rect 클래스를 이용한다.
		src = new Rect(0, 0,clock.getWidth()-1 , clock.getHeight()-1);
		
		//복사위치를 측정하기 위해 Rect 클래스를 이용한다.
		dest = new Rect(0, 0, width-70 , width-70);
	    pins = new Bitmap[3];                //3개의 바늘을 위한 이미지파일을 저장한다.
	    //바늘이미지를 Bitmap 을 이용해서 메모리 변수에 저장한다.
	    pins[0] = BitmapFactory.decodeResource(res, R.drawable.hand_sec);
	    pins[1] = BitmapFactory.decodeResource(res, R.drawable.hand_min);
	    pins[2] = BitmapFactory.decodeResource(res, R.drawable.hand_hour);

	        
	    //각각의 이미지의 중심위치를 구한다.
	    cw = clock.getWidth()/2;
	    // All three hands are placed using the second hand's half width and pivot height. The hour
	    // and minute images must therefore share that width and pivot offset to turn about (cx,
	    // cy).
	    pw = pins[0].getWidth()/2;
	       
	    //바늘의 회전 중심은 초침 그림의 높이에서 10을 뺀 위치를 사용한다.
	    ph = pins[0].getHeight()-10;

	    // This first message starts the self-repeating redraw loop. Sending another would add a
	    // second loop.
	    mHandler.sendEmptyMessageDelayed(0, 500);	//0.5 초에 한번씩 화면에 표시 , onDraw 를 0.5초에 한번씩 호출해준다. 
	}

	// Stops the redraw loop when the screen closes, so that the view and activity can be freed.
	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}
	//onDraw 함수는 이 클래스의 화면에 새롭게 표시해야 될 때 호출이 된다.
	//화면에 이 View 위젯이 나타날 때에는 정확히 한번 호출이 된다.
	//invalidate() 함수을 호출할 때에 호출이 된다. 즉, 새롭게 화면을 표시하고 싶을 때 
	//invalidate() 함수을 이용하여 onDraw 함수를 호출할 수가 있다.
	
	//onDraw 안에서 매번 객체를 생성하는 것에 대한 lint 경고를 
	//SuppressLint로 억제한다.
    @Override
    @SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);              //상위클래스의 onDraw 함수를 호출한다.
		// CalcTime must run before the hands are drawn. The hands are then drawn with relative
		// rotations that add up to rHour, rMin and rSec and finish at zero net rotation.
		CalcTime();        // 시간을 구한다.
        
		Paint paintT = new Paint();
		Rect bounds = new Rect();
				
		paintT.setColor(Color.BLACK);
		paintT.setTextSize(55);		
		paintT.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));		
		paintT.setTextScaleX(1.1f);   //자간 조절
		
		String pText = getContext().getString(R.string.Lip_Service_Clock);
		
		//제목 문자열을 화면 가로 중앙에 맞춘다.
		paintT.getTextBounds(pText, 0, pText.length(), bounds);
		// cx*2 is the screen width, or one less if the width is odd. For example, a width of 1080
		// and text 600 wide gives x = 240.
		int nPosition = ((cx * 2) - bounds.width()) / 2;

		// The y value 100 is the text baseline, not its top.
		canvas.drawText(pText,nPosition,100,paintT);
	
		//화면에 먼저 시계의 몸체그림(dial_01)을 표시한다.
		canvas.drawBitmap(clock, cx-cw, cy-cw,null);
		//화면에 바늘을 그리기 위해서 캔버스를 각각 시간별로 회전시킨다.
		//시 바늘을 그릴 때에는 시간이 회전 된 상태이므로 회전한 시간 만큼
		//canvas 를 회전시킨다.
		canvas.rotate(rHour,cx,cy);
		//hour 이미지를 넣는다.
		canvas.drawBitmap(pins[2],cx-pw, cy-ph,null);
		//그런 후 회전한 만큼 회전 이전의 상태로 되돌린다.
		//되돌림으로써 다음 바늘을 그릴 준비를 한다.
		canvas.rotate(rMin-rHour,cx,cy);
		// minute 이미지를 넣는다.
		canvas.drawBitmap(pins[1],cx-pw, cy-ph,null);
		//그런 후 회전한 만큼 회전 이전의 상태로 되돌린다.
		//되돌림으로써 다음 바늘을 그릴 준비를 한다.
		canvas.rotate(rSec-rMin,cx,cy);
		//second 이미지를 넣는다.
		canvas.drawBitmap(pins[0],cx-pw, cy-ph,null);

		//마지막으로 초의 바늘이 표시되기 위해서 전체를 회전시켰으므로 다시
		//회전된 만큼 원점으로 되돌린다. 원점으로 되돌림으로써 다음 화면을 그리기 위한 준비를 한다.
		canvas.rotate(-rSec,cx,cy);
	}
		
	//시간을 계산하는 함수이다.
	public void CalcTime() {
		GregorianCalendar gc = new GregorianCalendar();

		// 현재시간을 시,분,초 로 구분한다.
		hour = gc.get(Calendar.HOUR);
		min = gc.get(Calendar.MINUTE);
		sec = gc.get(Calendar.SECOND);
		rSec = sec * 6;
		// rSec/60 is integer division before Math.round, so the minute hand gains one degree per
		// 10 seconds. For example, 3:30:45 gives rSec 270 and rMin 180+4 = 184.
		rMin = min * 6 + Math.round(rSec / 60);
		// The hour hand gains one degree per 12 minute-degrees. For example, rMin 184 gives 15, so
		// at 3:30:45 rHour = 90+15 = 105.
		rHour = hour * 30 + Math.round(rMin / 12);
	}
	

}
