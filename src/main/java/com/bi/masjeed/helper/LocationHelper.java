/*
 * Checks whether the GPS or network location provider is on and helps the user turn one on.
 * checkLocationActivation asks through a confirmation dialog, opens the system location settings
 * on OK and calls the optional delegate on Cancel. isLocationActive only returns the result of the
 * same check, and launchLocationSetting opens the settings without asking.
 */
package com.bi.masjeed.helper;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.bi.masjeed.view.ConfirmationAlertDialog;

public class LocationHelper {

    public interface OnCancelLocationActivation {
        void onCancelLocationActivation();
    }

    public static void checkLocationActivation(final Context context, final OnCancelLocationActivation locationActivationDelegate){

        LocationManager lm = null;
        boolean gps_enabled=false,network_enabled=false;
        if(lm==null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // If a provider query throws, its flag stays false, so that provider counts as off.
        try{ gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); }catch(Exception ex){};
        try{ network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }catch(Exception ex){};
        // Either provider is enough; the dialog only appears when both are off.
        if(!gps_enabled && !network_enabled) {
            ConfirmationAlertDialog.showConfirmationDialogWithMessage("This app need your location info.Open location preference?", "Cancel", "Open preference", new ConfirmationAlertDialog.OnCancel() {
                @Override
                public void onCancel() {
                    // The delegate may be null, in which case Cancel just closes the dialog.
                    if(locationActivationDelegate != null){
                        locationActivationDelegate.onCancelLocationActivation();
                    }
                }
            }, new ConfirmationAlertDialog.OnOK() {
                @Override
                public void onOK() {
                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }, context);
        }
    }

    public static boolean isLocationActive(final Context context){

        boolean isActive = true;
        LocationManager lm = null;
        boolean gps_enabled=false,network_enabled=false;
        if(lm==null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try{ gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); }catch(Exception ex){};
        try{ network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }catch(Exception ex){};
        // With GPS off and network on, for example, the result stays true.
        if(!gps_enabled && !network_enabled) {
            isActive = false;
        }

        return isActive;
    }

    public static void launchLocationSetting(final Context context){
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

}
