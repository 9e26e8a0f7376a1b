/*
 * Minimal activity that inflates a layout holding the ad view and forwards every key press to it
 * before normal key handling; the view's return value is ignored.
 */
package com.alretra.adv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alretra.game.R;

public class testActivity extends Activity{
	private DdyAdvView adView;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introducelayout);
		adView = (DdyAdvView) this.findViewById(R.id.ddyview);
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		adView.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
}
