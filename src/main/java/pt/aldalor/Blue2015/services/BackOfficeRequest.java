package pt.aldalor.Blue2015.services;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Base64;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.Blue2015.R;
import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemAgenda;
import pt.aldalor.Blue2015.bd.ItemArtist;
import pt.aldalor.Blue2015.bd.ItemInfo;
import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.bd.ItemPoint;
import pt.aldalor.Blue2015.bd.ItemPublicity;
import pt.aldalor.Blue2015.serviceListeners.GetANewListener;
import pt.aldalor.Blue2015.serviceListeners.GetErrorListener;
import pt.aldalor.Blue2015.serviceListeners.GetMyFriendsListener;
import pt.aldalor.Blue2015.serviceListeners.GetMyNewsListener;
import pt.aldalor.Blue2015.serviceListeners.GetPublicUsersListener;
import pt.aldalor.Blue2015.serviceListeners.GetUserByEmailListener;
import pt.aldalor.Blue2015.serviceListeners.GetUserOrError;
import pt.aldalor.Blue2015.serviceListeners.OnTokenResponseListener;

/**
 * ESTA CLASSE É UMA CLASSE ONDE DEVEM SER FEITOS TODOS OS PEDIDOS AO SERVIÇO E DEPOIS IMPLEMENTADOS
 * OS METODOS ABAIXO.
 */
@SuppressLint("SimpleDateFormat")
public abstract class BackOfficeRequest {
	
	// ********* STRINGS PARA FAZER AS URLS *******************//
	protected static final String SERVICEURL = "http://api.backend.example/api/"; //LINK DO SERVIÇO
	/**
	 * Public event id placed in nearly every URL and JSON body; getParamByEvent compares it with
	 * Integer.parseInt, so it must stay plain digits.
	 */
	public  static final String EVENTID = "2035"; // ID DO EVENTO PARA SABER QUAL O ID DO EVENTO A IR BUSCAR
	/**
	 * Sent as CREATED_BY, or as LAST_UPDT_BY in putUser, in every body this class posts.
	 */
	protected static final String CREATEDBYID = "1054"; // ID DO CRIADOR DOS REGISTOS
	/**
	 * Event id followed by an open date query; the caller appends the date text.
	 */
	protected static final String EVENTDATES = EVENTID+"?date=";
	/**
	 * getCodesByUser appends the user id and "?platform=" to this path.
	 */
	protected static final String GETCODESBYUSER = "Code/GetCodesByUser/";
	protected static final String GETEVENTINFOBYTHEME = "EventInfo/GetEventInfoByTheme/";
	/**
	 * getNotificationByEvent appends EVENTID to this path.
	 */
	protected static final String GETNOTIFICATIONBYEVENT = "Notification/GetNotificationsByEvent/";
	/**
	 * Both getParamByEvent overloads append EVENTID to this path.
	 */
	protected static final String GETPARAMBYEVENT = "Param/GetParamsByEvent/";
	protected static final String GETPOINTSBYEVENT = "Point/GetPointsByEvent/";
	/**
	 * Used by URLGETTHEMEIMAGEBYID, which appends an image id and the admin query.
	 */
	protected static final String GETTHEMEIMAGEBYID = "Image/GetImageById/";
	/**
	 * Static initializers run in textual order, so ADMIN and the constants built from it capture
	 * FLAG's value once at class load; only the helper methods that read FLAG see it per call.
	 */
	private static boolean FLAG = false; // VALOR DO PARAMETRO admin DOS PEDIDOS
	/**
	 * With FLAG false this yields "?admin=false".
	 */
	protected static final String ADMIN = "?admin="+FLAG; // ?admin=true/false
	/**
	 * Event id plus admin query, appended by the agenda, info and news "get all" paths.
	 */
	protected static final String EVENTADMIN =  EVENTID +ADMIN; // ID DO EVENTO COM O PARAMETRO admin
	/**
	 * Static, so every instance shares one user id. The constructor reloads it from MYUSERID (0
	 * when no user is stored), and the login and register handlers overwrite it; 0 makes postCode
	 * leave USER_ID out of the body.
	 */
	private static int userId;
	/**
	 * getPing fetches this path with a plain HttpURLConnection instead of the Volley queue.
	 */
	protected static final String URLGETPING = "Ping/GetDate"; // URL PARA FAZER PING AO SERVIDOR 
	/**
	 * Built once at class load, including the admin flag captured in EVENTADMIN.
	 */
	protected static final String URLGETINFO = "EventInfo/GetEventInfoByEvent/"+EVENTADMIN; //URL PARA IR BUSCAR TODOS OS INFOS DE UM EVENTO ESPECIFICO
	/**
	 * The constant shares its name with the two-argument URLGETINFOBYDATE method; a bare reference
	 * such as URLGETINFOBYDATE+date reads this field, while a call with arguments uses the method.
	 */
	protected static final String URLGETINFOBYDATE = "EventInfo/GetUpdates/"+EVENTID+"?date="; // URL PARA IR SABER QUAIS OS DADOS QUE FORAM ALTERADOS DE UMA DETERMINADA DATA 
	/**
	 * Prefix for the update-and-delete feed of info; the caller appends the date text.
	 */
	protected static final String URLGETUPDATEINFOBYDATE = "EventInfo/GetUpdatesAndDeletes/"+EVENTID+"?date="; // URL PARA ATUALIZAR AS INFORMAÇÕES DE UMA DETERMINADA DATA
	/**
	 * Bare path prefix; the request builders below assemble their own copies of these paths.
	 */
	protected static final String URLGETEVENTINFOBYID = "EventInfo/GetEventInfoById/";
	/**
	 * Same path as the next constant; the image flag is added only by
	 * URLGETEVENTINFOBYTHEMEANDPAGEANDIMAGE.
	 */
	protected static final String URLGETEVENTINFOBYTHEMEANDAPAGE = "EventInfo/GetEventInfoByPageAndTheme/";
	protected static final String URLGETEVENTINFOBYTHEMEANDAPAGEANDIMAGE = "EventInfo/GetEventInfoByPageAndTheme/";
	/**
	 * Used by getAgenda, whose handler replaces the whole local agenda.
	 */
	protected static final String URLGETAGENDA = "Agenda/GetAgendaByEvent/"+EVENTADMIN; //URL PARA IR BUSCAR A AGENDA DE UM DETERMINADO EVENTO
	/**
	 * The caller appends a date after "?date=".
	 */
	protected static final String URLGETAGENDABYDATE = "Agenda/GetUpdates/"+EVENTID+"?date="; // URL PARA IR BUSCAR AS ALTERAÇÕES À AGENDA DE UMA DATA ESPECIFICA
	protected static final String URLGETUPDATEAGENDABYDATE = "Agenda/GetUpdatesAndDeletes/"+EVENTID+"?date="; // URL PARA FAZER UPDATE DE ITEMS DA AGENDA
	/**
	 * Full news list, images included; used by getNews(true).
	 */
	protected static final String URLGETNEWS = "News/GetNewsByEvent/"+EVENTADMIN; //URL PARA IR BUSCAR TODAS AS NOTICIAS DE UM DETERMINADO EVENTO
	/**
	 * Lighter variant used by getNews(false), whose handler reads only the thumbnail field.
	 */
	protected static final String URLGETNEWSTHUMB = "News/GetNewsByEventMini/"+EVENTADMIN; //URL PARA IR BUSCAR TODAS AS NOTICIAS DE UM DETERMINADO EVENTO (SO COM A THUMBNAIL)
	/**
	 * Shares its name with the two-argument method below, which adds page and records.
	 */
	protected static final String URLGETNEWSBYPAGE = "News/GetNewsByPage/"+EVENTID;
	/**
	 * getPublicUsersForMap uses this path; the response goes untouched to the getPublicUsers
	 * callback.
	 */
	protected static final String URLGETPUBLICUSERS = "User/GetPublicUsers/"+EVENTID; //URL PARA IR BUSCAR TODOS OS USERS PUBLICOS DE UM DETERMINADO EVENTO
	/**
	 * Event id travels as a query parameter here instead of a path segment.
	 */
	protected static final String URLGETUSERSETL = "User/GetUserETL?event_id="+EVENTID;
	/**
	 * getUsersByEmail appends the Uri.encode'd email after "?email=".
	 */
	protected static final String URLGETUSERBYEMAIL = "User/GetUserByEmail/"+EVENTID+"?email="; // PARA IR BUSCAR OS UTILIZADORES POR EMAIL
	/**
	 * getStatisticsByDistrict uses this path; its handler stores districts and percentages.
	 */
	protected static final String URLGETSTATISTICS = "Statistic/GetStatistics?event_id="+EVENTID; // URL PARA IR BUSCAR AS ESTATISTICAS
	/**
	 * One path serves both the first-run and the compare modes of getTableChanges; only the
	 * handler differs.
	 */
	protected static final String URLGETTABLECHANGES = "TableChanges/GetTableChanges/"+EVENTID; //URL PARA IR BUSCAR AS ALTERAÇÕES À DADOS
	/**
	 * postCoordinate posts latitude and longitude to this path.
	 */
	protected static final String URLPOSTCOORDINATES = "Time/PostTime"; // URL PARA ENVIAR AS COORDENADAS PARA O SERVIDOR
	/**
	 * postUser creates an account with name and email, without a password.
	 */
	protected static final String URLPOSTUSER = "User/PostUser"; // URL PARA CRIAR UM USER
	protected static final String URLPOSTCODE = "Code/PostCode"; // URL PARA GUARDAR O CODE DO CELULAR PARA NOTIFICAÇÕES
	protected static final String URLPUTUSER = "User/PutUser/"; // URL PARA ATUALIZAR UM UTILIZADOR
	/**
	 * postUserSocialNet POSTs here, even though the path reads like a lookup.
	 */
	protected static final String URLPOSTUSERSN = "User/GetUserBySN"; // URL PARA CRIAR UM USER PELAS REDES SOCIAIS (SOCIALNETWORK)
	/**
	 * postUserByRegister POSTs name, email and password here.
	 */
	protected static final String URLPOSTUSERBYREGISTER = "User/GetUserByRegister"; // URL PARA CRIAR UM USER
	/**
	 * postClicksAndPrintsOfPublicity sends the stored click and print counters here.
	 */
	protected static final String URLPOSTCLICKSANDPRINTS = "Publicity/CountClicksAndImpressions"; // URL PARA ENVIAR OS CLICKS E AS IMPRESSOES DA PUBLICIDADE
	/**
	 * Date-only form of the publicity feed; the paged builder below adds width, page and records.
	 */
	protected static final String URLGETUPDATEPUBBYDATE = "Publicity/GetUpdates/"+EVENTID+"?date=";
	protected static final String URLGETUDATEANEWSBYDATE = "News/GetUpdatesAndDeletes/"+EVENTID+"?date=";
	/**
	 * Theme is inserted as given, so the caller must pass URL-safe text; FLAG is read on every
	 * call, unlike ADMIN.
	 */
	protected static final String URLGetEventInfoByTheme(String theme) //URL PARA IR BUSCAR AS NOTICIAS/INFORMAÇÃO POR TEMAS
	{
		return "EventInfo/GetEventInfoByTheme/"+EVENTID+"?theme="+theme+"&admin="+FLAG;
	} 
	/**
	 * Example: image id "12" gives "Image/GetImageById/12?admin=false" while FLAG is false.
	 */
	protected static final String URLGETTHEMEIMAGEBYID(String imageId)
	{
		return GETTHEMEIMAGEBYID+imageId+"?admin="+FLAG;
	}
	/**
	 * Reads FLAG per call; the id is not encoded.
	 */
	protected static final String URLGetEventInfoByid(String id) //URL PARA IR BUSCAR UM TEMA ESPECIFICO
	{
		return "EventInfo/GetEventInfoById/"+id+"?admin="+FLAG;
	} 
	/**
	 * Example: page 0 and records 8 give "News/GetNewsByPage/2035?page=0&records=8".
	 */
	protected final static String URLGETNEWSBYPAGE(int page,int records) //URL PARA IR BUSCAR AS NOTICIAS A PARTIR DE UMA PAGINA COM X NOTICIAS
	{
		return "News/GetNewsByPage/"+EVENTID+"?page="+page+"&records="+records;
	} 
	/**
	 * Uses ADMIN, which holds FLAG's value captured at class load.
	 */
	protected final static String URLGETNEWSBYID(String newsId) // URL PARA IR BUSCAR UMA NOTICIA PARTICULAR
	{
		return "News/GetNewsById/"+newsId+ADMIN;
	}
	/**
	 * Unlike its neighbours this builder is an instance method and carries no admin flag.
	 */
	protected String URLGETEVENTINFOBYTHEMEANDPAGE(String theme,int page,int records) 
	{
		return "EventInfo/GetEventInfoByPageAndTheme/"+EVENTID+"?page="+page+"&records="+records+"&theme="+theme;
	} 
	/**
	 * Same query as the method above plus "&images=true".
	 */
	protected String URLGETEVENTINFOBYTHEMEANDPAGEANDIMAGE(String theme,int page,int records) 
	{
		return "EventInfo/GetEventInfoByPageAndTheme/"+EVENTID+"?page="+page+"&records="+records+"&theme="+theme+"&images=true";
	} 
	/**
	 * Paged form of the news update feed; getUpdatesAndDeletesNewsByPage passes page and RECORDS.
	 */
	protected final static String URLGETUDPDATESNEWSBYPAGEANDRECORD(String date,int page,int records) 
	{
		return "News/GetUpdatesAndDeletes/"+EVENTID+"?date="+date+"&page="+page+"&records="+records;
	} 
	/**
	 * Same text as URLGETUDATEANEWSBYDATE followed by the date.
	 */
	protected final static String URLGETANEWSBYDATE(String date) 
	{
		return "News/GetUpdatesAndDeletes/"+EVENTID+"?date="+date;
	} 
	/**
	 * The agenda request adds "&lang=" after this.
	 */
	protected final static String URLGETAGENDABYDATE(String date) {
		return "Agenda/GetUpdatesAndDeletes/"+EVENTID+"?date="+date;
	}
	/**
	 * The width passed in goes to the server untouched; getUpdatesAndDeletesPublicityByPage logs
	 * it next to the URL.
	 */
	protected final static String URLGETUDPDATESPUBBYPAGEANDRECORD(String date,int width,int page,int records) 
	{
		return "Publicity/GetUpdates/"+EVENTID+"?date="+date+"&width="+width+"&page="+page+"&records="+records;
	} 
	/**
	 * Extends the category query with paging. Example: date D, state "true", theme T, page 0 and
	 * records 8 give "...?date=D&category=T&thumbnailsOnly=true&page=0&records=8".
	 */
	protected static final String URLGETINFOBYDATEANDPAGEANDRECORDS(String date,String stateThumbnail,String theme,int page,int records) 
	{
		return URLGETINFOBYDATE(date,theme)+"&thumbnailsOnly="+stateThumbnail+"&page="+page+"&records="+records;
	}
	/**
	 * Unpaged thumbnail query; getUpdatesAndDeletesByThemeAndThumbnaislOnly always passes "true".
	 */
	protected static final String URLGETINFOBYDATEANDTHUMBNIALS(String date,String theme,String state) 
	{
		return "EventInfo/GetUpdatesAndDeletes/"+EVENTID+"?date="+date+"&category="+theme+"&thumbnailsOnly="+state;
	}
	
	
	/**
	 * The theme goes in the category parameter; callers turn spaces into '+' before it gets here.
	 */
	protected static final String URLGETINFOBYDATE(String date,String theme)
	{
		return "EventInfo/GetUpdatesAndDeletes/"+EVENTID+"?date="+date+"&category="+theme;
	} 
	/**
	 * The user id appears in the path and the event id as the eventId query parameter.
	 */
	protected static final String URLGETFRIENDS(int userId) 
	{ // PARA IR BUSCAR OS AMIGOS DE UM DETERMINADO UTILIZADOR
		return "Friend/GetFriends/"+userId+"?eventId="+EVENTID;
	}
	/**
	 * Same as URLGETFRIENDS but asks for the friends' coordinates too.
	 */
	protected static final String URLGETFRIENDSCOORD(int userId) 
	{ // PARA IR BUSCAR OS AMIGOS DE UM DETERMINADO UTILIZADOR COM AS COORDENADAS
		return "Friend/GetFriendsWithCoord/"+userId+"?eventId="+EVENTID;
	}
	/**
	 * Email and password are passed through Uri.encode, so characters such as '@' or '&' survive
	 * inside the query.
	 */
	protected static final String URLGETUSERBYLOGIN(String email,String pass) // URL PARA IR BUSCAR UM USER PELO EMAIL E PASSWORD
	{ 
		return "User/GetUserByLogin?email="+Uri.encode(email)+"&pass="+Uri.encode(pass)+"&event_id="+EVENTID;
	}
	/**
	 * Target of the PUT sent by postFriends.
	 */
	protected static final String URLPUTFRIENDS(int userId) 
	{ // PARA ATUALIZAR OS AMIGOS DE UM DETERMINADO UTILIZADOR
		return "Friend/PutFriends/"+userId;
	}
	/**
	 * Parameter name and value are inserted without encoding, so they must already be URL-safe.
	 */
	protected static final String URLGETUSERSETLBYIDENT(String parameter,String valor) 
	{                                                         
		return "User/GetUserETLIdent?event_id="+EVENTID+"&parameter="+parameter+"&valor="+valor;
	}
	/**
	 * Paged list of users; getUsersETLByPage passes the caller's page and record count.
	 */
	protected static final String URLGETUSERSETLBYPAGE(int page, int records) 
	{                                                         
		return "User/GetUserETLPage?event_id="+EVENTID+"&page="+page+"&records="+records;
	}
	/**
	 * Reads FLAG per call; getPointsByEvent uses it.
	 */
	protected static final String URLGetEventPointsByEvent() 
	{ 
		return "Point/GetPointsByEvent/"+EVENTID+"?admin="+FLAG;
	}
	
	/**
	 * Fallback "changed since" date used when no stored date exists, so the update feeds return
	 * everything after it. dateFormat parses only the leading "yyyy-MM-dd'T'HH:mm:ss" part of a
	 * string and ignores the rest, so the milliseconds and 'Z' here are dropped and the value is
	 * read in the device's time zone.
	 */
	public static final String OTHERDATE = "2004-02-11T00:00:00.000Z"; 
	/**
	 * Preference key written when the last publicity page arrives.
	 */
	public static final String PUBDATA = "pubData"; // nome da data da publicidade no preference 
	/**
	 * Same literal that tcFirstListener writes directly as "newsData".
	 */
	public static final String NEWSDATA = "newsData"; // nome da data da noticia no preference 
	/**
	 * Page numbers start at 0; the publicity loader posts click counts only when asked for this
	 * page.
	 */
	public final static int FIRSTPAGE = 0;
	/**
	 * Page size for every paged loader. A page holding RECORDS or more items triggers a request
	 * for the next page, so a final page of exactly 8 costs one more request that comes back
	 * short.
	 */
	public final static int RECORDS = 8;
	
	
	
	//************************** VARIAVEIS NECESSARIAS PARA OS PEDIDOS ***********************************//
	private RequestQueue mRequestQueue;
	/**
	 * Opened in the constructor; every key this class reads or writes lives in this one file.
	 */
	private SharedPreferences preferences;
	/**
	 * Source of string resources, the files directory, the ContentResolver and each BDHelper.
	 */
	private Context context;
	/**
	 * Next number for "infoN.jpg" and "pointN.jpg" names; getItemInfo and getItemPoint reload it
	 * from COUNT_INFO before use and save it back after each increment.
	 */
	private int countInfo;
	/**
	 * Shared by every response handler, each of which assigns a new BDHelper and closes it before
	 * returning; the background calendar task opens its own helper instead.
	 */
	private BDHelper db;
	
