/*
 * Screen for choosing a level. A ModelSelectView holds the start and waitback logos, and arrow
 * buttons step it. The confirm button reads the view's current index to build BattleModel or
 * BullModel and switches to it through a fresh WaitModel. The return button drops this screen and
 * goes back to startModel.
 */
package com.velverel.GalaxyCraftCnLite.model;

import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.model.Model;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.ui.Button;
import dorvezo.pulsar.ui.ImageViewer;
import dorvezo.pulsar.ui.ModelSelectView;

public class SelectModel extends Model{

	//模型列表显示视图
	private ModelSelectView mv;
	
	@Override
	protected void doStart() {
		initUI();
	}

	private void initUI() {
		//模型列表显示视图
		mv = new ModelSelectView();
		mv.setSize(Gfx.width, Gfx.height);
		mv.getSite().setLocation(0, 0);
		// Positions scale with the screen; on an 800-wide screen the list view starts at x 360 and
		// is 280 wide.
		mv.location = new Point(Gfx.width/20*9,Gfx.height/6);
		mv.viewWidth = Gfx.width/20*7;
		mv.viewHeight = Gfx.height/12*7;
		//为此界面增加模型的标题
		mv.addModelLogo("start");
		mv.addModelLogo("waitback");

		ImageViewer iv = new ImageViewer();
		iv.setFacade(FactoryManager.getInstance().getGFactory().getBuilder("selectback").build());
		iv.setWidth(Gfx.width);
		iv.setHeight(Gfx.height);
		
		
		Button next = new Button("mainmenu","mainmenuP");
		next.setSize(37,111);
		// Arrow buttons sit at 17.5 and 7.5 twentieths of the width, minus about half their 37
		// width; at 800 wide, x is 682 and 282.
		next.getSite().setLocation((float)(Gfx.width/20*17.5-18),Gfx.height/3-36);
		next.onClick(new Button.IButtonClickListener(){
			@Override
			public void onClick() {
				mv.next(20);
			}
		});
		Button previous = new Button("mainmenu","mainmenuP");
		previous.setSize(37,111);
		previous.getSite().setLocation((float)(Gfx.width/20*7.5-18),Gfx.height/3-36);
		previous.onClick(new Button.IButtonClickListener(){
			@Override
			public void onClick() {
				mv.previous(20);
			}
		});
		
		Button returnMenu = new Button("mainmenu","mainmenuP");
		returnMenu.setSize(130,34);
		returnMenu.getSite().setLocation(Gfx.width-150,Gfx.height-60);
		returnMenu.onClick(new Button.IButtonClickListener(){

			@Override
			public void onClick() {
				Pulsar.disposeModel("selectModel");
				Pulsar.switchModel("startModel");
			}
			
		});
		
		Button sure1 = new Button("mainmenu","mainmenuP");
		sure1.setSize(74,35);
		// Subtracting 37, half the 74 width, centres the confirm button on 13/20 of the width.
		sure1.getSite().setLocation(Gfx.width/20*13-37f,Gfx.height/3*2+23);
		sure1.onClick(new Button.IButtonClickListener(){
			@Override
			public void onClick() {
				// Index 0 loads BattleModel under the name testModel, and index 1 loads BullModel
				// under BullModel; any other index does nothing.
				int modelId=mv.getCurrentIndex();
				if(modelId == 0){
					// The wait screen is registered and started first. Then any earlier model
					// under the target name and this screen are disposed, freeing the target name
					// before the new model is added under it and the waiting switch starts.
					WaitModel w=new WaitModel();
					Pulsar.addModel("waitModel", w);
					Pulsar.getModel("waitModel").start();
					Pulsar.disposeModel("testModel");
					Pulsar.disposeModel("selectModel");
					Model m1=new BattleModel();
					Pulsar.addModel("testModel", m1);
					Pulsar.switchModelWithWaiting(m1, "testModel", w);
				}else if (modelId == 1) {
					WaitModel w=new WaitModel();
					Pulsar.addModel("waitModel", w);
					Pulsar.getModel("waitModel").start();
					Pulsar.disposeModel("BullModel");
					Pulsar.disposeModel("selectModel");
					Model m1=new BullModel();
					Pulsar.addModel("BullModel", m1);
					Pulsar.switchModelWithWaiting(m1, "BullModel", w);
				}
			}
		});
		addUIItem(mv);
		addUIItem(iv);
		addUIItem(sure1);
		addUIItem(returnMenu);

		addUIItem(next);
		addUIItem(previous);
	}

	@Override
	public void doShutdown() {
	}

	/** 
	 * 暂停
	 */
	@Override
	public void doPause() {
	}

	/**
	 * 恢复
	 */
	@Override
	public void doResume() {
	}

	/**
	 * 运行一次循环 
	 */
	@Override
	protected void doTick() {
	}

}
