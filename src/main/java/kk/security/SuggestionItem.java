/*
 * A plain bean holding one server entry; each getter returns what its setter stored, with no
 * checks and no defaults beyond null and false.
 */
package kk.security;

import java.io.Serializable;

/**
 * One "more apps" entry from the suggestion server. Serializable because SuggestionRepository
 * caches the whole list to a file for offline use.
 */
public class SuggestionItem implements Serializable {
	private String title;
	private String description;
	private String link;
	private String imagePath;
	// The server's Notification flag: true entries are not listed
	private boolean hidden;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * getAppLink and setLink share the link field, and getIconUrl and setImagePath share
	 * imagePath, so a rename must keep each pair together.
	 */
	public String getAppLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getIconUrl() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setNotification(boolean hidden) {
		this.hidden = hidden;
	}
}
