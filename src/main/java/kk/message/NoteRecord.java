package kk.message;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable record of one message of a note: its text (label), its time, its index in the note
 * and whether it is selected
 */
public class NoteRecord implements Serializable {



    /**
     * Serializable, so every field here, including index, is written when an instance is
     * serialized.
     */
    private String label;
    private Date timestamp;
    private boolean selected;
    private int index;


    public String getLabel() { return label; }
    public void   setIndex(int index) {this.index=index;}
    public void setLabel(String label) { this.label = label; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public Date getTimestamp() { return timestamp; }
    public boolean isSelected() { return selected; }
}
