/*
 * Lets the user create a geolocated chat room and invite nearby users within a chosen radius. The
 * users passed in are indexed by distance in init; createRoom enforces a ten-minute gap between
 * creations and cleans the name, then createGeoRoomAsync calls the server off the UI thread and
 * hands the outcome to endCreateGeoRoom. On success it opens the new room, sends invites to users
 * closer than the selected radius, records the creation time in preferences and closes. Errors
 * restore the form with a message chosen by HTTP status.
 */
package net.ralnera.vivo_chat.activities;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.models.GeoRoomConversation;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.GeoUserAccount;
import net.ralnera.vivo_chat.services.ChatManager;
import net.ralnera.vivo_chat.services.IrisChatManager;
import net.ralnera.vivo_chat.services.MessageCallBackListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.limeprotocol.Message;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

@EActivity(R.layout.activity_create_geo_room)
public class CreateGeoRoomActivity extends BaseActivity implements MessageCallBackListener{

    private static final String TAG = CreateGeoRoomActivity.class.getSimpleName();

    /**
     * A cleaned room name must have 4 to 19 characters; longer names are cut to 19 before the
     * minimum is checked.
     */
    private static final int ROOM_NAME_MIN_LENGHT = 4;
    private static final int ROOM_NAME_MAX_LENGHT = 19;

    @Bean
    ChatManager chatManager;

    @Bean
    IrisChatManager irisChatManager;

    @Pref
    ChatPreferences_ preferences;

    @ViewById(R.id.create_geo_room)
    Button createRoom;

    @ViewById(R.id.send_invites_instruction)
    TextView distanceInstructions;

    @ViewById(R.id.create_geo_room_instructions)
    TextView instructions;

    @ViewById(R.id.geo_rooms_name)
    EditText geoRoomName;

    @ViewById(R.id.create_geo_room_loading)
    ProgressBar loadingNewRoom;

    @ViewById(R.id.select_geo_room_distance)
    Spinner selectGeoRoomDistance;

    @Extra
    ArrayList<GeoUserAccount> usersFetched;

    int distancePosition;
    /**
     * Labels shown in the radius spinner; setInviteList matches on these exact strings, so the two
     * must change together.
     */
    String distances[] = {"5 Km", "15 Km", "50 Km"};

    public String roomsName;
    public String distance;
    /**
     * Accounts keyed by distance and kept sorted, so a radius maps to a head range of keys.
     */
    NavigableMap<Double, Account> usersSelected;

    @AfterViews
    public void init() {

        ArrayAdapter<String> aa = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,distances);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectGeoRoomDistance.setAdapter(aa);
        selectGeoRoomDistance.setOnItemSelectedListener(new GeoDistanceOnItemSelectedListener());

        AnalyticsHelper.trackPageView("Criar_Sala_GEO");

