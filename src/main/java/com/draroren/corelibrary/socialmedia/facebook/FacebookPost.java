/*
 * Holds the title, image URL, link and description of one post. Every field starts null and is
 * stored and returned as given, with no checks, so the caller must set whatever the post needs.
 */
package com.draroren.corelibrary.socialmedia.facebook;

/**
 * Content of a Facebook feed or photo post. The image path is an image URL.
 */
public class FacebookPost {

	private String mTitle;
	private String mImagePath;
	private String mLink;
	private String mDescription;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}
}
