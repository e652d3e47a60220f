/*
 * Builds a list of Mosque objects from the bundled asset mosque_sample.json, read as UTF-8 text
 * and parsed with Gson into a list.
 */
package com.bi.masjeed.helper;

import android.content.Context;

import com.bi.masjeed.models.Mosque;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DummyDataHelper {

    /** This is the dummy data for testing purpose **/

    public static ArrayList<Mosque> getMosqueList(Context context){

        StringBuilder stringBuilder = new StringBuilder();
        String jsonFileName = "mosque_sample.json";
        try (InputStream is = context.getResources().getAssets().open(jsonFileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {

            // Lines are joined without breaks, which JSON accepts because line breaks only act as
            // whitespace between tokens.
            for (String line; (line = reader.readLine()) != null;) {
                stringBuilder.append(line);
            }

        } catch (IOException e) {
            // A read error is only printed; whatever text was read before it is still given to
            // Gson below.
            e.printStackTrace();
        }

        String  jsonString = stringBuilder.toString();
        Type listType = new TypeToken<List<Mosque>>() {}.getType();
        return new Gson().fromJson(jsonString, listType);
    }
}
