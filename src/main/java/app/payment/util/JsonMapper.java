/*
 * Holds one lazily created Gson instance and wraps its conversions so that failures are logged
 * rather than thrown: fromJson then returns null and toJson an empty string.
 */
package app.payment.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public final class JsonMapper {

    public static final String TAG = "i";

    private static volatile JsonMapper instance;
    private Gson gson;

    private JsonMapper() {

    }

    public static JsonMapper getInstance() {

        // Double-checked locking: the volatile field plus the second null check inside the lock
        // make sure only one mapper is built, even when first calls run concurrently.
        if (instance == null) {

            synchronized (JsonMapper.class) {

                if (instance == null) {

                    JsonMapper mapper = new JsonMapper();

                    // Dates are read and written in the day-first pattern below, output is
                    // indented, and HTML characters are written unescaped.
                    Gson gson = new GsonBuilder()

                            .setDateFormat("dd/MM/yyyy HH:mm:ss")
                            .setPrettyPrinting()
                            .disableHtmlEscaping()

                            .create();



                    mapper.setGson(gson);
                    // The mapper is published only after its Gson is set, so no caller sees a
                    // mapper whose gson is null.
                    instance = mapper;



                }
            }
        }

        return instance;
    }

    private void setGson(Gson gson) {
        this.gson = gson;
    }

    public <T> T fromJson(String json, Type classOfT) {

        T pojo = null;

        try {
            pojo = gson.fromJson(json, classOfT);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        return pojo;
    }

    public String toJson(Object obj) {

        String json = "";

        if (obj == null)
            return json;

        try {
            json = gson.toJson(obj);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        return json;
    }
}