        //fill map with user accounts, to get nearer/farer users
        usersSelected = new ConcurrentSkipListMap<>();
        // Two users at exactly the same distance share one key, so the later put replaces the
        // earlier account.
        for (GeoUserAccount userAccount : usersFetched) {
            usersSelected.put(userAccount.getDistance(), userAccount.getAccount());
        }
    }

    @Click(R.id.create_geo_room)
    public void createRoom() {

        if (checkPermitedTimeSpace()){
            //Room name, which will be displayed as title and in the use invite
            String roomName = geoRoomName.getText().toString();
            // NFD splits accented letters into a base letter plus a mark, and the regex then drops
            // marks, spaces and symbols. For example "Café São!" becomes "CafeSao" (7 characters,
            // accepted) while "Olá!" becomes "Ola" (3 characters, rejected).
            roomName = Normalizer.normalize(roomName, Normalizer.Form.NFD).replaceAll("[^a-zA-Z0-9]", "");

            if (roomName.length() >  ROOM_NAME_MAX_LENGHT){
                roomName = roomName.substring(0, ROOM_NAME_MAX_LENGHT);
            }

            if (roomName.length() < ROOM_NAME_MIN_LENGHT ) {
                displayToast(R.string.create_room_instructions_toast);
            } else {
                // The form is hidden and the spinner shown while the background request runs.
                hideScreen();
                createGeoRoomAsync(roomName);
            }
        }else {
            displayToast(R.string.forbiddenTimeSpace);
        }


    }

    @Background
    public void createGeoRoomAsync(String roomName) {

        // Stays -1 when creation fails; it is then passed along but not used.
        int roomId = -1;
        Exception exception = null;
        try {
            roomId = chatManager.createGeoRoom(roomName);

        } catch (Exception e) {
            exception = e;
        }

        if (exception == null)
            endCreateGeoRoom(null, roomId);
        else
            endCreateGeoRoom(exception, roomId);
    }

    @UiThread
    public void endCreateGeoRoom(Exception e, int roomId) {
        // Hides the form first; every error branch shows it again so the user can edit the name
        // and retry.
        hideScreen();
        if (e != null) {
            // 409 CONFLICT means the name is taken and 400 BAD_REQUEST means a bad format; any
            // other exception, HTTP or not, gets the general message.
            if (e instanceof HttpClientErrorException && ((HttpClientErrorException)e).getStatusCode() == HttpStatus.CONFLICT){
                displayToast(R.string.create_room_name_error_taken);
                showScreen();
            } else if (e instanceof HttpClientErrorException && ((HttpClientErrorException)e).getStatusCode() == HttpStatus.BAD_REQUEST){
                displayToast(R.string.create_room_name_error_format);
                showScreen();
            }else {
                displayToast(R.string.create_room_name_error_general);
                showScreen();
            }

        } else {

            displayToast(R.string.room_created_message);
            //send user to new created room
            RoomActivity_.intent(this).roomId(roomId).categoryId(1).themeId(themeId).start();

            // The radius comes from the spinner's current position, not from the distance field
            // set by the listener.
            SortedMap<Double, Account> usersSorted = setInviteList(distances[selectGeoRoomDistance.getSelectedItemPosition()]);

            //Send invitations to requested accounts
            sendInvites(usersSorted, roomId, themeId);

            // The timestamp is saved only after a successful creation, so failures do not start
            // the ten-minute wait.
            saveMiliLastCreatedRoom();
            
            finish();
        }
    }

    private void showScreen(){
        createRoom.setVisibility(View.VISIBLE);
        instructions.setVisibility(View.VISIBLE);
        geoRoomName.setVisibility(View.VISIBLE);
        distanceInstructions.setVisibility(View.VISIBLE);
        selectGeoRoomDistance.setVisibility(View.VISIBLE);
        loadingNewRoom.setVisibility(View.INVISIBLE);
    }

    private void hideScreen(){
        createRoom.setVisibility(View.GONE);
        instructions.setVisibility(View.GONE);
        geoRoomName.setVisibility(View.INVISIBLE);
        distanceInstructions.setVisibility(View.INVISIBLE);
        selectGeoRoomDistance.setVisibility(View.INVISIBLE);
        loadingNewRoom.setVisibility(View.VISIBLE);
    }

    public SortedMap<Double, Account> setInviteList(String distance){

        // An empty range from 0.0 to 0.0 is the default, so a label that matches none of the three
        // cases invites nobody.
        SortedMap<Double, Account> usersSorted = usersSelected.subMap(0.0,0.0);

        if (distance.matches("5 Km")){
            double selectedDistance = 5000.0;
            // The labels are turned into values 1000 times the kilometre figure before comparing
            // with the map keys; subMap includes 0.0 and excludes the limit, so with "5 Km" a key
            // of 4999.9 is invited and 5000.0 is not.
            usersSorted = usersSelected.subMap(0.0,selectedDistance);
        } else if (distance.matches("15 Km")){
            double selectedDistance = 15000.0;
            usersSorted = usersSelected.subMap(0.0,selectedDistance);
        } else if (distance.matches("50 Km")){
            double selectedDistance = 50000.0;
            usersSorted = usersSelected.subMap(0.0,selectedDistance);
        }

        return usersSorted;

    }

    public void sendInvites(SortedMap<Double, Account> usersSorted, int roomId, Integer themeId){

        // Values come out in ascending distance order, nearest user first.
        List<Account> selectedUsers = new ArrayList<>(usersSorted.values());
        //Send invitations to requested accounts
        for (Account userAccount : selectedUsers) {
            // Skips the current user so the creator is not invited to their own room.
            if (!userAccount.userName.equals(preferences.userName().get())) {
                // This activity is passed as the callback; its sent and failure handlers do
                // nothing.
                this.irisChatManager.sendGeoRoomConversationMessage(userAccount.userName, roomId, GeoRoomConversation.GeoEventType.REQUEST, this);
                Log.e(TAG," User Invited: "+userAccount.userName+" to RoomId: "+roomId);

            }
        }
        displayToast(R.string.invites_sent);
    }

    private void saveMiliLastCreatedRoom(){

        Date date = new Date();
        long mili = date.getTime();

        // Stored as epoch milliseconds; checkPermitedTimeSpace reads it back.
        preferences.milisecLastCreatedRoom().put(mili);
    }

    private boolean checkPermitedTimeSpace(){

        boolean canCreateRoom = true;
        // A stored 0 means no room was created yet, so creation is allowed.
        if (preferences.milisecLastCreatedRoom().get() != 0 ) {

            Calendar createdRoomTime = Calendar.getInstance();
            createdRoomTime.setTimeInMillis(preferences.milisecLastCreatedRoom().get());
            // Blocks creation for ten minutes: a room made at 12:00 blocks attempts at 12:05 and
            // allows them again after 12:10.
            createdRoomTime.add(Calendar.MINUTE, 10);
            if (createdRoomTime.after(Calendar.getInstance())) {
                canCreateRoom = false;

            }
        }
        return canCreateRoom;
    }

    @Override
    public void processMessageSent(Message message) {

    }

    @Override
    public void processMessageFailure(Message request, Exception exception) {

    }


    public class GeoDistanceOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Records the spinner choice in distance and distancePosition.
            distance = distances[position];
            distancePosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
