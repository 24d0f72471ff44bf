/*
 * Lists nearby users and geolocated rooms grouped into distance bands, and lets a subscribed user
 * start a private conversation or enter a room from that list. When the views are ready it
 * requests location permissions, starts location polling, prompts about disabled providers or a
 * refused location preference, checks the subscription and starts a background fetch. The fetch
 * callback splits the returned geolocations into users and rooms, keys each by distance from the
 * stored own position, fills a sectioned adapter, and hands control back to the UI thread to show
 * the list. Item clicks stay blocked until the subscription check or the subscription screen
 * grants access.
 */
package net.ralnera.vivo_chat.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.GeoObjectsAdapter;
import net.ralnera.vivo_chat.adapters.GeoObjectsAdapter_;
import net.ralnera.vivo_chat.adapters.SeparatedListAdapter;
import net.ralnera.vivo_chat.adapters.models.GeoObject;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.models.GeoLocation;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.GeoUserAccount;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.models.Subscription;
import net.ralnera.vivo_chat.services.ChatManager;
import net.ralnera.vivo_chat.services.CommandCallBackListener;
import net.ralnera.vivo_chat.services.GeoLocationManager;
import net.ralnera.vivo_chat.services.GeoLocationManagerImpl;
import net.ralnera.vivo_chat.services.IrisChatManager;
import net.ralnera.vivo_chat.services.MessageCallBackListener;
import net.ralnera.vivo_chat.services.PermissionManager;
import net.ralnera.vivo_chat.services.SubscriptionManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.limeprotocol.Command;
import org.limeprotocol.DocumentCollection;
import org.limeprotocol.Message;

