/*
 * Keeps the back office content in one SQLite file, with one table per item type, and maps each
 * table to and from its item class. Rows are read by column index in the order of the CREATE
 * statements in TABLES. A column added to a table must therefore go in the same position in its
 * reader and in its ContentValues builder. List setters run in a transaction: most first delete
 * the table or one theme, while setArtists only merges a page. Single inserts replace a row that
 * has the same ID, and each lookup of one id returns an empty item rather than null when nothing
 * matches.
 */
package pt.aldalor.Blue2015.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base de dados local com tudo o que o back office envia: info por tema, agenda, noticias,
 * publicidade, pontos de interesse, utilizadores e artistas. Uma tabela por Item, com os campos do Item.
 * Os insert substituem a linha com o mesmo ID.
 */
public class BDHelper extends SQLiteOpenHelper {

	/**
	 * Each entry is "NAME (columns)": onCreate prefixes CREATE TABLE, and onUpgrade takes the text
	 * before the first space as the table name. POINTS is the only table without a primary key, so
	 * its rows are never replaced, only cleared.
	 */
	private static final String[] TABLES = {
		"INFO (ID TEXT PRIMARY KEY, TITLE TEXT, DESCRIPTION TEXT, URL TEXT, THEME TEXT, SUBCATEGORY TEXT, IMAGE_LINK TEXT, THUMBNAIL TEXT)",
		"AGENDA (ID TEXT PRIMARY KEY, TITLE TEXT, DESCRIPTION TEXT, DATA TEXT, TIME TEXT, CALENDAR_EVENT_ID INTEGER, CALENDAR_CHECK TEXT)",
		"NEWS (ID TEXT PRIMARY KEY, TITLE TEXT, SUBTITLE TEXT, DESCRIPTION TEXT, URL TEXT, CREATED TEXT, IMAGE_LINK TEXT, THUMBNAIL TEXT)",
		"PUBLICITY (ID TEXT PRIMARY KEY, URL TEXT, PUB_WEIGHT TEXT, PUB_ORDER INTEGER, DATA_INI TEXT, DATA_FIM TEXT, ACTIVE TEXT, PUB_TYPE TEXT, PUB_AUTOCLOSE TEXT, IMAGE_LINK TEXT, CLICKS TEXT, PRINTS TEXT)",
		"POINTS (LATITUDE TEXT, LONGITUDE TEXT, DESCRIPTION TEXT, IMAGE_LINK TEXT)",
		"USERS (ID TEXT PRIMARY KEY, NAME TEXT, EMAIL TEXT, FUNCAO TEXT, ESPECIALIDADE TEXT, HOSPITAL TEXT, MORADA TEXT, TELEFONE TEXT)",
		"ARTISTS (ID TEXT PRIMARY KEY, TITLE TEXT, DESCRIPTION TEXT, URL TEXT, THUMBNAIL TEXT)" };

