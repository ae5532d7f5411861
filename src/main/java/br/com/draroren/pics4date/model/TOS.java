/*
 * Holds a terms-of-service record: an id, a URL, a date and the text of its changes. The date can
 * be given directly or parsed from a string.
 */
package br.com.draroren.pics4date.model;

import com.draroren.corelibrary.util.DateUtil;

import java.net.URL;
import java.util.Date;

public class TOS {

    private URL url;
    private Date date;
    private String id;
    private String changes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date createdAt) {
        this.date = createdAt;
    }

    /**
     * Parsed by DateUtil with the pattern yyyy-MM-dd.
     */
    public void setDate(String createdAt) {
        this.date = DateUtil.convertStringToDate(createdAt, "yyyy-MM-dd");
    }

    public String getChanges() {
        return changes;
    }

    public void setChanges(String changes) {
        this.changes = changes;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }
}
