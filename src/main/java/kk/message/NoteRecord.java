package kk.message;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable record with a label, a timestamp and an enabled flag
 */
public class NoteRecord implements Serializable {



    /**
     * Serializable, so every field here, including code, is written when an instance is
     * serialized.
     */
    private String label;
    private Date timestamp;
    private boolean enabled;
    private int code;


    public String getLabel() { return label; }
    public void   setCode(int code) {this.code=code;}
    public void setLabel(String label) { this.label = label; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Date getTimestamp() { return timestamp; }
    public boolean isEnabled() { return enabled; }
}
