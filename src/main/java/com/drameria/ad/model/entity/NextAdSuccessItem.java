/*
 * Immutable, serializable record of an ad name and its request time, both strings; the constructor
 * takes the name first.
 */
package com.drameria.ad.model.entity;

import java.io.Serializable;

public class NextAdSuccessItem implements Serializable{
	private static final long serialVersionUID = 1L;
	private String requestTime,adName;
	public NextAdSuccessItem(String adName,String requestTime){
		this.requestTime = requestTime;
		this.adName = adName;
	}
	public String getAdName() {
		return adName;
	}
	public String getRequestTime() {
		return requestTime;
	}
}
