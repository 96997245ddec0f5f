/*
 * Shows the user's friends and all public users in two expandable groups, and lets the user move
 * people between them or add a friend by email search. prepareListData builds the shared lists and
 * a BackOfficeRequest whose callbacks fill them: getToken leads to onTokenResponse, which either
 * loads friends (then public users) or looks up one email, chosen by isGetFriends. Each downloaded
 * user is also written to BDHelper, and the adapter reads phone numbers and details back from
 * there. Clicks change friendsIds, peopleIds and the colour pool in place, and set isModified.
 * Pressing back then posts the friend ids with their colours to the back office.
 */
package pt.aldalor.Blue2015;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.bd.ItemUsers;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

public class ListPeople extends Activity
{
    /**
     * Built in onCreate only after prepareListData returns, so the request callbacks refer to this
     * field rather than to a local variable.
     */
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Holds the two group titles: index 0 is the friends group and index 1 is the all-people
     * group. The click handlers and getChildView rely on that order.
     */
    private List<String> listDataHeader;
    /**
     * Maps each group title to the very same list objects as friendsIds and peopleIds. Changing
     * those lists and calling notifyDataSetChanged is therefore enough to update the view.
     */
    private HashMap<String, List<String>> listDataChild;

    /**
     * Ids of the current friends, in display order. The click handlers and getUserByEmail allow at
     * most nine entries, one for each colour in colores.
     */
    private List<String> friendsIds;
    /**
     * Friend names by id. Entries stay after a friend is removed, so setDetailLayout can still
     * fall back to them.
     */
    private Map<String, String> friendsNamesById;
    private Map<String, Integer> friendsOnlineById;
    /**
     * Colour name given to each friend id. It is sent as "colour" by saveFriendsList, and its
     * entries are not removed when a friend is dropped.
     */
    private Map<String, String> friendsColorsById;
    /**
     * Ids shown in the all-people group. getPublicUsers leaves out ids that are already friends.
     */
    private List<String> peopleIds;
    /**
     * Names of every public user, friends included, so an unfriended person can be moved back into
     * the people group.
     */
    private Map<String, String> peopleNamesById;
    private Map<String, Integer> peopleOnlineById;
    /**
     * Email by id for both groups: getMyFriends and getPublicUsers both write here, and the mail
     * button reads it whatever the group.
     */
    private Map<String, String> peopleMailsById;
    private SharedPreferences preferences;

    /**
     * Colour name to map-marker asset path. The keys are the same nine names that onCreate puts
     * into colores.
     */
    private static final Map<String, String> circles = createCircles();

    /**
     * Pool of colours not held by any friend. getMyFriends takes out colours already in use,
     * addNewFriend takes the head of the list when it is given no colour, and removing a friend
     * puts that friend's colour back at the end.
     */
    private ArrayList<String> colores;
    private Dialog searchLayout;
    /**
     * Chooses what onTokenResponse does with a new token: true loads the friend list, false runs
     * the email search.
     */
    private boolean isGetFriends;
    /**
     * Set by any child click or successful search. onBackPressed posts the friend list only when
     * it is true.
     */
    private boolean isModified;

    private ProgressDialog progress;
    private EditText editEmail;
    /**
     * Reassigned to a new helper before each database use. getUserByEmail closes whatever helper
     * was assigned last.
     */
    private BDHelper db;
    private TextView popupError;
    /**
     * Text taken from the search dialog. onTokenResponse reads it after the token arrives, so it
     * has to be set before getToken is called.
     */
    private String searchEmail;
    /**
     * Created in prepareListData. Its overridden callbacks carry all the data flow of this screen.
     */
    private BackOfficeRequest BO;

    /**
     * Builds the sorted colour-to-asset table once, when the class is loaded.
     */
    private static Map<String, String> createCircles()
    {
        Map<String, String> maps = new TreeMap<String, String>();
        maps.put("YELLOW", "Maps/circle0.png");
        maps.put("ORANGE", "Maps/circle1.png");
        maps.put("RED", "Maps/circle2.png");
        maps.put("PURPLE", "Maps/circle3.png");
        maps.put("BROWN", "Maps/circle4.png");
        maps.put("GREEN", "Maps/circle5.png");
        maps.put("DARKGREEN", "Maps/circle6.png");
        maps.put("BLUE", "Maps/circle7.png");
        maps.put("DARKBLUE", "Maps/circle8.png");
        return maps;
    }

