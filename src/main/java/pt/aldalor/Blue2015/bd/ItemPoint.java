/*
 * Holds one map point as four strings, with a getter and a setter per field and no checks.
 */
package pt.aldalor.Blue2015.bd;

/**
 * Ponto de interesse do mapa (tabela POINTS).
 */
public class ItemPoint {

	/**
	 * Coordinates are kept as text, so a caller that needs numbers has to parse them, and each
	 * field stays null until set.
	 */
	private String latitude;
	private String longitude;
	private String descricao;
	private String imageLink;

	public String getLatitude() { return latitude; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	public String getLongitude() { return longitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }
	public String getDescricao() { return descricao; }
	public void setDescricao(String descricao) { this.descricao = descricao; }
	public String getImageLink() { return imageLink; }
	public void setImageLink(String imageLink) { this.imageLink = imageLink; }
}