	public BDHelper(Context context) {
		// Schema version 1; raising it runs onUpgrade, which drops every table with its data.
		super(context, "dados.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES)
			db.execSQL("CREATE TABLE " + table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES)
			db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
		onCreate(db);
	}

	public void closeDB() {
		// Closes the database opened by the get...Database calls; callers create a helper, use it
		// and close it each time.
		close();
	}

	//******************************** INFO ********************************//
	public ArrayList<ItemInfo> getInfo(String theme) {
		return infos("THEME=?", theme);
	}

	public ItemInfo getInfoById(String id) {
		ArrayList<ItemInfo> list = infos("ID=?", id);
		// An unknown id gives an ItemInfo whose fields are all null, not a null reference.
		return list.isEmpty() ? new ItemInfo() : list.get(0);
	}

	public boolean searchInfoRow(String id) {
		// queryNumEntries counts the matching rows, with the id passed as a bound argument.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "INFO", "ID=?", new String[] { id }) > 0;
	}

	public void insertItemInfo(ItemInfo item) {
		// CONFLICT_REPLACE deletes an existing row with the same ID and inserts the new one.
		getWritableDatabase().insertWithOnConflict("INFO", null, values(item), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setUpdateInfoRow(ItemInfo item) {
		// Changes only an existing row; an unknown id updates nothing and inserts nothing.
		getWritableDatabase().update("INFO", values(item), "ID=?", new String[] { item.getId() });
	}

	public void deleteInfoRow(String id) {
		getWritableDatabase().delete("INFO", "ID=?", new String[] { id });
	}

	public void deleteInfoByTheme(String theme) {
		getWritableDatabase().delete("INFO", "THEME=?", new String[] { theme });
	}

	public void setInfo(List<ItemInfo> items) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// Deletes the rows of every theme, unlike setInfoByTheme.
		db.delete("INFO", null, null);
		// getWritableDatabase returns the same open database, so these inserts join the
		// transaction, and the delete and inserts commit together.
		for (ItemInfo item : items)
			insertItemInfo(item);
		db.setTransactionSuccessful();
		// endTransaction commits because setTransactionSuccessful was called first; without that
		// call, the delete and inserts would be rolled back.
		db.endTransaction();
	}

	/** Substitui as linhas do tema da lista; os outros temas ficam. */
	public void setInfoByTheme(List<ItemInfo> items) {
		// An empty list returns early: with no first item there is no theme to replace, so the
		// stored rows stay.
		if (items.isEmpty())
			return;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// The theme comes from the first item only. Items of other themes in the list are still
		// inserted, but only rows of the first theme are removed first.
		deleteInfoByTheme(items.get(0).getTheme());
		for (ItemInfo item : items)
			insertItemInfo(item);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private ArrayList<ItemInfo> infos(String selection, String... args) {
		ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
		// A null column list selects all columns in table order, which the indexes below rely on.
		Cursor c = getReadableDatabase().query("INFO", null, selection, args, null, null, null);
		while (c.moveToNext()) {
			ItemInfo item = new ItemInfo();
			item.setId(c.getString(0));
			item.setTitle(c.getString(1));
			item.setDescription(c.getString(2));
			item.setUrl(c.getString(3));
			item.setTheme(c.getString(4));
			item.setSubcategory(c.getString(5));
			item.setImageLink(c.getString(6));
			item.setThumbnail(c.getString(7));
			list.add(item);
		}
		c.close();
		return list;
	}

	private ContentValues values(ItemInfo item) {
		ContentValues v = new ContentValues();
		v.put("ID", item.getId());
		v.put("TITLE", item.getTitle());
		v.put("DESCRIPTION", item.getDescription());
		v.put("URL", item.getUrl());
		v.put("THEME", item.getTheme());
		v.put("SUBCATEGORY", item.getSubcategory());
		v.put("IMAGE_LINK", item.getImageLink());
		v.put("THUMBNAIL", item.getThumbnail());
		return v;
	}

	//******************************** AGENDA ********************************//
	public ArrayList<ItemAgenda> getAgenda() {
		// A null selection returns every row, ordered by DATA and then TIME.
		return agenda(null);
	}

	/** Devolve um item vazio (calendarEventId 0) quando o id nao existe. */
	public ItemAgenda getOneAgendaRow(String id) {
		ArrayList<ItemAgenda> list = agenda("ID=?", id);
		// Rows are sorted, but ID is the primary key, so the list holds at most one item.
		return list.isEmpty() ? new ItemAgenda() : list.get(0);
	}

	public boolean searchAgendaRow(String id) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "AGENDA", "ID=?", new String[] { id }) > 0;
	}

	public void insertItemAgenda(ItemAgenda item) {
		getWritableDatabase().insertWithOnConflict("AGENDA", null, values(item), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setUpdateAgendaRow(ItemAgenda item) {
		// Writes every column, including CALENDAR_EVENT_ID; AgendaMain calls it after adding the
		// event to the calendar.
		getWritableDatabase().update("AGENDA", values(item), "ID=?", new String[] { item.getId() });
	}

	public void deleteAgendaRow(String id) {
		getWritableDatabase().delete("AGENDA", "ID=?", new String[] { id });
	}

	public void deleteAgenda() {
		getWritableDatabase().delete("AGENDA", null, null);
	}

	/** Escreve a lista no lugar da agenda guardada, com o id do evento no calendario de cada item. */
	public void setAgenda(List<ItemAgenda> items) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// deleteAgenda reaches the same open database, so the clear and the inserts commit
		// together.
		deleteAgenda();
		for (ItemAgenda item : items)
			insertItemAgenda(item);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private ArrayList<ItemAgenda> agenda(String selection, String... args) {
		ArrayList<ItemAgenda> list = new ArrayList<ItemAgenda>();
		// DATA and TIME are text, so rows sort by characters. This matches time order only for
		// zero-padded values such as "yyyy-MM-dd" and "HH:mm"; an unpadded "9:30" would sort after
		// "10:00".
		Cursor c = getReadableDatabase().query("AGENDA", null, selection, args, null, null, "DATA, TIME");
		while (c.moveToNext()) {
			ItemAgenda item = new ItemAgenda();
			item.setId(c.getString(0));
			item.setTitle(c.getString(1));
			item.setDescription(c.getString(2));
			item.setData(c.getString(3));
			item.setTime(c.getString(4));
			item.setCalendarEventId(c.getLong(5));
			item.setCalendarCheck(c.getString(6));
			list.add(item);
		}
		c.close();
		return list;
	}

	private ContentValues values(ItemAgenda item) {
		ContentValues v = new ContentValues();
		v.put("ID", item.getId());
		v.put("TITLE", item.getTitle());
		v.put("DESCRIPTION", item.getDescription());
		v.put("DATA", item.getData());
		v.put("TIME", item.getTime());
		// Stored with the row so the calendar marker in AgendaMain survives a restart.
		v.put("CALENDAR_EVENT_ID", item.getCalendarEventId());
		v.put("CALENDAR_CHECK", item.getCalendarCheck());
		return v;
	}

	//******************************** NEWS ********************************//
	public void setNews(List<ItemNew> items) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// The stored news is cleared, and the inserts below join this transaction through the same
		// database.
		db.delete("NEWS", null, null);
		for (ItemNew item : items)
			insertItemNews(item);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void insertItemNews(ItemNew item) {
		getWritableDatabase().insertWithOnConflict("NEWS", null, values(item), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean searchNewRow(String id) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "NEWS", "ID=?", new String[] { id }) > 0;
	}

	public void setUpdateNewRow(ItemNew item) {
		getWritableDatabase().update("NEWS", values(item), "ID=?", new String[] { item.getId() });
	}

	public void deleteNewRow(String id) {
		getWritableDatabase().delete("NEWS", "ID=?", new String[] { id });
	}

	private ContentValues values(ItemNew item) {
		ContentValues v = new ContentValues();
		v.put("ID", item.getId());
		v.put("TITLE", item.getTitle());
		v.put("SUBTITLE", item.getSubtitle());
		v.put("DESCRIPTION", item.getDescription());
		v.put("URL", item.getUrl());
		v.put("CREATED", item.getCreated());
		v.put("IMAGE_LINK", item.getImagelink());
		v.put("THUMBNAIL", item.getThumbnail());
		return v;
	}

	//******************************** PUBLICITY ********************************//
	public ArrayList<ItemPublicity> getPublicity() {
		return publicity(null);
	}

	/**
	 * Publicidades ativas do tipo dado cuja data de inicio nao e depois de now e cuja data de fim nao e
	 * antes de now (datas "yyyy-MM-dd HH:mm:ss"; sem data esse lado fica aberto), por PUB_ORDER.
	 */
	public ArrayList<ItemPublicity> getListOfBanners(String type, String now) {
		// Dates are compared as text. For "yyyy-MM-dd HH:mm:ss", text order equals time order, so
		// now must use that same format. ACTIVE must equal "active" exactly. IFNULL(...,'')=''
		// treats a null and an empty date alike as no limit.
		return publicity("PUB_TYPE=? AND ACTIVE=? AND (IFNULL(DATA_INI,'')='' OR DATA_INI<=?) AND (IFNULL(DATA_FIM,'')='' OR DATA_FIM>=?)",
				type, "active", now, now);
	}

	public boolean searchPublicityRow(String id) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "PUBLICITY", "ID=?", new String[] { id }) > 0;
	}

	public void insertItemPublicity(ItemPublicity item) {
		getWritableDatabase().insertWithOnConflict("PUBLICITY", null, values(item), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setUpdatePublicity(ItemPublicity item) {
		getWritableDatabase().update("PUBLICITY", values(item), "ID=?", new String[] { item.getId() });
	}

	public void deletePublicityRow(String id) {
		getWritableDatabase().delete("PUBLICITY", "ID=?", new String[] { id });
	}

	private ArrayList<ItemPublicity> publicity(String selection, String... args) {
		ArrayList<ItemPublicity> list = new ArrayList<ItemPublicity>();
		// Ordered by PUB_ORDER. getOrder's text is stored in an INTEGER column, where SQLite keeps
		// integer-looking text as a number, so "10" sorts after "9".
		Cursor c = getReadableDatabase().query("PUBLICITY", null, selection, args, null, null, "PUB_ORDER");
		while (c.moveToNext()) {
			ItemPublicity item = new ItemPublicity();
			item.setId(c.getString(0));
			item.setUrl(c.getString(1));
			item.setWeight(c.getString(2));
			// The order is read back as text, whatever type SQLite stored it as.
			item.setOrder(c.getString(3));
			item.setBeginDate(c.getString(4));
			item.setEndDate(c.getString(5));
			item.setActive(c.getString(6));
			item.setType(c.getString(7));
			item.setAutoClose(c.getString(8));
			item.setImagelink(c.getString(9));
			item.setNumberOfClicks(c.getString(10));
			item.setNumberOfPrints(c.getString(11));
			list.add(item);
		}
		c.close();
		return list;
	}

	private ContentValues values(ItemPublicity item) {
		ContentValues v = new ContentValues();
		v.put("ID", item.getId());
		v.put("URL", item.getUrl());
		v.put("PUB_WEIGHT", item.getWeight());
		v.put("PUB_ORDER", item.getOrder());
		v.put("DATA_INI", item.getBeginDate());
		v.put("DATA_FIM", item.getEndDate());
		v.put("ACTIVE", item.getActive());
		v.put("PUB_TYPE", item.getType());
		v.put("PUB_AUTOCLOSE", item.getAutoClose());
		v.put("IMAGE_LINK", item.getImagelink());
		v.put("CLICKS", item.getNumberOfClicks());
		v.put("PRINTS", item.getNumberOfPrints());
		return v;
	}

	//******************************** POINTS ********************************//
	public ArrayList<ItemPoint> getPoints() {
		ArrayList<ItemPoint> list = new ArrayList<ItemPoint>();
		Cursor c = getReadableDatabase().query("POINTS", null, null, null, null, null, null);
		while (c.moveToNext()) {
			ItemPoint item = new ItemPoint();
			item.setLatitude(c.getString(0));
			item.setLongitude(c.getString(1));
			item.setDescricao(c.getString(2));
			item.setImageLink(c.getString(3));
			list.add(item);
		}
		c.close();
		return list;
	}

	public void setPoints(List<ItemPoint> items) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// Points have no id, so the table is cleared and refilled, and a duplicate in the list
		// becomes a duplicate row.
		db.delete("POINTS", null, null);
		for (ItemPoint item : items) {
			ContentValues v = new ContentValues();
			v.put("LATITUDE", item.getLatitude());
			v.put("LONGITUDE", item.getLongitude());
			v.put("DESCRIPTION", item.getDescricao());
			v.put("IMAGE_LINK", item.getImageLink());
			// A plain insert, since with no primary key there is no conflict to resolve.
			db.insert("POINTS", null, v);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	//******************************** USERS ********************************//
	/** Devolve sempre um item; para um id desconhecido os campos ficam a null. */
	public ItemUsers getUsersById(String id) {
		ItemUsers item = new ItemUsers();
		Cursor c = getReadableDatabase().query("USERS", null, "ID=?", new String[] { id }, null, null, null);
		// Only the first match is read; ID is the primary key, so there is at most one.
		if (c.moveToFirst()) {
			item.setId(c.getString(0));
			item.setName(c.getString(1));
			item.setEmail(c.getString(2));
			item.setFuncao(c.getString(3));
			item.setEspecialidade(c.getString(4));
			item.setHospital(c.getString(5));
			item.setMorada(c.getString(6));
			item.setTelefone(c.getString(7));
		}
		c.close();
		return item;
	}

	public void insertItemUsers(ItemUsers item) {
		ContentValues v = new ContentValues();
		v.put("ID", item.getId());
		v.put("NAME", item.getName());
		v.put("EMAIL", item.getEmail());
		v.put("FUNCAO", item.getFuncao());
		v.put("ESPECIALIDADE", item.getEspecialidade());
		v.put("HOSPITAL", item.getHospital());
		v.put("MORADA", item.getMorada());
		v.put("TELEFONE", item.getTelefone());
		// Replaces any stored user with the same ID.
		getWritableDatabase().insertWithOnConflict("USERS", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void onDeleteUsers() {
		// Removes every stored user.
		getWritableDatabase().delete("USERS", null, null);
	}

	//******************************** ARTISTS ********************************//
	public ArrayList<ItemArtist> getArtists() {
		ArrayList<ItemArtist> list = new ArrayList<ItemArtist>();
		Cursor c = getReadableDatabase().query("ARTISTS", null, null, null, null, null, null);
		while (c.moveToNext()) {
			ItemArtist item = new ItemArtist();
			item.setId(c.getString(0));
			item.setTitle(c.getString(1));
			item.setDescription(c.getString(2));
			item.setUrl(c.getString(3));
			item.setThumbnail(c.getString(4));
			list.add(item);
		}
		c.close();
		return list;
	}

	/** Guarda uma pagina de artistas: cada linha substitui a que tem o mesmo id. */
	public void setArtists(List<ItemArtist> items) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// Nothing is deleted first, so artists missing from a page stay until deleteArtistaRow
		// removes them.
		for (ItemArtist item : items)
			insertItemArtist(item);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void insertItemArtist(ItemArtist item) {
		ContentValues v = new ContentValues();
		v.put("ID", item.getId());
		v.put("TITLE", item.getTitle());
		v.put("DESCRIPTION", item.getDescription());
		v.put("URL", item.getUrl());
		v.put("THUMBNAIL", item.getThumbnail());
		getWritableDatabase().insertWithOnConflict("ARTISTS", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteArtistaRow(String id) {
		getWritableDatabase().delete("ARTISTS", "ID=?", new String[] { id });
	}
}
