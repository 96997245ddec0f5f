/*
 * Holds one news item as plain strings, with one getter and one setter per field and no checks, so
 * any value, null included, is stored and returned as given.
 */
package pt.aldalor.Blue2015.bd;

/**
 * Notícia (tabela NEWS).
 */
public class ItemNew {

	private String id;
	private String title;
	private String subtitle;
	private String description;
	private String url;
	/**
	 * The creation date is kept as text and is never parsed here, so its format is whatever the
	 * caller stores.
	 */
	private String created;
	/**
	 * The full image link and the thumbnail are separate fields, and neither setter fills in the
	 * other.
	 */
	private String imagelink;
	private String thumbnail;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getSubtitle() { return subtitle; }
	public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getCreated() { return created; }
	public void setCreated(String created) { this.created = created; }
	public String getImagelink() { return imagelink; }
	public void setImagelink(String imagelink) { this.imagelink = imagelink; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
}
