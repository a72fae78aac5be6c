package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.SlideshowAction;

import java.util.ArrayList;

/**
 * Implementation of a CAROUSEL_LINK.
 * This class will hold the object for theSlide show.
 * 
 *
 */
public class CarouselLink extends Link {

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private final String LOG_TAG = getClass().getName();
	
	private boolean autoSlide;
	private int delay;
	private String lastPageOption;
	private String leftIcon;
	private String rightIcon;
	private ArrayList<Slide> slideList;
	private String fullScreenIcon;
	private int jpgWidth;
	private int jpgHeight;

	public CarouselLink(int issueId,int pageId){
		super(issueId,pageId,17);
	}
	
	public void action(Context ct){

	}
	
	@Override
	public Link copy(){
		return null;
	}
	
	@Override
	public Action getDefaultAction(Context parent){
		return new SlideshowAction(parent,this);
	}
	

	
	/**
	 * Method used to add the slide to the collection of slides.
	 * 
	 * @param slide
	 */
	public void addSlide(Slide slide) {
		// The list is created on the first add, so getSlideList and getSlide see null until a
		// slide is added.
		if (slideList == null) {
			slideList = new ArrayList<Slide>();
		}

		// Slides keep insertion order and duplicates are kept, so a getSlide index matches the
		// order of addSlide calls.
		slideList.add(slide);
	}
	
	/**
	 * Method used to retruns the slide from the list of slides.
	 * 
	 * @param position
	 * @return
	 */
	public Slide getSlide(int position){
		// Position must be 0 to size-1 or ArrayList throws IndexOutOfBoundsException; before any
		// addSlide the list is null.
		return slideList.get(position);
	}
	
	/**
	 * Method used to return the slideList
	 * 
	 * @return
	 */
	public ArrayList<Slide> getSlideList(){
		// Returns the internal list itself, so callers share it with this link; null when no slide
		// was added.
		return slideList;
	}
	
	/**
	 * Method used to set the autoSLide flag.
	 * 
	 * @param autoSlide
	 */
	public void setAutoSlide(boolean autoSlide){
		this.autoSlide = autoSlide;
	}
	
	/**
	 * Method used to get the autoSlide flag
	 * 
	 * @return
	 */
	public boolean getAutoSlide(){
		return this.autoSlide;
	}
	
	/**
	 * Method used to set the delay between the slides in the animation.
	 * 
	 * @param delay
	 */
	public void setDelay(int delay){
		this.delay = delay;
	}
	
	/**
	 * returns the Delay between the images.
	 * 
	 * @return
	 */
	public int getDelay(){
		return this.delay;
	}
	
	public void setLastPageOption(String lastPageOption){
		this.lastPageOption = lastPageOption;
	}
	
	public String getLastPageOption(){
		return this.lastPageOption;
	}
	
	public void setLeftIcon(String leftIcon){
		this.leftIcon = leftIcon;
	}
	
	public String getLeftIcon(){
		return this.leftIcon;
	}
	
	public void setRightIcon(String rightIcon){
		this.rightIcon = rightIcon;
	}
	
	public String getRightIcon(){
		return this.rightIcon;
	}
	
	public void setFullScreenIcon(String fullScreenIcon){
		this.fullScreenIcon = fullScreenIcon;
	}
	
	public String getFullScreeenIcon(){
		return this.fullScreenIcon;
	}
	
	public void setJpgWidth(int width){
		jpgWidth = width;
	}
	
	public int getJpgWidth(){
		return this.jpgWidth;
	}
	
	public void setJpgHeight(int height){
		jpgHeight = height;
	}
	
	public int getJpgHeight(){
		return this.jpgHeight;
	}
	
	/**
	 * The class used to Hold the slide data
	 * 
	 *
	 */
	public static class Slide{
		private String slideImage;
		private String slideUrl;
		private String slideText;
		private int slideId;
		
		public void setSlideImage(String slideImage){
			this.slideImage = slideImage;
		}
		
		public String getSlideImage(){
			return this.slideImage;
		}
		
		public void setSlideText(String text){
			this.slideText = text;
		}
		
		public String getSlideText(){
			return this.slideText;
		}
		
		public void setSlideUrl(String url){
			this.slideUrl = url;
		}
		
		public String getSlideUrl(){
			return this.slideUrl;
		}
		
		public void setSlideId(int slideId){
			this.slideId = slideId;
		}
		
		public int getSlideId(){
			return this.slideId;
		}
	}
}
