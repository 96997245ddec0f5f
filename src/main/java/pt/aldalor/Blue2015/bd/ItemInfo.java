/*
 * Carries one INFO row between BDHelper and its callers; BDHelper returns one with all fields null
 * when an id is not found.
 */
package pt.aldalor.Blue2015.bd;

/**
 * Informação de um tema (guardada na tabela INFO).
 */
public class ItemInfo {

	/**
	 * The INFO primary key; inserting another item with the same id replaces the stored row.
	 */
	private String id;
	private String title;
	private String description;
	private String url;
	/**
	 * getInfo selects on an exact match of this text, and setInfoByTheme replaces the stored rows
	 * whose theme equals the theme of the first item in its list.
	 */
	private String theme;
	private String subcategory;
	private String imageLink;
	private String thumbnail;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getTheme() { return theme; }
	public void setTheme(String theme) { this.theme = theme; }
	public String getSubcategory() { return subcategory; }
	public void setSubcategory(String subcategory) { this.subcategory = subcategory; }
	public String getImageLink() { return imageLink; }
	public void setImageLink(String imageLink) { this.imageLink = imageLink; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
}
