/*
 * A mutable holder for one news row. It has no constructor arguments; each value is set one by one
 * and nothing is checked. Fields never set stay null, and id stays 0.
 */
package pl.belsanor.radio.models;

/**
 * One stored news item of a feed, as RChDataBase.getNews(int) reads it from the news table.
 */
public class News {

    /**
     * 0 until setId is called.
     */
    private int id;
    private String title;
    private String description;
    private String content;
    private String author;
    private String category;
    /**
     * The accessors keep the underscored field names, such as setCategory_domain.
     */
    private String category_domain;
    /**
     * Kept as text. Nothing here parses or reformats it.
     */
    private String pub_date;
    private String guid;
    /**
     * The URL and the MIME type describe one attached file and are set separately. NewsCardTest
     * expects a list row to hide its image when the enclosure is audio.
     */
    private String enclosure_url;
    private String enclosure_mime_type;
    private String link;

    public void setId(int id) {
        this.id = id;
    }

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategory_domain(String category_domain) {
        this.category_domain = category_domain;
    }

    public String getPub_date() {
        return pub_date;
    }

    public void setPub_date(String pub_date) {
        this.pub_date = pub_date;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getEnclosure_url() {
        return enclosure_url;
    }

    public void setEnclosure_url(String enclosure_url) {
        this.enclosure_url = enclosure_url;
    }

    public String getEnclosure_mime_type() {
        return enclosure_mime_type;
    }

    public void setEnclosure_mime_type(String enclosure_mime_type) {
        this.enclosure_mime_type = enclosure_mime_type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
