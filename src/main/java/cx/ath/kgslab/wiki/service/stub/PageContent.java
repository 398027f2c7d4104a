/*
 * A serializable bean that holds a page's text and its last-modified Date. It has a no-argument
 * constructor and accessors, which lets Axis map it to the PageContent XML type.
 */
package cx.ath.kgslab.wiki.service.stub;

public class PageContent  implements java.io.Serializable {
    private java.lang.String content;

    private java.util.Date lastModified;

    public PageContent() {
    }

    public java.lang.String getContent() {
        return content;
    }

    public void setContent(java.lang.String content) {
        this.content = content;
    }

    public java.util.Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(java.util.Date lastModified) {
        this.lastModified = lastModified;
    }

}
