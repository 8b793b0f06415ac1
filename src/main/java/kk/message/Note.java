/*
 * Serializable holder for one note row: its id, file name, title, icon type, stored date, preview
 * text and message count, filled by setters as the list is read from the database and passed whole
 * to other activities as an Intent extra.
 */
package kk.message;

import java.io.Serializable;
import java.util.Date;

public class Note implements Serializable {

    private String id;
    private String title;
    private String fileName;
    private String preview;
    private Date date;
    /**
     * Passed to AppHelper.getAvatarResource when a list row is drawn, to pick the row's icon.
     */
    private int iconType;
    private int messageCount;

    public String getId() {
        return id;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public int getMessageCount() {
        return this.messageCount;
    }

    public int getIconType() {
        return iconType;
    }

    /**
     * Gives only the title with a prefix, for example "Title:Groceries"; a null title prints as
     * "Title:null".
     */
    @Override
    public String toString() {
        return "Title:" + title;
    }

}
