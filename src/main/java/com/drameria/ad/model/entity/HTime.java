/*
 * Holds start and end hours parsed from trimmed strings; a parse failure leaves that hour and any
 * later one at 0.
 */
package com.drameria.ad.model.entity;

public class HTime{
	private int startHour = 0,endHour = 0;
	public HTime(String st,String et){
		try{
			startHour = Integer.parseInt(st.trim());
			endHour = Integer.parseInt(et.trim());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int getEndHour() {
		return endHour;
	}

	public int getStartHour() {
		return startHour;
	}
}
