/*
 * Lists the personal rooms of one category in two sections, the rooms the signed-in account owns
 * and a paged list of all rooms, plus a search mode. Each onResume starts a background fetch of
 * every room. Its UI-thread completion either leaves the screen on failure or splits the result
 * and builds the adapters in buildListView. The full list stays in allRooms, and skipNumber tracks
 * how far the paged section has been filled, 30 rooms at a time, through the load-more button.
 * Typing in the search box swaps the sectioned list for a separate list of name-prefix matches,
 * and choosing any room opens it in RoomActivity.
 */
package net.ralnera.vivo_chat.activities;

import android.app.SearchManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.PersonalRoomAdapter;
import net.ralnera.vivo_chat.adapters.RoomAdapter;
import net.ralnera.vivo_chat.adapters.SeparatedListAdapter;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.ChatClient;
import net.ralnera.vivo_chat.models.Category;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.services.PermissionManager;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;
import net.ralnera.vivo_chat.utils.ThemeHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.web.client.ResourceAccessException;

/**
 * Acts as the room adapter's listener and as the search box's query listener.
 */
@EActivity(R.layout.activity_personal_room_list)
public class PersonalRoomListActivity extends BaseActivity implements RoomAdapter.RoomAdapterListener, SearchView.OnQueryTextListener {
    private static final String TAG = PersonalRoomListActivity.class.getSimpleName();

    @ViewById(R.id.btn_create_personal_room)
    Button createRoom;

    @ViewById(R.id.personal_room_list)
    ListView listView;

    @ViewById(R.id.all_personal_room_list)
    ListView allRoomsListView;

    /**
     * Arrives as an intent extra and is kept across recreation; init reads its name and the click
     * handlers read its ids, so the starting intent must carry it.
     */
    @InstanceState
    @Extra
    Category category;

    /**
     * Holds the titled sections; it is created once in init, and buildListView adds sections to
     * it.
     */
    SeparatedListAdapter adapter;

    PersonalRoomAdapter myRoomsAdapter;

    PersonalRoomAdapter othersRoomsAdapter;

    PersonalRoomAdapter allRoomsAdapter;

    @RestService
    ChatClient chatClient;

    /**
     * Read in init and compared with each room's owner id in fillMyRooms, so it must be set before
     * the first fetch completes.
     */
    private int idAccountOwner;

    /**
     * The complete fetch result; othersRooms is a subList view over its first rooms, and load-more
     * pages slice further views from it.
     */
    private List<Room> allRooms;

    private List<Room> myRooms;

    private List<Room> othersRooms;

    @ViewById(R.id.btn_load_more_personal_room)
    Button loadMoreRooms;

    @ViewById(R.id.progressWheel)
    View loadingView;

    @Pref
    ChatPreferences_ preferences;

    @Bean(SessionManagerImpl.class)
    SessionManager sessionManager;

    @Bean
    ThemeHelper themeHelper;

    /**
     * Start index of the next page to append; endGetRooms takes the first page of 30 and resets
     * this to 30.
     */
    private int skipNumber = 30;

    @AfterViews
    void init() {
        AnalyticsHelper.trackCategoryView(category);
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        allRoomsListView.setVisibility(View.GONE);

        super.onPostResume();
        marshmallow();
        AnalyticsHelper.trackPageView("Listagem_Salas_Pessoais");
        idAccountOwner = preferences.accountId().get();

        adapter = new SeparatedListAdapter(this);

        setTitle(category.name);
    }

