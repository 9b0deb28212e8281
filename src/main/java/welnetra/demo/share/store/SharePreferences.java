/*
 * Singleton over a private SharedPreferences file named "Parameters", opened with the Context of
 * the first getInstance call. Strings are written with apply, which returns nothing. Booleans,
 * ints and floats use commit and return its result. Getters fall back to fixed defaults:
 * RESULT_DEF, false and -1.
 */
package welnetra.demo.share.store;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferences {
    private SharedPreferences share;
    private static final String useDatabase = "Parameters";
    private static SharePreferences sharePreferences;

    public static SharePreferences getInstance(Context context) {
        if(sharePreferences == null) {
            sharePreferences = new SharePreferences(context);
        }
        return sharePreferences;
    }

    private SharePreferences (Context context){
        this.share = context.getSharedPreferences(useDatabase, Context.MODE_PRIVATE);
    }

    // 以键值对的形式保存存储到SharePreferences
    public void storeString(String key, String value){
        SharedPreferences.Editor editor = share.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public Boolean storeBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = share.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public Boolean storeInteger(String key, int value) {
        SharedPreferences.Editor editor = share.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public Boolean storeFloat(String key, float value){
        SharedPreferences.Editor editor = share.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    // 以字符形式读取
    public String getValue(String key) {
        // IDComponent compares against this default to tell that no ID has been stored yet.
        return share.getString(key, DeviceInfo.RESULT_DEF);
    }

    public Boolean getBoolean(String key){
        return share.getBoolean(key, false);
    }

    public int getInteger(String key){
        // A stored -1 cannot be told apart from a missing key; the same holds for getFloat.
        return share.getInt(key, -1);
    }

    public float getFloat(String key){
        return share.getFloat(key, -1);
    }
}
