package com.dalrovex.android;

/**
 * One ad row from the server settings. Sizes and the margin are numbers sent as text.
 */
public class AppAds {
	String link;
	String secondlink;
	String linkhint;
	String title;
	String desc;
	String imgurl;
	String linksize;
	String titlesize;
	String descsize;
	String linkmarginTop;

	public String getLink() {
		return link;
	}

	public String getSecondlink() {
		return secondlink;
	}

	public String getLinkhint() {
		return linkhint;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getLinksize() {
		return linksize;
	}

	public String getTitlesize() {
		return titlesize;
	}

	public String getDescsize() {
		return descsize;
	}

	public String getLinkmarginTop() {
		return linkmarginTop;
	}
}
