package com.meltalix.ebook.arbaeen;

/**
 * One list row: ofId is the local tbl_posts id (0 for a row read from the server), onId the server
 * id (0 for a post read locally on the first page), and type 1 marks a category.
 */
public class PostItem {
	public String title;
	public int ofId;
	public int onId;
	public String icon;
	public Boolean visited;
	public int subtype;
	public int type;
	
	public PostItem(String  title, int ofId, int onId, String icon, Boolean visited ,int type,int subtype) {
	    this.title = title;
	    this.ofId = ofId;
	    this.onId = onId;
	    this.icon = icon;
	    this.visited = visited;
	    this.subtype = subtype;
	    this.type = type;
	}
}
