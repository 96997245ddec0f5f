/*
 * Builds the app's main menu screen. It shows a cover-flow carousel of items loaded from the local
 * database under the info_musicos theme, plus navigation buttons, social-link buttons and a
 * login/logout area driven by shared preferences. onCreateView sets up the image loader, inflates
 * the layout, wires the buttons, loads the list and binds it to the carousel. onResume reloads and
 * rebinds the list, and onStart rebuilds the login area. Clicking a carousel item copies that
 * item's fields into an Intent for InfoSubCategoryListView, while the inner adapter builds each
 * cell, sized by screen density, with its picture read from the app's files directory.
 */
package pt.aldalor.Blue2015;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.aldalor.Blue2015.Agenda.AgendaMain;
import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemInfo;
import pt.aldalor.Blue2015.info.InfoOradores;
import pt.aldalor.Blue2015.info.InfoSubCategoryListMain;
import pt.aldalor.Blue2015.info.InfoSubCategoryListView;
import pt.aldalor.Blue2015.instagram.ImageGridActivity;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

public class Menu extends Fragment {

    private SharedPreferences preferences;
    private Activity activity;
    private FancyCoverFlowSampleAdapter coverFlowAdapter;
    /**
     * Root of the inflated layout, kept so that later lifecycle calls and the click listeners can
     * look up child views after onCreateView returns.
     */
    private View v;
    private BackOfficeRequest BO;
    protected DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * The list the carousel currently shows; the click listeners read this field at click time, so
     * it must be replaced together with the adapter or positions would point into a different
     * list.
     */
    private List<ItemInfo> InfoList;
    /**
     * Helper created once and reused by onCreateView and onResume; each of them closes it right
     * after its single query.
     */
    private BDHelper db;

    /**
     * Takes no arguments because every value the fragment uses comes from preferences, resources
     * or the database.
     */
    public static Menu newInstance() {
        return new Menu();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            // No containing frame, so there is no view hierarchy to create.
            return null;
        }



        // The loader is a process-wide singleton; the options give a stub image for an empty URI
        // and the launcher icon on failure, cache in memory and on disk, and decode as RGB_565,
        // which uses 2 bytes per pixel instead of 4 for ARGB_8888.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_stub)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.menu, container, false);

        activity = getActivity();

        // Preferences must be opened before initButtons and socialButtons, whose listeners read
        // from this field when clicked.
        preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
        initButtons();


        InfoList = new ArrayList<ItemInfo>();

        // The list is fetched in one call and the helper closed immediately, so the returned list
        // is used after the connection is gone.
        if(db==null)
            db =new BDHelper(getActivity());
        InfoList = db.getInfo(getString(R.string.info_musicos));
        db.closeDB();


        socialButtons();

        Log.w("getInfo","InfoList Size " + InfoList.size());

        coverFlowAdapter = new FancyCoverFlowSampleAdapter(activity, InfoList);
        final FancyCoverFlow fancyCoverFlow = (FancyCoverFlow) v.findViewById(R.id.fancyCoverFlow);
        fancyCoverFlow.setAdapter(coverFlowAdapter);
        fancyCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The carousel position equals the index in InfoList because the adapter was built
                // on this same list.
                ItemInfo item = InfoList.get(position);
                Intent i = new Intent(view.getContext(),InfoSubCategoryListView.class);

                // These extra keys are what InfoSubCategoryListView is handed; changing a key here
                // changes what that screen receives.
                i.putExtra("id",item.getId());
                i.putExtra("title", item.getTitle());
                i.putExtra("description", item.getDescription());
                i.putExtra("url", item.getUrl());
                i.putExtra("imageLink", item.getImageLink());
                i.putExtra("thumbnail", item.getThumbnail());
                i.putExtra("subcategoria",item.getSubcategory());
                i.putExtra("theme",item.getTheme());

