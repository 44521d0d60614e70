/*
 * Serializable holder for one sample offer: its name, category, points, expiry, part number,
 * details URL, feedback points, image URL and claimed state. Points values are kept as Strings,
 * not parsed numbers.
 */
package com.Garmeto.Life;

import java.io.Serializable;

public class SampleObject implements Serializable{

	/**
	 * Fixed at 1 so serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	
	private String name, category,points,expiry,partNumber,detailsUrl,sampleFeedbackPoints;
	/**
	 * Starts false; setClaimed can only set it to true, and no member resets it.
	 */
	private boolean claimed=false;
	
	private String imageUrl;
	
	public void setName(String s) {
		name=s;
		
	}
	public String getName() {
		return name;
	}
	public void setCategory(String c) {
		category=c;
		
	}
	public String getCategory() {
		return category;
	}
	public void setPoints(String p) {
		points=p;
		
	}
	public String getPoints() {
		return points;
	}
	
	public void setExpiry(String e) {
		expiry=e;
		
	}
	public String getExpiry() {
		return expiry;
	}
	
	public boolean isClaimed()
	{
		return claimed;
	}
	
	public void setClaimed()
	{
		claimed=true;
	}
	public void setImage(String url) {
		imageUrl=url;
		
	}
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setPartNumber(String p) {
		partNumber=p;
		
	}
	public String getPartNumber() {
		return partNumber;
	}
	
	public void setDetailsUrl(String u) {
		detailsUrl=u;
		
	}
	public String getDetailsUrl() {
		return detailsUrl;
	}
	
public void setSampleFeedbackPoints(String p) {
		sampleFeedbackPoints=p;
		
	}
	public String getSampleFeedbackPoints() {
		return sampleFeedbackPoints;
	}

}
