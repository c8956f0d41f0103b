/*
 * Shows one model logo at a time and slides between them like a carousel. addModelLogo builds an
 * ImageViewer for each logo at location, sized viewWidth by viewHeight, so those public fields
 * must be set first. next or previous starts a transition, and tick plays it one step per call
 * over t ticks. During it the outgoing viewer slides off one side while the incoming one enters
 * from the other, and at the end the outgoing one is removed. Calls made during a running
 * transition are ignored.
 */
package dorvezo.pulsar.ui;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.model.common.Point;

public class ModelSelectView extends UIItem
{
	/**
	 * Index of the logo shown, or of the one sliding in during a transition.
	 */
	private int currentIndex=0;
	private List<ImageViewer> modelFacades=new ArrayList<ImageViewer>();
	public float viewWidth;
	public float viewHeight;
	public Point location;
	/**
	 * At most one of these is true; they block new transitions and tell tick which slide to play.
	 */
	private boolean next=false;
	private boolean previous=false;
	/**
	 * Transition length in ticks.
	 */
	private float time;
	/**
	 * Ticks elapsed in the current transition, reset to 0 when it ends.
	 */
	private int step=0;
	/**
	 * Outgoing viewer; behind is the incoming one.
	 */
	private ImageViewer front;
	private ImageViewer behind;
	public void addModelLogo(String modelFacade)
	{
		modelFacades.add(getImageViewer(modelFacade)); 
	}
	private ImageViewer getImageViewer(String modelFacade)
	{
		ImageViewer iv=new ImageViewer();
		iv.setFacade(FactoryManager.getInstance().getGFactory().getBuilder(modelFacade).build());
		iv.getSite().setLocation(location.getX(), location.getY());
		iv.setHeight(viewHeight);
		iv.setWidth(viewWidth);
		// Only the first logo is attached at once; the others are attached when a transition
		// brings them in.
		if(modelFacades.size()==0)		
			this.addChild(iv);
		return iv;
	}
	public void next(float t)
	{
		if(next||previous||modelFacades.size()<=0)return;
		next=true;
		this.time=t;
		front=this.modelFacades.get(currentIndex);
		currentIndex=getNextIndex();
		// Attached before the slide starts so both viewers render during it.
		this.addChild(this.modelFacades.get(currentIndex));
 		behind=this.modelFacades.get(currentIndex);
	}
	private int getNextIndex()
	{
		int ret=0;
		if(modelFacades.size()>0)
		{
			// Wraps past the end: with 3 logos, index 2 goes to 0.
			ret=currentIndex+1;
			if(ret>=this.modelFacades.size())
				ret=0;
		}
		return ret;
	}
	public void previous(float t)
	{
		if(next||previous||modelFacades.size()<=0)return;
		previous=true;
		this.time=t;
		front=this.modelFacades.get(currentIndex);
		currentIndex=getPreIndex();
		this.addChild(this.modelFacades.get(currentIndex));
		behind=this.modelFacades.get(currentIndex);
	}
	private int getPreIndex()
	{
		int ret=0;
		if(modelFacades.size()>0)
		{
			// Wraps below zero: index 0 with 3 logos goes to 2.
			ret=currentIndex-1;
			if(ret<0)
				ret=modelFacades.size()-1;
		}
		return ret;
	}
	@Override
	public void tick()
	{
		if(next)
		{
			this.doNext(time);
		}
		else if(previous)
		{
			this.doPrevious(time);
		}
	}
	private void doPrevious(float t)
	{
		// Linear slide: with t = 10 and step = 5 the outgoing viewer sits half a width left of
		// location and the incoming one half a width right of it.
		if(step<t)
		{
			front.getSite().setLocation(this.location.getX()-viewWidth*(step/t)
					,this.location.getY());
			behind.getSite().setLocation(this.location.getX()-viewWidth*(step/t)+viewWidth
					,this.location.getY());
			step+=1;
		}
		else
		{
			// Final call: resets the counter, drops the outgoing viewer and puts the incoming
			// viewer's facade back at location.
			step=0;
			this.removeChild(front);
			this.behind.getFacade().getSite().setLocation(this.location.getX(),this.location.getY());
			previous=false;
		}
	}
	private void doNext(float t)
	{
		// Mirror of doPrevious: the outgoing viewer moves right and the incoming one follows from
		// a full width to the left.
		if(step<t)
		{
			front.getSite().setLocation(this.location.getX()+viewWidth*(step/t)
					,this.location.getY());
			behind.getSite().setLocation(this.location.getX()+viewWidth*(step/t)-viewWidth
					,this.location.getY());
			step+=1;
		}
		else
		{
			step=0;
			this.removeChild(front);
			this.behind.getFacade().getSite().setLocation(this.location.getX(),this.location.getY());
			next=false;
		}
	}
	public int getCurrentIndex()
	{
		return currentIndex;
	}
}
