package pt.aldalor.Blue2015;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.androidquery.service.MarketService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemAgenda;
import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.bd.ItemPublicity;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

public class MainActivity extends FragmentActivity {
	
	protected DisplayImageOptions options;
	private ProgressDialog progress;
	
	// Classes usadas para o gerir o coverflow
	private Stack<Fragment> mFragmentStack = new Stack<Fragment>();
	
	private BackOfficeRequest BO;

	// Classes relacionadas com a PUB
	private ImageLoader imageLoader;
	private Timer timerProgressBarPing;
	private Timer timerProgressBarPub;
	
	// Classe usada para efectuar o controlo das pref's da app
	private SharedPreferences preferences;
	
	// GCM
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private GoogleCloudMessaging gcm;
	private String regid;

	// Classe usada para abrir o menu
	private Menu menu;
	
	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// IMAGENS
		
		// UIL Definiçoes gerais
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub) // enquanto carrega
		.showImageForEmptyUri(R.drawable.ic_empty) // em caso de uri vazio
		.showImageOnFail(R.drawable.ic_launcher) // em caso de falha
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// INICIALIZAÇAO DE TIMERS
		this.timerProgressBarPing = new Timer();

		// ==============================
		// INICIALIZAÇAO DA PREFERENCES
		// ==============================
		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		getCurrentLanguage();
		
		// Set to true on every creation of the activity.
		SharedPreferences.Editor animacaoInicial = preferences.edit();
		animacaoInicial.putBoolean("animacaoInicial", true);
		animacaoInicial.commit();
		
		// INICIALIZAÇAO DOS BO
		BO = new BackOfficeRequest(this) {

			@Override
			protected void onTokenResponse() {
				Log.w("MainActivity", "onCreate vou buscar on pontos de interesse: ");
				BO.getParamByEvent();
				BO.getPointsByEvent();
			}

			@Override
			protected void getMyFriends(JSONArray response) {
			}

			@Override
			protected void getPublicUsers(JSONArray response) {
			}

			@Override
			protected void getUserByEmail(JSONObject response) {
			}
			
			@Override
			protected void getUserOrError(String strResponse) {
			}

			@Override
			protected void getMyNews(JSONArray response) {
			}

			@Override
			protected void getANew(ItemNew itemWithExtraInfo) {
			}

			@Override
			protected void getError() {
			}
		};

		// Verificar se ha uma nova versao na loja
		try {
			Log.w("Update", "vou entrar para obter  o id");
			checkNewVersion();
		} catch (Exception e) {
			Log.w("Update", "vou entrar para excep\u00e7ao");
			sendIntentEmail("checkNewVersion", e);
		}

		connectionToService();
		
		// =============================
		// Obter o ID que o Android enviou para este dispositivo para obter o GCM ID
		// ============================
		getRegistrationId();
		
		// =============================
		// Inicializar o coverflow
		// =============================
		menu = new Menu();
		// The initial Menu is both put on screen and pushed, so the stack and the visible fragment
		// start in step.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.layout_main, mFragmentStack.push(menu));
		fragmentTransaction.commit();
		
		// ==============================
		// PEDIDOS AO SERVIDOR
		// ==============================

		Log.w("MainActivity", "Antes de fazer um getToken no onCreate");
		BO.getToken();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.w("MainActivity", "onDestroy");
		
		if (timerProgressBarPing != null) {
			timerProgressBarPing.cancel();
			timerProgressBarPing = null;
		}

		if (timerProgressBarPub != null) {
			timerProgressBarPub.cancel();
			timerProgressBarPub = null;
		}
		
		// Paragem do UIL
		if(imageLoader.isInited()){
			Log.w("MainActivity", "Vou destruir o imageloader");
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
			System.gc();
		}
		
		// Apagar o token guardado
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("MYTOKEN");
		editor.remove("MYTOKENDATE");
		editor.commit();
	}

	// Nao guardar o estado da activity
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Verificar se o UIL esta inicializado
		if(!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));					

		// INICIAR OS BANNERS PUBLICITÁRIOS
		if(!preferences.getBoolean("FIRSTTIMEACCESS", true)){
			Log.w("PUB", "Iniciei os banners pelo onresume");
			showBanners();
		}
		
		// GCM
		checkPlayServices();
		
		pingPerformer();
	}

	@Override
	protected void onPause() { 
		Log.w("getPing BackOfficeRequest", "onPause");
		super.onPause();
		// Closes a wait dialog left open by performTransaction before the activity goes to the
		// background.
		if (progress != null)
			progress.dismiss();

		if (timerProgressBarPing != null) {
			timerProgressBarPing.cancel();
			timerProgressBarPing = null;
		}
		if (timerProgressBarPub != null) {
			timerProgressBarPub.cancel();
			timerProgressBarPub = null;
		}
	}

	@Override
	public void onBackPressed() {
		// The top of the stack is the fragment on screen. Pop it, show the one below, and fall
		// back to the default back action, which finishes the activity, once nothing is left. The
		// Menu pushed in onCreate is the bottom entry.
		if(!mFragmentStack.isEmpty())
			mFragmentStack.pop();

		if(mFragmentStack.size() > 0){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.layout_main,mFragmentStack.peek());
			fragmentTransaction.commit();
		}else{
			super.onBackPressed();
		}
	}

	// ============================1
	// OBTER O IDIOMA DEFINIDO NA APP
	// ============================
	private void getCurrentLanguage(){

		SharedPreferences.Editor editor = preferences.edit();
		// Stores the device default language code, for example "pt" or "en".
		editor.putString("language", Locale.getDefault().getLanguage());
		editor.commit();

		return;
	}

	// =============================
	// FUNÇAO QUE IRA DESENHAR AS PUBLICIDADES ATIVAS
	// ============================
	private void showBanners(){

		final boolean isEmpty;
		BDHelper db = new BDHelper(getApplicationContext());

		// The current local time, as "yyyy-MM-dd HH:mm:ss", is passed with the banner type to
		// select the list.
		final List<ItemPublicity> lista = db.getListOfBanners(getString(R.string.pubBanner), new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format(new Date()));//lançamento da query "pedir lista"

		db.closeDB();

		// The stored index may come from a longer, earlier list. Reset it to 0 so lista.get(id)
		// stays in range; for example a stored 3 with only 2 banners becomes 0.
		if(preferences.getInt("ID_LISTA", 0) >= lista.size()){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("ID_LISTA", 0);editor.commit();
		}

		if(lista.size() == 0)
			isEmpty = true;
		else
			isEmpty = false;

		final ImageButton banner = (ImageButton) findViewById(R.id.mainActivityBanner);

		// Only one rotation timer may run. onPause cancels it and sets it to null, so the next
		// onResume can start a fresh one. An empty list starts no timer and leaves the banner
		// unchanged.
		if(timerProgressBarPub == null){
			if(!isEmpty){//se a lista não está vazia pode ser utilizada
				timerProgressBarPub = new Timer();

				timerProgressBarPub.scheduleAtFixedRate(new TimerTask(){

					@Override
					public void run() {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								final BDHelper db = new BDHelper(getApplicationContext());


								int id = preferences.getInt("ID_LISTA", 0);

								// lista is captured once, when the timer is created. Banners added
								// to the database later are only seen after the next pause and
								// resume.
								final ItemPublicity item = lista.get(id);

								final File file = new File(getApplicationContext().getFilesDir(),item.getImagelink());

								// A banner whose image file is missing from the app's files
								// directory is skipped. Its print count, weight control and index
								// are not advanced, so the same item is tried again on the next
								// tick.
								if(file.exists()){
									// Verificar se o UIL esta inicializado
									if(!imageLoader.isInited())
										imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));					

									imageLoader.displayImage("file://"+file.getPath(),banner, options,new SimpleImageLoadingListener(){
										@Override
										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){

											int width = loadedImage.getWidth();
											int height = loadedImage.getHeight();
											Log.w("PUB", "Cenas do ImageLoader. Width Image : "+width);
											Log.w("PUB", "Cenas do ImageLoader. height Image: "+height);

										}
									});

									// Atualizar o numero de vezes que o banner passou
									int prints = Integer.parseInt(item.getNumberOfPrints());

									prints++;

									item.setNumberOfPrints(String.valueOf(prints));

									// Guardar o numero de prints
									BDHelper bd = new BDHelper(getApplicationContext());

									bd.setUpdatePublicity(item);

									bd.closeDB();

									// Alterar o valor do numero de wheight
									SharedPreferences.Editor editor = preferences.edit();
									editor.putInt("WEIGHT_CONTROL", preferences.getInt("WEIGHT_CONTROL", 0)+1);
									editor.commit();

									// IDEIA: O CONTROLO QUE DETERMINARA O PROXIMO A ACONTECER
									if((Integer.parseInt(item.getWeight()) <= 1 || (preferences.getInt("WEIGHT_CONTROL", 0)>=Integer.parseInt(item.getWeight())))){
										// Se o Weight do item for menor ou igual a 1 ou o controlo seja maior ou igual ao weight do item é mudado o item a apresentar

										Log.w("PUB", "Vou passar ao proximo porque o item weight : "+item.getWeight()+" é menor ou igual a " + preferences.getInt("WEIGHT_CONTROL", 0));

										id++;

										if(id<lista.size()){
											editor = preferences.edit();
											editor.putInt("ID_LISTA", id);
											editor.putInt("WEIGHT_CONTROL", 0);
											editor.commit();
										}else{ // se o id for superior ou igual ao tamanho da listas repetimos
											editor = preferences.edit();
											editor.putInt("ID_LISTA", 0);
											editor.putInt("WEIGHT_CONTROL", 0);
											editor.commit();	
										}
									}

									// Caso esteja ligado a internet, alguma vez entrou no servidor e o banner tenha um url
									// function click on banner, show the link!!!
									if(isOnline() && preferences.getBoolean(getString(R.string.connectedToServer), false) && !item.getUrl().equals("") && !item.getUrl().equals("null")){			
										Log.w("PUB", "POSSO CARREGAR NO BANNER");
										Log.w("PUB", "URL PARA CARREGAR : "+item.getUrl());
										// A click bumps the click count, stores it, and opens the
										// banner URL in a viewer activity. Any exception is only
										// printed.
										banner.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												try {
													// Atualizar o numero de vezes que o banner foi clicado
													int clicks = Integer.parseInt(item.getNumberOfClicks());

													clicks++;

													item.setNumberOfClicks(String.valueOf(clicks));

													// Guardar o numero de clicks
													BDHelper bd = new BDHelper(getApplicationContext());

													bd.setUpdatePublicity(item);

													bd.closeDB();
													Intent intent = new Intent(Intent.ACTION_VIEW);
													// Add URL
													intent.setData(Uri.parse(item.getUrl()));
													startActivity(intent);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									}
								}
							}
						});

					}

				}, 0, 5000); //REPETIR DE 5 EM 5 SEGUNDOS
			}
		}

	}

	// =============================
	// GCM
	// ============================

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		Log.w("GCM", "vou entrar para obter  o id");
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				Log.w("GCM", "entrei na cena");
				String msg = null;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
					}
					// Runs off the UI thread. On IOException nothing is stored, so the next start
					// tries to register again.
					regid = gcm.register(getString(R.string.sender_id));

					Log.w("GCM", "ResgistrationId : " + regid);

					msg = "Device registered, registration ID=" + regid;

					// Persist the regID - no need to register again.
					storeRegistrationId(MainActivity.this, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.w("GCM", msg);
				}
				return msg;
			}
		}.execute();
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	protected void storeRegistrationId(Context context, String regId) {
		// The version code is stored with the id so getRegistrationId can detect an app update.
		final int appVersion = getAppVersion(context);
		Log.i("GCM", "Saving regId on app version " + appVersion);
		Log.i("GCM", "o meu registration id" + regId);


		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	// =================================================================================
	// FUNÇAO QUE DETERMINA SE ESTA ONLINE OU NAO
	// ===========================<==================================================

	public void connectionToService()
	{
		if(isOnline())// se houver uma ligacao ativa pode pedir ao servidor para acontecer algo
		{
			StartVolleyAsync startVolley = new StartVolleyAsync();

			startVolley.execute();

		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Also true while a network is still connecting, so it does not show that the server can
		// be reached.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	// =============================
	// FUNÇAO PARA INICIAR UMA NOVA ACTIVITY
	// ============================
	public void startNewIntent(Class<?> classe) {
		Intent intent = new Intent(this, classe);
		startActivity(intent);
	}

	public void startNewIntent(Class<?> classe, boolean value) {
		Intent intent = new Intent(this, classe);
		intent.putExtra("INTENTVALUE", value);
		startActivity(intent);
	}

	// =============================
	// FUNÇAO PARA MUDAR O CURRENT FRAGMENT DA APP    
	// ============================
	public void performTransaction(final Fragment frag){
		// Not cancellable. It is dismissed after the commit, by onPause, or by the OK button of
		// the error dialog.
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.layout_main,mFragmentStack.push(frag));
				fragmentTransaction.commit();
				progress.dismiss();
			}
		});
	}

	// =============================
	// FUNÇAO QUE TRATA DE CHAMAR O INTENT DO MENU
	// ============================
	public void loginToMenu(){
		// Replaces the top fragment with a new Menu rather than clearing the whole stack.
		if(!mFragmentStack.isEmpty())
			mFragmentStack.pop();
			
		performTransaction(new Menu());
	}

	// =============================
	// FUNÇAO QUE IRA FAZER O PING DE 30 EM 30 SEGUNDOS 
	// AO SERVIÇO PARA VERIFICAR CONNECTIVIDADE
	// ============================
	private void pingPerformer(){
		// A cancelled Timer cannot be scheduled again. onPause cancels it and sets it to null, so
		// a new one is created here.
		if (timerProgressBarPing == null) {
			timerProgressBarPing = new Timer();
		}

		// Pings the server every 30 s, starting at once. The result is stored under
		// connectedToServer, which gates banner clicks and the theme requests. A failing ping
		// leaves the last stored value in place.
		timerProgressBarPing.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				boolean connection;

				try {									
					connection = BackOfficeRequest.getPing();

					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(getString(R.string.connectedToServer), connection);
					editor.commit();
				} catch (Exception e) {

				}
			}
		}, 0, 30000);
	}

	// =============================
	// FUNÇAO QUE IRA MOSTRAR AO UTILIZADOR UMA JANELA
	// QUANDO ENTRA EM ERRO INTERNO
	// ============================
	private void showErrorDialog() {

		final Dialog errorLayout = new Dialog(MainActivity.this);//Dialog que serve para mostrar se é para confirmar
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		errorLayout.setCancelable(true);

		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (progress != null)
					progress.dismiss();
				errorLayout.dismiss();
			}
		});
		errorLayout.show();
	}

	// =============================
	// FUNÇAO QUE TRATA DE APANHAR O ID DO DISPOSITIVO INTERNO E DE OBTER O ID DO GCM
	// ============================
	private void getRegistrationId(){
		Log.i("GCM", "vou checkar os PlayServices");
		// Check device for Play Services APK. If check succeeds, proceed with GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(this);

			// An empty id means either nothing is stored or it belongs to another app version.
			if (regid.isEmpty()) {
				Log.w("GCM", "Nao tenho registrationID.");
				// Obter o ID do dispositivo para envio pelo GCM
				registerInBackground();
			}else{
				Log.w("GCM", "Ja tenho chave.registrationID : "+regid);
			}
		} else {
			Log.w("GCM", "No valid Google Play Services APK found.");
		}

		// Listar as contas Google instaladas no dispositivo
		final AccountManager manager = AccountManager.get(this); 
		final Account[] accounts = manager.getAccountsByType("com.google"); 

		String[] array = new String[accounts.length]; 

		for(int i=0; i < array.length; i++){ 
			Log.w("GCM", "AccountManager : "+accounts[i].name); 
			array[i] = accounts[i].name;
		} 
		Log.w("GCM", "AccountManager : "+array.toString());

	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// A recoverable error shows the Play Services dialog. Any other failure finishes the
		// activity. Both cases return false, so GCM registration is skipped.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("GCM", "This device is not supported.");
				finish();
			}
			return false;
		}else{
			Log.w("GCM", "This device is supported.");
			return true;
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		Log.i("GCM", "getRegistrationId");

		String registrationId = preferences.getString("registration_id", null);

		Log.i("GCM", "getRegistrationId : "+registrationId);

		if (registrationId == null) {
			Log.i("GCM", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = preferences.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// A stored id from another app version is not used; the empty result makes the caller
		// register again.
		if (registeredVersion != currentVersion) {
			Log.i("GCM", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Verifica se a data de fim do Evento já passou.
	 * Utilizado para não fazer pedidos depois de o evento acabar.
	 */
	private boolean dateEventPassed(){

		// Vai buscar a data pretendida
		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		// DATA_FIM falls back to the end date in the string resources when the server has not sent
		// one.
		String data_fim = preferences.getString("DATA_FIM", getString(R.string.DataFimEvento));

		DateFormat data = new SimpleDateFormat("yyyy-MM-dd");
		@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		Date dFim = null;
		
		Date hoje = new Date();
		
		data.format(hoje);
		
		Log.w("data", "Hoje formatado: "+hoje);
		Log.w("data", "Data fim do servidor = "+data_fim);


		try {
			dFim = sdf.parse(data_fim);
			Log.w("data", "data_fim formatada= "+dFim);
			
			Log.w("data", ""+hoje.compareTo(dFim));
			
			// compareTo returns 1 only when now is strictly after dFim. dFim is midnight at the
			// start of the parsed date, so any moment of the end date itself already counts as
			// passed.
			if(hoje.compareTo(dFim) >= 1){
				Log.w("data", "maior ou igual a 1");
				return true;
			}
			else
				Log.w("data", "igual 0 ou menor");
			
		} catch (ParseException e) {
			Log.w("data", "excep\u00e7ao apanhada na data");
			
			e.printStackTrace();
		}

		return false;

	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// Asks for the package of this same context, so NameNotFoundException is not expected; if
		// it does occur it becomes a RuntimeException.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	@SuppressLint("NewApi") private class StartVolleyAsync extends AsyncTask<Void, Void, Void>
	{
		private boolean flag;

		// fazer varias verificaçoes e varios getupdates da informaçao necessaria para preencher a base de dados!
		private BackOfficeRequest BO;

		StartVolleyAsync(){
			BO = new BackOfficeRequest(MainActivity.this) {

				@Override
				protected void onTokenResponse() {
					BO.getUpdatesAndDeletesPublicityByPage(preferences.getString(BackOfficeRequest.PUBDATA, BackOfficeRequest.OTHERDATE),
							getResources().getDisplayMetrics().widthPixels, BackOfficeRequest.FIRSTPAGE, BackOfficeRequest.RECORDS);
					// On the first access the full data set is fetched from a fixed early date.
					// FIRSTTIMEACCESS is then set to false, which is also what lets onResume start
					// the banners on later resumes.
					if(preferences.getBoolean("FIRSTTIMEACCESS", true)){
						// A info de todas as categorias sem imagens
						BO.getInfoOnlyThumbnails(null, preferences.getString("infoData",null));
						// A info de todas as categorias com imagens
						BO.getInfoWithImages(null, preferences.getString("infoData",null));

						// A API abaixo permite fazer um pedido ao servidor para ativar ou desativar o serviço get table changes
						// true : Se quer que seja ativo
						// false: Se quer que seja desativo.
						BO.getTableChanges(true);

						// Chamada inicial de todos os updates da agenda
						BO.getUpdateAgendaByDate("2004-02-11T00:00:00.000Z");

						// Obter todas as noticias
						BO.getUpdatesAndDeletesNewsByPage("2004-02-11T00:00:00.000Z", 0, 8);

						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("FIRSTTIMEACCESS", false);editor.commit();
					}else{
						//Não é a primeira vez que entra, vamos ao pull dos updates
						// =============================
						// REQUESTS ADICIONAIS
						// ============================
						// Verificar se os eventos da agenda guardados no calendario ainda existem

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									 
									BDHelper db = new BDHelper(MainActivity.this);

									List<ItemAgenda> listaAgenda = db.getAgenda();
									
									Log.i("QUERYING CALENDAR", "Inicio : Inicio Size : "+listaAgenda.size());

									for (int i = 0; i != listaAgenda.size(); i++) {

										// An event id of 0 means the agenda item is not linked to
										// a calendar event. A link is cleared back to 0 when the
										// calendar query finds no row or more than one row for
										// that id. The whole list is then written back.
										if(listaAgenda.get(i).getCalendarEventId()!=0)
										{
											ContentResolver cr = getContentResolver();

											Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, listaAgenda.get(i).getCalendarEventId());
											Cursor cur = cr.query(uri, null, null, null, null);

											if(cur.getCount()==0 || cur.getCount()>1)
											{
												Log.i("QUERYING CALENDAR", "algo correu mal para o evento com id : "+listaAgenda.get(i).getCalendarEventId());

												listaAgenda.get(i).setCalendarEventId(0);

											}
											cur.close();
										}

									}	

									db.setAgenda(listaAgenda);

									db.closeDB();

									return null;
								}
							}.execute();
						}

						// Incremental pulls and getTableChanges(false) are only sent while the
						// event end date has not passed.
						if(!dateEventPassed()){
							checkFlagsRequests();

							BO.getTableChanges(false);// Quer dizer que o serviço STOP

							Log.w("getTableChanges", "getTableChanges");
						}					

						// Verificar se ele esta ligado a internet e a categoria em questao esta ativa ou não
						for(int i=0; i < 2; i++){// Usado um 'for cut' para evitar ter que copiar o codigo repetidas veses.
							String theme;
							if(i == 1)
								theme=getResources().getString(R.string.info_blue);
							else
								theme=getResources().getString(R.string.info_contactos);


							Log.w("InfoSubCategory", "Entrei no onStart() "+isOnline()+" "+!dateEventPassed()+" "+preferences.getBoolean("botao"+theme, false));

							if(isOnline() && preferences.getBoolean("botao"+theme, false)){


								Log.w("InfoSubCategory", "Entrei no if. Vou ao serviço buscar tudo do tema : "+theme);
								final String s = theme;
								BO = new BackOfficeRequest(getApplication()) {
									@Override
									protected void onTokenResponse() {
										Log.w("InfoSubCategory", "Vou ao serviço buscar tudo do tema : "+s);
										Log.w("InfoSubCategory", "Data para ir ao serviço de get updates and deletes da info das peferences: "+preferences.getString(s, null));

										//Remover os expaços, trocar por '+' para ser enviado para o servidor
										if(s.contains(" ")){
											String themeForUrl = s.replace(" ", "+");
											BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords(preferences.getString(s, "2004-02-11T00:00:00.000Z"), "false", themeForUrl, 0, 8);
										}else // Normal request
											BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords(preferences.getString(s, "2004-02-11T00:00:00.000Z"), "false", s, 0, 8);
									}

									@Override
									protected void getMyFriends(JSONArray response) {
									}

									@Override
									protected void getPublicUsers(JSONArray response) {
									}

									@Override
									protected void getUserByEmail(JSONObject response) {

									}
									
									@Override
									protected void getUserOrError(String strResponse) {
									}

									@Override
									protected void getMyNews(JSONArray response) {

									}

									@Override
									protected void getANew(ItemNew itemWithExtraInfo) {

									}

									@Override
									protected void getError() {

										showErrorDialog();
									}
								};
								// =============================
								//     VERIFICAR PING
								// ============================
								if(isOnline()){
									// connectedToServer: resultado do ultimo ping ao servidor
									if(preferences.getBoolean(getString(R.string.connectedToServer), false)){
										BO.getToken();
									}else{
										showErrorDialog();
									}
								}							

							}	

						}
					}
				}

				@Override
				protected void getMyFriends(JSONArray response) {

				}

				@Override
				protected void getPublicUsers(JSONArray response) {

				}

				@Override
				protected void getUserByEmail(JSONObject response) {

				}

				@Override
				protected void getUserOrError(String strResponse) {

				}

				@Override
				protected void getMyNews(JSONArray response) {
					// Reloads the menu from the database after news arrive.
					Log.w("Coverflow", "VOU FAZER UM PULL DA INFO DA BASE DE DADOS DA APP");
					menu.onResume();

					if(preferences.getBoolean("FIRSTTIMEACCESS", true)){
						Log.w("Coverflow", "vou atuaçizar o coverflow com base no tablechanges");

						menu.onResume();

					}
				}

				@Override
				protected void getANew(ItemNew itemWithExtraInfo) {

				}

				@Override
				protected void getError() {
					// flag is set in onPreExecute and cleared after the first error. However many
					// requests fail during one run of this task, only one error dialog is shown.
					if(flag){				

						showErrorDialog();
						flag=false;		
					}
				}
			};



		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("MainActivity", "onPreExecute");
			flag = true;

		}

		@Override
		protected Void doInBackground(Void... params) {

			Log.i("MainActivity", "doInBackground");

			// The ping result is not used here; the token request follows whatever it returns.
			BackOfficeRequest.getPing();
			try {
				BO.getToken();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		private void checkFlagsRequests(){

			// Para saber se é suposto atualizar a agenda
			if(!preferences.getBoolean("getAgenda", false)){
				Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo da agenda");

				BDHelper db = new BDHelper(MainActivity.this);
				// Apagar os dados da agenda
				db.deleteAgenda();
				db.closeDB();				

				// E depois pedir toda a informaçao
				BO.getUpdateAgendaByDate("2004-02-11T00:00:00.000Z");
			}

			// Para saber se é suposto um pedido para atualizar a informaçao dos Oradores 
			if(!preferences.getBoolean("get"+getString(R.string.info_musicos), false)){
				Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo das Oradores");
				deleteThemeInfo(getString(R.string.info_musicos));
				// E depois pedir toda a informaçao
				BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", "true", getString(R.string.info_musicos), 0, 8);
			}

			// Para saber se é suposto um pedido para atualizar a informaçao dos Parceiros 
			if(!preferences.getBoolean("get"+getString(R.string.info_blue), false)){
				Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo dos Parceiros");
				deleteThemeInfo(getString(R.string.info_blue));
				// E depois pedir toda a informaçao
				BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", "false", getString(R.string.info_blue), 0, 8);
			}

			// Para saber se é suposto um pedido para atualizar a informaçao das Apresentacoes 
			if(!preferences.getBoolean("get"+getString(R.string.info_musicas), false)){
				Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo das Apresentacoes");
				deleteThemeInfo(getString(R.string.info_musicas));
				// E depois pedir toda a informaçao
				BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", "true", getString(R.string.info_musicas), 0, 8);
			}

			// Para saber se é suposto um pedido para atualizar a informaçao da Galeria 
			if(!preferences.getBoolean("get"+getString(R.string.info_galeria), false)){
				Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo das Apresentacoes");
				deleteThemeInfo(getString(R.string.info_galeria));
				// E depois pedir toda a informaçao
				BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", "true", getString(R.string.info_galeria), 0, 8);
			}

			// Para saber se é suposto um pedido para atualizar a informaçao das Podcasts 
			if(!preferences.getBoolean("get"+getString(R.string.info_podcasts), false)){
				Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo das Apresentacoes");
				deleteThemeInfo(getString(R.string.info_podcasts));
				// E depois pedir toda a informaçao
				BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", "true", getString(R.string.info_podcasts), 0, 8);
			}

			// Para saber se é suposto um pedido para atualizar a informaçao dos Videios 
			if(!preferences.getBoolean("get"+getString(R.string.info_videos), false)){
				Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo das Apresentacoes");
				deleteThemeInfo(getString(R.string.info_videos));
				// E depois pedir toda a informaçao
				BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", "true", getString(R.string.info_videos), 0, 8);
			}

			// Para saber se é suposto um pedido para atualizar a informaçao dos Contactos 
			if(!preferences.getBoolean("get"+getString(R.string.info_contactos), false)){
				Log.i("MainActivity", "Ja nao é a primeira vez que entro mas vou buscar tudo das Apresentacoes");
				deleteThemeInfo(getString(R.string.info_contactos));
				// E depois pedir toda a informaçao
				BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", "false", getString(R.string.info_contactos), 0, 8);
			}

		}

		private void deleteThemeInfo(String theme){
			// Each call opens its own database helper and closes it after the delete.
			BDHelper db = new BDHelper(MainActivity.this);
			db.deleteInfoByTheme(theme);
			db.closeDB();
		}

	}	

	private void checkNewVersion() {
		// ==============================
		// For market
		// ==============================
		new MarketService(this).level(MarketService.MINOR).checkVersion();		
	}

	protected void sendIntentEmail(String function, Exception exception) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {"suporte@app.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" - Error");
		// The body holds the function name and exception.toString(), which is the class name plus
		// its message.
		i.putExtra(Intent.EXTRA_TEXT,"Main"+ "\n" + "Function: " + function + "\n" + "EXCEPTION:"+"\n"+exception);
		startActivity(Intent.createChooser(i, getString(R.string.info_mail_chooser)));
	}

}