	//******************************** LISTENERS DO SERVIÇO ********************************************//
	private Response.Listener<JSONArray> tcFirstListener = new Response.Listener<JSONArray>() {

		// First-run handler: turns the table-change rows (TABLE_NAME, LAST_UPDT, CATEGORY) into
		// baseline dates in preferences without fetching any content. tableChangesListener later
		// compares new server dates with what is stored here.
		@Override
		public void onResponse(JSONArray response) 
		{
			// One date per tracked area; each falls back to OTHERDATE independently.
			String agendaNewData; String newsNewData; String infoNewData;
			try 
			{
				// TreeMap keyed by table name; when two rows share a name, the later row's date
				// wins.
				Map<String, String> tableChanges = new TreeMap<String, String>();
				// Per-theme dates, taken only from rows of the info table that carry a category.
				Map<String, String> tableChangesInfo = new TreeMap<String, String>();
				for(int i=0;i<response.length(); i++) 
				{
					JSONObject tableRow = response.getJSONObject(i);
					tableChanges.put(tableRow.getString("TABLE_NAME"), tableRow.getString("LAST_UPDT"));
					// A row of the info table without a CATEGORY key makes getString throw, which
					// ends the whole handler in the outer catch, so nothing is saved for that
					// response.
					if(tableRow.getString("TABLE_NAME").equals(context.getString(R.string.info_table_name)) && 
							!tableRow.getString("CATEGORY").equals("null") && tableRow.getString("CATEGORY") != null)
					{
						tableChangesInfo.put(tableRow.getString("CATEGORY"), tableRow.getString("LAST_UPDT"));
					}
				}
				try // VAI BUSCAR OS DADOS DA AGENDA
				{
					// A table missing from the response makes get return null, so equals throws,
					// and the catch stores OTHERDATE; a JSON null arrives as the text "null" and
					// also becomes OTHERDATE.
					agendaNewData = tableChanges.get(context.getString(R.string.agenda_table_name));
					Log.w("BackOfficeRequest","agendaDate: "+agendaNewData);
					if(agendaNewData.equals("null")) { agendaNewData = OTHERDATE; }
				}
				catch (Exception e1) { e1.printStackTrace(); agendaNewData = OTHERDATE; }
				
				try // VAI BUSCAR OS DADOS DAS NOTICIAS
				{
					// The news table name is a literal here, whereas agenda and info come from
					// string resources.
					newsNewData = tableChanges.get("TBL_NEWS");
					Log.w("BackOfficeRequest","newsDate: "+newsNewData);
					if(newsNewData.equals("null")) { newsNewData = OTHERDATE; }
				} 
				catch (Exception e2) { e2.printStackTrace(); newsNewData = OTHERDATE; }
				
				try // VAI BUSCAR A INFORMAÇÃO GERAL
				{
					// Same fallback as the agenda date: a missing table or a "null" date becomes
					// OTHERDATE.
					infoNewData = tableChanges.get(context.getString(R.string.info_table_name));
					Log.w("BackOfficeRequest","infoDate: "+infoNewData);
					if(infoNewData.equals("null")) {   infoNewData = OTHERDATE; }
				} 
				catch (Exception e2) { e2.printStackTrace(); infoNewData = OTHERDATE; }
				
				// guarda a data de cada tema da informação
				Log.w("BackOfficeRequest","********");
				// Each theme's date is stored under the theme name itself, the same key
				// tableChangesListener and the info loaders read later.
				for (Map.Entry<String, String> mapa : tableChangesInfo.entrySet()) 
				{
					String themeInfo = mapa.getKey(); 
					String themeInfoNewDate= mapa.getValue();
					try
					{
						// A JSON null date for the theme is stored as OTHERDATE instead of the
						// text "null".
						if(themeInfoNewDate.equals("null")){ themeInfoNewDate= OTHERDATE;}
					} 
					catch (Exception e4) { e4.printStackTrace(); themeInfoNewDate =OTHERDATE; }
					
					// One commit per theme, so themes saved before a failure stay saved.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(themeInfo, themeInfoNewDate);
					editor.commit();
				}
				Log.w("BackOfficeRequest","********");
				Log.w("BackOfficeRequest","agendaDate: "+agendaNewData);
				Log.w("BackOfficeRequest","newsDate: "+newsNewData);
				Log.w("BackOfficeRequest","infoDate: "+infoNewData);
				
				// GUARDAR A DATA DOS 3 ITENS (AGENDA, NEWS E INFO GERAL)
				SharedPreferences.Editor editor = preferences.edit();
				// These three keys are the baseline that tableChangesListener and
				// getInfoOnlyThumbnails rely on.
				editor.putString("agendaData",agendaNewData);
				editor.putString("newsData",newsNewData);
				editor.putString("infoData",infoNewData);
				editor.commit();
				
			} 
			catch (Exception e) { e.printStackTrace(); }
		}
	};
	/**
	 * Later-run handler: compares each server date with the stored one and, for whatever is newer,
	 * sets a refresh flag or starts a download. Only dates strictly later than the stored ones
	 * count, so an unchanged server leaves everything as it is.
	 */
	private Response.Listener<JSONArray> tableChangesListener = new Response.Listener<JSONArray>() {
		
		@Override
		public void onResponse(JSONArray ifactAllChanges) 
		{
			// The next line logs the whole array, which can be long.
			Log.w("BackOfficeRequest","getTableChanges response: "+ifactAllChanges.length());
			Log.w("BackOfficeRequest","getTableChanges response: "+ifactAllChanges);
			int tableSize = ifactAllChanges.length();
			try
			{
				// An empty array leaves all flags and dates as they are.
				if(tableSize>0)
				{
					String theme; String themeInfoOldData; String themeInfoNewDate;
					
					// Built as in tcFirstListener, except that here the category check runs before
					// the row is stored.
					Map<String, String> tableChanges = new TreeMap<String, String>();
					Map<String, String> tableChangesInfo = new TreeMap<String, String>();
					
					for(int i=0;i<ifactAllChanges.length(); i++) 
					{
						JSONObject tableRow = ifactAllChanges.getJSONObject(i);
						// Reading the row's key first lets the info check and the store below
						// share it.
						String key = tableRow.getString("TABLE_NAME");
						if(key.equals(context.getString(R.string.info_table_name)) && 
								!tableRow.getString("CATEGORY").equals("null") && tableRow.getString("CATEGORY") != null)
						{
							tableChangesInfo.put(tableRow.getString("CATEGORY"), tableRow.getString("LAST_UPDT"));
						}
						// Every row, info or not, also records its table's date.
						tableChanges.put(key, tableRow.getString("LAST_UPDT"));
					}
					// Only logged; the agenda date is parsed further down.
					Log.w("BackOfficeRequest","INFO Agenda: "+tableChanges.get(context.getString(R.string.agenda_table_name)));
					// ciclo para correr todos os itens de informação e ver se existem datas mais recentes que as datas guardadas 
					for (Map.Entry<String, String> mapa : tableChangesInfo.entrySet()) 
					{
						theme = mapa.getKey();
						themeInfoNewDate= mapa.getValue();
						Log.w("BackOfficeRequest","theme : "+theme);
						Date themedaNewData=null; Date themedaOldData=null;
						
						// A theme never seen before reads back as the literal "null", the same
						// text a JSON null would give.
						themeInfoOldData = preferences.getString(theme, "null");
						if(themeInfoOldData!=null && !themeInfoOldData.equals("null")) 
						{
							// An unparseable stored date throws ParseException, which leaves the
							// loop and skips the remaining themes plus the agenda and news checks.
							themedaOldData = dateFormat.parse(preferences.getString(theme,null));
						} 
						// Parsed even for a first-seen theme, so a bad server date also aborts the
						// handler.
						themedaNewData = dateFormat.parse(themeInfoNewDate);
						if(themeInfoOldData!=null && !themeInfoOldData.equals("null"))
						{
							// Example: stored 10:00 and server 10:05 sets the flag; stored 10:05
							// and server 10:05 does nothing.
							if(themedaOldData!=null && themedaNewData.after(themedaOldData))
							{
								Log.w("tema", "As datas nao eram iguaias , vou fazer refresh neste tema : "+theme);
								SharedPreferences.Editor editor = preferences.edit();
								// The UI reads "botao"+theme to show a refresh action; the info
								// loaders clear it after a successful update.
								editor.putBoolean("botao"+theme,true);
								editor.commit();
								// Case-insensitive match against the info_musicos resource; that
								// theme is reloaded at once from OTHERDATE with thumbnails only,
								// and the paged loader continues from page 0.
								if(theme.toLowerCase().equals(context.getString(R.string.info_musicos).toLowerCase()))
								{
									Log.w("BackOfficeRequest","update direto aos estilistas no coverflow");
									getUpdatesAndDeletesInfoByDateAndPageAndRecords(OTHERDATE,"true",theme,FIRSTPAGE,RECORDS);
								}
								else
								{
									Log.w("BackOfficeRequest","nao ha update direto aos estilistas no coverflow");
								}
							}
						}
						else
						{
							// First sight of a theme: instead of downloading, the general info
							// date becomes its baseline and the refresh flag is raised.
							Log.w("BackOfficeRequest","Primeira vez para este tema "+theme+" . Vou Poder fazer refresh !!!");
							SharedPreferences.Editor editor = preferences.edit();
							// If "infoData" is absent this puts null, which SharedPreferences
							// treats as removing the key, so the next run sees the theme as new
							// again.
							editor.putString(theme,preferences.getString("infoData",null));
							editor.putBoolean("botao"+theme,true);
							editor.commit();
						} 
					}
					
					// ************************  FAZ UPDATE A AGENDA *******************************//
					try
					{
						// With no stored agendaData, parse(null) throws and the catch skips the
						// agenda update, so tcFirstListener must have run at least once.
						Date agendaOldData=null;
						Date agendaNewData=null;
						agendaOldData = dateFormat.parse(preferences.getString("agendaData",null));
						// A missing agenda row makes get return null and parse throw, which skips
						// this block only.
						agendaNewData = dateFormat.parse(tableChanges.get(context.getString(R.string.agenda_table_name)));
						if(agendaNewData.after(agendaOldData))
						{
							Log.w("BackOfficeRequest","Nova data para ir bucar a agenda ao getUpdates .agendaDate: "+agendaNewData);
							// Requests changes since the stored date; the new date is saved later
							// by getAgendaByDateListener from the response's "date" field.
							getUpdateAgendaByDate(preferences.getString("agendaData",OTHERDATE));
						}
						else
						{
							Log.w("BackOfficeRequest","As datas eram iguais, nao precisei de fazer getUpdateAgendaByDate");
						}
					}
					catch (Exception e4) { e4.printStackTrace(); }
					
					// ************************  VAI BUSCAR A DATA DAS NOTICIAS *********************************  //
					Log.w("BackOfficeRequest","INFO Agenda: "+tableChanges.get("TBL_NEWS"));
					try // *** VERIFICA SE A DATA DAS NOTICIAS É MAIS RECENTE QUE A DATA GUARDADA ***
					{
						// Same prerequisite as the agenda: without a stored news date the parse
						// throws and the check is skipped.
						Date oldDate = dateFormat.parse(preferences.getString(NEWSDATA,null));
						Date newDate = dateFormat.parse(tableChanges.get("TBL_NEWS"));
						Log.w("BackOfficeRequest","newsNewDate: "+newDate);
						Log.w("BackOfficeRequest","newsOldData: "+oldDate);
						// News only raises the flag; the actual download is left to
						// getUpdateNewsByDate or the paged loader.
						if(newDate.after(oldDate)) 
						{  // *** VAI PODER FAZER REFRESH AO ITEM DA NOTICIA ***
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("botaoNews",true);
							editor.commit();
						}
						else
						{
							Log.w("BackOfficeRequest","As datas eram iguais, nao precisei de fazer getUpdateNewsByDate");
						}
					}
					catch (Exception e2) { e2.printStackTrace(); }
					
					// ************************  VAI BUSCAR A DATA DA INFORMACAO DO EVENTO *********************************  //
					Log.w("BackOfficeRequest","INFO D: "+tableChanges.get("REF_EVENT"));
					Log.w("BackOfficeRequest","USERSETL D: "+tableChanges.get("REF_USER_ETL"));

				}
			}
			catch (Exception e1) { e1.printStackTrace(); }
		}
	};
	private Response.Listener<JSONArray> getNewsListenerThumb = new Response.Listener<JSONArray>() {
		
		// Light news load: builds items from the thumbnail only, hands the list to setNews, marks
		// "getNews" when at least one item parsed, and passes the untouched response to getMyNews.
		@Override
		public void onResponse(JSONArray response) 
		{
			Log.w("BackOfficeRequest","getNews response: "+response.length());
			// A fresh helper per response; it is closed right after the write below.
			db= new BDHelper(context);
			List<ItemNew> items = new ArrayList<ItemNew>();
			for(int i=0;i<response.length(); i++) 
			{
				try 
				{
					JSONObject item = response.getJSONObject(i);
					// An item missing a required key is skipped; the rest are still stored.
					ItemNew newItem = getItemNewWithoutImage(item);
					items.add(newItem);
				}
				catch (JSONException e) { e.printStackTrace();}
			}
			db.setNews(items);
			db.closeDB();
			// An empty or fully unparseable response leaves "getNews" as it was.
			if(items.size()>0)
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("getNews",true);
				editor.commit();
			}
			// The subclass receives the same array, with no entries replaced by null.
			getMyNews(response);
			
		}
	};
	private Response.Listener<JSONArray> getNewsListener = new Response.Listener<JSONArray>() {
		// Full news load, main image and thumbnail both saved as files; the list goes to setNews
		// and no callback follows.
		@Override
		public void onResponse(JSONArray response) 
		{
			Log.w("BackOfficeRequest","getNews response: "+response.length());
			db= new BDHelper(context);
			List<ItemNew> items = new ArrayList<ItemNew>();
			for(int i=0;i<response.length(); i++) 
			{
				try 
				{
					JSONObject item = response.getJSONObject(i);
					// getItemNew writes "news<id>.jpg" and "newsThumb<id>.jpg" into the files
					// directory as a side effect.
					ItemNew newItem = getItemNew(item);
					items.add(newItem);
					// delete entry
					response.put(i, null);
				}
				catch (JSONException e) { e.printStackTrace();}
			}
			// The helper is closed straight after the write; a later handler opens its own.
			db.setNews(items);
			db.closeDB();
		}
	};
	private Response.Listener<JSONArray> getAgendaListener = new Response.Listener<JSONArray>() {

		// Full agenda load: each entry becomes an ItemAgenda, the list goes to setAgenda, and the
		// array goes to getMyNews.
		@Override
		public void onResponse(JSONArray response) 
		{
			db= new BDHelper(context);
			List<ItemAgenda> items = new ArrayList<ItemAgenda>();
			// ******** CICLO PARA IR BUSCAR TODOS OS CAMPOS À RESPOSTA DO SERVIÇO **********//
			for(int i=0;i<response.length(); i++) 
			{
				JSONObject item;
				try 
				{
					item = response.getJSONObject(i);
					// An unparseable DATA raises ParseException, which the broad catch swallows,
					// dropping only that item.
					ItemAgenda newItem = getItemAgenda(item);
					items.add(newItem); // ADICIONA À LISTA DE ITENS 
					// Replaces the parsed entry with null, so the array passed to getMyNews keeps
					// its length but holds null wherever an item was parsed.
					response.put(i, null); // delete entry
				} catch (Exception e) { e.printStackTrace(); }
			}
			// The whole parsed list is written in one call.
			db.setAgenda(items);
			db.closeDB();
			// Because of the replacement above, subclasses must expect null entries in this array.
			getMyNews(response);
		}
	};
	private Response.Listener<JSONArray> getInfoUpdateListener = new Response.Listener<JSONArray>() {
		// Used by the dated branch of the info loaders: inserts items one at a time with
		// insertItemInfo and notifies no callback.
		@Override
		public void onResponse(JSONArray response) 
		{
			Log.w("BackOfficeRequest","getInfo getInfoUpdateListener response: "+response.length());
			// Closed only after the loop, so every insert shares this helper.
			db= new BDHelper(context);
			
			for(int i=0;i<response.length(); i++) 
			{
				try 
				{
					JSONObject item = response.getJSONObject(i);
					// May save image files and advance COUNT_INFO.
					ItemInfo newItem = getItemInfo(item);
					Log.w("BackOfficeRequest"," item: "+newItem.getDescription());
					Log.w("BackOfficeRequest"," item: "+newItem.getTheme());
					Log.w("BackOfficeRequest"," item: "+newItem.getTitle());
					Log.w("BackOfficeRequest"," item: "+newItem.getUrl());
					// Plain insert, with no check for an existing row as the paged loaders do.
					db.insertItemInfo(newItem);
				}
				catch (JSONException e) { e.printStackTrace(); }
			}
			
			db.closeDB();
		}
	};
	private Response.Listener<JSONArray> getInfoListener = new Response.Listener<JSONArray>() {
		// Replaces all info through setInfo, then passes the array, now with parsed entries
		// nulled, to getMyNews.
		@Override
		public void onResponse(JSONArray response) 
		{
			Log.w("BackOfficeRequest","getInfo getInfoListener response: "+response.length());
			db= new BDHelper(context);
			// Collected first so setInfo receives the whole batch in one call.
			List<ItemInfo> items = new ArrayList<ItemInfo>();
			for(int i=0;i<response.length(); i++) 
			{
				try 
				{
					JSONObject item = response.getJSONObject(i);
					ItemInfo newItem = getItemInfo(item);
					items.add(newItem);
					// delete entry
					response.put(i, null);
				}
				catch (JSONException e) { e.printStackTrace();}
			}
			// The stored set is replaced in one call, unlike the row inserts of
			// getInfoUpdateListener.
			db.setInfo(items);
			db.closeDB();
			getMyNews(response);
		}
	};
	/**
	 * Handler for GetEventInfoByTheme.
	 */
	private Response.Listener<JSONArray> getInfoThemeListener = new Response.Listener<JSONArray>() {

		// Theme load: stores the items through setInfoByTheme, then marks "get"+theme using the
		// first item's theme and calls getMyNews(null).
		@Override
		public void onResponse(JSONArray response) 
		{
			Log.w("BackOfficeRequest getInfo getInfo","getInfo getInfoThemeListener response: "+response.length());
			db= new BDHelper(context);
			List<ItemInfo> items = new ArrayList<ItemInfo>();
			for(int i=0;i<response.length(); i++) 
			{
				try 
				{
					JSONObject item = response.getJSONObject(i);
					ItemInfo newItem = getItemInfo(item);
					Log.w("BackOfficeRequest getInfo","getInfo getInfoThemeListener response: "+newItem.toString());
					Log.w("BackOfficeRequest getInfo","getInfo getInfoThemeListener response: "+newItem.getSubcategory());
					Log.w("BackOfficeRequest getInfo","getInfo getInfoThemeListener response: "+newItem.getTheme());
					items.add(newItem);
					// delete entry
					response.put(i, null);
				}
				catch (JSONException e) { e.printStackTrace();}
			}
			// Stored as one batch for the theme.
			db.setInfoByTheme(items);
			db.closeDB();
			// An empty response sets no "get" flag.
			if(items.size()>0)
			{
				// Taken from the first item only, on the assumption that the whole response
				// belongs to one theme.
				String theme = items.get(0).getTheme();
				// The info_infogeral theme text is stored under the info_info_geral key, so
				// readers of the flag use the second name.
				if(theme.equals(context.getString(R.string.info_infogeral)) )
				{
					theme = context.getString(R.string.info_info_geral);
				}
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("get"+theme,true);
				editor.commit();
			}
			// Passes null, not the array, unlike the other full-load handlers.
			getMyNews(null);

		}
	};
	/**
	 * Hands the array to getPublicUsers without storing it.
	 */
	private Response.Listener<JSONArray> getPublicUsersListener = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(JSONArray response) 
		{
			Log.w("BackOfficeRequest","getPublicUsers response: "+response.length());
			// The raw array goes straight to the subclass.
			getPublicUsers(response);
		}
	};
	
	/**
	 * Email lookup failure: a 401 starts a fresh token fetch, which ends in onTokenResponse; in
	 * every case getUserByEmail(null) reports the failure, and the failed request is not re-sent.
	 */
	private Response.ErrorListener errorGetUsersByEmail = new Response.ErrorListener() 
	{

		@Override
		public void onErrorResponse(VolleyError error) 
		{
			Log.e("BackOfficeRequest","getUsersByEmail error: "+error.networkResponse);
			// Volley leaves networkResponse null when no HTTP response arrived, for example after
			// a timeout or with no connection.
			if(error.networkResponse != null)
			{
				if(error.networkResponse.statusCode == 401)
				{
					getTokenFromService();
				}
				Log.e("BackOfficeRequest","getUsersByEmail error: "+error.networkResponse.statusCode);
			}
			// Reached on every failure, including after a token refresh has started.
			getUserByEmail(null);
		}
	};

	
	/**
	 * Field-held success handler used by getUsersByEmail(String).
	 */
	private Response.Listener<JSONObject> getUsersByEmailListener = new Response.Listener<JSONObject>() 
	{
		// The user object goes to getUserByEmail unchanged.
		@Override
		public void onResponse(JSONObject response) 
		{
			Log.w("BackOfficeRequest","getUsersByEmail response: "+response.length());
			getUserByEmail(response);
		}
	};
	/**
	 * Field-held friends handler shared by getFriends().
	 */
	private Response.Listener<JSONArray> getFriendsListener = new Response.Listener<JSONArray>() 
	{
		@Override
		public void onResponse(JSONArray response) 
		{
			// Only the length is logged here.
			Log.w("BackOfficeRequest","getFriends response: "+response.length());
			// The array goes to the subclass unchanged.
			getMyFriends(response);
		}
	};
	/**
	 * Public-users failure: refreshes the token on 401 and always reports null through
	 * getPublicUsers.
	 */
	private Response.ErrorListener errorGetPublicUsers = new Response.ErrorListener() 
	{

		@Override
		public void onErrorResponse(VolleyError error) 
		{
			Log.e("BackOfficeRequest","getPublicUsers error: "+error.networkResponse);
			if(error.networkResponse != null)
			{
				if(error.networkResponse.statusCode == 401)
				{
					getTokenFromService();
				}
				Log.e("BackOfficeRequest","getPublicUsers error: "+error.networkResponse.statusCode);
			}
			getPublicUsers(null);
		}
	};
	/**
	 * Login failure: refreshes the token on 401 and always reports getUserOrError(null).
	 */
	private Response.ErrorListener errorGetUserByLogin = new Response.ErrorListener() 
	{

		@Override
		public void onErrorResponse(VolleyError error) 
		{
			Log.e("BackOfficeRequest","getUserByLogin error: "+error.networkResponse);
			if(error.networkResponse != null)
			{
				if(error.networkResponse.statusCode == 401)
				{
					getTokenFromService();
				}
				Log.e("BackOfficeRequest","getUserByLogin error: "+error.networkResponse.statusCode);
			}
			getUserOrError(null);
		}
	};
	
	/**
	 * Coordinates arrive through the same getMyFriends callback as plain friends lists.
	 */
	private Response.Listener<JSONArray> getFriendsWithCoodinatesListener = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(JSONArray response) 
		{
			// Length logged before the array is handed on.
			Log.w("BackOfficeRequest","getFriendsWithCoordinates response: "+response.length());
			getMyFriends(response);
			
		}
	};
	/**
	 * Shared by both getFriendsWithCoordinates overloads, so the listener overload still reports
	 * failures through getMyFriends(null) and not through its listener.
	 */
	private Response.ErrorListener errorGetFriendsWithCoordinates = new Response.ErrorListener() 
	{
		@Override
		public void onErrorResponse(VolleyError error) 
		{
			Log.e("BackOfficeRequest","getFriendsWithCoordinates error: "+error.networkResponse);
			if(error.networkResponse != null)
			{
				if(error.networkResponse.statusCode == 401)
				{
					getTokenFromService();
				}
				Log.e("BackOfficeRequest","getFriendsWithCoordinates error: "+error.networkResponse.statusCode);
			}
			getMyFriends(null);
		}
	};
	/**
	 * ETL user pages go to getPublicUsers, the same callback as public users.
	 */
	private Response.Listener<JSONArray> getUsersETLListener = new Response.Listener<JSONArray>() {

		@Override
		public void onResponse(JSONArray response) 
		{
			// Length logged before the array is handed on.
			Log.w("BackOfficeRequest","getUsersETL response: "+response.length());
			getPublicUsers(response);
		}
	};
	/**
	 * Token response from the no-listener path: keeps access_token in the field and in
	 * preferences, then calls onTokenResponse.
	 */
	private Response.Listener<String> getTokenListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) 
		{
			try 
			{
				JSONObject tokenJson = new JSONObject(response);
				// Requests built after this line carry the new token; those already queued keep
				// the one they were given.
				token = tokenJson.getString("access_token");
				// expires_in is only logged; the stored expiry below ignores it.
				Log.w("BackOfficeRequest","expires_in: "+tokenJson.getLong("expires_in"));
				
				// Fixed 30-minute lifetime (1,800,000 ms). Example: a response at t=1,000,000 ms
				// stores 2,800,000 as the expiry.
				long hourExpire = System.currentTimeMillis()+1800000;
				Log.w("BackOfficeRequest","hourExpire: "+ hourExpire);
				
				// MYTOKEN and MYTOKENDATE are what getToken checks before calling the server.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("MYTOKEN",token);
				editor.putLong("MYTOKENDATE", hourExpire);
				editor.commit();
				
				// The subclass learns that a usable token exists, whether the fetch came from
				// getToken or from a 401 handler.
				onTokenResponse();
				
			} 
			catch (JSONException e) { e.printStackTrace(); }
		}
	};
	
	/**
	 * Token failures are only logged; no callback fires, so code waiting for onTokenResponse or a
	 * listener receives nothing.
	 */
	private Response.ErrorListener errorTokenFromService = new Response.ErrorListener() 
	{
		@Override
		public void onErrorResponse(VolleyError error) 
		{
			Log.e("BackOfficeRequest","getToken error: "+error.networkResponse);
			
		 	// Status is logged only when a response arrived.
		 	if(error.networkResponse != null)
		 	{
		 		Log.e("BackOfficeRequest","getToken error: "+error.networkResponse.statusCode);
		 	}
			
		}
	};
	/**
	 * Register failure: a 401 refreshes the token, a 400 logs the response details, and every
	 * failure ends with getUserOrError(null).
	 */
	private Response.ErrorListener errorPostUserByRegister = new Response.ErrorListener() 
	{
		@Override
		public void onErrorResponse(VolleyError error) 
		{
			Log.e("BackOfficeRequest","postUserByRegister error: "+error.networkResponse);
			if(error.networkResponse != null)
			{
				if(error.networkResponse.statusCode == 401)
				{
					getTokenFromService();
				}
				else if(error.networkResponse.statusCode == 400)
				{
					Log.e("BackOfficeRequest","postUserByRegister data: "+error.networkResponse.data);
					Log.e("BackOfficeRequest","postUserByRegister data: "+error.networkResponse.headers);
					Log.e("BackOfficeRequest","postUserByRegister data: "+error.getMessage());
					Log.e("BackOfficeRequest","postUserByRegister toString: "+error.networkResponse.toString());
				}
				Log.e("BackOfficeRequest","postUserByRegister error: "+error.networkResponse.statusCode);
			}
			// Reached for every status, including when no response arrived.
			getUserOrError(null);
		}
	};
	
	/**
	 * Code-list failure: a 401 refreshes the token, and a 400 is handled by posting this device's
	 * code directly with the current static userId.
	 */
	private Response.ErrorListener errorGetCodesByUser = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) 
		{
			Log.e("BackOfficeRequest","errorGetCodesByUser error: "+error.networkResponse);
			if(error.networkResponse != null)
			{
				if(error.networkResponse.statusCode == 401)
				{
					getTokenFromService();
				}
				if(error.networkResponse.statusCode == 400)
				{
					// Reads the static userId, not the id passed to getCodesByUser; both are
					// usually the same after a login.
					postCode(userId,preferences.getString("registration_id", null), "android", CREATEDBYID);
				}
				Log.e("BackOfficeRequest","errorGetCodesByUser error: "+error.networkResponse.statusCode);
			}
		}
	};
	/**
	 * Friend updates only log on failure, apart from starting a token refresh on 401.
	 */
	private Response.ErrorListener postFriendsError = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) 
		{
			Log.e("BackOfficeRequest","postFriends Error: "+error.networkResponse);
			if(error.networkResponse != null)
			{
				if(error.networkResponse.statusCode == 401)
				{
					// No retry of the failed PUT; only the token is renewed.
					getTokenFromService();
				}
				Log.e("BackOfficeRequest","postFriendsError error: "+error.networkResponse.statusCode);
			}
			
		}
	};

	//************************* CONSTRUTOR PARA FAZER OS PEDIDOS *************************//
	public BackOfficeRequest(Context context)
	{	
		// Kept for resources, the files directory, the ContentResolver and every BDHelper the
		// handlers create.
		this.context = context;
		// Each instance owns its own Volley queue, so requests from two instances are not ordered
		// against each other.
		mRequestQueue = Volley.newRequestQueue(context); // criar um request queue
		// Every preference key in this class lives in this private file.
		preferences = context.getSharedPreferences("MKMakinas",Context.MODE_PRIVATE); // aloca variaveis para ir buscar ao preferences
		// Overwrites the static id shared by all instances; 0 when no user has been stored yet.
		userId = preferences.getInt("MYUSERID",0); // ID DO UTILIZADOR
	}
	
