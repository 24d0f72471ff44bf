/*
 * Lets the user create a personal chat room by name and then opens it. createRoom enforces a
 * ten-minute gap since the last creation and cleans the name to 4 to 19 ASCII letters and digits;
 * createPersonalRoomAsync calls the server off the UI thread and passes the result to
 * endCreatePersonalRoom. On success the creation time is saved in preferences and the screen
 * closes; errors restore the form with a message chosen by HTTP status.
 */
package net.ralnera.vivo_chat.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.Date;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.services.ChatManager;
import net.ralnera.vivo_chat.services.MessageCallBackListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.limeprotocol.Message;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

@EActivity(R.layout.activity_create_personal_room)
public class CreatePersonalRoomActivity extends BaseActivity implements MessageCallBackListener {


    private static final String TAG = CreateGeoRoomActivity.class.getSimpleName();

    /**
     * A cleaned name must have 4 to 19 characters; longer names are cut to 19 before the minimum
     * is checked.
     */
    private static final int ROOM_NAME_MIN_LENGHT = 4;
    private static final int ROOM_NAME_MAX_LENGHT = 19;

    @Bean
    ChatManager chatManager;

    @Pref
    ChatPreferences_ preferences;

    @ViewById(R.id.create_personal_room)
    Button createRoom;

    @ViewById(R.id.create_personal_room_instructions)
    TextView instructions;

    @ViewById(R.id.personal_rooms_name)
    EditText personalRoomName;

    @ViewById(R.id.create_personal_room_loading)
    ProgressBar loadingNewRoom;

    public String roomsName;

    @AfterViews
    public void init() {

        AnalyticsHelper.trackPageView("Criar_Sala_Pessoal");
    }

    @Click(R.id.create_personal_room)
    public void createRoom() {

        if (checkPermitedTimeSpace()){
            //Room name, which will be displayed as title
            String roomName = personalRoomName.getText().toString();
            // NFD separates accents from letters and the regex keeps only ASCII letters and
            // digits, so "Minha Sala!" becomes "MinhaSala" (9 characters, accepted).
            roomName = Normalizer.normalize(roomName, Normalizer.Form.NFD).replaceAll("[^a-zA-Z0-9]", "");

            if (roomName.length() >  ROOM_NAME_MAX_LENGHT){
                roomName = roomName.substring(0, ROOM_NAME_MAX_LENGHT);
            }

            if (roomName.length() < ROOM_NAME_MIN_LENGHT ) {
                displayToast(R.string.create_room_instructions_toast);
            } else {
                // Hides the form and shows the progress bar until the server replies.
                hideScreen();
                createPersonalRoomAsync(roomName);
            }
        }else {
            displayToast(R.string.forbiddenTimeSpace);
        }


    }

    @Background
    public void createPersonalRoomAsync(String roomName) {

        // Stays -1 when creation throws; the value then goes unused.
        int roomId = -1;
        Exception exception = null;
        try {
            roomId = chatManager.createPersonalRoom(roomName);

        } catch (Exception e) {
            exception = e;
        }

        if (exception == null)
            endCreatePersonalRoom(null, roomId);
        else
            endCreatePersonalRoom(exception, roomId);
    }

    @UiThread
    public void endCreatePersonalRoom(Exception e, int roomId) {
        // Hides the form first; every error branch shows it again so the user can retry.
        hideScreen();
        if (e != null) {
            // 409 CONFLICT means the name is taken and 400 BAD_REQUEST means a bad format; any
            // other failure gets the general message.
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

            // Saved only on success, so failed attempts do not start the ten-minute wait.
            saveMiliLastCreatedRoom();

            finish();
        }
    }

    private void showScreen(){
        createRoom.setVisibility(View.VISIBLE);
        instructions.setVisibility(View.VISIBLE);
        personalRoomName.setVisibility(View.VISIBLE);
        loadingNewRoom.setVisibility(View.INVISIBLE);
    }

    private void hideScreen(){
        createRoom.setVisibility(View.GONE);
        instructions.setVisibility(View.GONE);
        personalRoomName.setVisibility(View.INVISIBLE);
        loadingNewRoom.setVisibility(View.VISIBLE);
    }

    private void saveMiliLastCreatedRoom(){

        Date date = new Date();
        long mili = date.getTime();

        preferences.milisecLastCreatedRoom().put(mili);
    }

    private boolean checkPermitedTimeSpace(){

        boolean canCreateRoom = true;
        // A stored 0 means no room was created before, so creation is allowed.
        if (preferences.milisecLastCreatedRoom().get() != 0 ) {

            Calendar createdRoomTime = Calendar.getInstance();
            createdRoomTime.setTimeInMillis(preferences.milisecLastCreatedRoom().get());
            // Creation is refused while the last creation time plus ten minutes is still in the
            // future.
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


}
