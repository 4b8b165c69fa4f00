/*
 * Plain id-and-name pair; the no-arg constructor leaves id 0 and name "", and both are settable.
 */
package com.renralia.companion.appstore.entity;

public class NamedValue {
	private int id = 0;
	private String name = "";
	
	public NamedValue() {
	}
	
	public NamedValue(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