@SuppressWarnings("ResourceType")
@EActivity(R.layout.activity_nearby_people)
public class NearbyPeopleActivity extends BaseActivity implements
        MessageCallBackListener,
        SubscriptionManager.SubscriptionManagerListener {

    private static final String TAG = NearbyPeopleActivity.class.getSimpleName();
    /**
     * Category passed to RoomActivity for every room opened from this list.
     */
    private static final int GEO_ROOM_CATEGORY_ID = 1;
    /**
     * Node name that marks a returned geolocation as a room; its instance holds the room id and
     * name.
     */
    private static final String GEO_ROOM_TAG = "geoRoom";
    /**
     * Node name that marks a returned geolocation as a user; its instance holds the username.
     */
    private static final String NO_ROOM_TAG = "noRoom";
    /**
     * Band boundaries in meters, read in consecutive pairs: [0, 5000), [5000, 15000) and [15000,
     * 50000). Entries 50000 m or farther fall in no band and are not listed.
     */
    private static double[] distanceSections = {0, 5000, 15000, 50000};


    @Bean(GeoLocationManagerImpl.class)
    GeoLocationManager geoLocationManager;

    @Pref
    ChatPreferences_ preferences;

    @ViewById(R.id.container_frame)
    View containerFrame;

    @ViewById(R.id.loading_frame)
    View loadingFrame;

    @Bean
    SubscriptionManager subscriptionManager;

    @ViewById(R.id.list_view)
    ListView listView;

    @ViewById(R.id.userCount)
    TextView userCountTextView;

    @ViewById(R.id.userText)
    TextView userTextView;

    SeparatedListAdapter adapter;

    @Bean
    ChatManager chatManager;

    @Bean
    IrisChatManager irisChatManager;

    /**
     * Other users found by the fetch, each with its distance, added in processUsersLocations and
     * handed to CreateGeoRoomActivity; it stays empty until the fetch callback has run.
     */
    ArrayList<GeoUserAccount> usersFetched = new ArrayList<>();
    /**
     * Number of other users found at any distance, rooms excluded, shown in the count label.
     */
    private int geoObjectsCount;
    /**
     * Gate for list clicks; it is set only by a subscription that is available to talk or by an OK
     * result from the subscription screen.
     */
    private boolean canInvitePeople = false;

    @Bean
    PermissionManager permissionManager;


    @Click(R.id.create_room_btn)
    void creatRoom() {
        // Passes whatever users have been fetched so far, then finishes this activity so it is
        // removed from the back stack.
        CreateGeoRoomActivity_.intent(this)
                .usersFetched(usersFetched)
                .themeId(themeId)
                .start();
        finish();
    }

    /**
     * Straight-line distance in meters from Location.distanceTo, widened from float; the provider
     * names are only labels.
     */
    private static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        Location locationA = new Location("point A");
        locationA.setLatitude(lat1);
        locationA.setLongitude(lng1);

        Location locationB = new Location("point B");
        locationB.setLatitude(lat2);
        locationB.setLongitude(lng2);

        return locationA.distanceTo(locationB);

    }

    /**
     * Builds a band label in whole kilometers. The cast applies to the meters before integer
     * division, so 15000 becomes 15 and 4999 becomes 4. A band starting at 0 uses the until text
     * with only the upper bound, for example until plus " 5" plus the km text; other bands use the
     * between text with both bounds joined by " e ", for example " 5 e 15".
     */
    private String getDistanceString(double from, double to) {
        int fromInKm = (int) from / 1000;
        int toInKm = (int) to / 1000;
        String kmDistance = " " + getString(R.string.km_distance);

        String distanceString;
        if (from == 0) {
            distanceString = getString(R.string.until) + " " + toInKm + kmDistance;
        } else {
            distanceString = getString(R.string.between) + " " + fromInKm + " e " + toInKm + kmDistance;
        }
        return distanceString;
    }

    /**
     * Checks the GPS and network providers and, when neither is enabled, asks the user to turn
     * location on. Both answers close this screen, and yes also records location consent and opens
     * the system location settings.
     */
    void checkLocationStatus() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        if (lm != null) {
            // A provider that cannot be queried counts as disabled
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                gps_enabled = false;
            }
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                network_enabled = false;
            }

            if (!gps_enabled && !network_enabled) {//If both are not enabled show the error
                final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getResources().getString(R.string.geolocation_room_enble_location_confirmation_title));
                dialog.setMessage(getResources().getString(R.string.geolocation_room_enble_location_confirmation_message));
                dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // This activity is already finishing when the settings screen starts, so
                        // it is not there to return to.
                        NearbyPeopleActivity.this.finish();
                        preferences.canUseUserLocation().put(true);
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        NearbyPeopleActivity.this.finish();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Order matters here: permissions are requested first, the loading frame is shown before any
     * fetch, and the sectioned adapter is created before beginFetchPeopleNearby, because
     * createAdapter adds sections to it from the background callback.
     */
    @AfterViews
    void init() {
        marshmallow();
        // From Android 6 on, polling starts only if fine location is already granted, and
        // otherwise a dialog explains the denial. Earlier versions poll without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionManager.checkPermission(this, PermissionManager.PermissionType.ACCESS_FINE_LOCATION)) {
                geoLocationManager.setPolling();
            } else {
                alertDialogGPSPermissionDenied();
            }
        } else {
            geoLocationManager.setPolling();
        }

        containerFrame.setVisibility(View.INVISIBLE);
        loadingFrame.setVisibility(View.VISIBLE);
        checkLocationStatus();

        // Separate from provider state, a stored refusal of location use triggers its own yes/no
        // prompt.
        if (!preferences.canUseUserLocation().get())
            showLocationPreferencesAlert();

        // The result arrives in endGetSubscription, which either unlocks clicks or opens the
        // subscription screen.
        subscriptionManager.getSubscriptionFromCacheOrFetchAsync(this);

        adapter = new SeparatedListAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @UiThread
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A click before the subscription is confirmed only shows a toast.
                if (canInvitePeople) {
                    // The position indexes the combined sectioned list and the item is cast to
                    // GeoObject; a null item is ignored.
                    GeoObject geoObject = (GeoObject) adapter.getItem(position);
                    if (geoObject != null) {
                        switch (geoObject.getType()) {
                            case USER:
                                String userName = geoObject.getObjectName();

                                // The request is sent asynchronously with this activity as message
                                // listener, so a send failure surfaces through
                                // processMessageFailure. The conversation screen is opened as not
                                // yet accepted, and this screen stays open.
                                irisChatManager.requestP2PConversationAsync(userName, NearbyPeopleActivity.this);

                                P2PRoomActivity_.intent(NearbyPeopleActivity.this)
                                        .themeId(themeId)
                                        .flags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .alreadyAccepted(false)
                                        .peerUsername(userName)
                                        .start();
                                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.INVITE_P2P_TALK);
                                break;
                            case ROOM:
                                int roomId = geoObject.getObjectId();
                                // Rooms open under the fixed geo category, and this screen then
                                // closes.
                                RoomActivity_.intent(NearbyPeopleActivity.this)
                                        .roomId(roomId)
                                        .categoryId(GEO_ROOM_CATEGORY_ID)
                                        .themeId(themeId)
                                        .start();
                                finish();
                                break;
                        }
                    }
                } else {
                    displayToast(R.string.processing_subscription);
                }
            }
        });
        beginFetchPeopleNearby();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackPageView("Categoria_Geo");
    }

    /**
     * Runs on the UI thread. A missing subscription, or one not available to talk, sends the user
     * to the subscription screen, whose result comes back in onSubscribeResult.
     */
    @Override
    @UiThread
    public void endGetSubscription(
            Subscription subscription,
            boolean userCanHaveTrial, Exception exception) {
        if (subscription != null && subscription.isAvaibleToTalk()) {
            canInvitePeople = true;
        } else {
            SubscriptionActivity_.intent(this).startForResult(SubscriptionActivity.SUBSCRIBE_REQUEST_CODE);
        }
    }

    /**
     * OK unlocks list clicks. Cancel only warns that interaction is not possible and leaves clicks
     * locked, and any other result code changes nothing.
     */
    @OnActivityResult(SubscriptionActivity.SUBSCRIBE_REQUEST_CODE)
    void onSubscribeResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            canInvitePeople = true;
        } else if (resultCode == RESULT_CANCELED) {
            displayToast(R.string.unsubscribe_user_cannot_interact_in_the_room);
        }
    }

    /**
     * Runs off the UI thread. The response callback parses the collection, builds both distance
     * maps, fills the adapter and then calls endFetchPeopleNearby with null. A command failure, or
     * an exception thrown while issuing the request, ends the fetch with that exception instead.
     */
    @Background
    void beginFetchPeopleNearby() {
        try {
            irisChatManager.fetchPeopleNearby(new CommandCallBackListener() {
                @Override
                public void processCommandResponse(Command request, Command response) {
                    if(response.getResource()!=null){
                        Log.e("Nearby Response"," resource : "+response.getResource().toString() + "From: " + response.getFrom());
                    }

                    // copyOf sizes the array to the items received and stores them as GeoLocation.
                    DocumentCollection collection = (DocumentCollection) response.getResource();
                    // An item that is not a GeoLocation makes copyOf throw ArrayStoreException.
                    GeoLocation[] locations = Arrays
                            .copyOf(collection.getItems(),
                                    collection.getItems().length,
                                    GeoLocation[].class);

                    NavigableMap<Double, Account> userLocations = processUsersLocations(locations);
                    NavigableMap<Double, Room> roomLocations = processRoomsLocations(locations);

                    // Counts every other user, including those beyond the last band that the list
                    // omits, and no rooms.
                    geoObjectsCount = userLocations.size();
                    createAdapter(userLocations, roomLocations);
                    endFetchPeopleNearby(null);
                }

                @Override
                public void processCommandFailure(Command request, Exception exception) {
                    endFetchPeopleNearby(exception);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed fetching people nearby", e);
            endFetchPeopleNearby(e);
        }
    }

    /**
     * Always reveals the content frame. On success it attaches the adapter filled by createAdapter
     * and shows the user count with a plural-aware label; on failure it shows a toast and closes
     * the screen.
     */
    @UiThread
    void endFetchPeopleNearby(Exception exception) {
        containerFrame.setVisibility(View.VISIBLE);
        loadingFrame.setVisibility(View.INVISIBLE);
        if (exception == null) {
            listView.setAdapter(adapter);
            userCountTextView.setText(Integer.toString(geoObjectsCount));
            String userText = getResources().getQuantityString(R.plurals.people, geoObjectsCount);
            userTextView.setText(userText);
        } else {
            displayToast(R.string.can_not_list_users_near);
            finish();
        }
    }

    /**
     * Reached when the P2P request sent on a user click fails; only a toast is shown.
     */
    @Override
    @UiThread
    public void processMessageFailure(Message request, Exception exception) {
        displayToast(R.string.invite_to_chat_geolocation_error);
    }

    @Override
    public void processMessageSent(Message message) {
    }

    /**
     * Keeps entries whose node name is the user marker, skips the own username, and keys each
     * account by its distance from the own coordinates, which are parsed from string preferences.
     * The map sorts by distance, and two users at exactly the same distance leave only the later
     * one in the map, while usersFetched keeps both. Example: a user about 3 km away gets a key
     * near 3000.0 and lands in the first band.
     */
    NavigableMap<Double, Account> processUsersLocations(GeoLocation[] locations) {
        double myLatitude = Double.parseDouble(preferences.latitudeUserLocation().get());
        double myLongitude = Double.parseDouble(preferences.longitudeUserLocation().get());
        String myUsername = preferences.userName().get();
        NavigableMap<Double, Account> usersGeolocations = new ConcurrentSkipListMap<>();
        for (GeoLocation location : locations) {
            GeoUserAccount geoUserAccount = new GeoUserAccount();
            if (location.getNode().getName().equals(NO_ROOM_TAG)) {
                String userName = location.getNode().getInstance();
                if (!userName.equals(myUsername)) {
                    Double distance = getDistance(myLatitude,
                            myLongitude,
                            location.getLatitude(),
                            location.getLongitude());

                    usersGeolocations.put(distance, new Account(userName));

                    geoUserAccount.setAccount(new Account(userName));
                    geoUserAccount.setDistance(distance);

                    usersFetched.add(geoUserAccount);
                }
            }
        }
        return usersGeolocations;
    }

    private NavigableMap<Double, Room> processRoomsLocations(GeoLocation[] locations) {
        double myLatitude = Double.parseDouble(preferences.latitudeUserLocation().get());
        double myLongitude = Double.parseDouble(preferences.longitudeUserLocation().get());

        NavigableMap<Double, Room> roomsLocations = new ConcurrentSkipListMap<>();
        for (GeoLocation location : locations) {
            if (location.getNode().getName().equals(GEO_ROOM_TAG)) {
                try {
                    // The instance is split on '#'. The first part must parse as the integer id
                    // and the second part is the name, so "7#Plaza" gives id 7 and name Plaza. A
                    // missing part or a non-numeric id throws, and that room is logged and
                    // skipped.
                    String[] roomData = location.getNode().getInstance().split("#");
                    int roomId = Integer.parseInt(roomData[0]);
                    String roomName = roomData[1];

                    Double distance = getDistance(myLatitude,
                            myLongitude,
                            location.getLatitude(),
                            location.getLongitude());

                    Room room = new Room();
                    room.setIdRoom(roomId);
                    room.setName(roomName);

                    // Keyed by distance like users, so of two rooms at an identical distance only
                    // the later one is kept.
                    roomsLocations.put(distance, room);
                } catch (Exception e) {
                    Log.e(TAG, "Error on process geo location room: " + location.toString(), e);
                }
            }
        }
        return roomsLocations;
    }

    /**
     * For each consecutive pair of boundaries, takes the users and rooms whose distance is at
     * least the lower bound and below the upper bound, and adds a section only when either set is
     * non-empty. Within a section users come first, then rooms, each sorted by distance. Example:
     * users at 1200 m and 7000 m and a room at 9000 m give a 0–5 km section with one user, and a
     * 5–15 km section with one user followed by the room.
     */
    void createAdapter(NavigableMap<Double, Account> usersLocation, NavigableMap<Double, Room> roomsLocation) {
        for (int i = 1; i < distanceSections.length; i++) {

            // Users within this distance section
            SortedMap<Double, Account> usersSorted = usersLocation.subMap(distanceSections[i - 1], distanceSections[i]);

            // Rooms within this distance section
            SortedMap<Double, Room> roomsSorted = roomsLocation.subMap(distanceSections[i - 1], distanceSections[i]);

            if (!usersSorted.isEmpty() || !roomsSorted.isEmpty()) {
                // Add users to the section list
                List<GeoObject> geoObjectList = GeoObject.convertAccountToGeoObject(new ArrayList<>(usersSorted.values()));

                // Add rooms to the section list
                geoObjectList.addAll(GeoObject.convertRoomToGeoObject(new ArrayList<>(roomsSorted.values())));

                // Each section gets its own adapter instance holding that section's object list.
                GeoObjectsAdapter geoObjectsAdapter = GeoObjectsAdapter_.getInstance_(this);
                geoObjectsAdapter.setGeoObjects(geoObjectList);

                adapter.addSection(getDistanceString(distanceSections[i - 1], distanceSections[i]), geoObjectsAdapter);
            }
        }
    }

    /**
     * Asks for consent to use the user's location. Yes records consent and starts polling while
     * staying on this screen; no closes the screen.
     */
    void showLocationPreferencesAlert() {
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.geolocation_room_enble_location_confirmation_title)
                .setMessage(R.string.geolocation_room_enble_location_confirmation_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.ENABLE_LOCATION_ON_GEO_CATEGORY);
                        preferences.canUseUserLocation().put(true);
                        geoLocationManager.setPolling();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.KEEP_UNABLE_LOCATION_ON_GEO_CATEGORY);
                        dialog.cancel();
                        finish();
                    }
                })
                .create();
        confirmationDialog.show();
    }

    // Create permission request to be made by the user
    public void marshmallow() {

        // Only on Android 6 and later: requests phone state and fine location together, using a
        // newly created PermissionManager rather than the injected one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager permissionManager = new PermissionManager();
            List<PermissionManager.PermissionType> permissions = new ArrayList<>();
            permissions.add(PermissionManager.PermissionType.READ_PHONE_STATE);
            permissions.add(PermissionManager.PermissionType.ACCESS_FINE_LOCATION);
            permissionManager.requestMultiplePermissionsNearbyPeopleActivity(permissions, this);

        }
    }

    /**
     * Explains that fine location was refused. The preferences button opens this app's system
     * details page, and OK closes the screen only if the permission is still missing when it is
     * pressed.
     */
    @UiThread
    public void alertDialogGPSPermissionDenied() {
        int message = R.string.access_fine_location_permission_denied;
        int title = R.string.access_fine_location_permission__title;


        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this);
        permissionDialog.setTitle(title);
        permissionDialog.setMessage(message);
        permissionDialog.setPositiveButton(R.string.menu_item_preferences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(myAppSettings, 0);
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.CONFIG_SCREEN_ADJUST_PERMISSION);
            }
        });
        permissionDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!permissionManager.checkPermission(NearbyPeopleActivity.this,
                        PermissionManager.PermissionType.ACCESS_FINE_LOCATION)) {
                    finishActivity();
                }
            }
        });
        permissionDialog.show();
    }

    @UiThread
    public void finishActivity() {
        finish();
    }

    /**
     * Checks only the GPS provider, unlike checkLocationStatus, which also accepts network
     * location.
     */
    public boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