                startActivity(i);
            }
        });
        return v;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment becomes visible, so returning from the login screen shows
        // the updated registered state.
        setRegisterButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getString and getActivity need the fragment to be attached; getString throws
        // IllegalStateException when it is not.
        if(isAdded()) {
            Log.w("Coverflow", "ON RESUME DO MENU");


            // Rebuilding the list and adapter on every resume makes the carousel pick up database
            // changes made while the fragment was not visible.
            InfoList = new ArrayList<ItemInfo>();

            if (db == null)
                db = new BDHelper(getActivity());
            InfoList = db.getInfo(getString(R.string.info_musicos));
            db.closeDB();


            coverFlowAdapter = new FancyCoverFlowSampleAdapter(activity, InfoList);
            final FancyCoverFlow fancyCoverFlow = (FancyCoverFlow) v.findViewById(R.id.fancyCoverFlow);
            fancyCoverFlow.setAdapter(coverFlowAdapter);

            fancyCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ItemInfo item = InfoList.get(position);
                    Intent i = new Intent(view.getContext(), InfoSubCategoryListView.class);

                    i.putExtra("id", item.getId());
                    i.putExtra("title", item.getTitle());
                    i.putExtra("description", item.getDescription());
                    i.putExtra("url", item.getUrl());
                    i.putExtra("imageLink", item.getImageLink());
                    i.putExtra("thumbnail", item.getThumbnail());
                    i.putExtra("subcategoria", item.getSubcategory());
                    i.putExtra("theme", item.getTheme());

                    startActivity(i);
                }
            });


        }
    }

    /**
     * Looks inside v, so it only works after onCreateView has inflated the layout.
     */
    private Button getButton(int id) {
        return (Button) v.findViewById(id);
    }

    /**
     * Every handler casts the host activity to MainActivity, so hosting this fragment in another
     * activity throws ClassCastException on the first click.
     */
    private void initButtons() {
        getButton(R.id.button_programa).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) activity).performTransaction(new AgendaMain());
            }
        });

        getButton(R.id.button_musicas).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The music and video buttons open the same fragment class and differ only in the
                // INFO_THEME argument it receives.
                Fragment frag = new InfoSubCategoryListMain();

                Bundle bundle = new Bundle();
                bundle.putString("INFO_THEME", getString(R.string.info_musicas));

                frag.setArguments(bundle);

                ((MainActivity) getActivity()).performTransaction(frag);

            }
        });

        getButton(R.id.button_videos).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment frag = new InfoSubCategoryListMain();

                Bundle bundle = new Bundle();
                bundle.putString("INFO_THEME", getString(R.string.info_videos));

                frag.setArguments(bundle);

                ((MainActivity) getActivity()).performTransaction(frag);

            }
        });

        getButton(R.id.button_mais).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) activity).startNewIntent(Mais.class);
            }
        });

        getButton(R.id.bt_oradores).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) activity).performTransaction(new InfoOradores());
            }
        });
    }

    /**
     * Chooses the login area from the REGISTADO flag: when registered, the button logs out, the
     * user name is shown and the settings button opens LoginTrace; otherwise the button opens
     * Login and settings stays hidden and unclickable.
     */
    private void setRegisterButton() {
        Button register = getButton(R.id.menu_loginout);
        Button settings = getButton(R.id.menu_showname);
        Log.v("onStart", "settings " + settings);
        // Hidden up front so that only the registered branch can make the settings button visible
        // again.
        settings.setVisibility(View.GONE);

        TextView user = (TextView) v.findViewById(R.id.user_name);

        if (preferences.getBoolean("REGISTADO", false)) {
            // Logout
            register.setText(getString(R.string.logout));
            register.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // Closing the active Facebook session and clearing its token keeps a later
                    // login from reusing it.
                    Session session = Session.getActiveSession();
                    if (session != null) {
                        Log.w("FB","a sessao nao era nula");
                        session.closeAndClearTokenInformation();
                        Session.setActiveSession(null);

                    }


                    // All removals go through one editor and take effect together at commit.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("REGISTADO", false);

                    editor.remove("MYUSERNAME");
                    editor.remove("MYPASSWORD");
                    editor.remove("MYUSERID");
                    editor.remove("MYUSEREMAIL");

                    editor.remove("TRACEVISIBLE");
                    Menu.this.v.findViewById(R.id.user_name).setVisibility(View.INVISIBLE);

                    // The trace service is stopped only when the inService flag says it was
                    // started, and the flag is reset in the same edit.
                    if (preferences.getBoolean("inService", false)) {
                        Intent traceService = new Intent(activity, TraceService.class);
                        if (traceService != null)
                            activity.stopService(traceService);
                        editor.putBoolean("inService", false);
                    }

                    // commit writes synchronously, so the setRegisterButton call that follows
                    // rereads REGISTADO as false and switches the button to login mode.
                    editor.commit();

                    setRegisterButton();
                }
            });

            // An empty string is shown when no user name is stored.
            user.setText(preferences.getString("MYUSERNAME", ""));
            user.setVisibility(View.VISIBLE);

            settings.setVisibility(View.VISIBLE);
            settings.setClickable(true);
            settings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).startNewIntent(LoginTrace.class, false);
                }
            });
        } else {
            // Login
            register.setText(R.string.login);
            register.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).startNewIntent(Login.class);
                }
            });

            user.setText(preferences.getString("MYUSERNAME", ""));

            settings.setClickable(false);
            settings.setVisibility(View.GONE);
        }
    }

    private void socialButtons() {
        getButton(R.id.social_facebook).setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("HandlerLeak")
            public void onClick(View view) {
                // The Handler is created inside onClick, on the main thread, so it is bound to the
                // main Looper; handleMessage and startActivity therefore run there even though the
                // message is sent from the worker thread below.
                final Message msg = new Message();
                final Handler handler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.arg1 == 1) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            try {
                                // getApplicationInfo throws NameNotFoundException when the package
                                // com.facebook.katana is not installed; in that case the URI comes
                                // from the FACEBOOK preference, falling back to the facebook
                                // string resource, and otherwise from facebookLink.
                                activity.getPackageManager().getApplicationInfo(
                                        "com.facebook.katana", 0);
                                intent.setData(Uri.parse(getString(R.string.facebookLink)));
                            } catch (Exception e) {
                                intent.setData(Uri.parse(preferences.getString("FACEBOOK",
                                        getString(R.string.facebook))));
                            }
                            startActivity(intent);
                        }
                    }
                };
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                    }
                };
                t.start();
            }
        });

        getButton(R.id.social_twitter).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the LINKEDIN preference value, falling back to the linkedinLink string
                // resource when that key is absent.
                intent.setData(Uri.parse(preferences.getString("LINKEDIN",
                        getString(R.string.linkedinLink))));
                startActivity(intent);
            }
        });

        getButton(R.id.social_youtube).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // Uses the GOOGLE+ preference value, falling back to the googlePlus string
                // resource.
                intent.setData(Uri.parse(preferences.getString("GOOGLE+",
                        getString(R.string.googlePlus))));
                startActivity(intent);
            }
        });

        getButton(R.id.social_instagram).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) activity).startNewIntent(ImageGridActivity.class);
            }
        });
    }


    /**
     * Reads DATA_FIM (default DataFimEvento) and parses it as yyyy-MM-dd, which yields local
     * midnight at the start of that day. Date.compareTo returns -1, 0 or 1, so the test is true
     * exactly when the current instant is later. Because today keeps its clock time, the result is
     * already true during the end day itself; an unparseable value gives false.
     */
    private boolean dateEventPassed() {
        preferences = activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
        String data_fim = preferences.getString("DATA_FIM",
                getString(R.string.DataFimEvento));
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date today = new Date();
        sdf.format(today);
        Log.w("InfoSubCategory", "Hoje formatado: " + today);
        Log.w("InfoSubCategory", "Data fim do servidor = " + data_fim);

        Date endEvent = null;

        try {
            endEvent = new SimpleDateFormat("yyyy-MM-dd").parse(data_fim);
            Log.w("InfoSubCategory", "data_fim formatada= " + endEvent);

            Log.w("data", "" + today.compareTo(endEvent));

            // igual 0 ou menor, maior 1
            if (today.compareTo(endEvent) >= 1) {
                Log.w("InfoSubCategory", "maior ou igual a 1");
                return true;
            } else
                Log.w("data", "igual 0 ou menor");


        } catch (ParseException e) {
            Log.w("InfoSubCategory", "excep\u00e7ao apanhada na data");

            e.printStackTrace();
        }

        return false;
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which gives false here.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Shows the error layout as a dialog without a title bar that the user can dismiss with the
     * back key.
     */
    private void showErrorDialog() {
        final Dialog errorLayout = new Dialog(activity);
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.errordialog);
        errorLayout.setCancelable(true);
        Button button = (Button) errorLayout.findViewById(R.id.error_ok);

        errorLayout.show();
    }

    /**
     * Wraps the list it is given without copying it; item ids are simply positions.
     */
    public class FancyCoverFlowSampleAdapter extends FancyCoverFlowAdapter {
        private LayoutInflater inflater = null;
        private Activity mContext;
        private List<ItemInfo> mList;
        private File file;
        private ItemInfo item;

        public FancyCoverFlowSampleAdapter(Activity context, List<ItemInfo> list) {
            mContext = context;
            mList = list;
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ItemInfo getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
            // reuseableView is null only when there is no view to recycle, so the density sizing
            // below is applied only on first inflation and recycled cells keep their earlier size.
            View v =  reuseableView;
            ItemInfo item = getItem(i);


            Log.w("MENU", "child");

            if(v == null){
                Log.w("MENU", "child null");

                // Inflated with a null parent, so the root's layout parameters from XML are not
                // applied; the sizes set below replace them.
                v = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.coverflow_item, null);

                RelativeLayout mainWidget=(RelativeLayout)v.findViewById(R.id.widget_coverflow);
                RelativeLayout mainWidget2=(RelativeLayout)v.findViewById(R.id.widget_coverflow_main);
                mainWidget.setBackgroundResource(R.color.branco);

                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);


                // Sizes are in raw pixels: medium and high density get 250x250, xhigh 500x500,
                // xxhigh and xxxhigh 600x600, and any other density, such as low, keeps the sizes
                // from the layout file. Both layouts share one params object.
                if(metrics.densityDpi==DisplayMetrics.DENSITY_HIGH || metrics.densityDpi==DisplayMetrics.DENSITY_MEDIUM) {
                    Log.w("MENU", "DisplayMetrics Entrou no if: " + metrics.densityDpi);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(250,250);
                    mainWidget.setLayoutParams(params);
                    mainWidget2.setLayoutParams(params);
                }
                else if(metrics.densityDpi==DisplayMetrics.DENSITY_XHIGH) {
                    Log.w("MENU", "DisplayMetrics Entrou no if: " + metrics.densityDpi);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(500,500);
                    mainWidget.setLayoutParams(params);
                    mainWidget2.setLayoutParams(params);
                }

                else if(metrics.densityDpi==DisplayMetrics.DENSITY_XXHIGH || metrics.densityDpi==DisplayMetrics.DENSITY_XXXHIGH){
                    Log.w("MENU", "DisplayMetrics Entrou no if: " + metrics.densityDpi);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(600,600);
                    mainWidget.setLayoutParams(params);
                    mainWidget2.setLayoutParams(params);
                }
            }



            TextView title = (TextView)v.findViewById(R.id.text_title);
            Log.w("MENU", "child text");
            title.setText(item.getTitle());

            ImageView image = (ImageView)v.findViewById(R.id.image_main);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A recycled view drops the image of the item it showed before.
            image.setImageDrawable(null);

            Log.w("MENU", "child main");

            // imageLink is used unless it is null or the literal text "null", otherwise thumbnail;
            // either name is resolved inside getFilesDir. A null thumbnail makes the File
            // constructor throw NullPointerException, which the catch below absorbs, leaving the
            // image empty.
            try {
                if(item.getImageLink()!=null && !item.getImageLink().equals("null"))
                    file = new File(getActivity().getFilesDir(), item.getImageLink());
                else
                    file = new File(getActivity().getFilesDir(), item.getThumbnail());

                Log.w("MENU", "child file "+ file.getName());

                // A missing file leaves the image cleared rather than showing a stub.
                if (file.exists()){

                    Log.w("MENU", "child file exists");


                    // Initializes the loader only if it has no configuration yet.
                    if (!imageLoader.isInited()) {
                        imageLoader.init(
                                ImageLoaderConfiguration.createDefault(getActivity()));
                    }

                    imageLoader.displayImage("file://" + file.getPath() , image, options);


                }
            }
            catch(Exception e){
                e.printStackTrace();
            }



            Log.w("MENU", "return v "+String.valueOf(v.getClass()));



            return v;

        }
    }

}
