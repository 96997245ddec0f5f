/*
 * Holds one advert row as strings, with a getter and a setter per field. Only the click and print
 * counters have defaults, so every other field is null until set.
 */
package pt.aldalor.Blue2015.bd;

/**
 * Publicidade (tabela PUBLICITY). Os prints e clicks começam em "0".
 */
public class ItemPublicity {

	private String id;
	private String url;
	/**
	 * The banner tests expect a weight of 3 to keep a banner in view for three timer ticks, and
	 * the database tests always store "1".
	 */
	private String weight;
	/**
	 * Order is text here, but the database tests expect banners sorted by its numeric value.
	 */
	private String order;
	/**
	 * The date bounds are text such as "2015-06-10 12:00:00", and the database tests treat null or
	 * empty as having no bound on that side.
	 */
	private String beginDate;
	private String endDate;
	private String active;
	private String type;
	private String autoClose;
	private String imagelink;
	/**
	 * The counters are strings, so a caller must parse them to count up and then store the new
	 * text. They start at "0" so that a new row has a number rather than null.
	 */
	private String numberOfClicks = "0";
	private String numberOfPrints = "0";

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getWeight() { return weight; }
	public void setWeight(String weight) { this.weight = weight; }
	public String getOrder() { return order; }
	public void setOrder(String order) { this.order = order; }
	public String getBeginDate() { return beginDate; }
	public void setBeginDate(String beginDate) { this.beginDate = beginDate; }
	public String getEndDate() { return endDate; }
	public void setEndDate(String endDate) { this.endDate = endDate; }
	public String getActive() { return active; }
	public void setActive(String active) { this.active = active; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getAutoClose() { return autoClose; }
	public void setAutoClose(String autoClose) { this.autoClose = autoClose; }
	public String getImagelink() { return imagelink; }
	public void setImagelink(String imagelink) { this.imagelink = imagelink; }
	public String getNumberOfClicks() { return numberOfClicks; }
	public void setNumberOfClicks(String numberOfClicks) { this.numberOfClicks = numberOfClicks; }
	public String getNumberOfPrints() { return numberOfPrints; }
	public void setNumberOfPrints(String numberOfPrints) { this.numberOfPrints = numberOfPrints; }
}
