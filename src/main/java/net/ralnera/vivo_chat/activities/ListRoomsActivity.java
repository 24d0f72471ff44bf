/*
 * Lists the rooms of one chat category horizontally and opens the room the user picks. init first
 * asks for audio and storage permissions on API 23 and above, then starts beginGetRooms on a
 * background thread, which sets the session header and fetches rooms. endGetRooms then runs on the
 * UI thread and either leaves the screen on error or fills the adapter and the counters. The
 * category comes in as an extra and is kept as instance state, and init dereferences it at once,
 * so it must be present.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.RoomAdapter;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.ChatClient;
import net.ralnera.vivo_chat.models.Category;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.services.PermissionManager;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;
import net.ralnera.vivo_chat.widget.DividerItemDecoration;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.SdkVersionHelper;
import org.springframework.web.client.ResourceAccessException;

@SuppressLint("Registered")
@EActivity(R.layout.activity_list_rooms)
public class ListRoomsActivity extends BaseActivity implements RoomAdapter.RoomAdapterListener {

    private static final String TAG = ListRoomsActivity.class.getSimpleName();

    @RestService
    ChatClient chatClient;

    @ViewById(R.id.recyclerView)
    RecyclerView recyclerView;

    @ViewById(R.id.availableRoomsUsersCount)
    TextView availableRoomsUsersCount;

    @ViewById(R.id.progressWheel)
    View loadingView;

    @ViewById(R.id.availableRooms)
    TextView availableRooms;

    @Extra
    @InstanceState
    Category category;

    @ViewById(R.id.categoryInfo)
    View categoryInfo;

    /**
     * Assigned on the background thread in beginGetRooms and read in endGetRooms only on the
     * success path, after the assignment has happened.
     */
    private List<Room> rooms;

    @Bean(SessionManagerImpl.class)
    SessionManager sessionManager;

    private UUID sessionId;

    /**
     * The two-argument getDrawable exists from API 21; the helper below serves older devices, and
     * init picks one by SDK level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    Drawable lollipopGetDrawable(int id) {
        return this.getResources().getDrawable(id, null);
    }

    Drawable preLollipopGetDrawable(int id) {
        return this.getResources().getDrawable(id);
    }

    @AfterViews
    void init() {
        marshmallow();
        setTitle(category.name);
        categoryInfo.setVisibility(View.GONE);

        // Because beginGetRooms is @Background it returns at once. endGetRooms is posted to the UI
        // thread, so the recycler setup below always finishes before the adapter is set.
        beginGetRooms();
        recyclerView.setHasFixedSize(true);

        Drawable divider;
        if (SdkVersionHelper.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            divider = lollipopGetDrawable(R.drawable.divider);
        } else {
            divider = preLollipopGetDrawable(R.drawable.divider);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(divider));

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);
    }

    @Background
    void beginGetRooms() {
        try {
            chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionManager.getSessionId().toString());
            rooms = chatClient.getRoomsByIdCategory(category.idCategory, 15, 0);
            endGetRooms(null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get rooms", e);
            endGetRooms(e);
        }
    }

    @UiThread
    void endGetRooms(Exception e) {
        if (e != null) {
            // ResourceAccessException, Spring's wrapper for I/O failures, sends the user to
            // NoConnectionActivity. Every other error shows a toast. Both paths close this screen.
            if (e instanceof ResourceAccessException) {
                finish();
                NoConnectionActivity_.intent(this).start();
                Log.e(TAG, getString(R.string.session_unknown_error));
            } else {
                displayToast(R.string.room_list_generic_error);
                finish();
            }
        } else {
            categoryInfo.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            RoomAdapter adapter = new RoomAdapter(rooms, getResources());
            adapter.setListener(this);

            // The text is the list size, a space, then the label; for example, 3 rooms gives "3 "
            // followed by the availableRooms string.
            availableRooms.setText(rooms.size() + " " + getString(R.string.availableRooms));

            // The people count comes from the category's activeSessionsCount, not from the fetched
            // rooms. It picks the plural form and fills the placeholder.
            String peopleText = getResources().getQuantityString(
                    R.plurals.numberOfPeoples, category.activeSessionsCount, category.activeSessionsCount
            );

            availableRoomsUsersCount.setText(peopleText);

            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void userSelectedRoom(Room room) {
        RoomActivity_.intent(this)
                .roomId(room.idRoom)
                .categoryId(category.idCategory)
                .classificationId(category.idClassification)
                .themeId(themeId)
                .start();

        // Finishing here means pressing back in the room skips this list.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackCategoryView(category);
    }

    public void marshmallow() {
        // Runs only on API 23 and above. If any one of the three permissions is missing, all three
        // are requested together, including any already granted.
        if (Build.VERSION.SDK_INT >= 23) {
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
