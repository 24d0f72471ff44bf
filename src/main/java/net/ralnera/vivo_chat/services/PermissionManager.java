/*
 * Maps each PermissionType to an Android manifest permission string through a parallel array, and
 * runs runtime permission requests through the Dexter library. Each request method reports a
 * denial in its own way: an alert dialog that can open this app's settings page, a snackbar, or
 * one dialog per denied permission from showDialogPermissionDenied. Every request answers Dexter's
 * rationale callback by continuing at once. Grants are ignored, except in two multi-request
 * variants that send analytics events for them. The dialog and analytics helpers map a permission
 * name back to resources and events by its position in the array, so the array, the enum and those
 * branches must stay in the same order.
 */
package net.ralnera.vivo_chat.services;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;

import org.androidannotations.annotations.EBean;

/**
 * Built as an AndroidAnnotations bean; PermissionManager_ is the subclass that creates instances.
 */
@EBean
public class PermissionManager {

    /**
     * Plain state behind the getter and setter pairs at the end of the class; the request methods
     * take their permission as a parameter instead.
     */
    private int permissionId;
    private String permissionName;
    private PermissionType type;

    /**
     * Indexed by PermissionType.ordinal(), so entry i must be the permission for the enum constant
     * declared i-th. For example, RECORD_AUDIO has ordinal 5 and PermissionArray[5] is
     * Manifest.permission.RECORD_AUDIO. The helpers near the end also read fixed positions 0 to 7.
     */
    public String PermissionArray[] = {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Adding a constant needs a matching array entry at the same position, or the ordinal lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    public enum PermissionType {
        READ_SMS,
        SEND_SMS,
        READ_EXTERNAL_STORAGE,
        WRITE_EXTERNAL_STORAGE,
        ACCESS_FINE_LOCATION,
        RECORD_AUDIO,
        READ_PHONE_STATE,
        READ_CONTACTS
    }

    /**
     * Same flow as requestPermission, but the denial dialog is built with themeId. ctx builds the
     * dialog and supplies the package name, while activity launches the settings screen. The three
     * int arguments are resource ids.
     */
    public void requestPermissionThemed(PermissionType permissionType,
                                        final Context ctx, final Activity activity, final int permissionDeniedString,
                                        final int permissionTitle, final int themeId) {
        try {
            // The lookup is inside the try, so any exception up to and including the Dexter call
            // reaches the fallback dialog below.
            final String permission = PermissionArray[permissionType.ordinal()];
            // The outcome arrives later through these listener callbacks; this method returns
            // without a result.
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    AlertDialog.Builder requestPermissionDialog = new AlertDialog.Builder(ctx, themeId);
                    requestPermissionDialog.setMessage(permissionDeniedString);
                    requestPermissionDialog.setTitle(permissionTitle);
                    requestPermissionDialog.setPositiveButton(R.string.menu_item_preferences, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The "package:" URI built from ctx opens the details page for this
                            // app in system settings.
                            Intent myAppSettings = new Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + ctx.getPackageName()));
                            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                            myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Request code 0 is the same in every settings launch in this class,
                            // so a result cannot tell which dialog started it.
                            activity.startActivityForResult(myAppSettings, 0);
                        }
                    });
                    // A null listener means the button only dismisses the dialog.
                    requestPermissionDialog.setNegativeButton(R.string.ok, null);
                    requestPermissionDialog.show();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    // Skips any custom explanation, so the system prompt appears directly.
                    token.continuePermissionRequest();
                }
            }, permission);
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback shows the generic per-permission dialog from
            // showDialogPermissionDenied, not the caller's title and message.
            showDialogPermissionDenied(activity, permissionType);
        }
    }

    /**
     * Asks for the permission without any feedback. Grant and denial are ignored, no rationale is
     * shown before the system asks, and exceptions are only logged.
     */
    public void requestPermissionIfPossible(PermissionType permissionType) {
        // Any exception from the Dexter call is logged and otherwise dropped, so the caller never
        // learns the outcome.
        final String permission = PermissionArray[permissionType.ordinal()];
        try {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {

                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {

                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }, permission);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On denial, shows a plain (unthemed) alert with the caller's title and message ids. Its
     * positive button opens the app details settings page, and its negative button only closes it.
     */
    public void requestPermission(PermissionType permissionType,
                                  final Context ctx, final Activity activity, final int permissionDeniedString,
                                  final int permissionTitle) {
        // Unlike the themed variant, this lookup is outside the try. Only exceptions from Dexter
        // reach the fallback dialog.
        final String permission = PermissionArray[permissionType.ordinal()];
        try {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    AlertDialog.Builder requestPermissionDialog = new AlertDialog.Builder(ctx);
                    requestPermissionDialog.setMessage(permissionDeniedString);
                    requestPermissionDialog.setTitle(permissionTitle);
                    requestPermissionDialog.setPositiveButton(R.string.menu_item_preferences, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent myAppSettings = new Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + ctx.getPackageName()));
                            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                            myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivityForResult(myAppSettings, 0);
                        }
                    });
                    requestPermissionDialog.setNegativeButton(R.string.ok, null);
                    requestPermissionDialog.show();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    // The request continues without showing a rationale.
                    token.continuePermissionRequest();
                }
            }, permission);
        } catch (Exception e) {
            e.printStackTrace();
            showDialogPermissionDenied(activity, permissionType);
        }
    }

    /**
     * Converts the list to permission strings in list order and asks for them in one Dexter
     * request. A null list throws on size() inside the try, so it is only logged and no dialog
     * appears.
     */
    public void requestMultiplePermissions(List<PermissionType> permissionsList, final Activity activity) {
        try {
            int i = 0;
            final String[] permissions = new String[permissionsList.size()];
            for (PermissionType type : permissionsList) {
                permissions[i++] = PermissionArray[type.ordinal()];
            }
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // Opens one dialog per denied permission. With several denials they stack, and
                    // the user closes them one by one. Grants are not tracked here.
                    for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
                        showDialogPermissionDenied(activity, response.getPermissionName());
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { token.continuePermissionRequest(); }
            }, permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as requestMultiplePermissions, but it also sends an accept event for each
     * granted permission.
     */
    public void requestMultiplePermissionsDialog(List<PermissionType> permissionsList, final Activity activity) {
        try {
            int i = 0;
            final String[] permissions = new String[permissionsList.size()];
            for (PermissionType type : permissionsList) {
                permissions[i++] = PermissionArray[type.ordinal()];
            }
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
                        showDialogPermissionDenied(activity, response.getPermissionName());
                    }
                    // Runs after every denial dialog has been opened, so one report can produce
                    // both deny and accept events.
                    for (PermissionGrantedResponse response : report.getGrantedPermissionResponses()) {
                        trackPermissionGranted(activity, response.getPermissionName());
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { token.continuePermissionRequest(); }
            }, permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any single denial shows the dialogs and finishes the activity once they are dismissed.
     * Granted permissions are still tracked afterwards.
     */
    public void requestMultiplePermissionsNearbyPeopleActivity(List<PermissionType> permissionsList, final Activity activity) {
        try {
            int i = 0;
            final String[] permissions = new String[permissionsList.size()];
            for (PermissionType type : permissionsList) {
                permissions[i++] = PermissionArray[type.ordinal()];
            }
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // The first dialog shown lies under the others and is the last one dismissed,
                    // so the activity finishes once the user has read them all.
                    if (report.getDeniedPermissionResponses().size() > 0) {
                        // Keeps the dialog from the first denied response so the finish listener
                        // goes on the bottom dialog.
                        AlertDialog first = null;
                        for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
                            AlertDialog dialog = showDialogPermissionDenied(activity, response.getPermissionName());
                            if (first == null) first = dialog;
                        }
                        // first cannot be null here: the list has at least one entry, and the loop
                        // assigns it on the first pass.
                        first.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                activity.finish();
                            }
                        });
                    }
                    // Runs right away; it does not wait for the dialogs, because only
                    // activity.finish() is deferred to the dismiss.
                    for (PermissionGrantedResponse response : report.getGrantedPermissionResponses()) {
                        trackPermissionGranted(activity, response.getPermissionName());
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { token.continuePermissionRequest(); }
            }, permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a denial with a long snackbar on rootView instead of a dialog. Its action opens the
     * general system Settings screen, not this app's details page. Exceptions fall back to the
     * per-permission dialog.
     */
    public void requestPermissionSnackBar(PermissionType permissionType, final Activity activity, final int permissionDeniedString, final ViewGroup rootView) {
        try {
            final String permission = PermissionArray[permissionType.ordinal()];
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // The message is a resource id, and the action label is the same preferences
                    // string the dialogs use.
                    Snackbar.make(rootView, permissionDeniedString, Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.WHITE)
                            .setAction(R.string.menu_item_preferences, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                    activity.startActivityForResult(intent, 0);
                                }
                            })
                            .show();

                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }, permission);
        } catch (Exception e) {
            e.printStackTrace();
            showDialogPermissionDenied(activity, permissionType);
        }
    }

    /**
     * Asks the platform directly and returns at once, with no Dexter request and no UI. It is true
     * only for PERMISSION_GRANTED.
     */
    public boolean checkPermission(Activity activity, PermissionType permissionType) {
        String permission = PermissionArray[permissionType.ordinal()];
        int permissionStatus = activity.checkSelfPermission(permission);
        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Delegates to the String overload by array position and discards the dialog it returns.
     */
    public void showDialogPermissionDenied(Activity activity, PermissionType permissionType) {
        String permission = PermissionArray[permissionType.ordinal()];
        showDialogPermissionDenied(activity, permission);
    }

    /**
     * Checks the name against the array in order. The two SMS permissions share one accept event,
     * and the two storage permissions share another. A name outside the array sends nothing.
     */
    public void trackPermissionGranted(Activity activity, String permissionName) {
        if (permissionName.matches(PermissionArray[0])) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SMS_PERMISSION_ACCEPT);
        } else if (permissionName.matches(PermissionArray[1])) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SMS_PERMISSION_ACCEPT);
        } else if (permissionName.matches(PermissionArray[2])) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SD_PERMISSION_ACCEPT);
        } else if (permissionName.matches(PermissionArray[3])) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SD_PERMISSION_ACCEPT);
        } else if (permissionName.matches(PermissionArray[4])) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.GPS_PERMISSION_ACCEPT);
        } else if (permissionName.matches(PermissionArray[5])) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.MIC_PERMISSION_ACCEPT);
        } else if (permissionName.matches(PermissionArray[6])) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.PHONE_PERMISSION_ACCEPT);
        } else if (permissionName.matches(PermissionArray[7])) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.CONTACTCS_PERMISSION_ACCEPT);
        }
    }

    /**
     * Picks the title, message and deny event by matching against PermissionArray by position. A
     * name outside the array matches no branch, leaves both ids at 0 and tracks no event. Returns
     * the dialog shown.
     */
    public AlertDialog showDialogPermissionDenied(Activity activity, String permissionName) {
        // These stay 0 when no branch matches, and the dialog is still built with them.
        int message = 0;
        int title = 0;
        if (permissionName.matches(PermissionArray[0])) {
            message = R.string.read_sms_permission_denied;
            title = R.string.read_sms_permission_title;
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SMS_PERMISSION_DENY);
        } else if (permissionName.matches(PermissionArray[1])) {
            message = R.string.write_sms_permission_denied;
            title = R.string.write_sms_permission_title;
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SMS_PERMISSION_DENY);
        } else if (permissionName.matches(PermissionArray[2])) {
            message = R.string.read_external_storage_permission_denied;
            title = R.string.read_external_storage_permission_title;
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SD_PERMISSION_DENY);
        } else if (permissionName.matches(PermissionArray[3])) {
            message = R.string.write_external_storage_permission_denied;
            title = R.string.write_external_storage_permission_title;
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SD_PERMISSION_DENY);
        } else if (permissionName.matches(PermissionArray[4])) {
            message = R.string.access_fine_location_permission_denied;
            title = R.string.access_fine_location_permission__title;
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.GPS_PERMISSION_DENY);
        } else if (permissionName.matches(PermissionArray[5])) {
            message = R.string.record_audio_permission_denied;
            title = R.string.record_audio_permission_title;
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.MIC_PERMISSION_DENY);
        } else if (permissionName.matches(PermissionArray[6])) {
            message = R.string.phone_status_permission_denied;
            title = R.string.phone_status_permission_title;
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.PHONE_PERMISSION_DENY);
        } else if (permissionName.matches(PermissionArray[7])) {
            message = R.string.contacts_permission_denied;
            title = R.string.contacts_permission_title;
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.CONTACTCS_PERMISSION_DENY);
        }

        // Built on the activity with the default theme, unlike requestPermissionThemed.
        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(activity);
        permissionDialog.setTitle(title);
        permissionDialog.setMessage(message);
        permissionDialog.setPositiveButton(R.string.menu_item_preferences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent myAppSettings = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivityForResult(myAppSettings, 0);
                // Tracked only when the user chooses to open settings, after the settings screen
                // has been launched.
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.CONFIG_SCREEN_ADJUST_PERMISSION);
            }
        });
        permissionDialog.setNegativeButton(R.string.ok, null);
        // AlertDialog.Builder.show() returns the dialog it opened, which lets the nearby-people
        // flow attach its dismiss listener.
        return permissionDialog.show();
    }

    /**
     * The accessors only read and write the three fields declared at the top of the class.
     */
    public int getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(int permissionId) {
        this.permissionId = permissionId;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public PermissionType getType() {
        return type;
    }

    public void setType(PermissionType type) {
        this.type = type;
    }
}