    /**
     * Sets up the UI, the colour pool and a blocking progress dialog, then starts loading. The
     * progress dialog is dismissed in getPublicUsers or by an error dialog's OK button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_people);
        db = new BDHelper(this);
        // The stored "MYUSERID" is read in prepareListData to decide whether this user is
        // registered.
        preferences = getSharedPreferences("MKMakinas", MODE_PRIVATE);
        Button searchButton = (Button) findViewById(R.id.lp_searchButton);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showFriendsDialog();
            }
        });
        // Fills the pool with all nine colours, in the same order as the circles table. Its size
        // is what caps friends at nine.
        colores = new ArrayList<String>();
        colores.add("YELLOW");
        colores.add("ORANGE");
        colores.add("RED");
        colores.add("PURPLE");
        colores.add("BROWN");
        colores.add("GREEN");
        colores.add("DARKGREEN");
        colores.add("BLUE");
        colores.add("DARKBLUE");
        // Not cancelable, so the screen stays blocked until a callback or dialog dismisses it.
        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        progress.setContentView(R.layout.wait);

        // get the listview
        expListView = (ExpandableListView) findViewById(R.id.lp_expandableListView);

        // preparing list data
        prepareListData();
        // The adapter takes the header list and child map that prepareListData just built. Both
        // must exist before this line runs.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        // Listview Group click listener
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                // Returning false lets the list expand or collapse the group as it normally would.
                return false;
            }
        });

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long childId)
            {
                // Marked modified even when the click turns out to be rejected by the nine-friend
                // limit.
                isModified = true;
                if (groupPosition == 0)
                {
                    // The child position indexes friendsIds directly, because group 0's list in
                    // the child map is that same list.
                    String id = friendsIds.get(childPosition);
                    friendsIds.remove(id);
                    // A friend who never appeared among the public users is not moved back, so
                    // they drop out of both groups.
                    if (peopleNamesById.containsKey(id))
                    {
                        peopleIds.add(id);
                    }
                    // The colour goes back to the end of the pool. The friendsColorsById entry
                    // stays, but saveFriendsList only reads ids still in friendsIds.
                    String color = friendsColorsById.get(id);
                    colores.add(color);
                    listAdapter.notifyDataSetChanged();
                } else
                {
                    String id = peopleIds.get(childPosition);

                    // Nine is the pool size. Below it, addNewFriend can always take a free colour;
                    // at nine friends the pool is empty.
                    if (friendsIds.size() < 9)
                    {
                        // Removes by index, not by id. This is the same child the user clicked.
                        peopleIds.remove(childPosition);
                        addNewFriend(id, peopleNamesById.get(id), null, peopleOnlineById.get(id));
                        listAdapter.notifyDataSetChanged();
                    } else
                    {
                        showErrorFriends();
                    }
                    // Puts the same two list objects back under their titles, so the map keeps
                    // pointing at the live lists.
                    listDataChild.put(listDataHeader.get(0), friendsIds);
                    listDataChild.put(listDataHeader.get(1), peopleIds);
                    listAdapter.notifyDataSetChanged();
                }
                // false leaves the click unconsumed. Any default handling still runs.
                return false;
            }
        });
        // Listview - Expand all groups
        for (int i = 0; i < listAdapter.getGroupCount(); i++)
        {
            // Both groups start expanded, so every person is visible without opening a group.
            expListView.expandGroup(i);
        }
    }

    /**
     * super.onBackPressed finishes the activity. A fresh wait dialog is then shown while the
     * friend list may still be posted.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
        progress.dismiss();
        // The earlier dialog is replaced rather than reused. onDestroy dismisses whichever one
        // progress refers to at that point.
        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        progress.setContentView(R.layout.wait);
        // The friends list is posted only when a child click or a search changed the lists.
        if (isModified)
            saveFriendsList();
    }

    /**
     * Dismisses the progress dialog so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (progress != null)
        {
            progress.dismiss();
        }
    }

    /**
     * Inner class, so child views read the activity's name, email and database fields directly,
     * not only the data passed to the constructor.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter
    {

        private Context _context;
        private List<String> _listDataHeader; // header titles
        // child data in format of header title, child ids
        private HashMap<String, List<String>> _listDataChild;

        /**
         * Keeps references, not copies, which is why changes to the activity's lists show up after
         * notifyDataSetChanged.
         */
        public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData)
        {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        /**
         * Resolves the group title first, then indexes the list stored under it. For example,
         * group 1, child 2 returns peopleIds.get(2).
         */
        @Override
        public String getChild(int groupPosition, int childPosititon)
        {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
        }

        /**
         * Positions serve as ids, which is consistent with hasStableIds returning false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {

            // Declared final so the click listeners created below can use the id of this row.
            final String userId = getChild(groupPosition, childPosition);
            String name;
            // Group 0 names come from the friends map and group 1 names from the public-user map.
            if (groupPosition == 0)
            {
                name = friendsNamesById.get(userId);
            } else
            {
                name = peopleNamesById.get(userId);
            }
            // Recycled rows are reused, but their listeners and visibility are set again below, so
            // nothing from a previous user is left behind.
            if (convertView == null)
            {
                LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_people_item, null);
            }
            Log.w("ListPeople", "GROUP POSITION: " + groupPosition);

            // Opens the details dialog, filled from the database row for this id.
            Button moreDetails = (Button) convertView.findViewById(R.id.moreDetailsListPeople);
            moreDetails.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    setDetailLayout(userId);
                }
            });

            Button online = (Button) convertView.findViewById(R.id.imageViewOnline);
            online.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // Works for both groups because friend emails are also stored in
                    // peopleMailsById.
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{peopleMailsById.get(userId)});
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info_subject_mail));
                    i.setType("message/rfc822");
                    // When no app can handle the send intent, the exception is swallowed and
                    // nothing happens.
                    try
                    {
                        startActivity(Intent.createChooser(i, getString(R.string.info_mail_chooser)));
                    } catch (ActivityNotFoundException ex)
                    {

                    }
                }
            });
            // Keeps the button from taking focus, so the row itself can still receive child
            // clicks.
            online.setFocusable(false);

            final Button telephone = (Button) convertView.findViewById(R.id.listPeopleTelephone);

            // One database open and close for each row drawn, to fetch the stored phone number.
            db = new BDHelper(ListPeople.this);
            final ItemUsers item = db.getUsersById(userId);
            db.closeDB();
            // The server sends missing fields as the text "null", so that value, an empty string
            // and a real null all hide the call button.
            if (item.getTelefone() == null || item.getTelefone().equals("null") || item.getTelefone().equals(""))
            {
                telephone.setVisibility(View.GONE);
            } else
            {
                telephone.setVisibility(View.VISIBLE);
            }
            // The listener is attached even when the button is hidden. It dials whatever number
            // the database row holds.
            telephone.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + item.getTelefone()));
                    startActivity(intent);
                }
            });

            TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

            txtListChild.setText(name);
            return convertView;
        }

        /**
         * Size of the live list under the group title, so it changes as soon as the lists do.
         */
        @Override
        public int getChildrenCount(int groupPosition)
        {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return this._listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return this._listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null)
            {
                LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_people_group, null);
            }

            TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return convertView;
        }

        /**
         * false tells the list view that positions may map to different people after a change.
         */
        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        /**
         * Loads an image from the app's assets by path, such as a value of the circles table.
         */
        public Bitmap getBitmapFromAsset(String strName)
        {
            AssetManager assetManager = _context.getAssets();
            Bitmap bitmap = null;

            InputStream istr;
            try
            {
                // On an IOException, bitmap stays null and null is returned.
                istr = assetManager.open(strName);
                bitmap = BitmapFactory.decodeStream(istr);
            } catch (IOException e)
            {
                // ignored, returns null
            }
            return bitmap;
        }
    }

    /**
     * Shows a dialog of the stored details for one user id. Any field that is null, empty or the
     * text "null" shows the "information unavailable" string instead.
     */
    private void setDetailLayout(String key)
    {
        final Dialog infoLayout = new Dialog(this);

        infoLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoLayout.setContentView(R.layout.list_people_details);
        infoLayout.setCancelable(true);
        final Button buttonCancelar = (Button) infoLayout.findViewById(R.id.listPeopleCancelButton);
        final Button buttonSave = (Button) infoLayout.findViewById(R.id.listPeopleSaveButton);
        Log.w("ListPeopleLayout", "setDetailLayout");

        final TextView nome = (TextView) infoLayout.findViewById(R.id.pi_class);
        final TextView frontal = (TextView) infoLayout.findViewById(R.id.frontal_box);
        final TextView equipa = (TextView) infoLayout.findViewById(R.id.team_box);
        final TextView box = (TextView) infoLayout.findViewById(R.id.box_box);
        final TextView morada = (TextView) infoLayout.findViewById(R.id.morada_box);

        // Reads the row that getMyFriends or getPublicUsers inserted for this id.
        db = new BDHelper(ListPeople.this);
        ItemUsers item = db.getUsersById(key);
        db.closeDB();

        Log.w("ListPeopleLayout", "item da base de dados : " + item);
        Log.w("ListPeopleLayout", "item da base de dados : " + item.getHospital() + "\n" + item.getEspecialidade() + "\n" + item.getName() + "\n" + item.getFuncao());

        if (item.getHospital() == null || item.getHospital().equals("") || item.getHospital().equals("null"))
        {
            box.setText(getString(R.string.InformacaoAdicionalIndisponivel));
        } else
        {
            box.setText(item.getHospital());
        }

        if (item.getEspecialidade() == null || item.getEspecialidade().equals("") || item.getEspecialidade().equals("null"))
        {
            equipa.setText(getString(R.string.InformacaoAdicionalIndisponivel));
        } else
        {
            equipa.setText(item.getEspecialidade());
        }

        // A missing stored name falls back to the friend name first, then to the public-user name.
        if (item.getName() == null || item.getName().equals("") || item.getName().equals("null"))
        {
            if (friendsNamesById.get(key) != null)
            {
                nome.setText(friendsNamesById.get(key));
            } else
            {
                nome.setText(peopleNamesById.get(key));
            }
        } else
        {
            nome.setText(item.getName());
        }

        if (item.getFuncao() == null || item.getFuncao().equals("") || item.getFuncao().equals("null"))
        {
            frontal.setText(getString(R.string.InformacaoAdicionalIndisponivel));
        } else
        {
            frontal.setText(item.getFuncao());
        }

        if (item.getMorada() == null || item.getMorada().equals("") || item.getMorada().equals("null"))
        {
            morada.setText(getString(R.string.InformacaoAdicionalIndisponivel));
        } else
        {
            morada.setText(item.getMorada());
        }
        infoLayout.show();
    }

    /**
     * Sends the whole current friend list, not just the changes, as objects holding friend_id and
     * colour.
     */
    private void saveFriendsList()
    {
        Log.w("ListPeople", " SAVE FRIENDS LIST ");
        JSONArray allFriends = new JSONArray();
        // Walks friendsIds in display order, so ids that were removed earlier are left out even
        // though their colours are still in the map.
        for (int i = 0; i < friendsIds.size(); i++)
        {
            String id = friendsIds.get(i);
            JSONObject onePerson = new JSONObject();
            try
            {
                onePerson.put("friend_id", id);
                onePerson.put("colour", friendsColorsById.get(id));
                allFriends.put(onePerson);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if (allFriends != null)
        {
            // Posts through the same BackOfficeRequest that loaded the data.
            BO.postFriends(allFriends);
        }
    }

    /*
     * Preparing the list data
     */
    private void prepareListData()
    {
        // Creates every list and map fresh, so the request callbacks always write into the
        // structures the adapter reads.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // Adding header data
        listDataHeader.add(getString(R.string.lp_friends));
        // The title order defines the group indexes used everywhere else: friends first, then
        // everyone.
        listDataHeader.add(getString(R.string.lp_all));

        // Adding child data
        friendsIds = new ArrayList<String>();
        // TreeMaps keep these lookups sorted by id. The display order comes only from the id
        // lists.
        friendsNamesById = new TreeMap<String, String>();
        friendsOnlineById = new TreeMap<String, Integer>();
        peopleOnlineById = new TreeMap<String, Integer>();
        friendsColorsById = new TreeMap<String, String>();
        peopleIds = new ArrayList<String>();
        peopleNamesById = new TreeMap<String, String>();
        peopleMailsById = new TreeMap<String, String>();

        // Callbacks from this object are the only place where friends and people get loaded or
        // searched.
        BO = new BackOfficeRequest(this)
        {
            // Every getToken call ends here, and the isGetFriends flag picks the follow-up
            // request.
            protected void onTokenResponse()
            {
                if (isGetFriends)
                {
                    BO.getFriends();
                } else
                {
                    BO.getUsersByEmail(searchEmail);
                }
            }

            // Clears the users table, then inserts each friend's details and adds them to the
            // friends group with the colour the server sent. Public users are requested afterwards
            // whether or not any friends came back.
            protected void getMyFriends(JSONArray jsonFriends)
            {
                if (jsonFriends != null)
                {
                    db = new BDHelper(ListPeople.this);
                    // Deleting first means the table only holds users from this load, since
                    // getPublicUsers adds the rest.
                    db.onDeleteUsers();
                    for (int i = 0; i < jsonFriends.length(); i++)
                    {
                        try
                        {
                            JSONObject temp = jsonFriends.getJSONObject(i);
                            Log.w("ListPeople", "getMyFriends : " + temp);
                            String name = temp.getString("USERNAME");
                            String color = temp.getString("COLOUR");
                            String id = temp.getString("FRIEND_ID");
                            String online = temp.getString("ACTIVE_USER");
                            String email = temp.getString("EMAIL");
                            peopleMailsById.put(id, email);
                            Log.w("friend getMyFriends", "name " + name + " " + "online : " + online);
                            // Taking the server colour out of the pool stops a later friend from
                            // being given the same colour.
                            if (colores.contains(color))
                            {
                                colores.remove(color);
                            }
                            // A JSONException on any field skips the rest of that entry, but
                            // earlier steps such as the email put and addNewFriend have already
                            // run.
                            addNewFriend(id, name, color, Integer.parseInt(online));
                            Log.w("ListPeople", "getMyFriends*************************************** ");

                            String funcao = temp.getString("X_VARCHAR_1");
                            Log.w("ListPeople", "getMyFriends fun\u00e7ao: " + funcao);

                            String especialidade = temp.getString("X_VARCHAR_2");
                            Log.w("ListPeople", "getMyFriends especialide : " + especialidade);

                            String hospital = temp.getString("X_VARCHAR_3");
                            Log.w("ListPeople", "getMyFriends hospital: " + hospital);

                            String morada = temp.getString("X_VARCHAR_4");
                            Log.w("ListPeople", "getMyFriends hospital: " + morada);

                            String telefone = temp.getString("X_VARCHAR_5");
                            Log.w("ListPeople", "getMyFriends hospital: " + telefone);

                            Log.w("ListPeople", "getMyFriends*************************************** ");
                            ItemUsers detail = new ItemUsers();
                            detail.setName(name);
                            detail.setId(id);
                            detail.setFuncao(funcao);
                            detail.setHospital(hospital);
                            detail.setEspecialidade(especialidade);
                            detail.setMorada(morada);
                            detail.setEmail(email);
                            detail.setTelefone(telefone);

                            Log.w("ListPeople", "getMyFriends : detail" + detail.toString());
                            Log.w("friend getMyFriends", "name " + name + " " + "online : " + online);
                            db.insertItemUsers(detail);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                    }
                    db.closeDB();
                }
                // Chains the second download, so public users always load after friends.
                // getPublicUsers then relies on friendsIds being filled.
                BO.getPublicUsersForMap();
            }

            // Adds non-friend public users to the people group, stores every user's name, email,
            // online flag and details, then dismisses the wait dialog.
            protected void getPublicUsers(JSONArray jsonPublic)
            {
                if (jsonPublic != null)
                {
                    db = new BDHelper(ListPeople.this);
                    Log.w("ListPeople", "getPublicUsers*************************************** ");
                    for (int i = 0; i < jsonPublic.length(); i++)
                    {
                        try
                        {
                            JSONObject temp = jsonPublic.getJSONObject(i);
                            Log.w("ListPeople", "getPublicUsers : " + temp);
                            Log.w("ListPeople", "getPublicUsers : " + temp.getString("NAME"));
                            String id = temp.getString("ROW_ID");
                            Log.w("ListPeople", "getPublicUsers Id: " + id);
                            String name = temp.getString("NAME");
                            Log.w("ListPeople", "getPublicUsers Nome: " + name);
                            String online = temp.getString("ACTIVE_USER");
                            Log.w("ListPeople", "getPublicUsers Online: " + online);
                            String email = temp.getString("EMAIL");
                            Log.w("ListPeople", "getPublicUsers EMAIL: " + email);

                            // Friends are left out of the people group, but their names below are
                            // still recorded so unfriending can move them back.
                            if (!friendsIds.contains(id))
                            {
                                Log.w("friend getPublicUsers", "Inseri os dados nas listas dos peoples : name " + name + " online : " + online);

                                peopleIds.add(id);
                            }

                            // Stored for every public user whether or not they are a friend.
                            peopleNamesById.put(id, name);
                            peopleMailsById.put(id, email);
                            peopleOnlineById.put(id, Integer.parseInt(online));
                            // Refreshes the view after each entry, so rows appear one by one as
                            // the loop runs.
                            listAdapter.notifyDataSetChanged();
                            Log.w("ListPeople", "getPublicUsers*************************************** ");

                            String funcao = temp.getString("X_VARCHAR_1");
                            Log.w("ListPeople", "getPublicUsers fun\u00e7ao: " + funcao);

                            String especialidade = temp.getString("X_VARCHAR_2");
                            Log.w("ListPeople", "getPublicUsers especialide : " + especialidade);

                            String hospital = temp.getString("X_VARCHAR_3");
                            Log.w("ListPeople", "getPublicUsers hospital: " + hospital);

                            String morada = temp.getString("X_VARCHAR_4");
                            Log.w("ListPeople", "getPublicUsers hospital: " + morada);

                            String telefone = temp.getString("X_VARCHAR_5");
                            Log.w("ListPeople", "getPublicUsers hospital: " + telefone);

                            Log.w("ListPeople", "getPublicUsers*************************************** ");
                            ItemUsers detail = new ItemUsers();
                            detail.setName(name);
                            detail.setId(id);
                            detail.setFuncao(funcao);
                            detail.setHospital(hospital);
                            detail.setEspecialidade(especialidade);
                            detail.setMorada(morada);
                            detail.setEmail(email);
                            detail.setTelefone(telefone);

                            Log.w("ListPeople", "getPublicUsers : detail" + detail.toString());
                            Log.w("friend getPublicUsers", "name " + name + " online : " + online);
                            db.insertItemUsers(detail);
                        } catch (JSONException e)
                        {
                            Log.w("friend getPublicUsers", "excap\u00e7ao : " + e.toString());
                            e.printStackTrace();
                        }

                    }
                    db.closeDB();
                }
                // Dismissed even when jsonPublic is null, so the screen does not stay blocked.
                if (progress != null)
                    progress.dismiss();
            }

            protected void getUserOrError(String id)
            {
            }

            // Result of the email search. null means no match; otherwise the user is added as a
            // friend unless they already are one or the nine-friend limit is reached.
            protected void getUserByEmail(JSONObject user)
            {
                // Shows the search dialog again with an error line, so the user can correct the
                // email.
                if (user == null)
                {
                    popupError.setVisibility(View.VISIBLE);
                    popupError.setText(R.string.lp_popup_editNotExists);
                    searchLayout.show();
                } else
                {
                    Log.w("ListPeople", "getUserByEmail : " + user);
                    String userId;
                    try
                    {
                        userId = user.getString("ROW_ID");
                        String name = user.getString("NAME");
                        String online = user.getString("ACTIVE_USER");
                        Log.w("ListPeople", "name " + name + " online : " + online);
                        // Checked before the limit, so a duplicate reports "already exists" even
                        // when the list is full.
                        if (friendsIds.contains(userId))
                        {
                            popupError.setVisibility(View.VISIBLE);
                            popupError.setText(R.string.lp_popup_editAlreadyExists);
                            searchLayout.show();
                        } else if (friendsIds.size() < 9)
                        {
                            Log.w("ListPeople", "Adicionei 1 amigo : " + name);

                            // A null colour takes the first free colour from the pool, which
                            // still has one while fewer than nine friends hold colours.
                            addNewFriend(userId, name, null, Integer.parseInt(online));
                            isModified = true;
                            searchLayout.dismiss();
                        } else
                        {
                            showErrorFriends();
                        }
                        // Takes the new friend out of the people group so the same id does not
                        // show in both groups.
                        if (peopleIds.contains(userId) && friendsIds.contains(userId))
                        {
                            peopleIds.remove(userId);
                        }
                        // Runs after every non-null result, including the error branches, where
                        // the lists have not changed.
                        listAdapter.notifyDataSetChanged();
                    } catch (JSONException e)
                    {
                        db.closeDB();
                        e.printStackTrace();
                    }
                }
                db.closeDB();
            }

            // Any back-office failure shows a dialog whose OK button closes the whole screen.
            protected void getError()
            {
                Log.w("ListPeople", "BackOfficeRequest - getError ******** ");
                showErrorDialog();
            }

            protected void getANew(ItemNew pickedNew)
            {
            }

            protected void getMyNews(JSONArray jsonNews)
            {
            }
        };

        // The first token must load friends. searchNewFriend switches this to false later.
        isGetFriends = true;
        // A missing or zero stored user id is treated as not registered, and no network request is
        // made.
        if (preferences.getInt("MYUSERID", 0) == 0)
        {
            showErrorNotRegister();
        } else
        {
            BO.getToken();
        }
        // Adding child data

        listDataChild.put(listDataHeader.get(0), friendsIds);
        // Registers the live lists, so callbacks that fill them later show up without another put.
        listDataChild.put(listDataHeader.get(1), peopleIds);
    }

    /**
     * Tells the user the nine-friend limit was reached. OK also dismisses the wait dialog when one
     * is showing.
     */
    private void showErrorFriends()
    {
        final Dialog errorFriends = new Dialog(this);

        errorFriends.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorFriends.setContentView(R.layout.newfriendserror);
        final Button okButton = (Button) errorFriends.findViewById(R.id.error_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                // A progress dialog may still be showing from onCreate or onBackPressed, so it is
                // closed here too.
                if (progress != null)
                {
                    progress.dismiss();
                }
                errorFriends.dismiss();
            }
        });
        errorFriends.show();

    }

    /**
     * Error dialog for failed requests. Unlike showErrorFriends, its OK button also finishes the
     * activity.
     */
    private void showErrorDialog()
    {
        final Dialog errorLayout = new Dialog(this);
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.errordialog);
        errorLayout.setCancelable(true);
        final Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                if (progress != null)
                {
                    progress.dismiss();
                }
                // Finishing happens before the dismiss, so leaving the screen does not depend on
                // the dialog closing first.
                finish();
                errorLayout.dismiss();
            }
        });
        errorLayout.show();
    }

    /**
     * Shown when the user is not registered. It cannot be cancelled, so OK, which finishes the
     * activity, is the only way out.
     */
    private void showErrorNotRegister()
    {
        final Dialog errorLayout = new Dialog(this);
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.errordialognotregister);
        errorLayout.setCancelable(false);
        final Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                if (progress != null)
                {
                    progress.dismiss();
                }
                finish();
                errorLayout.dismiss();
            }
        });
        errorLayout.show();
    }

    /**
     * A new search dialog is built on each button press. Its EditText and error view go into
     * fields that searchNewFriend and getUserByEmail use later.
     */
    private void showFriendsDialog()
    {
        searchLayout = new Dialog(this);

        searchLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchLayout.setContentView(R.layout.searchfriends);
        searchLayout.setCancelable(true);
        editEmail = (EditText) searchLayout.findViewById(R.id.lp_popup_searchName);
        // Starts out however the layout defines it. The search paths make it visible when they set
        // an error text.
        popupError = (TextView) searchLayout.findViewById(R.id.lp_popup_error);

        Button okButton = (Button) searchLayout.findViewById(R.id.form_ok);
        // associating listener to button ok
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                searchNewFriend();
            }
        });
        Button cancelButton = (Button) searchLayout.findViewById(R.id.form_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                searchLayout.dismiss();
            }
        });
        searchLayout.show();
    }

    /**
     * Validates the typed text, then starts a token request that onTokenResponse will turn into an
     * email lookup.
     */
    private void searchNewFriend()
    {
        searchEmail = checkEditTitle(editEmail);
        Log.w("ListPeople", "Email: " + searchEmail);
        if (searchEmail != null)
        {
            // Must be set before getToken, since onTokenResponse reads the flag once the token
            // arrives.
            isGetFriends = false;
            BO.getToken();
        } else
        {
            // Empty or all-space input never reaches the server. The dialog just shows an error.
            popupError.setVisibility(View.VISIBLE);
            popupError.setText(R.string.lp_popup_editError);
            searchLayout.show();
        }

    }

    /**
     * Returns the typed text with trailing spaces removed, or null when it is empty or only
     * spaces.
     */
    private String checkEditTitle(EditText editText)
    {
        String searchEmail = null;
        if (editText.getText() != null)
        {
            searchEmail = editText.getText().toString();
            if (searchEmail != null)
            {
                // String.split drops trailing empty strings, so "   " gives an empty array and "a
                // b " gives ["a", "b"].
                String[] splitedSearch = searchEmail.split(" ");
                if (!searchEmail.equals("") && splitedSearch.length > 0)
                {
                    // The rejoin below keeps leading and inner spaces: " a  b " splits to ["",
                    // "a", "", "b"] and comes back as " a  b".
                    if (searchEmail.contains(" "))
                    {
                        String temp = "";
                        int i;
                        // Appends every piece but the last with a following space. For ["a", "b"]
                        // this gives "a " and then "a b".
                        for (i = 0; i < splitedSearch.length - 1; i++)
                        {
                            temp += splitedSearch[i] + " ";
                        }
                        searchEmail = temp + splitedSearch[i];
                    }
                } else
                {
                    // Reached for "" or any all-space text, because their split array has length
                    // zero.
                    searchEmail = null;
                }
            }
        }
        return searchEmail;
    }

    /**
     * Adds an id to the end of the friends group and records its name, online flag and colour. It
     * does not check the nine-friend limit or remove the id from peopleIds; callers do both.
     */
    private void addNewFriend(String id, String name, String color, int online)
    {
        // Appended, so a newly added friend shows at the bottom of group 0.
        friendsIds.add(id);
        friendsNamesById.put(id, name);
        friendsOnlineById.put(id, online);
        // null means no colour was chosen, so the friend takes the oldest free colour in the pool.
        if (color == null)
        {
            // Takes the head of the pool. After a fresh load of two friends holding YELLOW and
            // RED, for example, the next friend gets ORANGE.
            friendsColorsById.put(id, colores.remove(0));
        } else
        {
            friendsColorsById.put(id, color);
        }
        Log.w("ListPeople", "name = " + id + " color = " + color);
    }
}
