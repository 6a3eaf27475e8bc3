package jp.co.calnera.discpluslib.entity.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of the login API: its status and the user's ID.
 */
public class APILoginEntity {

    public int status;
    public String userId;

    public static APILoginEntity fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        APILoginEntity entity = new APILoginEntity();
        entity.status = object.optInt("status");
        entity.userId = object.optString("user_id", null);
        return entity;
    }
}
