package com.drameria.filejiami.fileutils;

/**
 * 笑话（或帮助信息）实体，对应 joke_table 的一行
 */
public class Joke {
	/**
	 * id and ttype have setters only. The login screen reads only title and content.
	 */
	private int id;
	private String title;
	private String content;
	private int ttype;
	private int status;
	private int tlength;
	private int contentType;

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTtype(int ttype) {
		this.ttype = ttype;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTlength() {
		return tlength;
	}

	public void setTlength(int tlength) {
		this.tlength = tlength;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
}
