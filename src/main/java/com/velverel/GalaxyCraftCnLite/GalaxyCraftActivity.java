/*
 * The single game activity. It sets up a fullscreen surface, starts the engine once per process
 * and tracks engine pauses with its own lifecycle. In onCreate the surface is bound to Gfx first,
 * and then on the first start the graphics factory is configured and both models are registered.
 * The logo model is started and used as the waiting screen while the start model loads. The
 * leaderboard is also set up with TimeConverter, and a stored user is loaded or created. The
 * static instance, appContext and USER give other code access to the live activity and player
 * record.
 */
package com.velverel.GalaxyCraftCnLite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.velverel.GalaxyCraftCnLite.dao.GalaxyDao;
import com.velverel.GalaxyCraftCnLite.model.LogoModel;
import com.velverel.GalaxyCraftCnLite.model.StartModel;
import com.velverel.GalaxyCraftCnLite.model.WaitModel;
import com.velverel.GalaxyCraftCnLite.user.User;
import com.mobclick.android.MobclickAgent;
import com.wiyun.game.WiGame;

import java.util.List;

import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.control.TouchEventDispatcher;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.gfx.GFactory;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.Graphics;
import dorvezo.pulsar.gfx.gelement.AbsAnimate;
import dorvezo.pulsar.gfx.gelement.AbsImage;
import dorvezo.pulsar.gfx.gelement.Animate;
import dorvezo.pulsar.gfx.gelement.Image;

public class GalaxyCraftActivity extends Activity {

	public static User USER;
	/** 当前Activity */
	public static GalaxyCraftActivity instance;
	public static Context appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		SurfaceView sv = (SurfaceView) findViewById(R.id.Surface);
		Gfx.init(sv);

    	appContext = getApplicationContext();
		// The engine's started state outlives a recreated activity, so models are registered only
		// once.
		if (!Pulsar.isStarted()) {
			FactoryManager.getInstance().setGFactory(
					new GFactory("/com/velverel/GalaxyCraftCnLite/xml/gfx", "/com/velverel/GalaxyCraftCnLite/res/img",
							new Class[] { Animate.Builder.class,
									Image.Builder.class,
									AbsImage.Builder.class,
									AbsAnimate.Builder.class }));

			Pulsar.addModel("startModel", new StartModel());
			Pulsar.addModel("logoModel", new LogoModel());
			Pulsar.start("logoModel");
			// The logo model must be a WaitModel, or this cast throws.
			Pulsar.switchModelWithWaiting(Pulsar.getModel("startModel"),
					"startModel",
					(WaitModel) Pulsar.getModel("logoModel"));
			WiGame.init(this,"YOUR_WIGAME_APP_KEY","YOUR_WIGAME_SECRET",true,true);
		}
		
		WiGame.init(this,"YOUR_WIGAME_APP_KEY","YOUR_WIGAME_SECRET",true,true);
		WiGame.setScoreConverter(new TimeConverter());
		instance = this;
		
		
		container = (LinearLayout) findViewById(R.id.ad_container);
		container.setVisibility(View.INVISIBLE);
		
		MobclickAgent.update(this);
		// When no user is stored, one is added and then read back, so USER holds the stored
		// record.
		List<User> user=GalaxyDao.searchUser();
		if(user.size()==0){
			GalaxyDao.addUser("testname",true);
			USER=GalaxyDao.findUser("testname");
		}else{
			USER=user.get(0);
		}
		MobclickAgent.onError(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is forwarded to the engine, and false reports it as not consumed.
		TouchEventDispatcher.detect(event);
		return false;
	}

	@Override
	protected void onPause() {
		// Pulsar.currentModel is set by Pulsar.start in onCreate, which runs before any pause or
		// resume.
		Pulsar.currentModel.pause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		Pulsar.currentModel.resume();
		super.onResume();
		MobclickAgent.onResume(this);
		// Graphics are re-initialised on every resume, after the model resumes.
		Graphics.init();
	}
	
	/**
	 * Ad container, looked up in onCreate and kept invisible there.
	 */
	public LinearLayout container = null;
}