    @Background
    void beginGetRooms() {
        try {
            chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionManager.getSessionId().toString());
            allRooms = chatClient.getAllRoomsByIdCategory(1, 2000);
            myRooms = fillMyRooms(allRooms);

            endGetRooms(null);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to get rooms", ex);
            endGetRooms(ex);
        }
    }

    @UiThread
    void endGetRooms(Exception exception) {
        if (exception != null) {
            if (exception instanceof ResourceAccessException) {
                finish();
                NoConnectionActivity_.intent(PersonalRoomListActivity.this).start();
                Log.e(TAG, getString(R.string.session_unknown_error));
            } else {
                displayToast(R.string.room_list_generic_error);
                finish();
            }
            return;
        }

        loadingView.setVisibility(View.GONE);

        // Shows at most the first 30 rooms; with 12 rooms the section holds all 12.
        othersRooms = allRooms.subList(0, Math.min(30, allRooms.size()));
        skipNumber = 30;

        buildListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_personal_room_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search_room);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            String placeholder = getString(R.string.search_view_personal_room_place_holder);

            searchView.setQueryHint(placeholder);

            ImageView v = (ImageView) searchView.findViewById(R.id.search_button);

            Drawable searchDrawable = themeHelper.getDrawableByAttr(R.attr.searchButton);

            v.setImageDrawable(searchDrawable);
            ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.ic_search_close_white);

            ImageView searchMagView = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            searchMagView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
            textView.setHintTextColor(Color.LTGRAY);
            textView.setTextColor(Color.WHITE);

            // Uses reflection on a private TextView field; any failure, such as the field not
            // existing, is ignored and the default cursor stays.
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(textView, 0); //This sets the cursor resource ID to 0 (@null), so the cursor takes the text color
            } catch (Exception e) {
            }

            searchView.setOnQueryTextListener(this);

            // Only records an analytics event when the search box is opened.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SEARCH_CATEGORY);
                }
            });
        }

        return true;
    }

    @Override
    public void userSelectedRoom(Room room) {
        RoomActivity_.intent(PersonalRoomListActivity.this)
                .roomId(room.idRoom)
                .categoryId(category.idCategory)
                .classificationId(category.idClassification)
                .themeId(themeId)
                .start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        beginGetRooms();
    }

    /**
     * Builds three adapters from the current lists, adds only the non-empty sections to the shared
     * sectioned adapter, and attaches the click and scroll handlers; the all-rooms list stays
     * hidden until a search.
     */
    public void buildListView() {
        myRoomsAdapter = new PersonalRoomAdapter(this, preferences.accountId().get());
        myRoomsAdapter.addRooms(myRooms);

        othersRoomsAdapter = new PersonalRoomAdapter(this, preferences.accountId().get());
        othersRoomsAdapter.addRooms(othersRooms);

        allRoomsAdapter = new PersonalRoomAdapter(this, preferences.accountId().get());
        allRoomsAdapter.addRooms(allRooms);

        if (!myRoomsAdapter.isEmpty()) {
            adapter.addSection("Salas criadas por voc\u00ea", myRoomsAdapter);
        }

        if (!othersRoomsAdapter.isEmpty()) {
            adapter.addSection("Todas as Salas", othersRoomsAdapter);
        }

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the load-more button only when the last visible position is within three
                // of the adapter count: with 40 items, positions 37 to 40 show it and 36 hides it.
                if (adapter.getCount() != listView.getLastVisiblePosition()
                        && adapter.getCount() - 1 != listView.getLastVisiblePosition()
                        && adapter.getCount() - 2 != listView.getLastVisiblePosition()
                        && adapter.getCount() - 3 != listView.getLastVisiblePosition()) {

                    loadMoreRooms.setVisibility(View.GONE);
                } else {
                    loadMoreRooms.setVisibility(View.VISIBLE);
                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @UiThread
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions come from the sectioned adapter, so the item is read from it and not
                // from either section adapter.
                Room selectedRoom = (Room) adapter.getItem(position);

                RoomActivity_.intent(PersonalRoomListActivity.this)
                        .roomId(selectedRoom.idRoom)
                        .categoryId(selectedRoom.idCategory)
                        .themeId(themeId)
                        .start();
            }
        });

       // The search results list; onQueryTextChange replaces its adapter with each query.
       allRoomsListView.setAdapter(allRoomsAdapter);
        allRoomsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @UiThread
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Room selectedRoom = allRoomsAdapter.getItem(position);

                RoomActivity_.intent(PersonalRoomListActivity.this)
                        .roomId(selectedRoom.idRoom)
                        .categoryId(selectedRoom.idCategory)
                        .themeId(themeId)
                        .start();
            }
        });

        listView.setVisibility(View.VISIBLE);
    }


    @Click(R.id.btn_create_personal_room)
    public void createRoom() {
        CreatePersonalRoomActivity_.intent(this)
                .themeId(themeId).start();
        finish();
    }

    @Background
    @Click(R.id.btn_load_more_personal_room)
    public void loadMoreRooms() {
        if (loadingView.getVisibility() != View.VISIBLE) {
            showLoading();
            int end = Math.min(this.skipNumber + 30, allRooms.size());
            int start = Math.min(this.skipNumber, end);
            List<Room> moreRooms = allRooms.subList(start, end);
            updateRoomList(moreRooms);
            hideLoading();
            // Advanced after the slice is handed off, so the next tap continues where this page
            // ended.
            this.skipNumber = this.skipNumber + 30;
        }
    }


    @UiThread
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @UiThread
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @UiThread
    public void updateRoomList(List<Room> moreRooms) {
        loadMoreRooms.setVisibility(View.GONE);
        othersRoomsAdapter.addAll(moreRooms);
        othersRoomsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        allRoomsAdapter = new PersonalRoomAdapter(this, preferences.accountId().get());

        if(s.isEmpty()) {
            listView.setVisibility(View.VISIBLE);
            allRoomsListView.setVisibility(View.GONE);
            allRoomsAdapter.getFilter().filter(s);
        } else if(null != allRooms) {
            for (Room room : allRooms) {
                if(room.name.toUpperCase().startsWith(s.toUpperCase())) {
                 allRoomsAdapter.add(room);
                }
            }
            allRoomsListView.setAdapter(allRoomsAdapter);
            allRoomsAdapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            allRoomsListView.setVisibility(View.VISIBLE);
        }

        return true;
    }


    /**
     * Keeps, in fetch order, the rooms whose owner id equals the signed-in account's; an empty
     * input gives an empty list.
     */
    private List<Room> fillMyRooms(List<Room> allRooms) {
        List<Room> myRooms = new ArrayList<>();
        for (Room room : allRooms) {
            if (room.idAccountOwner == idAccountOwner) {
                myRooms.add(room);
            }
        }

        return myRooms;
    }

    /**
     * Only on API 23 and above: if any of the audio, storage-read or storage-write permissions is
     * missing, all three are requested together.
     */
    public void marshmallow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager permissionManager = new PermissionManager();
            if (!permissionManager.checkPermission(this, PermissionManager.PermissionType.RECORD_AUDIO) ||
                    !permissionManager.checkPermission(this, PermissionManager.PermissionType.READ_EXTERNAL_STORAGE) ||
                    !permissionManager.checkPermission(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                List<PermissionManager.PermissionType> permissions = new ArrayList<>();
                permissions.add(PermissionManager.PermissionType.RECORD_AUDIO);
                permissions.add(PermissionManager.PermissionType.READ_EXTERNAL_STORAGE);
                permissions.add(PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
                permissionManager.requestMultiplePermissionsDialog(permissions, this);
            }

        }
    }
}
