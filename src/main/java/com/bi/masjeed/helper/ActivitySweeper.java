/*
 * Finishes the given activity when it is a user profile or mosque profile screen and returns
 * whether it did; any other activity is left running.
 */
package com.bi.masjeed.helper;

import android.app.Activity;

import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.userProfile.UserProfileActivity;

public class ActivitySweeper {

    public static boolean checkActivityThenFinishOrRetain(Activity currentActivity){
        boolean finish = false;

        if((currentActivity instanceof UserProfileActivity) || currentActivity instanceof MosqueProfileActivity ){
            currentActivity.finish();
            finish = true;
        }


        return finish;
    }

}