// ************************** FAZ PEDIDO AO TOKENREQUEST **************************
	private String token;
	/**
	 * Reuses the cached token while MYTOKENDATE lies in the future and MYTOKEN exists, calling
	 * onTokenResponse straight away; otherwise fetches a new one. Example: on first run the stored
	 * date defaults to 0, so now >= 0 and a fetch starts.
	 */
	public void getToken() 
	{
			// Stored expiry in epoch milliseconds; 0 when none has been saved.
			long date = preferences.getLong("MYTOKENDATE", 0);
			Log.w("BackOfficeRequest", "DIFERENÇA - "+(date-System.currentTimeMillis()));
			if(System.currentTimeMillis() >= date)
			{
				getTokenFromService();
			}
			else
			{
				// Loads the cached token into the field so requests built afterwards carry it.
				token = preferences.getString("MYTOKEN",	null);
				Log.w("BackOfficeRequest", " OLD TOKEN - "+(token != null));
				if(token==null)
				{
					getTokenFromService();
				}
				else
				{
					// Called synchronously on this path, before getToken returns.
					onTokenResponse();
				}
			}
	}
	
	/**
	 * No-listener fetch: getTokenListener stores the token and calls onTokenResponse, and
	 * errorTokenFromService only logs. The 401 handlers call this too, so a rejected request leads
	 * to onTokenResponse once renewal succeeds.
	 */
	private void getTokenFromService() 
	{
		Log.w("BackOfficeRequest", " NEW TOKEN ");
		String urlToken  = "http://api.backend.example/token";
		// POST to the token endpoint; the request body is built inside TokenRequest.
		TokenRequest tr = new TokenRequest(com.android.volley.Request.Method.POST, urlToken, getTokenListener, errorTokenFromService);
		// Queued on this instance's own queue.
		mRequestQueue.add(tr);
	}

	/**
	 * Same cache check as getToken(), but success is reported to the given listener instead of
	 * onTokenResponse.
	 */
	public void getToken(final OnTokenResponseListener listener) 
	{
		long date = preferences.getLong("MYTOKENDATE", 0);
		Log.w("ListenerBackOfficeRequest", "DIFERENÇA - "+(date-System.currentTimeMillis()));
		// Same expiry rule: the cache counts only while the stored time is ahead of now.
		if(System.currentTimeMillis() >= date)
		{
			getTokenFromService(listener);
		}
		else
		{
			token = preferences.getString("MYTOKEN",	null);
			if(token==null)
			{
				getTokenFromService(listener);
			}
			else
			{
				// Cached path: the listener is called synchronously before this method returns.
				listener.onTokenResponse();
			}
		}
	}

	/**
	 * Listener variant of the fetch; it posts to a different token address from the no-listener
	 * variant and reports success to the listener only.
	 */
	private void getTokenFromService(final OnTokenResponseListener listener) 
	{
		Log.w("BackOfficeRequest", " NEW TOKEN ");
		String urlToken  = "http://auth.backend.example/service/token";
		// The inline handler mirrors getTokenListener apart from the final callback.
		TokenRequest tr = new TokenRequest(com.android.volley.Request.Method.POST, urlToken, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) 
			{
				try 
				{
					JSONObject tokenJson = new JSONObject(response);
					token = tokenJson.getString("access_token");
					Log.w("ListenerBackOfficeRequest","expires_in: "+tokenJson.getLong("expires_in"));
					
					// Same fixed 30-minute expiry as the other token path.
					long hourExpire = System.currentTimeMillis()+1800000;
					Log.w("ListenerBackOfficeRequest","hourExpire: "+ hourExpire);
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("MYTOKEN",token);
					editor.putLong("MYTOKENDATE", hourExpire);
					editor.commit();
					// Runs after the commit, so the listener can rely on the new token being
					// cached.
					listener.onTokenResponse();
					
				} 
				catch (JSONException e) { e.printStackTrace(); }
			}
		}, errorTokenFromService);
		// Failures go through errorTokenFromService and are only logged.
		mRequestQueue.add(tr);
	}

	private Response.Listener<JSONObject> getAgendaByDateListener = new Response.Listener<JSONObject>() 
	{

		// Applies an agenda delta: removes rows listed in "deletes", inserts or updates rows in
		// "updates", mirrors both onto device calendar events that were created for those rows,
		// and saves the response's "date" as agendaData.
		@Override
		public void onResponse(JSONObject response) 
		{
			// Keyed "deletes" and "updates", so the background task can tell which list is which.
			TreeMap<String, ArrayList<ItemAgenda>> listOfEventsToChange = new TreeMap<String, ArrayList<ItemAgenda>>();
			db= new BDHelper(context);
			try 
			{
				// A missing "deletes" key throws and skips everything below, including saving the
				// new date.
				JSONArray deletes = response.getJSONArray("deletes"); 
				if(deletes.length()>0)
				{
					JSONObject item; 
					ArrayList<ItemAgenda> listOfEventsToDelete = new ArrayList<ItemAgenda>();
					ItemAgenda toDelete;
					for(int i=0;i<deletes.length(); i++) 
					{
						item = deletes.getJSONObject(i);
						// The row is read before it is deleted so its calendar event id is still
						// known; reversing the two calls would lose it.
						toDelete = db.getOneAgendaRow(item.getString("DELETED_ROW_ID"));
						listOfEventsToDelete.add(toDelete);
						db.deleteAgendaRow(item.getString("DELETED_ROW_ID"));
					}
					listOfEventsToChange.put("deletes", listOfEventsToDelete);
				}
				JSONArray updates = response.getJSONArray("updates");
				
				if(updates.length()>0)
				{
					JSONObject item; ItemAgenda newItem; ItemAgenda checkEventId;
					ArrayList<ItemAgenda> listOfEventsToUpdate = new ArrayList<ItemAgenda>();
					for(int i=0;i<updates.length(); i++) 
					{
						try
						{
							item = updates.getJSONObject(i);
							newItem = getItemAgenda(item);
							
							// An existing row takes its calendar event id from the stored copy,
							// since the server item carries none; new rows are simply inserted.
							if(db.searchAgendaRow(newItem.getId()))
							{	
								// VAI BUSCAR O ANTIGO ID DO EVENTO NO CALENDARIO
								checkEventId = db.getOneAgendaRow(newItem.getId());
								// 0 means no calendar event was created for the row, so only rows
								// with an event are queued for the calendar update.
								if(checkEventId.getCalendarEventId() != 0) 
								{
									newItem.setCalendarEventId(checkEventId.getCalendarEventId());
									listOfEventsToUpdate.add(newItem);
								}
								// Every existing row is replaced, with or without a calendar
								// event.
								db.setUpdateAgendaRow(newItem);
							}
							else
							{
								db.insertItemAgenda(newItem);
							}
							// Drops the parsed entry from the response array once it has been
							// handled.
							updates.put(i, null); // delete entry
						} catch (Exception e) { e.printStackTrace(); }
					}
					// Put even when the list is empty, so the map is non-empty whenever the server
					// sent any update.
					listOfEventsToChange.put("updates", listOfEventsToUpdate);
				}
				// ATUALIZA OS EVENTOS QUE ESTAO NO CALENDARIO
				if(!listOfEventsToChange.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
				{
					// Calendar provider calls block, so they run in an AsyncTask off the main
					// thread.
					new AsyncTask<TreeMap<String, ArrayList<ItemAgenda>>, Void, Void>() 
					{
						@SuppressLint("NewApi")
						@Override
						protected Void doInBackground(TreeMap<String, ArrayList<ItemAgenda>>... params) 
						{
							// ******** REMOVE EVENTOS *******//
							if(params[0].containsKey("deletes")) 
							{
								// Only rows that had a calendar event are removed from the
								// calendar.
								ArrayList<ItemAgenda> deletes = params[0].get("deletes");
								for(int i=0;i!=deletes.size(); i++)
								{
									// 0 marks a row without a calendar event; those are skipped.
									if(deletes.get(i).getCalendarEventId() != 0) 
									{
										ContentResolver cr = context.getContentResolver();
										Uri deleteUri = ContentUris.withAppendedId(
										        CalendarContract.Events.CONTENT_URI, deletes.get(i).getCalendarEventId());
										cr.delete(deleteUri, null,null);
									}
								}
							}
							// ******** ATUALIZA EVENTOS *******//
							if(params[0].containsKey("updates")) 
							{
								ArrayList<ItemAgenda> updates = params[0].get("updates");
								// A separate helper, because the handler closes the shared db
								// field, possibly before this task runs.
								BDHelper db = new BDHelper(context);
								for(int i=0;i!=updates.size(); i++)
								{
									ItemAgenda item = updates.get(i);
									ContentResolver cr = context.getContentResolver();
									ContentValues values = new ContentValues();
									values.put(CalendarContract.Events.TITLE, item.getTitle());
									values.put(CalendarContract.Events.DESCRIPTION, item.getDescription());
									// The calendar id is fixed at 1 for every update.
									values.put(CalendarContract.Events.CALENDAR_ID, 1);
									values.put(CalendarContract.Events.EVENT_LOCATION, context.getString(R.string.Location));
									// The device's current zone is written with the event.
									values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
									Uri updateUri =ContentUris.withAppendedId(
											CalendarContract.Events.CONTENT_URI,item.getCalendarEventId());
									// Updates title, description, location and time zone only; the
									// event's start and end are left as they were.
									cr.update(updateUri, values, null, null);
									// Marks the row as synced to the calendar before saving it.
									item.setCalendarCheck("true");
									db.setUpdateAgendaRow(item);
								}
								db.close();
								// Returns early once updates are done; the line below covers a map
								// with deletes only.
								return null;
							}
							return null;
						}
					}.execute(listOfEventsToChange);
				}
				// JSONObject.length counts keys; this point is reached only after both arrays were
				// read, so the object has at least two keys and the flag is always set here.
				if(response.length()>0)
				{
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("getAgenda",true);
					editor.commit();
				}
				//Insere a nova data do pedido (valor recebido pelo data do serviço) no preferences  
				String agendaNewDate = response.getString("date");
				Log.w("BackOfficeRequest","getUpdateInfoByDate date: "+agendaNewDate);
				if(agendaNewDate != null )
				{
					Log.w("BackOfficeRequest","getUpdateInfoByDate themeInfoNewDate: "+agendaNewDate);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("agendaData",agendaNewDate);
					editor.commit();
				}
				// Skipped whenever an earlier step throws.
				db.closeDB();
			} 
			catch (JSONException e) { e.printStackTrace(); } 
			catch (Exception e) { e.printStackTrace();}
		}
	};
	
	private Response.Listener<JSONArray> getAllArtistsListener = new Response.Listener<JSONArray>() {
		// Paged artist load: stores each page, then either marks ARTISTUPDATE false on a short
		// page or raises numberPageArtist and requests the next page.
		@Override
		public void onResponse(JSONArray response) 
		{
			Log.w("BackOfficeRequest","getAllArtits response");
			db = new BDHelper(context);
			List<ItemArtist> items = new ArrayList<ItemArtist>();
			// An item missing a required key is skipped; the loop continues.
			for(int i=0;i != response.length(); i++) 
			{
				try 
				{
					JSONObject item = response.getJSONObject(i);
					ItemArtist newItem = getItemArtist(item);
					items.add(newItem);
					// Drops the parsed entry from the response array; length() still counts it,
					// which the page check below relies on.
					response.put(i, null);
				}
				catch (JSONException e) { e.printStackTrace();}
			}
			// Called once per page with that page's items.
			db.setArtists(items);
			db.closeDB();
			// Example: a page of 5 (under RECORDS, 8) ends the chain; a page of 8 asks for the
			// next one.
			if(response.length() < RECORDS)
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("ARTISTUPDATE",false);
				editor.commit();
			}
			else // se houver mais artistas pede a pagina seguinte
			{
				// The next page number comes from preferences, not from the page just received, so
				// numberPageArtist must match the page that started the chain.
				int number = preferences.getInt("numberPageArtist", FIRSTPAGE);
				number++;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("numberPageArtist",number);
				editor.commit();
				// Each page triggers the next request from inside this handler.
				getAllArtists(number);
			}
			
			Log.w("BackOfficeRequest","artist update "+preferences.getBoolean("ARTISTUPDATE",false));
		}
	};
	
	/**
	 * Requests one page of the "Artista" theme; getAllArtistsListener keeps asking for pages until
	 * one is short.
	 */
	public void getAllArtists(int number)
	{
		Log.w("BackOfficeRequest","getAllArtits"+SERVICEURL+URLGETEVENTINFOBYTHEMEANDPAGE("Artista",number,RECORDS));
		// The token is captured now; failures go through the generic handler and getError.
		ArrayRequest artistsByPage = new ArrayRequest(SERVICEURL+URLGETEVENTINFOBYTHEMEANDPAGE("Artista",number,RECORDS),getAllArtistsListener,errorListener("GetAllArtists"),token);
		mRequestQueue.add(artistsByPage);
	}

	/**
	 * Only logs the server's reply to a code registration.
	 */
	private Response.Listener<JSONObject> postCodeListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) 
		{
			Log.w("BackOfficeRequest",SERVICEURL+URLPOSTCODE+" obj: "+response);
		}
	};
	/**
	 * Sends event info fetched by id through getUserByEmail, so that callback receives both kinds
	 * of object.
	 */
	private Response.Listener<JSONObject> getEventInfoByIdListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			getUserByEmail(response);
		}
	};

	/**
	 * Page of a theme, forwarded to getMyNews without being stored.
	 */
	private Response.Listener<JSONArray> getEventInfoByThemeAndPageListener = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(JSONArray response) 
		{
			Log.w("BackOfficeRequest","pedido getEventInfoByThemeAndPage RESPOSTA length : "+response.length());
			Log.w("BackOfficeRequest","pedido getEventInfoByThemeAndPage RESPOSTA  : "+response);
			Log.w("BackOfficeRequest getInfo getInfo","getInfo getInfoThemeListener response: "+response.length());
			getMyNews(response);
			
		}
	};
	/**
	 * Replaces the stored points with the parsed list; a null response changes nothing.
	 */
	private Response.Listener<JSONArray> getPointsByEventListener = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(JSONArray response) {
			if (response != null) {
				List<ItemPoint> items = new ArrayList<ItemPoint>();
				db = new BDHelper(context);
				for (int i = 0; i != response.length(); i++) {
					JSONObject json;
					try {
						json = response.getJSONObject(i);
						// getItemPoint may save an image and advance COUNT_INFO.
						ItemPoint point = getItemPoint(json);
						items.add(point);
						// delete entry
						response.put(i, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// One batch write for all parsed points.
				db.setPoints(items);
				db.closeDB();
			}
		}
	};
	
	private Response.Listener<JSONArray> getParamByEventListener = new Response.Listener<JSONArray>() {
		// Copies event parameters into preferences, choosing the key by PARAM_ID; ids not listed
		// are ignored. A row missing PARAM_ID or a needed field throws and ends the loop, while
		// rows before it stay saved because each commits on its own.
		@Override
		public void onResponse(JSONArray response) {
			
			try
			{
				if (response != null) {
					// A single-row response is read only for DATA_FIM, whatever its PARAM_ID.
					if (response.length() == 1){
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("DATA_FIM",response.getJSONObject(0).getString("DATA_FIM"));						
						editor.commit();
										}
				else{
					for (int i=0; i != response.length(); i++){
						JSONObject obj = response.getJSONObject(i);
						// Id 6 carries its value in DATA_FIM instead of VALOR_PARAM.
						if (obj.getInt("PARAM_ID") == 6){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("DATA_FIM",obj.getString("DATA_FIM"));	
							editor.commit();
						} 						
						else if (obj.getInt("PARAM_ID") == 7){
							
								Log.w("BackOfficeRequest", "TIME GPS : "+obj.getString("VALOR_PARAM"));
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("TIME_GPS",obj.getString("VALOR_PARAM"));
								editor.commit();
					
						} 
						
						else if ( obj.getInt("PARAM_ID") == 8){
							
							// Id 8 is kept only when the row's EVENT_ID equals EVENTID read as a
							// number.
							if (obj.getInt("EVENT_ID") == Integer.parseInt(EVENTID)){
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("MAIL_CONTACTO", obj.getString("VALOR_PARAM"));
								editor.commit();
							}
						}
						
						else if ( obj.getInt("PARAM_ID") == 9){
							// Every remaining branch copies VALOR_PARAM into the preference key
							// written in that branch.
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("FACEBOOK", obj.getString("VALOR_PARAM"));
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 10){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("PLAYSTORE", obj.getString("VALOR_PARAM"));
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 11){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("APPLESTORE", obj.getString("VALOR_PARAM"));
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 12){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("NUMERO_CONTACTO", obj.getString("VALOR_PARAM"));
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 14){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("INSTAGRAM", obj.getString("VALOR_PARAM"));
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 16){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("LINKEDIN", obj.getString("VALOR_PARAM"));
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 20){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("POLL_LINK", obj.getString("VALOR_PARAM"));
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 21){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("GOOGLE+", obj.getString("VALOR_PARAM"));
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 22){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("PASSFORUM", obj.getString("VALOR_PARAM"));
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 23){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("SUGESTAOMAIL",obj.getString("VALOR_PARAM"));	
							editor.commit();
						} 
						
					
						else if ( obj.getInt("PARAM_ID") == 24){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("SATISFACAOMAIL",obj.getString("VALOR_PARAM"));	
							editor.commit();
						} 
						
						else if ( obj.getInt("PARAM_ID") == 27){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("POLL_LINK_INQUERITO",obj.getString("VALOR_PARAM"));	
							editor.commit();
						} 
						
						else if ( obj.getInt("PARAM_ID") == 26){
							// Ids 26 and 27 are tested in either order; each row matches at most
							// one branch.
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("POLL_LINK_VOTACOES",obj.getString("VALOR_PARAM"));	
							editor.commit();
						}
						else if ( obj.getInt("PARAM_ID") == 28){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("STREAMLINK",obj.getString("VALOR_PARAM"));	
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 34){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("JOGOS_LINK",obj.getString("VALOR_PARAM"));	
							editor.commit();
						}
						
						else if ( obj.getInt("PARAM_ID") == 35){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("PASSATEMPOS_LINK",obj.getString("VALOR_PARAM"));	
							editor.commit();
						}
					}	
				}
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		
		}
	};
	
	private Response.Listener<JSONArray> getStatisticsListener = new Response.Listener<JSONArray>() {

		// Statistics: marks FIRSTTIMEACCESS false on any response, even an empty one, then stores
		// district names and percentages as two list texts and passes the array to getMyNews.
		@Override
		public void onResponse(JSONArray response) {
			
			// Committed before parsing, so a failure later still records the access.
			SharedPreferences.Editor editor = preferences.edit();
 			editor.putBoolean("FIRSTTIMEACCESS",false);
			editor.commit();
			Log.w("BackOfficeRequest", "getStatisticsByDistrict response: " + response.length());
			Log.w("BackOfficeRequest", "FIRST TIME ACESS : " + preferences.getBoolean("FIRSTTIMEACCESS",false));
			
			ArrayList<String> alPercentage = new ArrayList<String>();
			ArrayList<String> allNames = new ArrayList<String>();
			
			for (int i = 0; i < response.length(); i++) {
				JSONObject obj;
				try 
				{
					// PERCENTAGE is read first and DISTRICT is added before the percentage, so a
					// row missing either key adds to neither list and the two lists stay the same
					// length and order.
					obj = response.getJSONObject(i);
					String percentage = obj.getString("PERCENTAGE");
					allNames.add(obj.getString("DISTRICT"));
					alPercentage.add(percentage);
				} catch (JSONException e) { e.printStackTrace(); }
			}
			// Stored as List.toString text. Example: districts A and B with 10 and 20 give "[A,
			// B]" and "[10, 20]", which readers must split.
			editor = preferences.edit();
			editor.putString("allPERCENTAGE", alPercentage.toString());
			editor.putString("allNames", allNames.toString());
			editor.commit();
			// The raw array goes to the subclass after the lists are saved.
			getMyNews(response);
		}
	};

	/**
	 * Error handler for listener-based callers: logs the status, headers and any "message" field
	 * in the body, starts the listener variant of the token fetch on 401, and always calls the
	 * given error listener.
	 */
	private Response.ErrorListener errorListener(final String table, final OnTokenResponseListener onTokenListener, final GetErrorListener errorListener)
	{
		return new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.w("ListenerBackOfficeRequest","erro : "+error);
				if(error.networkResponse != null)
				{
					Log.w("ListenerBackOfficeRequest","erro status code : "+error.networkResponse.statusCode);
					Log.w("ListenerBackOfficeRequest","erro data: "+error.networkResponse.data.toString());
					NetworkResponse networkResponse = error.networkResponse;
					Map<String, String> headers = networkResponse.headers;
					Collection<String> col = headers.values();
					Iterator<String> it = col.iterator();
					// Header values only; the names are not logged.
					while(it.hasNext())
					{
						Log.e("ListenerBackOfficeRequest",table+" error: "+it.next());
					}
					
					if(error.networkResponse.statusCode == 401)
					{
						// On success the token listener fires, so a 401 leads to both getError now
						// and onTokenResponse later.
						getTokenFromService(onTokenListener);
					}
					Log.e("ListenerBackOfficeRequest",table+" error: "+error.networkResponse.statusCode);
					if(error.networkResponse.data != null)
					{
						Log.w("ListenerBackOfficeRequest","erro data: "+error.networkResponse.data);

						// Decodes the body with the platform default charset (UTF-8 on Android).
						String erro = new String(error.networkResponse.data);
						try 
						{
							String errorMessage;
							// A body that is not JSON or lacks "message" is only logged through
							// the catch.
							errorMessage = new JSONObject(erro).getString("message");
							Log.w("ListenerBackOfficeRequest","tentativa de printar o erro: "+errorMessage);
						} 
						catch (JSONException e) { e.printStackTrace(); }
					}
				}
				// Runs for every failure, with or without a response.
				errorListener.getError();
			}
		};
	}
	//*************************************************** listeners *********************************************************//
	private Response.ErrorListener errorListener(final String table, final GetUserOrError listener)
	{
		// Login-style error handler: on 401 it starts the no-listener token fetch, which ends in
		// the subclass's onTokenResponse, and it always reports null to the given listener.
		return new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.e("ListenerBackOfficeRequest",table+" error: "+error.networkResponse);
				if(error.networkResponse != null && error.networkResponse.statusCode == 401)
				{
					getTokenFromService();
				}
				listener.getUserOrError(null);
			}
		};
	}
	/**
	 * Generic error handler used by most requests: logs the response, starts a token fetch on 401,
	 * parses the body's "message" for the log, and always calls getError; the failed request is
	 * not re-sent.
	 */
	private Response.ErrorListener errorListener(final String table)
	{
		return new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.w("BackOfficeRequest","erro : "+error);
				if(error.networkResponse != null)
				{
					Log.w("BackOfficeRequest","erro status code : "+error.networkResponse.statusCode);
					Log.w("BackOfficeRequest","erro data: "+error.networkResponse.data.toString());
					NetworkResponse networkResponse = error.networkResponse;
					Map<String, String> headers = networkResponse.headers;
					Collection<String> col = headers.values();
					// Header values only, each logged under the table label.
					Iterator<String> it = col.iterator();
					while(it.hasNext())
					{
						Log.e("BackOfficeRequest",table+" error: "+it.next());
					}
					
					if(error.networkResponse.statusCode == 401)
					{
						// Renewal ends in onTokenResponse, where the subclass can repeat the
						// request.
						getTokenFromService();
					}
					Log.e("BackOfficeRequest",table+" error: "+error.networkResponse.statusCode);
					if(error.networkResponse.data != null)
					{
						Log.w("BackOfficeRequest","erro data: "+error.networkResponse.data);

						// Same decoding as the listener variant: platform default charset.
						String erro = new String(error.networkResponse.data);
						try 
						{
							String errorMessage;
							errorMessage = new JSONObject(erro).getString("message");
							Log.w("BackOfficeRequest","tentativa de printar o erro: "+errorMessage);
						} 
						catch (JSONException e) { e.printStackTrace(); }
					}
				}
				// Reached whether or not a response arrived.
				getError();
				
			}
		};
	}
	
	//*************************************************** FIM LISTENERS *******************************************************//
	
	//******************************************************* FUNCOES AUXILIARES *************************************************//
	/**
	 * Método para guardar as imagens na pasta de ficheiros da aplicação.
	 * @param buffer
	 * @param filename
	 */
	private void saveImageBytesOnSDCard(byte[] buffer, String filename) {
		// Writes into the app's internal files directory; FileOutputStream truncates an existing
		// file, so the same name overwrites the old image. Failures are only logged and the caller
		// still records the name.
		try {
			File outFile = new File(context.getFilesDir(), filename);
			OutputStream out = new FileOutputStream(outFile);
			try
			{
				// Writes the whole buffer; finally closes the stream even when write or flush
				// throws.
				out.write(buffer);

				out.flush();
			}
			finally { out.close(); }
		} catch (IOException e) { Log.e("tag", "Failed to copy asset file: " + filename, e); }
	}

	/**
	 * Builds a full news item: ROW_ID, TITLE, SUB_TITLE, TEXT_DESCRIPTION, URL, CREATED, IMAGES
	 * and IMAGES_MINI must all exist or a JSONException is thrown. Both images are saved under
	 * names keyed by id, so ROW_ID 42 gives "news42.jpg" and "newsThumb42.jpg", and refetching
	 * overwrites them.
	 */
	private ItemNew getItemNew(JSONObject item) throws JSONException 
	{
		ItemNew newItem = new ItemNew();
		String created;
		
		String newId = item.getString("ROW_ID");
		newItem.setId(newId);
		newItem.setTitle(item.getString("TITLE"));
		newItem.setSubtitle(item.getString("SUB_TITLE"));
		newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
		newItem.setUrl(item.getString("URL"));
		created = item.getString("CREATED");
		newItem.setCreated(created);
		String image = item.getString("IMAGES");
		// An empty or JSON-null image falls back to the shared "newsDefault.jpg" name.
		if(!image.equals("") && !image.equals("null") )
		{
			// DEFAULT flags accept standard Base64 with line breaks.
			byte[] bte = Base64.decode(image,Base64.DEFAULT);
			Log.w("Tamanhos : ","tamanho string do bt info: "+bte.length);
			String imgLink = "news"+newId + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImagelink(imgLink);
		}
		else
		{
			newItem.setImagelink("newsDefault.jpg");
		}
		// Thumbnail saved the same way under the "newsThumb" prefix.
		String imageMini = item.getString("IMAGES_MINI");
		if(!imageMini.equals("") && !imageMini.equals("null"))
		{
			byte[] bte = Base64.decode(imageMini,Base64.DEFAULT);
			String imgLink = "newsThumb"+newId + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setThumbnail(imgLink);
		}
		else
		{
			newItem.setThumbnail("newsDefault.jpg");
		}
		return newItem;
	}
	/**
	 * Same fields as getItemNew but IMAGES is never read and no main image link is set, which
	 * makes this the cheaper path the list loaders use.
	 */
	private ItemNew getItemNewWithoutImage(JSONObject item) throws JSONException 
	{
		ItemNew newItem = new ItemNew();
		String created;
		
		String newId = item.getString("ROW_ID");
		newItem.setId(newId);
		newItem.setTitle(item.getString("TITLE"));
		newItem.setSubtitle(item.getString("SUB_TITLE"));
		newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
		newItem.setUrl(item.getString("URL"));
		created = item.getString("CREATED");
		newItem.setCreated(created);
		
		// Same thumbnail rule as getItemNew: a file keyed by id, or the default name.
		String imageMini = item.getString("IMAGES_MINI");
		if(!imageMini.equals("") && !imageMini.equals("null"))
		{
			byte[] bte = Base64.decode(imageMini,Base64.DEFAULT);
			String imgLink = "newsThumb"+newId + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setThumbnail(imgLink);
		}
		else
		{
			newItem.setThumbnail("newsDefault.jpg");
		}
		return newItem;
	}
	/**
	 * Server timestamps are parsed without a zone, so they are read in the device's time zone.
	 * These formatters are static and shared; SimpleDateFormat holds mutable state, so they are
	 * used from the handlers' single thread.
	 */
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Hour and minute only, as shown in the agenda.
	 */
	protected static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
	protected static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Output form for publicity start and end dates.
	 */
	protected static final SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Splits the agenda DATA timestamp into a day string (yyyy-MM-dd) and a time string (HH:mm);
	 * an unparseable DATA throws ParseException to the caller, and no calendar event id is set
	 * here.
	 */
	private ItemAgenda getItemAgenda(JSONObject item) throws JSONException, ParseException 
	{
		ItemAgenda newItem = new ItemAgenda();
		Date data = dateFormat.parse(item.getString("DATA"));
		newItem.setTitle(item.getString("TITLE"));
		newItem.setId(item.getString("ROW_ID"));
		newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
		newItem.setData(dayFormat.format(data));
		newItem.setTime(hourFormat.format(data));
		return newItem;
	}
	/**
	 *  Usa o contador guardado (COUNT_INFO) no nome das imagens 
	 *  para não haver problemas com o nome de imagens repetidas
	 *  A funcao recebe o item e faz as alterações necessarias ao mesmo
	 * @param item
	 * @return
	 */
	private ItemInfo getItemInfo(JSONObject item) throws JSONException
	{
		// Reloads the counter from COUNT_INFO on each call, so image names keep increasing across
		// runs and instances. ROW_ID, TEXT_DESCRIPTION, URL and SUBCATEGORY are set only when
		// neither empty nor "null"; TITLE, THEME, IMAGES, SUBCATEGORY and IMAGES_MINI must still
		// be present or getString throws.
		countInfo = preferences.getInt("COUNT_INFO",0);
		ItemInfo newItem = new ItemInfo();
		
		String id = item.getString("ROW_ID");
		// An empty or "null" id leaves the item without one, which the database lookups downstream
		// then receive.
		if(!id.equals("") && !id.equals("null"))
		{
			newItem.setId(id);
		}

		newItem.setTitle(item.getString("TITLE"));
		
		String desc = item.getString("TEXT_DESCRIPTION");
		if(!desc.equals("") && !desc.equals("null"))
		{
			newItem.setDescription(desc);
		}
		
		String url = item.getString("URL");
		if(!url.equals("") && !url.equals("null"))
		{
			newItem.setUrl(url);
		}
		
		newItem.setTheme(item.getString("THEME"));
		String image = item.getString("IMAGES");
		Log.w("BackOfficeRequest","Nova imagem Info "+item.getString("TITLE"));
		Log.w("BackOfficeRequest","Nova imagem Info "+item.getString("IMAGES"));
		String subcategory = item.getString("SUBCATEGORY");
		if(!subcategory.equals("") && !subcategory.equals("null"))
		{
			newItem.setSubcategory(subcategory);
		}
		// getString never yields null here; a JSON null arrives as "null" and is rejected by the
		// last test.
		if(image != null && !image.equals("") && !image.equals("null"))
		{
			// GUARDAR IMAGEM 
			byte[] bte = Base64.decode(image,Base64.DEFAULT);
			// Example: COUNT_INFO 3 gives "info3.jpg" and stores 4, committed before the file is
			// written, so a failed write still uses up the number.
			String imgLink = "info"+countInfo + ".jpg";
			countInfo++;
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("COUNT_INFO",countInfo);
			editor.commit();
			
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImageLink(imgLink);
		}
		
		String imageMini = item.getString("IMAGES_MINI");
		
		if(imageMini != null && !imageMini.equals("") && !imageMini.equals("null"))
		{
			byte[] bte = Base64.decode(imageMini,Base64.DEFAULT);
			Calendar cal = Calendar.getInstance();
			// Id and current milliseconds are joined without a separator, e.g. id "7" at 1000 ms
			// gives "infoThumb71000.jpg"; every fetch writes a new file instead of replacing the
			// old one.
			String thumbLink ="infoThumb"+id + cal.getTimeInMillis()+".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setThumbnail(thumbLink);
		}
		else
		{
			// Items without a thumbnail share the news default image name.
			newItem.setThumbnail("newsDefault.jpg");
		}
		return newItem;
	}
	
	private ItemPoint getItemPoint(JSONObject item) throws JSONException
	{
		// Shares COUNT_INFO with info images, so "pointN" and "infoN" numbers come from one
		// sequence.
		countInfo = preferences.getInt("COUNT_INFO",0);
		ItemPoint newItem = new ItemPoint();
		
		String latitude = item.getString("LATITUDE");
		String longitude = item.getString("LONGITUDE");
		String description = item.getString("DESCRIPTION");
		
		newItem.setLatitude(latitude);
		newItem.setLongitude(longitude);
		
		// An empty or "null" description is left unset.
		if(!description.equals("") && !description.equals("null")){newItem.setDescricao(description);}
		String image = item.getString("IMAGE");
		if(!image.equals("") && !image.equals("null"))
		{
			// GUARDAR IMAGEM 
			byte[] bte = Base64.decode(image,Base64.DEFAULT);
			// Same numbering as info images: the name uses the current value, then the counter
			// moves on.
			String imgLink = "point"+countInfo + ".jpg";
			countInfo++;
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("COUNT_INFO",countInfo);
			editor.commit();
			
			saveImageBytesOnSDCard(bte,imgLink);
			// A point without an image gets no link at all, not the default name.
			newItem.setImageLink(imgLink);
		}
	
		return newItem;
	}
	
	private ItemArtist getItemArtist(JSONObject item) throws JSONException
	{
		// Only the thumbnail is kept for artists, saved as "artistThumb<id>.jpg" or falling back
		// to the default name.
		ItemArtist newItem = new ItemArtist();
		
		String artistId = item.getString("ROW_ID");
		newItem.setId(artistId);
		newItem.setTitle(item.getString("TITLE"));
		newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
		newItem.setUrl(item.getString("URL"));
		String image = item.getString("IMAGES_MINI");
		if(!image.equals("") && !image.equals("null"))
		{
			byte[] bte = Base64.decode(image,Base64.DEFAULT);
			String imgLink = "artistThumb"+artistId + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setThumbnail(imgLink);
		}
		else
		{
			newItem.setThumbnail("newsDefault.jpg");
		}
		return newItem;
	}
	
	private ItemPublicity getItemPublicity(JSONObject item) throws JSONException, ParseException 
	{
		// Builds an ad item: dates are reformatted to "yyyy-MM-dd HH:mm:ss", ACTIVE "true" becomes
		// "active" (anything else "inactive"), and PUB_TYPE "true" selects the interstitial
		// resource text (anything else the banner text). Missing keys throw JSONException and bad
		// dates throw ParseException.
		ItemPublicity pubItem = new ItemPublicity();
		
		Log.w("PUBBackOfficeRequest", "getItemPublicity  URL : " +item.getString("URL"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity  ROW_ID : " +item.getString("ROW_ID"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity  ACTIVE : " +item.getString("ACTIVE"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity  PUB_ORDER : " +item.getString("PUB_ORDER"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity  PUB_WEIGHT : " +item.getString("PUB_WEIGHT"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity  PUB_AUTOCLOSE : " +item.getString("PUB_AUTOCLOSE"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity  PUB_TYPE : " +item.getString("PUB_TYPE"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity \tMAX_IMPRESSIONS : " +item.getString("MAX_IMPRESSIONS"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity \tMAX_CLICKS : " +item.getString("MAX_CLICKS"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity  DATA_INI : " +item.getString("DATA_INI"));
		Log.w("PUBBackOfficeRequest", "getItemPublicity  DATA_FIM : " +item.getString("DATA_FIM"));
		
		String pubId = item.getString("ROW_ID");
		pubItem.setId(pubId);
		pubItem.setUrl(item.getString("URL"));
		pubItem.setWeight(item.getString("PUB_WEIGHT"));
		pubItem.setOrder(item.getString("PUB_ORDER"));
		

		// An empty or "null" start date leaves the begin date unset.
		if (item.getString("DATA_INI") != null && !item.getString("DATA_INI").equals("null")
				&& !item.getString("DATA_INI").equals("")) {
			Date data_inicio = dateFormat.parse(item.getString("DATA_INI"));
			pubItem.setBeginDate(dateAndTimeFormat.format(data_inicio));
		}
		
		// Same rule for the end date.
		if (item.getString("DATA_FIM") != null && !item.getString("DATA_FIM").equals("null")
				&& !item.getString("DATA_FIM").equals("")) {
			Date data_fim = dateFormat.parse(item.getString("DATA_FIM"));
			pubItem.setEndDate(dateAndTimeFormat.format(data_fim));		
		}
		
		
		Log.w("PUBBackOfficeRequest", "getItemPublicity  DATA INICIO DO ITEM: " +pubItem.getBeginDate());
		Log.w("PUBBackOfficeRequest", "getItemPublicity  DATA FIM DO ITEM: " +pubItem.getEndDate());
		
		// Only the exact text "true" counts as active.
		if(item.getString("ACTIVE") != null && item.getString("ACTIVE").equals("true"))
		{
			pubItem.setActive("active");
		}
		else
		{
			pubItem.setActive("inactive");
		}
		if(item.getString("PUB_TYPE") != null &&item.getString("PUB_TYPE").equals("true"))
		{
			pubItem.setType(context.getString(R.string.pubInterstitial));
		}
		else
		{
			pubItem.setType(context.getString(R.string.pubBanner));
		}
		// Passed through as the server's text.
		pubItem.setAutoClose(item.getString("PUB_AUTOCLOSE"));
		
		String image = item.getString("IMAGES");
		if(!image.equals("") && !image.equals("null") )
		{
			byte[] bte = Base64.decode(image,Base64.DEFAULT);
			
			String imgLink;
			// The file name starts with the same type text as the item's type, followed by the id,
			// e.g. the banner text plus "5.jpg".
			if(item.getString("PUB_TYPE") != null &&item.getString("PUB_TYPE").equals("true"))
			{
				imgLink = context.getString(R.string.pubInterstitial)+pubId + ".jpg";
			}
			else
			{
				imgLink = context.getString(R.string.pubBanner)+pubId + ".jpg";
			}
			saveImageBytesOnSDCard(bte,imgLink);
			pubItem.setImagelink(imgLink);
		}
		else
		{
			// No image falls back to the shared default name.
			pubItem.setImagelink("newsDefault.jpg");
		}
		
		
		Log.w("PUBBackOfficeRequest", "getItemPublicity  Sucesso a retornar o item com nome : " +item.getString("URL"));
		return pubItem;
	}

	/**
	 * Método que devolve a data no formato Date.
	 * @param dateString
	 * @return
	 */
	public Date formatMyDate(String dateString) throws ParseException {
		// Parses only the leading part that matches dateFormat; unparseable text throws
		// ParseException.
		return dateFormat.parse(dateString);
	}
	/**
	 * Formats epoch milliseconds as "HH:mm" in the device's time zone.
	 */
	public String formatMyHour(long time)
	{
		Date date = new Date(time);
		return hourFormat.format(date);
	}
	
	//Metodos para fazer pedidos

	
	public  static  boolean getPing() 
	{
		// Blocking reachability check outside Volley; Android forbids network calls on the main
		// thread, so callers must run it in the background. Only HTTP 200 counts as reachable, and
		// any IOException returns false.
		Log.w("getPing BackOfficeRequest","getPing : "+SERVICEURL+URLGETPING);
		boolean reachable = false;
		String url = SERVICEURL+URLGETPING;
		url.replaceFirst("https", "http");
		try
		{		
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 6 * 1000 = 6000 ms to connect; no read timeout is set.
			connection.setConnectTimeout(6 * 1000);
			int responseCode = connection.getResponseCode();
			Log.w("getPing BackOfficeRequest","getPing Response code : "+responseCode);
			if (responseCode == 200) {
				reachable = true;
			}
		} 
		catch (IOException e)
		{
			Log.w("getPing BackOfficeRequest","getPing Response code : IOException");
		}
		return reachable;
	}
	
	/**
	 * Sends every stored ad's print and click counters with the user and a UTC timestamp; the
	 * counters are reset only when the server answers with success, so after a failure they are
	 * sent again next time.
	 */
	public void postClicksAndPrintsOfPublicity()
	{
		JSONObject obj = new JSONObject();
		JSONArray listOfAllAdds = new JSONArray();
		db = new BDHelper(context);
		// Read and closed before the request, so the network call holds no database helper.
		List<ItemPublicity> items = db.getPublicity();
		db.closeDB();
		try 
		{
			for(int i=0;i != items.size(); i++)
			{
				JSONObject oneAdd = new JSONObject();
				oneAdd.put("ROW_ID", items.get(i).getId());
				oneAdd.put("PRINTS", items.get(i).getNumberOfPrints());
				oneAdd.put("CLICKS", items.get(i).getNumberOfClicks());
				
				// Position i of the array matches the ad's position in the database list.
				listOfAllAdds.put(i, oneAdd);
			}
			
			obj.put("EVENT_ID",EVENTID);
			obj.put("USER_ID",userId);
			// Cloned so switching to UTC does not change the shared dateFormat used everywhere
			// else.
			SimpleDateFormat utcFormat = (SimpleDateFormat) dateFormat.clone();
			utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Same pattern as server dates, but rendered in UTC.
			String lv_dateFormateInUTC = utcFormat.format(new Date());
			obj.put("CREATED",lv_dateFormateInUTC );
			obj.put("PLATFORM", "Android");
			obj.put("ADDS", listOfAllAdds);
		} catch (JSONException e) { e.printStackTrace(); }
		
		// A JSONException above leaves the body partly filled, and it is still sent.
		MyObjectRequest postClicksAndPrints = new MyObjectRequest(com.android.volley.Request.Method.POST, SERVICEURL+URLPOSTCLICKSANDPRINTS, obj, postClicksAndPrintslistener, errorListener("postClicksAndPrints"), token);
		mRequestQueue.add(postClicksAndPrints);
	} 
	private Response.Listener<JSONObject> postClicksAndPrintslistener = new Response.Listener<JSONObject>() {

		// Success: every ad's click and print counters are set to "0" and saved, including any
		// counted since the request was sent.
		@Override
		public void onResponse(JSONObject response) // PEDIDO FEITO COM SUCESSO . 
		{
			//ZERA OS CLICKS E OS PRINTS
			db = new BDHelper(context);
			List<ItemPublicity> items = db.getPublicity();
			for(int i=0;i != items.size(); i++)
			{
				items.get(i).setNumberOfClicks("0");
				items.get(i).setNumberOfPrints("0");
				db.setUpdatePublicity(items.get(i));
			}
			db.closeDB();
		}
	};
	
	/**
	 * Paged publicity sync from a date: deletes and upserts ads page by page, and on the last page
	 * stores the server date as PUBDATA and sets getPub with ID_LISTA 0. Every page response ends
	 * with getANew(null).
	 */
	public void getUpdatesAndDeletesPublicityByPage(final String date,final int width,final int page,int records) 
	{
		Log.w("PUBBackOfficeRequest","getUpdatesAndDeletesPublicityByPage "+SERVICEURL+URLGETUDPDATESPUBBYPAGEANDRECORD(date, width,page,records));
		Log.w("PUBBackOfficeRequest","getUpdatesAndDeletesPublicityByPage Largura : "+width);
		// Counters are flushed only at the start of a chain, not on later pages.
		if(page == FIRSTPAGE)
		{
			postClicksAndPrintsOfPublicity();
		}
		MyObjectRequest pubUpdateByDate = new MyObjectRequest(com.android.volley.Request.Method.GET,SERVICEURL+URLGETUDPDATESPUBBYPAGEANDRECORD(date, width, page,records),null,
				new Response.Listener<JSONObject>() 
				{
			@Override
			public void onResponse(JSONObject response) 
			{
				db= new BDHelper(context);
				try 
				{
					// Deletes are applied before updates on every page.
					JSONArray deletes = response.getJSONArray("deletes");//DELETES
					Log.w("PUBBackOfficeRequest","getUpdatesAndDeletesPublicityByPage deletes: "+deletes);
					if(deletes.length()>0)
					{
						JSONObject item; 
						for(int i=0;i<deletes.length(); i++) 
						{
							item = deletes.getJSONObject(i);
							db.deletePublicityRow(item.getString("DELETED_ROW_ID"));
						}
					}
					
					
					JSONArray updates = response.getJSONArray("updates");
					
					Log.w("PUBBackOfficeRequest","getUpdatesAndDeletesPublicityByPage updates length : "+updates.length());
					if(updates.length()>0)
					{
						JSONObject item; ItemPublicity pubItem;
						for(int i=0;i<updates.length(); i++) 
						{
							try 
							{
								item = updates.getJSONObject(i);
								pubItem = getItemPublicity(item);
								
								// Upsert by id: an existing ad is updated, any other inserted.
								if(db.searchPublicityRow(pubItem.getId()))//EDITA
								{
									db.setUpdatePublicity(pubItem);
								}
								else //INSERE
								{
									db.insertItemPublicity(pubItem);
								}
								updates.put(i, null); // delete entry
							} catch (Exception e) { e.printStackTrace();}
						}
					}
					// FAZ NOVO PEDIDO PARA A PAGINA SEGUINTE
					if(updates.length() >= RECORDS)
					{
						// Another page is requested when this one held RECORDS or more updates;
						// the date is saved only on the last page, so an interrupted chain leaves
						// PUBDATA at the old date and the next sync starts over from there.
						db.closeDB();
						getUpdatesAndDeletesPublicityByPage(date,width,page+1,RECORDS);
					}
					else // ultima pagina
					{
						db.closeDB();
						// A missing "date" throws into the catch; a "null" date is not stored.
						String pubNewDate = response.getString("date");
						Log.w("PUBBackOfficeRequest","getUpdatesAndDeletesPublicityByPage date: "+pubNewDate);
						if(pubNewDate != null && !pubNewDate.equals("null") )
						{
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("getPub",true);
							editor.putInt("ID_LISTA",0);
							editor.putString(PUBDATA,pubNewDate);
							editor.commit();
						}
					}
				} 
				catch (JSONException e) { e.printStackTrace();} 
				catch (Exception e) { e.printStackTrace(); }
				// Called after every page and after caught failures, so the subclass hears once
				// per page.
				getANew(null);
			}
		},errorListener("getUpdateNewsByDate"),token);
		mRequestQueue.add(pubUpdateByDate);
	}

	//******************************************* FIM DE FUNCOES AUXILIARES ***********************************************//	
	//********************************** USER ***************************************//
	
	/**
	 * Método para ir buscar todos posicionamentos publicos de um determinado evento
	 */
	public void getPublicUsersForMap() 
	{
		// Result and failure reach the getPublicUsers callback through the field-held handlers.
		ArrayRequest publicUsers = new ArrayRequest(SERVICEURL+ URLGETPUBLICUSERS, getPublicUsersListener, errorGetPublicUsers,token);
		mRequestQueue.add(publicUsers);
	}
	/**
	 * Listener variant: the array, or null after a failure, goes to the given listener instead of
	 * the subclass.
	 */
	public void getPublicUsersForMap(final GetPublicUsersListener listener) 
	{
		ArrayRequest publicUsers = new ArrayRequest(SERVICEURL+ URLGETPUBLICUSERS, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) 
			{
				Log.w("ListenerBackOfficeRequest","getPublicUsers response: "+response.length());
				listener.getPublicUsers(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				Log.e("BackOfficeRequest","getPublicUsers error: "+error.networkResponse);
				if(error.networkResponse != null)
				{
					if(error.networkResponse.statusCode == 401)
					{
						// Token renewal here ends in the subclass's onTokenResponse, not in the
						// listener.
						getTokenFromService();
					}
					Log.e("BackOfficeRequest","getPublicUsers error: "+error.networkResponse.statusCode);
				}
				listener.getPublicUsers(null);
			}
		},token);
		mRequestQueue.add(publicUsers);
	}
	/**
	 * Método para ir buscar os utilizadores de uma pagina com X users
	 */
	public void getUsersETLByPage(int page,int records) 
	{
		// Page of users reported through getPublicUsers via getUsersETLListener.
		ArrayRequest friends = new ArrayRequest(SERVICEURL+ URLGETUSERSETLBYPAGE(page, records), getUsersETLListener, errorListener("getUsersETLByPage"),token);
		mRequestQueue.add(friends);
	}
	/**
	 * Método para ir buscar os utilizadores de um determinado parametro
	 */
	public void getUserETLByIdent(String parameter,String valor) 
	{
		// Results and failures both come back through getMyFriends, null on error.
		String URL = SERVICEURL+ URLGETUSERSETLBYIDENT(parameter,valor);
		Log.w("BackOfficeRequest", " URL - "+URL);
		ArrayRequest userObj = new ArrayRequest(URL, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) 
			{
				Log.w("BackOfficeRequest","getUserETLByIdent response: "+response.length());
				getMyFriends(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) 
			{
				Log.e("BackOfficeRequest","getUserETLByIdent error: "+error.networkResponse);
				if(error.networkResponse != null)
				{
					if(error.networkResponse.statusCode == 401)
					{
						getTokenFromService();
					}
					Log.e("BackOfficeRequest","getUserETLByIdent error: "+error.networkResponse.statusCode);
				}
				getMyFriends(null);
			}
		},token);
		mRequestQueue.add(userObj);
	}
	/**
	 * Método para ir buscar os dados de um determinado user a partir do email dele
	 */
	public void getUsersByEmail(String email) {
		// The email is encoded before it is appended; results go to getUserByEmail.
		MyObjectRequest userObj = new MyObjectRequest(Request.Method.GET,
				SERVICEURL + URLGETUSERBYEMAIL + Uri.encode(email), null,
				getUsersByEmailListener, errorGetUsersByEmail, token);
		mRequestQueue.add(userObj);
	}
	/**
	 * Listener variant: the user object, or null after a failure, goes to the given listener.
	 */
	public void getUsersByEmail(String email, final GetUserByEmailListener listener) {
		MyObjectRequest userObj = new MyObjectRequest(Request.Method.GET,
				SERVICEURL + URLGETUSERBYEMAIL + Uri.encode(email), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) 
					{
						Log.w("ListenerBackOfficeRequest","getUsersByEmail response: "+response.length());
						listener.getUserByEmail(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) 
					{
						Log.e("ListenerBackOfficeRequest","getUsersByEmail error: "+error.networkResponse);
						if(error.networkResponse != null)
						{
							if(error.networkResponse.statusCode == 401)
							{
								getTokenFromService();
							}
							Log.e("ListenerBackOfficeRequest","getUsersByEmail error: "+error.networkResponse.statusCode);
						}
						listener.getUserByEmail(null);
					}
				}, token);
		mRequestQueue.add(userObj);
	}
	/**
	 * Método para ir buscar os dados de um determinado user a partir do seu email e password
	 */
	public void getUserByLogin(final String email,String pass) 
	{
		// Login: credentials go encoded in the query string. On success the profile is saved, the
		// device code check runs if a registration id is stored, and getUserOrError receives the
		// id as text, e.g. ROW_ID 15 gives "15".
		MyObjectRequest getUser = new MyObjectRequest(Request.Method.GET, SERVICEURL+ URLGETUSERBYLOGIN(email, pass), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) 
			{
				Log.w("BackOfficeRequest","getUserByLogin response: "+response);
				try 
				{
					// Updates the static id shared by all instances, so later requests from any
					// instance use this user.
					userId = response.getInt("ROW_ID");
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("MYUSERID",userId);
					editor.putString("MYUSERNAME",response.getString("NAME"));
					editor.putString("MYUSEREMAIL",email);
					editor.putInt("TRACEVISIBLE",response.getInt("TRACED"));
					// A JSON-null FRONTAL is stored as 0.
					if(!response.getString("FRONTAL").equals("null"))
					{
						Log.w("Login", "GetUserByLogin, O meu frontal nao é null");
						editor.putInt("FRONTAL",response.getInt("FRONTAL"));
					}
					else
					{
						Log.w("Login", "GetUserByLogin, O meu frontal null");
						editor.putInt("FRONTAL",0);
					}
					
					editor.commit();
					Log.w("Login", "GetUserByLogin, O meu frontal apos login é :"+preferences.getInt("FRONTAL", 0));
					
					// The code check runs only when a registration id has been stored.
					if(preferences.getString("registration_id",null) != null) // ID DO GCM
					{
						getCodesByUser(userId,"android");
						Log.w("backoffice","getCodesByUser concluido com sucesso .");
					}
					else
					{
						Log.w("backoffice","o registrationId é null");
					}
				
					// A missing field throws before this line, and the failure is then only
					// logged, so no callback fires.
					getUserOrError(""+userId);
				} catch (JSONException e) { e.printStackTrace(); }
			}
		}, errorGetUserByLogin,token);
		mRequestQueue.add(getUser);
	}
	/**
	 * Same flow as the overload above, reporting to the given listener; failures go through
	 * errorListener(table, listener).
	 */
	public void getUserByLogin(final String email,String pass,final GetUserOrError listener) 
	{
		MyObjectRequest getUser = new MyObjectRequest(Request.Method.GET, SERVICEURL+ URLGETUSERBYLOGIN(email, pass), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) 
			{
				Log.w("ListenerBackOfficeRequest","getUserByLogin response: "+response);
				try 
				{
					userId = response.getInt("ROW_ID");
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("MYUSERID",userId);
					editor.putString("MYUSERNAME",response.getString("NAME"));
					editor.putString("MYUSEREMAIL",email);
					editor.putInt("TRACEVISIBLE",response.getInt("TRACED"));
					if(!response.getString("FRONTAL").equals("null"))
					{
						Log.w("ListenerBackOfficeRequest", "GetUserByLogin, O meu frontal nao é null");
						editor.putInt("FRONTAL",response.getInt("FRONTAL"));
					}
					else
					{
						Log.w("ListenerBackOfficeRequest", "GetUserByLogin, O meu frontal null");
						editor.putInt("FRONTAL",0);
					}
					
					editor.commit();
					Log.w("ListenerBackOfficeRequest", "GetUserByLogin, O meu frontal apos login é :"+preferences.getInt("FRONTAL", 0));
					
					if(preferences.getString("registration_id",null) != null) // ID DO GCM
					{
						getCodesByUser(userId,"android");
						Log.w("ListenerBackOfficeRequest","getCodesByUser concluido com sucesso .");
					}
					else
					{
						Log.w("ListenerBackOfficeRequest","o registrationId é null");
					}
				
					listener.getUserOrError(""+userId);
				} catch (JSONException e) { e.printStackTrace(); }
			}
		}, errorListener("getUserByLogin",listener),token);
		mRequestQueue.add(getUser);
	}
	/**
	 * Método para criar um utilizador (tipo de nome, email)
	 */
	public void postUser(final String name,final String email,final int traced) 
	{
		// Creates a user without a password. On success it saves the profile with the new ROW_ID
		// and calls no subclass callback; a body-building error returns before anything is sent.
		JSONObject user = new JSONObject();
		try 
		{
			user.put("EVENT_ID",EVENTID);
			user.put("CREATED_BY",CREATEDBYID);
			user.put("NAME", name);
			user.put("EMAIL", email);
			user.put("TRACED", traced);
			user.put("LOCATION_ID", 5);
		} catch (JSONException e) { e.printStackTrace(); return; }
		MyObjectRequest postUser = new MyObjectRequest(com.android.volley.Request.Method.POST, SERVICEURL+URLPOSTUSER, user, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				try 
				{
					userId = response.getInt("ROW_ID");
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("MYUSERID",userId);
					editor.putString("MYUSERNAME",name);
					editor.putString("MYUSEREMAIL",email);
					editor.putInt("TRACEVISIBLE",traced);
					editor.commit();
				} catch (JSONException e) { e.printStackTrace(); }
				Log.w("BackOfficeRequest","postUser response: "+response);
			}
		},errorListener("postUser"),token);
		mRequestQueue.add(postUser);
	}

	/**
	 * Método para criar um utilizador (tipo de nome, email, e password)
	 */
	public void postUserByRegister(final String name,final String email,final String pass,final int traced) 
	{
		// Registers with a password. On success the profile, including the password under
		// MYPASSWORD (later sent again by putUser), is saved with FRONTAL 0, the device code is
		// posted without the duplicate check when one is stored, and getUserOrError receives the
		// id.
		JSONObject user = new JSONObject();
		try 
		{
			user.put("EVENT_ID",EVENTID);
			user.put("CREATED_BY",CREATEDBYID);
			user.put("NAME", name);
			user.put("EMAIL", email);
			user.put("PASS", pass);
			user.put("TRACED", traced);
			user.put("LOCATION_ID", 5);
		} catch (JSONException e1) { e1.printStackTrace(); return; }	
		Log.w("BackOfficeRequest",SERVICEURL+URLPOSTUSERBYREGISTER);
		MyObjectRequest postUser = new MyObjectRequest(com.android.volley.Request.Method.POST, SERVICEURL+URLPOSTUSERBYREGISTER, user, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(final JSONObject response) 
			{
				Log.w("BackOfficeRequest","postUserByRegister response: "+response);
				try 
				{
					userId = response.getInt("ROW_ID");
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("MYUSERID",userId);
					editor.putString("MYUSERNAME",name);
					editor.putString("MYUSEREMAIL",email);
					editor.putString("MYPASSWORD",pass);
					editor.putInt("TRACEVISIBLE",traced);
					editor.putInt("FRONTAL",0);
					
					editor.commit();
					// Posts directly without getCodesByUser's lookup, since a new account can hold
					// no codes yet.
					if(preferences.getString("registration_id",null) != null) // ID DO GCM, SE JA EXISTIR É REGISTADO PARA ESTE UTILIZADOR
					{
						postCode(userId,preferences.getString("registration_id",null),"android",CREATEDBYID);
						Log.w("backoffice","postCode concluido com sucesso. regId : "+preferences.getString("registration_id", null));
					}
					else
					{
						Log.w("backoffice","o registrationId é null");
					}
					
					getUserOrError(""+userId);
					
				} catch (JSONException e) { e.printStackTrace(); }
			}
		},errorPostUserByRegister,token);
		mRequestQueue.add(postUser);
	}
	/**
	 * Same as the overload above, reporting success and failure to the given listener.
	 */
	public void postUserByRegister(final String name,final String email,final String pass,final int traced,final GetUserOrError listener) 
	{
		JSONObject user = new JSONObject();
		try 
		{
			user.put("EVENT_ID",EVENTID);
			user.put("CREATED_BY",CREATEDBYID);
			user.put("NAME", name);
			user.put("EMAIL", email);
			user.put("PASS", pass);
			user.put("TRACED", traced);
			user.put("LOCATION_ID", 5);
		} catch (JSONException e1) { e1.printStackTrace(); return; }	
		Log.w("ListenerBackOfficeRequest",SERVICEURL+URLPOSTUSERBYREGISTER);
		MyObjectRequest postUser = new MyObjectRequest(com.android.volley.Request.Method.POST, SERVICEURL+URLPOSTUSERBYREGISTER, user, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(final JSONObject response) 
			{
				Log.w("ListenerBackOfficeRequest","postUserByRegister response: "+response);
				try 
				{
					userId = response.getInt("ROW_ID");
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("MYUSERID",userId);
					editor.putString("MYUSERNAME",name);
					editor.putString("MYUSEREMAIL",email);
					editor.putString("MYPASSWORD",pass);
					editor.putInt("TRACEVISIBLE",traced);
					editor.putInt("FRONTAL",0);
					
					editor.commit();
					if(preferences.getString("registration_id",null) != null) // ID DO GCM, SE JA EXISTIR É REGISTADO PARA ESTE UTILIZADOR
					{
						postCode(userId,preferences.getString("registration_id",null),"android",CREATEDBYID);
						Log.w("ListenerBackOfficeRequest","postCode concluido com sucesso. regId : "+preferences.getString("registration_id", null));
					}
					else
					{
						Log.w("ListenerBackOfficeRequest","o registrationId é null");
					}
					
					listener.getUserOrError(""+userId);
					
				} catch (JSONException e) { e.printStackTrace(); }
			}
		},errorListener("postUserByRegister",listener),token);
		mRequestQueue.add(postUser);
	}
	
	/**
	 * Método para criar um utilizador (Usando as redes sociais)
	 */
	public void postUserSocialNet(final String name,final String email,final int traced)
	{
		// Social-network sign-in: the body carries PLATFORM and the stored registration id as
		// CODE; JSONObject.put with a null value removes the key, so CODE is left out when no id
		// is stored.
		JSONObject user = new JSONObject();
		try 
		{
			user.put("EVENT_ID",EVENTID);
			user.put("CREATED_BY",CREATEDBYID);
			user.put("NAME", name);
			user.put("EMAIL", email);
			user.put("TRACED", traced);
			user.put("LOCATION_ID", 5);
			user.put("PLATFORM","android");
			user.put("CODE",preferences.getString("registration_id",null));
		} catch (JSONException e1) { e1.printStackTrace(); return; }	
		Log.w("backoffice postUserSocialNet",""+user);
		Log.w("backoffice postUserSocialNet",SERVICEURL+URLPOSTUSERSN);
		MyObjectRequest postUser = new MyObjectRequest(com.android.volley.Request.Method.POST, SERVICEURL+URLPOSTUSERSN, user, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				try 
				{
					userId = response.getInt("ROW_ID");
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("MYUSERID",userId);
					editor.putString("MYUSERNAME",name);
					editor.putString("MYUSEREMAIL",email);
					editor.putInt("TRACEVISIBLE",traced);
					
					// A JSON-null FRONTAL is stored as 0.
					if(!response.getString("FRONTAL").equals("null"))
					{
						Log.w("Login", "postUserSocialNet, O meu frontal nao é null");
						editor.putInt("FRONTAL",response.getInt("FRONTAL"));
					}
					else
					{
						Log.w("Login", "postUserSocialNet, O meu frontal null");
						editor.putInt("FRONTAL",0);
					}
					editor.commit();
					// Reported only after the commit, so the callback sees the saved profile.
					getUserOrError(""+userId);
				} catch (JSONException e) { e.printStackTrace(); }
				
				
				Log.w("BackOfficeRequest", "postUserSN response: "+response);
				
			}
		},errorListener("postUserSocialNet"),token);
		mRequestQueue.add(postUser);
	}
	/**
	 * Listener variant of the social sign-in; its error path still reports through getError.
	 */
	public void postUserSocialNet(final String name,final String email,final int traced,final GetUserOrError listener)
	{
		JSONObject user = new JSONObject();
		try 
		{
			user.put("EVENT_ID",EVENTID);
			user.put("CREATED_BY",CREATEDBYID);
			user.put("NAME", name);
			user.put("EMAIL", email);
			user.put("TRACED", traced);
			user.put("LOCATION_ID", 5);
			user.put("PLATFORM","android");
			user.put("CODE",preferences.getString("registration_id",null));
		} catch (JSONException e1) { e1.printStackTrace(); return; }	
		Log.w("ListenerBackOfficeRequest postUserSocialNet",""+user);
		Log.w("ListenerBackOfficeRequest postUserSocialNet",SERVICEURL+URLPOSTUSERSN);
		MyObjectRequest postUser = new MyObjectRequest(com.android.volley.Request.Method.POST, SERVICEURL+URLPOSTUSERSN, user, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				try 
				{
					userId = response.getInt("ROW_ID");
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("MYUSERID",userId);
					editor.putString("MYUSERNAME",name);
					editor.putString("MYUSEREMAIL",email);
					editor.putInt("TRACEVISIBLE",traced);
					
					if(!response.getString("FRONTAL").equals("null"))
					{
						Log.w("ListenerBackOfficeRequest", "postUserSocialNet, O meu frontal nao é null");
						editor.putInt("FRONTAL",response.getInt("FRONTAL"));
					}
					else
					{
						Log.w("ListenerBackOfficeRequest", "postUserSocialNet, O meu frontal null");
						editor.putInt("FRONTAL",0);
					}
					editor.commit();
					listener.getUserOrError(""+userId);
				} catch (JSONException e) { e.printStackTrace(); }
				
				
				Log.w("ListenerBackOfficeRequest", "postUserSN response: "+response);
				
			}
		},errorListener("postUserSocialNet"),token);
		mRequestQueue.add(postUser);
	}
	/**
	 * Método para registar o id do dispositivo no servidor (GCM)
	 */
	public void postCode(int userId,String registrationId, String platform,String createdById) 
	{
		// Registers the device code; USER_ID is left out when userId is 0, so a code can be
		// registered before anyone logs in.
		JSONObject user = new JSONObject();
		try 
		{
			if(userId!=0)
			{
				user.put("USER_ID", userId);
			}
			user.put("EVENT_ID",EVENTID);
			user.put("CODE", registrationId);
			user.put("PLATFORM", platform);
			user.put("CREATED_BY", CREATEDBYID);
		} catch (JSONException e1) { e1.printStackTrace();return;}	
		Log.w("BackOfficeRequest",SERVICEURL+URLPOSTCODE+" obj: "+user);
		// The server's reply is only logged by postCodeListener.
		MyObjectRequest postCode = new MyObjectRequest(com.android.volley.Request.Method.POST, SERVICEURL+URLPOSTCODE, user, postCodeListener, errorListener("postCode"),token);
		mRequestQueue.add(postCode);
	}
	
	/**
	 * Método para ver se o dispositivo já está registado no servidor, caso não esteja é registado
	 */
	public void getCodesByUser(final int userId,String platform) 
	{
		// Lists the codes the server holds for this user and platform, and posts the stored
		// registration id when it is not among them; an empty list therefore always leads to a
		// post.
		Log.w("BackOfficeRequest", SERVICEURL+GETCODESBYUSER+userId+"?platform="+platform);
		ArrayRequest listOfRegistrationIds = new ArrayRequest(SERVICEURL+GETCODESBYUSER+userId+"?platform="+platform, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray registrationIDs) 
			{
				String registrationId = preferences.getString("registration_id",null);
				boolean putCode = false;
				if (registrationIDs != null) 
				{
					for (int i = 0; i != registrationIDs.length(); i++) 
					{
						try 
						{
							// Compares against each entry's CODE; the first match stops the
							// search.
							if (registrationId.equals(registrationIDs.getJSONObject(i).getString("CODE"))) 
							{
								Log.w("BackOfficeRequest","getCodesByUser response. O meu id ja esta registado "+registrationId);
								putCode = true;
								break;
							} 
							else 
							{
								Log.w("BackOfficeRequest","getCodesByUser response. fazer este pedaço de codigo");
							}
						}catch (JSONException e) { e.printStackTrace(); }
					}
					// Runs once after the loop, not once per non-matching entry.
					if (!putCode) //caso não tenha o Id registado faz o post
					{
						postCode(userId,preferences.getString("registration_id",null),"android", CREATEDBYID);
						Log.w("backoffice","postCode concluido com sucesso no userId. regId : "+preferences.getString("registration_id", null));
					}
				}
			}
		}, errorGetCodesByUser,token);
		mRequestQueue.add(listOfRegistrationIds);
	}
	/**
	 * Método para editar a informação de um determinado utilizador
	 * */
	public void putUser(final int traced,JSONObject putUser)
	{
		// Adds the stored name, email, password and FRONTAL to the caller's JSON object, changing
		// it, and PUTs it under the current user id; on success only TRACEVISIBLE is saved
		// locally.
		String name = preferences.getString("MYUSERNAME",null);
		String email = preferences.getString("MYUSEREMAIL",null);
		String pass = preferences.getString("MYPASSWORD",null);
		int frontal = preferences.getInt("FRONTAL",0);
		
		try 
		{
			putUser.put("EVENT_ID",EVENTID);
			putUser.put("LAST_UPDT_BY",CREATEDBYID);
			putUser.put("ROW_ID", userId);
			putUser.put("NAME", name);
			putUser.put("EMAIL", email);
			putUser.put("TRACED", traced);
			putUser.put("", 5);
			// FRONTAL is sent only when non-zero, and PASS only when one is stored.
			if(frontal != 0)
			{
				putUser.put("FRONTAL", frontal);
			}
			if(pass != null)
			{
				putUser.put("PASS", pass);
			}
		} catch (JSONException e) { e.printStackTrace(); return; }
		Log.w("BackOfficeRequest", "putUSER: "+userId);
		// Sent to the URL ending in the static userId, the same id written as ROW_ID in the body.
		MyObjectRequest postUser = new MyObjectRequest(Request.Method.PUT,SERVICEURL+ URLPUTUSER +userId, putUser, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("TRACEVISIBLE",traced);
				editor.commit();
				Log.w("BackOfficeRequest", "putUser response: "+response);
			}
		},errorListener("putUser"),token);
		mRequestQueue.add(postUser);
	}
	
	
	/**
	 * Método para enviar as coordenadas do GPS para o servidor
	 */
	public void postCoordinate(LatLng coordinate)
	{
		// Sends the position tagged with the static userId; a JSONException leaves the body partly
		// filled, and it is still sent.
		JSONObject jsonObj = new JSONObject();
		try 
		{
			jsonObj.put("EVENT_ID",EVENTID);
			jsonObj.put("CREATED_BY", CREATEDBYID);
			jsonObj.put("USERS_ID", userId);
			jsonObj.put("LATITUDE", coordinate.latitude);
			jsonObj.put("LONGITUDE", coordinate.longitude);
		} catch (JSONException e) { e.printStackTrace(); }
		Log.w("BackOfficeRequest", "POSTTIME: "+jsonObj);
		MyObjectRequest pc = new MyObjectRequest(com.android.volley.Request.Method.POST, SERVICEURL+URLPOSTCOORDINATES, jsonObj, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				// The reply is only logged.
				Log.e("BackOfficeRequest", "postCoordinate response: "+response);
			}
		},errorListener("postCoordinate"),token);
		mRequestQueue.add(pc);
	}
	
	/**
	 * Método para ir buscar as coordenadas de todos os amigos de um utilizador de um determinado evento
	 */
	public void getFriendsWithCoordinates()
	{
		// Uses the static userId; with no user stored the URL carries 0.
		Log.w("BackOfficeRequest", " USERID: "+userId);
		
		ArrayRequest friends = new ArrayRequest(SERVICEURL+ URLGETFRIENDSCOORD(userId), getFriendsWithCoodinatesListener, errorGetFriendsWithCoordinates,token);
		mRequestQueue.add(friends);
	}
	/**
	 * Listener variant for success only; failures still go to the subclass through
	 * errorGetFriendsWithCoordinates.
	 */
	public void getFriendsWithCoordinates(final GetMyFriendsListener listener)
	{
		Log.w("ListenerBackOfficeRequest", " USERID: "+userId);
		
		ArrayRequest friends = new ArrayRequest(SERVICEURL+ URLGETFRIENDSCOORD(userId), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) 
			{
				Log.w("ListenerBackOfficeRequest","getFriendsWithCoordinates response: "+response.length());
				listener.getMyFriends(response);
			}
		}, errorGetFriendsWithCoordinates,token);
		mRequestQueue.add(friends);
	}
	/**
	 * Método para ir buscar os amigos de um utilizador de um determinado evento
	 */
	public void getFriends()
	{
		// Friends list reported through getMyFriends by the field-held handler.
		Log.w("BackOfficeRequest", " USERID: "+userId);
		
		ArrayRequest friends = new ArrayRequest(SERVICEURL+ URLGETFRIENDS(userId), getFriendsListener,errorListener("getFriends"),token);
		mRequestQueue.add(friends);
	}
	/**
	 * Listener variant; failures go through the generic handler and getError.
	 */
	public void getFriends(final GetMyFriendsListener listener)
	{
		Log.w("ListenerBackOfficeRequest", " USERID: "+userId);
		
		ArrayRequest friends = new ArrayRequest(SERVICEURL+ URLGETFRIENDS(userId), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) 
			{
				Log.w("ListenerBackOfficeRequest","getFriends response: "+response.length());
				listener.getMyFriends(response);
			}
		},errorListener("getFriends"),token);
		mRequestQueue.add(friends);
	}
	/**
	 * Método para atualizar os amigos de um utilizador de um determinado evento
	 */
	public void postFriends(JSONArray friends)
	{
		
		// PUTs the full friends array under the current user as owner; a JSONException leaves the
		// body partly filled, and it is still sent.
		Log.w("BackOfficeRequest", "EVENT_ID: "+EVENTID);
		Log.w("BackOfficeRequest", "OWNER_ID: "+userId);
		Log.w("BackOfficeRequest", "friends: "+friends);
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("EVENT_ID", EVENTID);
			obj.put("OWNER_ID", userId);
			obj.put("friends", friends);
		} catch (JSONException e) { e.printStackTrace(); }
		Log.w("BackOfficeRequest", "------------------------");
		Log.w("BackOfficeRequest", "obj: "+obj);
		Log.w("BackOfficeRequest", "------------------------");
		Log.w("BackOfficeRequest", "putFriends Link: "+SERVICEURL+URLPUTFRIENDS(userId));
		MyObjectRequest pf = new MyObjectRequest(Request.Method.PUT, SERVICEURL+URLPUTFRIENDS(userId), 
				obj, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) 
					{
						Log.w("BackOfficeRequest", "putFriends response: "+response.length());
					}
				},postFriendsError,token);
		mRequestQueue.add(pf);
	}
	
	/**
	 * Método para ir buscar os pontos de interesse de um determinado evento
	 */
	public void getPointsByEvent() 
	{
		// The admin flag is read at call time via URLGetEventPointsByEvent.
		ArrayRequest pointsOfInterest = new ArrayRequest(SERVICEURL+URLGetEventPointsByEvent(), getPointsByEventListener, errorListener("getPointsbyEvent"),token);
		mRequestQueue.add(pointsOfInterest);
	}
	
	
	public void getParamByEvent()
	{
		// Uses the field-held handler, which knows the full set of PARAM_IDs.
		ArrayRequest getParamByEvent = new ArrayRequest(SERVICEURL+GETPARAMBYEVENT+EVENTID, getParamByEventListener, errorListener("getParamByEvent"),token);
		mRequestQueue.add(getParamByEvent);
	}
	
	/**
	 * Metodo para ir buscar todas as noticias de um evento
	 */
	public void getNews(boolean first)
	{
		// true fetches full news with both images and replaces the stored set; false fetches the
		// thumbnail-only list and also notifies getMyNews.
		ArrayRequest news;
		if(first) // FIRST TIME 
		{
			news = new ArrayRequest(SERVICEURL+ URLGETNEWS, getNewsListener, errorListener("getAllNews"),token);
		}
		else // SO COM AS THUMBNAILS
		{
			news = new ArrayRequest(SERVICEURL+ URLGETNEWSTHUMB, getNewsListenerThumb, errorListener("getNews"),token);
		}
		mRequestQueue.add(news);
	}
	/**
	 * Metodo para ir buscar uma noticia
	 */
	public void getNewById(String id) 
	{
		// Fetches one news item with its images saved to files and passes it to getANew; a parse
		// failure is only logged.
		MyObjectRequest aNew = new MyObjectRequest(Request.Method.GET, SERVICEURL + URLGETNEWSBYID(id), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) 
			{
				try 
				{
					getANew(getItemNew(response));
				}catch (JSONException e) { e.printStackTrace();}
			}
		}, errorListener("getNewById"),token);
		mRequestQueue.add(aNew);
	}
	/**
	 * Same as the overload above but reports to the given listener.
	 */
	public void getNewById(String id, final GetANewListener listener) 
	{
		Log.w("ListenerBackOfficeRequest",SERVICEURL + URLGETNEWSBYID(id));
		MyObjectRequest aNew = new MyObjectRequest(Request.Method.GET, SERVICEURL + URLGETNEWSBYID(id), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) 
			{
				try 
				{
					listener.getANew(getItemNew(response));
				}catch (JSONException e) { e.printStackTrace();}
			}
		}, errorListener("getNewById"),token);
		mRequestQueue.add(aNew);
	}
	/**
	 * Metodo para ir buscar a agenda de um evento
	 */
	public void getAgenda() {
		// Full agenda replacement through getAgendaListener.
		ArrayRequest agenda = new ArrayRequest(SERVICEURL+ URLGETAGENDA, getAgendaListener, errorListener("getAgenda"),token);
		mRequestQueue.add(agenda);
	}
	
	// ************************  STATISTICS ****************************** //
	/**
	 * Metodo para ir buscar a estatisticas pelos distritos
	 */
	public void getStatisticsByDistrict()
	{
		// Handled by getStatisticsListener, which also clears FIRSTTIMEACCESS.
		ArrayRequest statistic = new ArrayRequest(SERVICEURL + URLGETSTATISTICS, getStatisticsListener, errorListener("getStatisticsByDistrict"), token);
		mRequestQueue.add(statistic);
	}
	/**
	 * Inline variant that knows only PARAM_IDs 6 to 14 (6, 7, 8, 9, 10, 11, 12 and 14); larger ids
	 * are ignored, and the single-row case also logs the stored end date.
	 */
	public void getParamByEvent(int i)
	{
		Log.w("BackOfficeRequest","pedido getParamByEvent: "+SERVICEURL+GETPARAMBYEVENT+EVENTID);
		ArrayRequest getParamByEvent = new ArrayRequest(SERVICEURL+GETPARAMBYEVENT+EVENTID, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				
				try
				{
					if (response != null) {
						if (response.length() == 1){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("DATA_FIM",response.getJSONObject(0).getString("DATA_FIM"));
							editor.commit();
							Log.w("BackOfficeRequest", "data fim: "+preferences.getString("DATA_FIM", null));
						} else{
							for (int i=0; i != response.length(); i++){
								JSONObject obj = response.getJSONObject(i);
								if (obj.getInt("PARAM_ID") == 6){
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("DATA_FIM",obj.getString("DATA_FIM"));	
									editor.commit();
								}
								else if (obj.getInt("PARAM_ID") == 7){
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("TIME_GPS",obj.getString("VALOR_PARAM"));
									editor.commit();
								}
								else if ( obj.getInt("PARAM_ID") == 8){
									if (obj.getInt("EVENT_ID") == Integer.parseInt(EVENTID)){
										SharedPreferences.Editor editor = preferences.edit();
										editor.putString("MAIL_CONTACTO", obj.getString("VALOR_PARAM"));
										editor.commit();
									}
								}
								else if ( obj.getInt("PARAM_ID") == 9){
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("FACEBOOK", obj.getString("VALOR_PARAM"));
									editor.commit();
								}
								else if ( obj.getInt("PARAM_ID") == 10){
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("PLAYSTORE", obj.getString("VALOR_PARAM"));
									editor.commit();
								}
								else if ( obj.getInt("PARAM_ID") == 11){
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("APPLESTORE", obj.getString("VALOR_PARAM"));
									editor.commit();
								}
								else if ( obj.getInt("PARAM_ID") == 12){
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("NUMERO_CONTACTO", obj.getString("VALOR_PARAM"));
									editor.commit();
								}
								else if ( obj.getInt("PARAM_ID") == 14){
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("INSTAGRAM", obj.getString("VALOR_PARAM"));
									editor.commit();
								}
							}	
						}
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			
			}
		}, errorListener("getParamByEvent"),token);
		mRequestQueue.add(getParamByEvent);
	}

	/**
	 * Metodo para ir buscar as notificações de um evento
	 */
	public void getNotificationByEvent()
	{
		// Notifications are passed raw to getMyNews.
		Log.w("BackOfficeRequest","pedido getNotificationByEvent: "+SERVICEURL+GETNOTIFICATIONBYEVENT+EVENTID);
		ArrayRequest notificationIds = new ArrayRequest(SERVICEURL+GETNOTIFICATIONBYEVENT+EVENTID, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				getMyNews(response);
			}
		}, errorListener("getNotificationByEvent"),token);
		mRequestQueue.add(notificationIds);
	}
	/**
	 * Reports to the listener on success; failures go through the generic handler and getError.
	 */
	public void getNotificationByEvent(final GetMyNewsListener listener)
	{
		Log.w("ListenerBackOfficeRequest","pedido getNotificationByEvent: "+SERVICEURL+GETNOTIFICATIONBYEVENT+EVENTID);
		ArrayRequest notificationIds = new ArrayRequest(SERVICEURL+GETNOTIFICATIONBYEVENT+EVENTID, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				listener.getMyNews(response);
			}
		}, errorListener("ListenerBackOfficeRequest"),token);
		mRequestQueue.add(notificationIds);
	}

	//******************************************** FIM USER *******************************************//
	
	//************************ AGENDA ************************//
	/**
	 * Metodo para ir buscar a agenda de uma determinada data de atualização
	 */
	public void getUpdateAgendaByDate(String date) {
		// Adds the stored "language" preference (default "en") as lang; the logged URL leaves it
		// out.
		Log.w("BackOfficeRequest","getUpdateAgendaByDate "+SERVICEURL+URLGETAGENDABYDATE(date));
		MyObjectRequest agendaUpdateByDate = new MyObjectRequest(Request.Method.GET,SERVICEURL+URLGETAGENDABYDATE(date)+"&lang="+preferences.getString("language","en"),null,
				getAgendaByDateListener,errorListener("getUpdateAgendaByDate"),token);
		mRequestQueue.add(agendaUpdateByDate);
	}
	//************************ FIM DE AGENDA ************************//
	
	//************************ INFO ************************//
	/**
	 * Metodos para ir buscar os temas
	 */
	public void GetEventInfoByTheme(String theme) 
	{
		// The theme goes into the query unencoded; getInfoThemeListener stores the result and
		// raises the "get" flag.
		Log.w("BackOfficeRequest",SERVICEURL+URLGetEventInfoByTheme(theme));
		ArrayRequest info = new ArrayRequest(SERVICEURL+ URLGetEventInfoByTheme(theme), getInfoThemeListener, errorListener("GetEventInfoByTheme"),token);
		mRequestQueue.add(info);
	}
	/*
	 * URL PARA IR BUSCAR A INFORMAÇÃO APENAS PELOS THUMBNAILS
	 */
	public void getInfoOnlyThumbnails(String date,String newDate)
	{
		// With date null, starts a thumbnail-only paged load from OTHERDATE for seven fixed
		// themes; otherwise fetches changes since date through getInfoUpdateListener. In both
		// cases newDate is stored as infoData at once, before any response arrives.
		countInfo = preferences.getInt("INFOSIZE",0);
		if(date == null)
		{
			String infoTheme;
			String[] themes = new String[]{context.getString(R.string.info_musicos),
					context.getString(R.string.info_podcasts),context.getString(R.string.info_musicas),
					context.getString(R.string.info_galeria),context.getString(R.string.info_videos),
					context.getString(R.string.info_oradores),context.getString(R.string.info_apresentacoes)
			};
			for(int i=0;i!=themes.length; i++)
			{
				infoTheme = themes[i];
				if (infoTheme.contains(" "))
				{
					// Spaces become '+' for the query, e.g. "Two Words" becomes "Two+Words"; the
					// paged loader turns them back for preference keys.
					infoTheme = infoTheme.replace(" ","+");
				}
				getUpdatesAndDeletesInfoByDateAndPageAndRecords(OTHERDATE,"true",infoTheme,FIRSTPAGE,RECORDS);
			}
		}
		else
		{
			// Reads the URLGETINFOBYDATE field, not the method, so only the date is appended.
			ArrayRequest info = new ArrayRequest(SERVICEURL+ URLGETINFOBYDATE+date, getInfoUpdateListener, errorListener("getInfo"),token);
			mRequestQueue.add(info);	
		}
		// Nothing asynchronous runs between the read above and this write, so INFOSIZE gets back
		// the value it held; a null newDate removes infoData.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("infoData",newDate);
		editor.putInt("INFOSIZE",countInfo);
		editor.commit();
	}
	/**
	 * Same as getInfoOnlyThumbnails but for two themes with full images, and it stores neither
	 * infoData nor INFOSIZE.
	 */
	public void getInfoWithImages(String date,String newDate)
	{
		countInfo = preferences.getInt("INFOSIZE",0);
		if(date == null)
		{
			String infoTheme;
			String[] themes = new String[]{context.getString(R.string.info_blue),
					 context.getString(R.string.info_contactos)
			};
			for(int i=0;i!=themes.length; i++)
			{
				infoTheme = themes[i];
				if (infoTheme.contains(" "))
				{
					infoTheme = infoTheme.replace(" ","+");
				}
				getUpdatesAndDeletesInfoByDateAndPageAndRecords(OTHERDATE,"false",infoTheme,FIRSTPAGE,RECORDS);
			}
		}
		else
		{
			ArrayRequest info = new ArrayRequest(SERVICEURL+ URLGETINFOBYDATE+date, getInfoUpdateListener, errorListener("getInfo"),token);
			mRequestQueue.add(info);	
		}
	}
	/**
	 * Funcao para ir buscar a INFO de uma determinada data
	 */
	public void getUpdateInfoByDate(String date,final String theme) 
	{
		// One-shot info delta for a theme: the artists theme uses the artist table with
		// delete-then-insert, other themes upsert info rows. The new date is saved under the
		// theme's preference key, its refresh flag is cleared, and getMyNews(null) follows in
		// every case.
		Log.w("BackOfficeRequest","getUpdateInfoByDate"+SERVICEURL+URLGETINFOBYDATE(date,theme));
		MyObjectRequest infoUpdateByDate = new MyObjectRequest(Request.Method.GET,SERVICEURL+URLGETINFOBYDATE(date,theme)  ,null,
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) 
			{
				Log.w("BackOfficeRequest","getUpdateInfoByDate response: "+response.length());
				Log.w("BackOfficeRequest","getUpdateInfoByDate response: "+response);
				db= new BDHelper(context);
				// Exact match against the info_artistas resource decides which table is used.
				if(theme.equals(context.getString(R.string.info_artistas)))
				{
					try 
					{
						JSONArray deletes = response.getJSONArray("deletes");
						Log.w("BackOfficeRequest","getUpdateInfoByDate deletes Artistas: "+deletes);
						if(deletes.length()>0)
						{
							JSONObject item;
							for(int i=0;i<deletes.length(); i++) 
							{
								item = deletes.getJSONObject(i);
								// Each delete removes an artist row by its DELETED_ROW_ID.
								db.deleteArtistaRow(item.getString("DELETED_ROW_ID"));
							}
						}
						
						
						JSONArray updates = response.getJSONArray("updates");
						Log.w("BackOfficeRequest","getUpdateInfoByDate updates Artistas: "+updates);
						if(updates.length()>0)
						{
							JSONObject item; ItemArtist newItem; 
							for(int i=0;i<updates.length(); i++) 
							{
								try 
								{
									item = updates.getJSONObject(i);
									newItem = getItemArtist(item);
									// Delete followed by insert stands in for an update in the
									// artist table.
									db.deleteArtistaRow(item.getString("ROW_ID"));
									db.insertItemArtist(newItem);
									updates.put(i, null); // delete entry
								} catch (Exception e) { e.printStackTrace();}
							}
						}
						String themeInfoNewDate = response.getString("date");
						Log.w("BackOfficeRequest","getUpdateInfoByDate date: "+themeInfoNewDate);
						// A JSON null arrives as "null" and is stored as is.
						if(themeInfoNewDate != null )
						{
							Log.w("BackOfficeRequest","getUpdateInfoByDate theme: "+theme);
							Log.w("BackOfficeRequest","getUpdateInfoByDate themeInfoNewDate: "+themeInfoNewDate);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("botao"+theme, false);
							editor.putString(theme,themeInfoNewDate);
							editor.commit();
						}
						db.closeDB();
					} 
					catch (JSONException e) { e.printStackTrace(); } 
					catch (Exception e) { e.printStackTrace();}
				}
				else
				{
					try 
					{
						JSONArray deletes = response.getJSONArray("deletes");
						if(deletes.length()>0)
						{
							JSONObject item; 
							for(int i=0;i<deletes.length(); i++) 
							{
								item = deletes.getJSONObject(i);
								db.deleteInfoRow(item.getString("DELETED_ROW_ID"));
							}
						}
						
						
						JSONArray updates = response.getJSONArray("updates");
						if(updates.length()>0)
						{
							JSONObject item; ItemInfo newItem; 
							for(int i=0;i<updates.length(); i++) 
							{
								try 
								{
									item = updates.getJSONObject(i);
									newItem = getItemInfo(item);
									Log.w("BackOfficeRequest"," item: "+item);
									// Upsert by id for info rows.
									if(db.searchInfoRow(newItem.getId()))
									{
										db.setUpdateInfoRow(newItem);
									}
									else
									{
										db.insertItemInfo(newItem);
									}
									updates.put(i, null); // delete entry
								} catch (Exception e) { e.printStackTrace();}
							}
						}
						String themeInfoNewDate = response.getString("date");
						Log.w("BackOfficeRequest","getUpdateInfoByDate date: "+themeInfoNewDate);
						if(themeInfoNewDate != null )
						{
							Log.w("BackOfficeRequest","getUpdateInfoByDate theme: "+theme);
							Log.w("BackOfficeRequest","getUpdateInfoByDate themeInfoNewDate: "+themeInfoNewDate);
							String infoTheme = theme;
							// Two theme texts are stored under different preference keys; the
							// other info loaders map them the same way.
							if(theme.equals(context.getString(R.string.info_info_geral)))
							{
								infoTheme = context.getString(R.string.info_infogeral);
							}
							else if(theme.equals(context.getString(R.string.info_equipastecnicas)))
							{
								infoTheme = context.getString(R.string.info_equipas_tecnicas);
							}
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString(infoTheme,themeInfoNewDate);
							editor.putBoolean("botao"+infoTheme, false);
							editor.commit();
						}
						db.closeDB();
					} 
					catch (JSONException e) { e.printStackTrace(); } 
					catch (Exception e) { e.printStackTrace();}
				}
				
				getMyNews(null);
			}
		},errorListener("getUpdateAgendaByDate"),token);
		mRequestQueue.add(infoUpdateByDate);
	}
	
	/**
	 * Paged info delta for one theme: deletes and upserts rows page by page, and on the last page
	 * sets "get"+theme, stores the server date under the theme and clears its refresh flag. Every
	 * page calls getMyNews(null).
	 */
	public void getUpdatesAndDeletesInfoByDateAndPageAndRecords(final String date,final String stateThumbnail,final String theme,final int page,int records) 
	{
		Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords "+SERVICEURL+URLGETINFOBYDATEANDPAGEANDRECORDS(date,stateThumbnail,theme,page,records));
		MyObjectRequest infoUpdateByDate = new MyObjectRequest(Request.Method.GET,SERVICEURL+URLGETINFOBYDATEANDPAGEANDRECORDS(date,stateThumbnail,theme,page,records)  ,null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) 
					{
						db= new BDHelper(context);
						try 
						{
							JSONArray deletes = response.getJSONArray("deletes");//DELETES
							if(deletes.length()>0)
							{
								JSONObject item; 
								for(int i=0;i<deletes.length(); i++) 
								{
									item = deletes.getJSONObject(i);
									db.deleteInfoRow(item.getString("DELETED_ROW_ID"));
								}
							}
							
							
							JSONArray updates = response.getJSONArray("updates");
							
							if(updates.length()>0)
							{
								JSONObject item; ItemInfo newItem; 
								for(int i=0;i<updates.length(); i++) 
								{
									try 
									{
										item = updates.getJSONObject(i);
										// May save images and advance COUNT_INFO.
										newItem = getItemInfo(item);
										if(db.searchInfoRow(newItem.getId()))
										{
											db.setUpdateInfoRow(newItem);
										}
										else
										{
											db.insertItemInfo(newItem);
										}
										updates.put(i, null); // delete entry
									} catch (Exception e) { e.printStackTrace();}
								}
							}
							// FAZ NOVO PEDIDO PARA A PAGINA SEGUINTE
							if(updates.length() >= RECORDS)
							{
								// A full page asks for the next one; the date is stored only on
								// the last page, so an interrupted chain leaves the theme's old
								// date in place.
								db.closeDB();
								getUpdatesAndDeletesInfoByDateAndPageAndRecords(date,stateThumbnail,theme,page+1,RECORDS);
							}
							else // ultima pagina
							{
								// A missing "date" throws into the catch and skips the flags.
								String themeInfoNewDate = response.getString("date");
								Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords date: "+themeInfoNewDate);
								if(themeInfoNewDate != null )
								{
									String infoTheme = theme;
									if(theme.contains("+"))
									{
										// Reverses the '+' put in by the callers, e.g. "Two+Words"
										// is stored as "Two Words".
										infoTheme = theme.replace("+"," ");
									}
									// Readers check this "get" key to see that a theme has been
									// loaded at least once.
									String infoFlag = "get"+infoTheme;
									Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords info para flag : "+infoFlag);
									
									SharedPreferences.Editor editor = preferences.edit();
									editor.putBoolean(infoFlag,true);
									editor.putString(infoTheme,themeInfoNewDate);
									editor.putBoolean("botao"+infoTheme, false);
									editor.commit();
									Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords. Estado do butao de refresh  "+preferences.getBoolean("botao"+theme, false));
								}
								db.closeDB();
							}
						} 
						catch (JSONException e) { e.printStackTrace();} 
						catch (Exception e) { e.printStackTrace(); }
						getMyNews(null);
					}
		},errorListener("getUpdateAgendaByDate"),token);
		mRequestQueue.add(infoUpdateByDate);
	}

	/**
	 * Listener variant: maps the two renamed themes instead of undoing '+', and reports each of
	 * its own pages to the listener. Later pages go through the no-listener method, so they report
	 * via getMyNews.
	 */
	public void getUpdatesAndDeletesInfoByDateAndPageAndRecords(final String date,final String stateThumbnail,final String theme,final int page,int records,final GetMyNewsListener listener) 
	{
		MyObjectRequest infoUpdateByDate = new MyObjectRequest(Request.Method.GET,SERVICEURL+URLGETINFOBYDATEANDPAGEANDRECORDS(date,stateThumbnail,theme,page,records)  ,null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) 
					{
						Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords  "+theme+ "   response: "+response.length());
						db= new BDHelper(context);
						try 
						{
							JSONArray deletes = response.getJSONArray("deletes");//DELETES
							Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords  "+theme+" deletes length : "+deletes.length());
							if(deletes.length()>0)
							{
								JSONObject item; 
								for(int i=0;i<deletes.length(); i++) 
								{
									item = deletes.getJSONObject(i);
									db.deleteInfoRow(item.getString("DELETED_ROW_ID"));
								}
							}
							
							
							JSONArray updates = response.getJSONArray("updates");
							Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords  "+theme+" updates length : "+updates.length());
							if(updates.length()>0)
							{
								JSONObject item; ItemInfo newItem; 
								for(int i=0;i<updates.length(); i++) 
								{
									try 
									{
										item = updates.getJSONObject(i);
										newItem = getItemInfo(item);
										if(db.searchInfoRow(newItem.getId()))
										{
											db.setUpdateInfoRow(newItem);
										}
										else
										{
											db.insertItemInfo(newItem);
										}
										updates.put(i, null); // delete entry
									} catch (Exception e) { e.printStackTrace();}
								}
							}
							// FAZ NOVO PEDIDO PARA A PAGINA SEGUINTE
							if(updates.length() >= RECORDS)
							{
								db.closeDB();
								// The follow-up page is requested through the overload without a
								// listener.
								getUpdatesAndDeletesInfoByDateAndPageAndRecords(date,stateThumbnail,theme,page+1,RECORDS);
							}
							else // ultima pagina
							{
								String themeInfoNewDate = response.getString("date");
								Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords date: "+themeInfoNewDate);
								if(themeInfoNewDate != null )
								{
									Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords theme: "+theme);
									Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords themeInfoNewDate: "+themeInfoNewDate);
									String infoTheme = theme;
									// Same key mapping as getUpdateInfoByDate.
									if(theme.equals(context.getString(R.string.info_info_geral)))
									{
										infoTheme = context.getString(R.string.info_infogeral);
									}
									else if(theme.equals(context.getString(R.string.info_equipastecnicas)))
									{
										infoTheme = context.getString(R.string.info_equipas_tecnicas);
									}
									String infoFlag = "get"+infoTheme;
									Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords info para flag : "+infoFlag);
									
									SharedPreferences.Editor editor = preferences.edit();
									editor.putBoolean(infoFlag,true);
									editor.putString(infoTheme,themeInfoNewDate);
									editor.putBoolean("botao"+infoTheme, false);
									editor.commit();
									Log.w("BackOfficeRequest","getUpdatesAndDeletesInfoByDateAndPageAndRecords. Estado do butao de refresh  "+preferences.getBoolean("botao"+theme, false));
								}
								db.closeDB();
							}
						} 
						catch (JSONException e) { e.printStackTrace();} 
						catch (Exception e) { e.printStackTrace(); }
						// Called after this page even when an exception was caught above.
						listener.getMyNews(null);
					}
		},errorListener("getUpdateAgendaByDate"),token);
		mRequestQueue.add(infoUpdateByDate);
	}

	
	/**
	 * Single request, not paged: the thumbnail-only delta for a theme is upserted, and the date is
	 * stored and the flag cleared from this one response.
	 */
	public void getUpdatesAndDeletesByThemeAndThumbnaislOnly(String date,final String theme) 
	{
		Log.w("BackOfficeRequest","getUpdatesAndDeletesByThemeAndThumbnaislOnly"+SERVICEURL+URLGETINFOBYDATEANDTHUMBNIALS(date,theme,"true"));
		MyObjectRequest infUpdateByDate = new MyObjectRequest(Request.Method.GET,SERVICEURL+URLGETINFOBYDATEANDTHUMBNIALS(date,theme,"true")  ,null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) 
					{
						Log.w("BackOfficeRequest","getUpdatesAndDeletesByThemeAndThumbnaislOnly response: "+response.length());
						Log.w("BackOfficeRequest","getUpdatesAndDeletesByThemeAndThumbnaislOnly response: "+response);
						db= new BDHelper(context);
						try 
						{
							JSONArray deletes = response.getJSONArray("deletes");
							if(deletes.length()>0)
							{
								JSONObject item; 
								for(int i=0;i<deletes.length(); i++) 
								{
									item = deletes.getJSONObject(i);
									db.deleteInfoRow(item.getString("DELETED_ROW_ID"));
								}
							}
							
							
							JSONArray updates = response.getJSONArray("updates");
							if(updates.length()>0)
							{
								JSONObject item; ItemInfo newItem; 
								for(int i=0;i<updates.length(); i++) 
								{
									try 
									{
										item = updates.getJSONObject(i);
										newItem = getItemInfo(item);
										Log.w("BackOfficeRequest"," item: "+item);
										if(db.searchInfoRow(newItem.getId()))
										{
											db.setUpdateInfoRow(newItem);
										}
										else
										{
											db.insertItemInfo(newItem);
										}
										updates.put(i, null); // delete entry
									} catch (Exception e) { e.printStackTrace();}
								}
							}
							// Stored even if the server held more changes than one response
							// carries.
							String themeInfoNewDate = response.getString("date");
							Log.w("BackOfficeRequest","getUpdateInfoByDate date: "+themeInfoNewDate);
							if(themeInfoNewDate != null )
							{
								Log.w("BackOfficeRequest","getUpdateInfoByDate theme: "+theme);
								Log.w("BackOfficeRequest","getUpdateInfoByDate themeInfoNewDate: "+themeInfoNewDate);
								String infoTheme = theme;
								if(theme.equals(context.getString(R.string.info_info_geral)))
								{
									infoTheme = context.getString(R.string.info_infogeral);
								}
								else if(theme.equals(context.getString(R.string.info_equipastecnicas)))
								{
									infoTheme = context.getString(R.string.info_equipas_tecnicas);
								}
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString(infoTheme,themeInfoNewDate);
								editor.putBoolean("botao"+infoTheme, false);
								editor.commit();
								
							}
							db.closeDB();
						} 
						catch (JSONException e) { e.printStackTrace();} 
						catch (Exception e) { e.printStackTrace(); }
						// Called after success and after caught failures alike.
						getMyNews(null);
					}
		},errorListener("getUpdatesAndDeletesByThemeAndThumbnaislOnly"),token);
		mRequestQueue.add(infUpdateByDate);
	}
	
	/**
	 * Método para ir buscar a informação baseado no id 
	 */
	public void getEventInfoById(String id) 
	{
		// The response goes to getUserByEmail through getEventInfoByIdListener.
		Log.w("BackOfficeRequest","getEventInfoById "+SERVICEURL+ URLGetEventInfoByid(id));
		MyObjectRequest eventTheme = new MyObjectRequest(Request.Method.GET, SERVICEURL+ URLGetEventInfoByid(id), null,getEventInfoByIdListener, errorListener("getEventInfoById"),token);
		mRequestQueue.add(eventTheme);		
	}
	/**
	 * Método para ir buscar a informação de um tema numa determinada pagina
	 */
	public void getEventInfoByThemeAndPage(String theme,int page,int records) 
	{
		// Forwards the page to getMyNews without storing it.
		Log.w("BackOfficeRequest","getEventInfoByThemeAndPage :  "+SERVICEURL+URLGETEVENTINFOBYTHEMEANDPAGE(theme,page,records));
		ArrayRequest infoByPage = new ArrayRequest(SERVICEURL+URLGETEVENTINFOBYTHEMEANDPAGE(theme,page,records), getEventInfoByThemeAndPageListener, errorListener("getEventInfoByThemeAndPage"),token);
		mRequestQueue.add(infoByPage);
	}
	/**
	 * Método para ir buscar a informação de um tema com as imagens, pagina a pagina
	 */
	public void getEventInfoByThemeAndPageAndImage(final String theme,final int page,int records) 
	{
		// Paged load of a theme with images, inserting each item; on a short page it sets
		// "get"+theme using the theme text exactly as passed.
		Log.w("getEventInfoByThemeAndPageAndImage","getEventInfoByThemeAndPage :  "+SERVICEURL+URLGETEVENTINFOBYTHEMEANDPAGEANDIMAGE(theme,page,records));
		ArrayRequest infoByPage = new ArrayRequest(SERVICEURL+URLGETEVENTINFOBYTHEMEANDPAGEANDIMAGE(theme,page,records), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) 
			{
				Log.w("getEventInfoByThemeAndPageAndImage","pedido getEventInfoByThemeAndPage RESPOSTA length : "+response.length());
				Log.w("getEventInfoByThemeAndPageAndImage getInfo getInfo","getInfo getInfoThemeListener response: "+response.length());
				db= new BDHelper(context);
				for(int i=0;i<response.length(); i++) 
				{
					try 
					{
						JSONObject item = response.getJSONObject(i);
						// May save images and advance COUNT_INFO.
						ItemInfo newItem = getItemInfo(item);
						Log.w("getEventInfoByThemeAndPageAndImage getInfo","getEventInfoByThemeAndPageAndImage: "+newItem.toString());
						Log.w("getEventInfoByThemeAndPageAndImage getInfo","getEventInfoByThemeAndPageAndImage subcategoria : "+newItem.getSubcategory());
						Log.w("getEventInfoByThemeAndPageAndImage getInfo","getEventInfoByThemeAndPageAndImage temas : "+newItem.getTheme());
						Log.w("getEventInfoByThemeAndPageAndImage getInfo","getEventInfoByThemeAndPageAndImage titulo : "+newItem.getTitle());
						db.insertItemInfo(newItem);
						// delete entry
						response.put(i, null);
					}
					catch (JSONException e) { e.printStackTrace();}
				}
				db.closeDB();
				// se houver mais informação pede a pagina seguinte
				if(response.length() >= RECORDS)
				{
					// JSONArray keeps its length after entries are set to null, so the page-size
					// test counts every item received.
					int newPage = page +1;
					getEventInfoByThemeAndPageAndImage(theme,newPage,RECORDS);
				}
				else
				{
					SharedPreferences.Editor editor = preferences.edit();
					// The theme is used unchanged here, without the '+' or name mapping of the
					// other loaders.
					editor.putBoolean("get"+theme,true);
					editor.commit();
				}
			}
		}, errorListener("getEventInfoByThemeAndPage"),token);
		mRequestQueue.add(infoByPage);
	}
	//************************ FIM DE INFO ************************//
	
	//*********************************** NEWS ************************//
	/**
	 * Método para ir buscar a uma certa pagina as Noticias
	 */
	public void getNewsByPage(final int page,int records)
	{	
		// Inserts each page's news, without images, until a page comes back short; it stores no
		// date and sets no flag.
		Log.w("BackOfficeRequest","pedido getNewsByPage: "+SERVICEURL+URLGETNEWSBYPAGE(page,records));
	    ArrayRequest newsByPage = new ArrayRequest(SERVICEURL+URLGETNEWSBYPAGE(page, records), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Log.w("BackOfficeRequest","pedido getNewsByPage RESPOSTA");
				Log.w("BackOfficeRequest","getNews response: "+response.length());
				db= new BDHelper(context);
				for(int i=0;i<response.length(); i++) 
				{
					try 
					{
						JSONObject item = response.getJSONObject(i);
						ItemNew newItem = getItemNewWithoutImage(item);
						// Plain insert, with no check for an existing row.
						db.insertItemNews(newItem);
						// delete entry
						response.put(i, null);
					}
					catch (JSONException e) { e.printStackTrace();}
				}
				db.closeDB();
				//se houver mais noticias pede a pagina seguinte
				if(response.length() >= RECORDS)
				{
					// The next page is requested from inside this handler.
					int newPage = page +1;
					getNewsByPage(newPage,RECORDS);
				}
			}
		}, errorListener("getNewsByPage"),token);
	    mRequestQueue.add(newsByPage);
	}
	/**
	 * Metodo para ir buscar as noticias de uma determinada data de atualização
	 */
	public void getUpdateNewsByDate(String date) {
		// One-shot news delta: deletes and upserts news; on a real date it stores NEWSDATA and
		// clears botaoNews, then always calls getMyNews(null).
		Log.w("BackOfficeRequest","getUpdateNewsByDate"+SERVICEURL+URLGETANEWSBYDATE(date));
		MyObjectRequest newsUpdateByDate = new MyObjectRequest(Request.Method.GET,SERVICEURL+URLGETANEWSBYDATE(date)  ,null,
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) 
			{
				Log.w("BackOfficeRequest","getUpdateNewsByDate response: "+response.length());
				db= new BDHelper(context);
				try 
				{
					JSONArray deletes = response.getJSONArray("deletes");
					Log.w("BackOfficeRequest","getUpdateNewsByDate deletes: "+deletes);
					if(deletes.length()>0)
					{
						JSONObject item; 
						for(int i=0;i<deletes.length(); i++) 
						{
							item = deletes.getJSONObject(i);
							db.deleteNewRow(item.getString("DELETED_ROW_ID"));
						}
					}
					
					
					JSONArray updates = response.getJSONArray("updates");
					Log.w("BackOfficeRequest","getUpdateNewsByDate updates: "+updates);
					if(updates.length()>0)
					{
						ItemNew newItem; JSONObject item;
						for(int i=0;i<updates.length(); i++) 
						{
							try 
							{
								item = updates.getJSONObject(i);
								newItem = getItemNewWithoutImage(item);
								// Upsert by id, as in the paged news loader.
								if(db.searchNewRow(newItem.getId()))
								{
									db.setUpdateNewRow(newItem);
								}
								else
								{
									db.insertItemNews(newItem);
								}
								updates.put(i, null); // delete entry
							} catch (Exception e) { e.printStackTrace();}
						}
					}
					String newsNewDate = response.getString("date");
					Log.w("BackOfficeRequest","getUpdateInfoByDate date: "+newsNewDate);
					// A missing or "null" date leaves the stored date and the flag as they were.
					if(newsNewDate != null && !newsNewDate.equals("null") )
					{
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("botaoNews",false);
						editor.putString(NEWSDATA,newsNewDate);
						editor.commit();
					}
					db.closeDB();
				} 
				catch (JSONException e) { e.printStackTrace();} 
				catch (Exception e) { e.printStackTrace(); }
				getMyNews(null);
			}
		},errorListener("getUpdateNewsByDate"),token);
		mRequestQueue.add(newsUpdateByDate);
	}
	
	/**
	 * Metodo para ir buscar a noticias de uma determinada data de atualização e de uma determinada
	 * pagina com X parametros
	 */
	public void getUpdatesAndDeletesNewsByPage(final String date,final int page,int records) {
		// Paged news delta with the stored language added as lang: deletes and upserts page by
		// page, and on the last page sets getNews, clears botaoNews and stores the new date.
		Log.w("BackOfficeRequest","getUpdatesAndDeletesNewsByPage "+SERVICEURL+URLGETUDPDATESNEWSBYPAGEANDRECORD(date, page,records));
		MyObjectRequest newsUpdateByDate = new MyObjectRequest(Request.Method.GET,SERVICEURL+URLGETUDPDATESNEWSBYPAGEANDRECORD(date, page,records)+"&lang="+preferences.getString("language","en"),null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) 
					{
						Log.w("BackOfficeRequest","getUpdatesAndDeletesNewsByPage response: "+response.length());
						db= new BDHelper(context);
						try 
						{
							JSONArray deletes = response.getJSONArray("deletes");//DELETES
							if(deletes.length()>0)
							{
								JSONObject item; 
								for(int i=0;i<deletes.length(); i++) 
								{
									item = deletes.getJSONObject(i);
									db.deleteNewRow(item.getString("DELETED_ROW_ID"));
								}
							}
							
							
							JSONArray updates = response.getJSONArray("updates");
							if(updates.length()>0)
							{
								JSONObject item; ItemNew newItem; 
								for(int i=0;i<updates.length(); i++) 
								{
									try 
									{
										item = updates.getJSONObject(i);
										newItem = getItemNewWithoutImage(item);
										if(db.searchNewRow(newItem.getId()))//EDITA
										{
											db.setUpdateNewRow(newItem);
										}
										else //INSERE
										{
											db.insertItemNews(newItem);
										}
										updates.put(i, null); // delete entry
									} catch (Exception e) { e.printStackTrace();}
								}
							}
							// FAZ NOVO PEDIDO PARA A PAGINA SEGUINTE
							if(updates.length() >= RECORDS)
							{
								// Closed before the next request is queued; each page's handler
								// opens its own helper.
								db.closeDB();
								getUpdatesAndDeletesNewsByPage(date,page+1,RECORDS);
							}
							else // ultima pagina
							{
								db.closeDB();
								// A missing "date" throws into the catch; "null" is not stored.
								String newsNewDate = response.getString("date");
								Log.w("BackOfficeRequest","getUpdatesAndDeletesNewsByPage date: "+newsNewDate);
								if(newsNewDate != null && !newsNewDate.equals("null") )
								{
									SharedPreferences.Editor editor = preferences.edit();
									editor.putBoolean("getNews",true);
									editor.putBoolean("botaoNews",false);
									editor.putString(NEWSDATA,newsNewDate);
									editor.commit();
								}
							}
						} 
						catch (JSONException e) { e.printStackTrace();} 
						catch (Exception e) { e.printStackTrace(); }
						// Called after every page and after caught failures.
						getMyNews(null);
					}
		},errorListener("getUpdateNewsByDate"),token);
		mRequestQueue.add(newsUpdateByDate);
	}
	/**
	 * Listener variant without the lang parameter; later pages go through the overload above,
	 * which adds lang and reports via getMyNews.
	 */
	public void getUpdatesAndDeletesNewsByPage(final String date,final int page,int records,final GetMyNewsListener listener) {
		Log.w("BackOfficeRequest","getUpdatesAndDeletesNewsByPage "+SERVICEURL+URLGETUDPDATESNEWSBYPAGEANDRECORD(date, page,records));
		MyObjectRequest newsUpdateByDate = new MyObjectRequest(Request.Method.GET,SERVICEURL+URLGETUDPDATESNEWSBYPAGEANDRECORD(date, page,records),null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) 
					{
						Log.w("BackOfficeRequest","getUpdatesAndDeletesNewsByPage response: "+response.length());
						db= new BDHelper(context);
						try 
						{
							JSONArray deletes = response.getJSONArray("deletes");//DELETES
							Log.w("BackOfficeRequest","getUpdatesAndDeletesNewsByPage deletes: "+deletes);
							if(deletes.length()>0)
							{
								JSONObject item; 
								for(int i=0;i<deletes.length(); i++) 
								{
									item = deletes.getJSONObject(i);
									db.deleteNewRow(item.getString("DELETED_ROW_ID"));
								}
							}
							
							
							JSONArray updates = response.getJSONArray("updates");
							Log.w("BackOfficeRequest","getUpdatesAndDeletesNewsByPage updates length : "+updates.length());
							if(updates.length()>0)
							{
								JSONObject item; ItemNew newItem; 
								for(int i=0;i<updates.length(); i++) 
								{
									try 
									{
										item = updates.getJSONObject(i);
										newItem = getItemNewWithoutImage(item);
										if(db.searchNewRow(newItem.getId()))//EDITA
										{
											db.setUpdateNewRow(newItem);
										}
										else //INSERE
										{
											db.insertItemNews(newItem);
										}
										updates.put(i, null); // delete entry
									} catch (Exception e) { e.printStackTrace();}
								}
							}
							// FAZ NOVO PEDIDO PARA A PAGINA SEGUINTE
							if(updates.length() >= RECORDS)
							{
								db.closeDB();
								// Only the first page reaches the listener; the rest report to the
								// subclass.
								getUpdatesAndDeletesNewsByPage(date,page+1,RECORDS);
							}
							else // ultima pagina
							{
								db.closeDB();
								String newsNewDate = response.getString("date");
								Log.w("BackOfficeRequest","getUpdatesAndDeletesNewsByPage date: "+newsNewDate);
								if(newsNewDate != null && !newsNewDate.equals("null") )
								{
									SharedPreferences.Editor editor = preferences.edit();
									editor.putBoolean("getNews",true);
									editor.putBoolean("botaoNews",false);
									editor.putString(NEWSDATA,newsNewDate);
									editor.commit();
								}
							}
						} 
						catch (JSONException e) { e.printStackTrace();} 
						catch (Exception e) { e.printStackTrace(); }
						// The listener gets null, as the subclass does in the other loaders.
						listener.getMyNews(null);
					}
		},errorListener("getUpdateNewsByDate"),token);
		mRequestQueue.add(newsUpdateByDate);
	}
	
	//*********************************** FIM DE NEWS ************************//
	
	//********************************* OTHER ************************************************//	
	
	public void getTableChanges(boolean first)
	{
		// true stores baseline dates through tcFirstListener; false compares with them through
		// tableChangesListener. The compare mode needs a prior baseline, or its agenda and news
		// checks fail to parse and are skipped.
		ArrayRequest tc;
		if(first) // FIRST TIME 
		{
			tc = new ArrayRequest(SERVICEURL+URLGETTABLECHANGES, tcFirstListener, errorListener("getTableChanges"),token);
		}
		else // VERIFICA AS ALTERAÇÕES EM RELAÇÃO ÀS DATAS GUARDADAS
		{
			tc = new ArrayRequest(SERVICEURL+URLGETTABLECHANGES, tableChangesListener, errorListener("getTableChanges"),token);
		}
		mRequestQueue.add(tc);
	}

	//********************************* FIM DE OTHER************************************************//	

	//************************************************** METODOS ABSTRATOS ****************************************************//
	protected abstract void getPublicUsers(JSONArray response);
	/**
	 * Called when getToken() finds a valid cached token and after every successful no-listener
	 * token fetch, including fetches started by 401 handlers.
	 */
	protected abstract void onTokenResponse();
	/**
	 * General completion signal: receives raw arrays from the light news, agenda, full info,
	 * statistics, notification and theme-page loads (with nulled entries in some), and null from
	 * the update loaders.
	 */
	protected abstract void getMyNews(JSONArray response);
	/**
	 * Receives friends lists, coordinate lists and ETL lookups, or null after several of their
	 * failures.
	 */
	protected abstract void getMyFriends(JSONArray items);
	/**
	 * Receives the user found by email and also the event info fetched by id; null after an email
	 * lookup failure.
	 */
	protected abstract void getUserByEmail(JSONObject response);
	/**
	 * Called by the generic error handler after any request that uses errorListener(table) fails.
	 */
	protected abstract void getError();
	/**
	 * Receives a news item fetched by id, and null after each publicity page.
	 */
	protected abstract void getANew(ItemNew myNew);
	/**
	 * Receives the user id as decimal text after login, registration or social sign-in, or null
	 * after a failure.
	 */
	protected abstract void getUserOrError(String response);
	

}
