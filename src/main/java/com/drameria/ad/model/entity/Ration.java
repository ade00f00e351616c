/*
 * Pairs a name with an integer weight parsed from a trimmed string (0 if unparsable) and a
 * priority; natural ordering compares priority only, ascending.
 */
package com.drameria.ad.model.entity;

public class Ration implements Comparable<Ration>{
	public String name = "";
	public int weight = 0,priority = 0;
	public Ration(String name,String weight,int priority){
		this.name = name;
		this.priority = priority;
		try{
			this.weight = Integer.parseInt(weight.trim());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public int compareTo(Ration another) {
		return this.priority < another.priority ? -1 : this.priority > another.priority ? 1 : 0;
	}

}
