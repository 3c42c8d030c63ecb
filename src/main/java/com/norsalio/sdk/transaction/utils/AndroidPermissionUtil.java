package com.norsalio.sdk.transaction.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to check and request runtime permissions.
 */
public final class AndroidPermissionUtil {

    /**
     * Checks the list of permissions to determine whether any of them is currently denied.
     *
     * @param activity                The activity where the permission check should be done.
     * @param requestedPermissionList The list of {@link PermissionRequest} for which the check should be performed.
     * @return <code>true</code> if all permissions are granted, <code>false</code> otherwise.
     */
    public static boolean checkRequestedPermissions(Activity activity,
                                                    List<PermissionRequest> requestedPermissionList) {

        // An empty list counts as fully granted, so callers can skip the request step entirely.
        if (requestedPermissionList.isEmpty()) {
            return true;
        }

        for (PermissionRequest permissionCheck : requestedPermissionList) {
            // Returns at the first denied permission. The order of the list never changes the
            // result, only how many checks run.
            if (ContextCompat.checkSelfPermission(activity, permissionCheck.permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Requests every denied permission of the list. If any of them needs a rationale, the
     * {@link PermissionHandler} is asked to show it first and the request is made from its OK action.
     */
    public static void requestRequiredPermissions(final Activity activity,
                                                  List<PermissionRequest> requestList, PermissionHandler permissionHandler, final int requestCode) {

        StringBuilder deniedRationaletMessage = new StringBuilder();
        final List<String> deniedPermissions = new ArrayList<>();

        boolean shouldShowRationaleDialog = false;

        for (PermissionRequest requestedPermission : requestList) {

            if (ContextCompat.checkSelfPermission(
                    activity, requestedPermission.permission
            ) != PackageManager.PERMISSION_GRANTED) {

                // Only denied permissions are collected, so permissions that are already granted
                // are never requested again.
                deniedPermissions.add(requestedPermission.permission);

                // Rationale text is added only when the platform asks for one and the request has
                // non-empty text. A permission with a null or empty rationale is still requested
                // but adds nothing to the message.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, requestedPermission.permission
                ) && !TextUtils.isEmpty(requestedPermission.permissionRationale)) {
                    shouldShowRationaleDialog = true;
                    // Each rationale is followed by a blank line, so the texts "A" and "B" give
                    // "A\n\nB\n\n".
                    deniedRationaletMessage.append(requestedPermission.permissionRationale + "\n\n");
                }
            }
        }


        // If at least one denied permission needs a rationale, the request for all denied
        // permissions waits for the handler's OK action. Nothing is requested until OK is pressed.
        if (!deniedPermissions.isEmpty() && shouldShowRationaleDialog) {
            permissionHandler.showRationaleDialog(
                    deniedRationaletMessage.toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(final View widget) {

                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(final View widget) {
                            // Uses the full denied list built above, including denied permissions
                            // that had no rationale.
                            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]), requestCode);
                        }
                    }
            );
        } else if (!deniedPermissions.isEmpty()) {
            // When nothing is denied, no request is made, so the activity receives no result for
            // requestCode.
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]), requestCode);
        }
    }

    /**
     * A simple wrapper class for a permission request.
     */
    public static class PermissionRequest {

        /**
         * Any valid permission, like:
         * <p>
         * {@link android.Manifest.permission#CAMERA}
         * {@link android.Manifest.permission#READ_CONTACTS}
         * {@link android.Manifest.permission#READ_PHONE_STATE}
         * ...
         */
        public final String permission;

        /**
         * Any {@link String} describing why this permission is important. Can be <code>null</code> or empty.
         */
        public final String permissionRationale;

        /**
         * Neither value is checked here; permission goes straight to the platform permission
         * calls.
         */
        public PermissionRequest(String permission, String permissionRationale) {
            this.permission = permission;
            this.permissionRationale = permissionRationale;
        }
    }

    /**
     * Interface to define a dialog for displaying permission rationale explanations.
     */
    public interface PermissionHandler {

        /**
         * The handler will be used to display a dialog with permission explanations.
         * <br>
         * Requirements:
         * <br>
         * ----- cancelAction should simply dismiss the dialog
         * <br>
         * ----- okAction should request the user for those permissions
         *
         * @param rationale    A {@link String} describing the rationale for all permissions that are denied by the user.
         * @param cancelAction The action to be performed when the cancel button is pressed.
         * @param okAction     The action to be performed when the OK button is pressed.
         */
        void showRationaleDialog(String rationale, View.OnClickListener cancelAction, View.OnClickListener okAction);

    }
}
