/*
 * Shows three device slots, each sized from the screen width, and fills each from a stored type
 * string under DeviceMainActivityImageView0 to 2. A known type draws its icon in the slot's
 * MyImageView; any other value shows the plain placeholder ImageView instead. Tapping a
 * placeholder opens DeviceMainTypeActivity with the slot index, so that screen can write the
 * chosen type back under the same key. Touching a filled slot either opens DeviceScanActivity or,
 * on a long upward drag, clears the stored type and App.LastBleDevice and redraws. When strKey
 * equals "efox", only the middle slot is wired up.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvivo.view.MyImageView;
import com.raltanex.app.App;
import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

import java.util.ArrayList;

/**
 * 类描述：主界面，显示选择的装置 
 */
public class DeviceMainActivity extends Activity {
	private final static String TAG = "RaltaNex";
	private RelativeLayout                  relate_1,relate_2,relate_3 ;
	private ImageView                       imageView_1,imageView_2,imageView_3 ;
	private MyImageView                     MyImageView_1,MyImageView_2,MyImageView_3 ;
	private SharedPreferencesClass          sp;
	/**
	 * Placeholder views by slot 0 to 2, parallel to MyImageList so updateUI can toggle the pair
	 * for slot i together.
	 */
	private ArrayList<ImageView> 			ImageList;
	private ArrayList<MyImageView> 			MyImageList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_main);
		sp = new SharedPreferencesClass(this);
		relate_1    = (RelativeLayout)findViewById(R.id.relate_device_one);
		relate_2    = (RelativeLayout)findViewById(R.id.relate_device_two);
		relate_3    = (RelativeLayout)findViewById(R.id.relate_device_three);
		imageView_1 = (ImageView)findViewById(R.id.device_image1);
		imageView_2 = (ImageView)findViewById(R.id.device_image2);
		imageView_3 = (ImageView)findViewById(R.id.device_image3);
		
		MyImageView_1 = (MyImageView)findViewById(R.id.image_one);
		MyImageView_2 = (MyImageView)findViewById(R.id.image_two);
		MyImageView_3 = (MyImageView)findViewById(R.id.image_three);
		// 得到当前屏幕的宽
		int w = getWindowManager().getDefaultDisplay().getWidth();
		// 1号区域
		ViewGroup.LayoutParams paramsForImageView_1 = relate_1.getLayoutParams();
		// Side slots get two sevenths of the screen width, with integer division truncating: a
		// 1080 px wide screen gives 2160/7 = 308 px before the margin is added.
		paramsForImageView_1.width    = w*2/7 ;
		paramsForImageView_1.height   = w*2/7 ;

		// Grows the square by the MyImageView's left margin and casts back to int, so width and
		// height stay equal.
		paramsForImageView_1.width  = (int)(paramsForImageView_1.width  + MyImageView_1.getMarginLeft());
		paramsForImageView_1.height = (int)(paramsForImageView_1.height + MyImageView_1.getMarginLeft());
		Log.i(TAG, "1:" + paramsForImageView_1.width);
		
		// 3号区域
		ViewGroup.LayoutParams paramsForImageView_3 = relate_3.getLayoutParams();
		paramsForImageView_3.width    = w*2/7 ;
		paramsForImageView_3.height   = w*2/7 ;
		paramsForImageView_3.width  = (int)(paramsForImageView_3.width  + MyImageView_3.getMarginLeft());
		paramsForImageView_3.height = (int)(paramsForImageView_3.height + MyImageView_3.getMarginLeft());
		Log.i(TAG, "3:" + paramsForImageView_3.width);
		
		// 2号区域
		ViewGroup.LayoutParams paramsForImageView_2 = relate_2.getLayoutParams();
		// The middle slot takes three sevenths, 1080*3/7 = 462 px, so the three slots add up to
		// 308+462+308 = 1078 px before margins.
		paramsForImageView_2.width    = w*3/7 ;
		paramsForImageView_2.height   = w*3/7 ;
		paramsForImageView_2.width    = (int)(paramsForImageView_2.width  + MyImageView_2.getMarginLeft());
		paramsForImageView_2.height = (int)(paramsForImageView_2.height + MyImageView_2.getMarginLeft());
		Log.i(TAG, "2:" + paramsForImageView_2.width);
		

		// Lists are built once, and their order 0, 1, 2 must match the slot suffix of the stored
		// keys that updateUI reads.
		if (null == MyImageList) {
			MyImageList = new ArrayList<MyImageView>();
			MyImageList.add(MyImageView_1);
			MyImageList.add(MyImageView_2);
			MyImageList.add(MyImageView_3);
		}
		
		if (null == ImageList) {
			ImageList = new ArrayList<ImageView>();
			ImageList.add(imageView_1);
			ImageList.add(imageView_2);
			ImageList.add(imageView_3);
		}
		
        // 添加按钮监听器
		if(!getResources().getString(R.string.strKey).equals("efox")){
			imageView_1.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DeviceMainActivity.this,DeviceMainTypeActivity.class);
					// The slot index is passed as a string; DeviceMainTypeActivity appends it to
					// the key it writes, so "0" here stores into DeviceMainActivityImageView0.
					intent.putExtra("DeviceMainActivityImageView", "0");
					startActivity(intent);
				}
			});
		}

		imageView_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceMainActivity.this,DeviceMainTypeActivity.class);
				intent.putExtra("DeviceMainActivityImageView", "1");
				startActivity(intent);
			}
		});
		
		if(!getResources().getString(R.string.strKey).equals("efox")){
			imageView_3.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DeviceMainActivity.this,DeviceMainTypeActivity.class);
					intent.putExtra("DeviceMainActivityImageView", "2");
					startActivity(intent);
				}
			});
		}

		// 添加触摸监听器
		if(!getResources().getString(R.string.strKey).equals("efox")){
		MyImageView_1.setOnTouchListener(new View.OnTouchListener() {
			// Per-listener gesture state: the y where the touch went down and the latest y seen
			// while moving.
			private float mStartY,mEndY;		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = v.getHeight();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = event.getY();
					// Setting the end to the start makes a tap with no move events measure a
					// distance of zero.
					mEndY = mStartY;
					break;
				case MotionEvent.ACTION_MOVE:
					mEndY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					Log.d(TAG, String.valueOf(height) + " // Math.abs(mEndY - mStartY) = " + String.valueOf(Math.abs(mEndY - mStartY)));
					// A drag shorter than 80% of the view's height counts as a tap and opens
					// scanning: with a 300 px tall view the threshold is 240 px, so a 100 px drag
					// opens DeviceScanActivity.
					if(Math.abs(mEndY - mStartY) < height * 0.8) {
						Intent intent = new Intent(DeviceMainActivity.this, DeviceScanActivity.class);
						startActivity(intent);
					} else if ((Math.abs(mEndY - mStartY) > height * 0.8) && (mEndY < mStartY)) {
						sp.wirte_data("DeviceMainActivityImageView0", "");
						App.LastBleDevice = null;
						updateUI();
					}					
					break;
				}
				// Returning true for every event keeps the move and up events coming to this
				// listener.
				return true;
			}
		});
		}

		// The middle slot's gesture handling matches slot 1's but clears key index 1, and it is
		// attached even for efox since that is the slot efox keeps.
		MyImageView_2.setOnTouchListener(new View.OnTouchListener() {
			private float mStartY,mEndY;		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = v.getHeight();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = event.getY();
					mEndY = mStartY;
					break;
				case MotionEvent.ACTION_MOVE:
					mEndY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					Log.d(TAG, String.valueOf(height) + " // Math.abs(mEndY - mStartY) = " + String.valueOf(Math.abs(mEndY - mStartY)));
					if(Math.abs(mEndY - mStartY) < height * 0.8) {
						Intent intent = new Intent(DeviceMainActivity.this, DeviceScanActivity.class);
						startActivity(intent);
					} else if ((Math.abs(mEndY - mStartY) > height * 0.8) && (mEndY < mStartY)) {
						sp.wirte_data("DeviceMainActivityImageView1", "");
						App.LastBleDevice = null;
						updateUI();
					}					
					break;
				}
				return true;
			}
		});

		if(!getResources().getString(R.string.strKey).equals("efox")){
		MyImageView_3.setOnTouchListener(new View.OnTouchListener() {
			private float mStartY,mEndY;		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = v.getHeight();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = event.getY();
					mEndY = mStartY;
					break;
				case MotionEvent.ACTION_MOVE:
					mEndY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					Log.d(TAG, String.valueOf(height) + " // Math.abs(mEndY - mStartY) = " + String.valueOf(Math.abs(mEndY - mStartY)));
					if(Math.abs(mEndY - mStartY) < height * 0.8) {
						Intent intent = new Intent(DeviceMainActivity.this, DeviceScanActivity.class);
						startActivity(intent);
					} else if ((Math.abs(mEndY - mStartY) > height * 0.8) && (mEndY < mStartY)) {
						sp.wirte_data("DeviceMainActivityImageView2", "");
						App.LastBleDevice = null;
						updateUI();
					}					
					break;
				}
				return true;
			}
		});
		}

		updateUI();
	}
	
	/**
	 * Redraws every slot from storage; it runs at the end of onCreate, after a swipe unbind and on
	 * each resume, and needs both lists built first.
	 */
	void updateUI() {
		if(!getResources().getString(R.string.strKey).equals("efox")){
			for (int i = 0; i <= 2; i++) {
				  String station = sp.read_data("DeviceMainActivityImageView"+ i );
				  // Matching is exact and case-sensitive; any other value, including the empty
				  // string a swipe writes, falls to the last branch and shows the placeholder.
				  if (station.equals("eva")) {  // region eva
						 MyImageList.get(i).setImage(BitmapFactory.decodeResource(getResources(),R.drawable.device_icon_evaxxx));
						 MyImageList.get(i).setVisibility(View.VISIBLE);
						 ImageList.get(i).setVisibility(View.INVISIBLE);
					    } // end region eva
				  else if (station.equals("hub")) {  // region hub
						 MyImageList.get(i).setImage(BitmapFactory.decodeResource(getResources(),R.drawable.device_icon_hubxxx));
						 MyImageList.get(i).setVisibility(View.VISIBLE);
						 ImageList.get(i).setVisibility(View.INVISIBLE);
				    }   // end region hub
				  else if (station.equals("ies")) { // region ies
						 MyImageList.get(i).setImage(BitmapFactory.decodeResource(getResources(),R.drawable.device_icon_iesxxx));
						 MyImageList.get(i).setVisibility(View.VISIBLE);
						 ImageList.get(i).setVisibility(View.INVISIBLE);					  
				    }// end region ies
				  else if(station.equals("sbv")){  //region sbv
						 MyImageList.get(i).setImage(BitmapFactory.decodeResource(getResources(),R.drawable.device_icon_sbvxxx));
						 MyImageList.get(i).setVisibility(View.VISIBLE);
						 ImageList.get(i).setVisibility(View.INVISIBLE);
					}//end region sbv					  
				  else if(station.equals("shb")){  //region shb
						 MyImageList.get(i).setImage(BitmapFactory.decodeResource(getResources(),R.drawable.device_icon_shbxxx));
						 MyImageList.get(i).setVisibility(View.VISIBLE);
						 ImageList.get(i).setVisibility(View.INVISIBLE);
				   }//end region shb	
			       else {  // na 
							 MyImageList.get(i).setVisibility(View.INVISIBLE);
							 ImageList.get(i).setVisibility(View.VISIBLE);
				   } // end region NA
			}
		}else { // Efox
			// This case ignores stored values and hides slots 0 and 2 both through the fields and
			// again through the lists, which hold the same views.
			imageView_1.setVisibility(View.INVISIBLE);
			MyImageView_1.setVisibility(View.INVISIBLE);
			imageView_3.setVisibility(View.INVISIBLE);
			MyImageView_3.setVisibility(View.INVISIBLE);
			
			ImageList.get(0).setVisibility(View.INVISIBLE);
			ImageList.get(2).setVisibility(View.INVISIBLE);
			
			MyImageList.get(0).setVisibility(View.INVISIBLE);
			MyImageList.get(2).setVisibility(View.INVISIBLE);
			
			// The middle slot always shows the ies icon in this case.
			MyImageList.get(1).setImage(BitmapFactory.decodeResource(getResources(),R.drawable.device_icon_iesxxx));
			MyImageList.get(1).setVisibility(View.VISIBLE);
			ImageList.get(1).setVisibility(View.INVISIBLE);
		}//  end of Efox
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here picks up a type just chosen in DeviceMainTypeActivity when the user
		// comes back.
		updateUI();
	}
	
  /**
   * Set by the first back press and cleared by a delayed message three seconds later; a second
   * press while it is still true leaves the app.
   */
  private  boolean isExit;
	/**
	 * 按2次退出系统
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit) {
				// Sends the user to the home screen before ending the process with System.exit(0).
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
				System.exit(0);
			} else {
				isExit = true;
				Toast.makeText(this,getResources().getString(R.string.Exit_APP_at_one_time), Toast.LENGTH_SHORT).show();
				// Created on the main thread, so handleMessage resets the flag there once the 3000
				// ms delay has passed.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						isExit = false;
					}
				};
				handler.sendEmptyMessageDelayed(0, 3000);
			}
			// Consuming the back key on both presses keeps the default finish from running.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
