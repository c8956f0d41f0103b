/*
 * Builds the title screen: background, logo, a new badge and a column of start, login, author and
 * exit buttons, with looping title music. Start leads to NewbieModel for new users or SelectModel
 * otherwise; each is loaded behind a fresh WaitModel, and the music is paused. Pausing and
 * resuming this screen pause and restart the music.
 */
package com.velverel.GalaxyCraftCnLite.model;

import android.media.MediaPlayer;
import android.os.Message;

import com.velverel.GalaxyCraftCnLite.GalaxyCraftActivity;
import com.velverel.GalaxyCraftCnLite.R;
import com.velverel.GalaxyCraftCnLite.TimeConverter;
import com.wiyun.game.WiGame;

import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.model.Model;
import dorvezo.pulsar.net.HttpConnection;
import dorvezo.pulsar.ui.Button;
import dorvezo.pulsar.ui.ImageViewer;

public class StartModel extends Model {
	Button author;
	ImageViewer iv=null;
	Button login=null;
	MediaPlayer mediaPlayer=null;
	Button start=null;
	@Override
	public void doStart() {
		iv = new ImageViewer();
		iv.setFacade(FactoryManager.getInstance()
				.getGFactory().getBuilder("start").build());
		iv.setWidth(Gfx.width);
		iv.setHeight(Gfx.height);
		
		ImageViewer im = new ImageViewer();
		im.setFacade(FactoryManager.getInstance()
				.getGFactory().getBuilder("new").build());
		// The badge is sized to its own image rather than stretched to the screen.
		im.setWidth(im.getFacade().getWidth());
		im.setHeight(im.getFacade().getHeight());
		im.getSite().setLocation(Gfx.width/4*3+100, Gfx.height/2+50);

		ImageViewer logo = new ImageViewer();
		logo.setFacade(FactoryManager.getInstance()
				.getGFactory().getBuilder("logo").build());
		logo.setWidth(363f);
		logo.setHeight(76f);
		// Subtracting 181, about half the 363 width, centres the logo horizontally.
		logo.getSite().setLocation(Gfx.width / 2 - 181, 25);
		
		 login=new Button("loginBicon","loginPicon");
		 login.setWidth(130f);
		 login.setHeight(34f);
		 // Buttons share x at three quarters of the width minus 25 and step 40 down from
		 // height/2-40, leaving 6 pixels between the 34-high buttons.
		 login.getSite().setLocation(Gfx.width/4*3-25, Gfx.height/2);
		 login.onClick(new Button.IButtonClickListener(){

			@Override
			public void onClick() {
				WiGame.setScoreConverter(new TimeConverter());
				WiGame.startUI();

			}
			 
		 });
		  start=new Button("startBicon","startPicon");
		 start.setWidth(130f);
		 start.setHeight(34f);
		 // This button is driven through onToggle; the handler clears the toggle after switching,
		 // so the button is unpressed if this screen comes back.
		 start.setMode(1);
		 start.getSite().setLocation(Gfx.width/4*3-25, Gfx.height/2-40);
		 start.onToggle(new Button.IButtonToggleListener(){

			@Override
			public void onToggle(boolean isToggled) {
				// Only the change into the toggled state acts; isNew on the shared user picks the
				// NewbieModel path.
				if(isToggled){
				if(!GalaxyCraftActivity.USER.isNew){
					// Any BattleModel still registered as testModel is disposed before the wait
					// screen is registered and started and the switch begins.
					Pulsar.disposeModel("testModel");
					Model s=new SelectModel();
					WaitModel w=new WaitModel();
					Pulsar.addModel("waitModel", w);
					Pulsar.addModel("selectModel", s);
					Pulsar.getModel("waitModel").start();
					Pulsar.switchModelWithWaiting(s, "selectModel", w);
					if(mediaPlayer.isPlaying()) mediaPlayer.pause();
					start.setToggled(false);
					Message m=new Message();
					m.what=0;
				}
				else
				{
					Pulsar.disposeModel("testModel");
					Model newbie=new NewbieModel();
					WaitModel w=new WaitModel();
					Pulsar.addModel("waitModel", w);
					Pulsar.addModel("newbieModel", newbie);
					Pulsar.getModel("waitModel").start();
					Pulsar.switchModelWithWaiting(newbie, "newbieModel", w);
					if(mediaPlayer.isPlaying()) mediaPlayer.pause();
					start.setToggled(false);
					Message m=new Message();
					m.what=0;
				}
				}
			}
			 
		 });
		 author=new Button("autherB","autherP");
		 author.setWidth(130f);
		 author.setHeight(34f);
		 author.getSite().setLocation(Gfx.width/4*3-25, Gfx.height/2+40);
		 author.onClick(new Button.IButtonClickListener(){

			@Override
			public void onClick() {
				// Opens the web page through HttpConnection, with the activity as context.
				HttpConnection.openInternet("http://www.studio.example/updata/",
						GalaxyCraftActivity.instance);

			}
			 
		 });
		 Button exit=new Button("exitB","exitP");
		 exit.setWidth(130f);
		 exit.setHeight(34f);
		 exit.getSite().setLocation(Gfx.width/4*3-25, Gfx.height/2+80);
		 exit.onClick(new Button.IButtonClickListener(){

			@Override
			public void onClick() {
				GalaxyCraftActivity.instance.finish();
				WiGame.destroy(GalaxyCraftActivity.instance);
				System.exit(0);
				if(mediaPlayer.isPlaying()) mediaPlayer.stop();
			}
			 
		 });
		this.addUIItem(iv);
		this.addUIItem(logo);
		this.addUIItem(start);
		this.addUIItem(login);
		this.addUIItem(exit);
		this.addUIItem(author);
		this.addUIItem(im);
		 mediaPlayer=MediaPlayer.create(GalaxyCraftActivity.appContext,
				R.raw.m_title);
		 mediaPlayer.start();
		 mediaPlayer.setLooping(true);
	}

	@Override
	public void doPause() {
		// mediaPlayer is created only at the end of doStart, so both hooks check it for null
		// before use.
		if(mediaPlayer!=null&&mediaPlayer.isPlaying())
		mediaPlayer.pause();
	}

	@Override
	public void doResume() {
		if(mediaPlayer!=null&&!mediaPlayer.isPlaying()){
		mediaPlayer.start();
		mediaPlayer.setLooping(true);
		}
	}

	@Override
	public void doShutdown() {
	}

	@Override
	protected void doTick() {
	}

}
