/*
 * Snapshots the signed-in identity from the private "identity" preferences when constructed. The
 * final fields never change afterwards, so AccessChecker builds a new instance to see updates.
 */
package access;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user as stored in the "identity" preferences (see AlroMex.saveIdentity).
 */
public class UserSession {

    public final String user;
    public final String userName;
    public final String name;
    public final int accountId;
    /** Contact details of the user; none are stored on this device. */
    public Profile profile;

    public static class Profile {
        public String contact;
    }

    UserSession(Context context) {
        // Missing keys give empty strings and account id 0, which isLoggedIn treats as signed out.
        SharedPreferences prefs = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
        user = prefs.getString("usernamePref", "");
        // Both user fields hold the same stored value.
        userName = user;
        name = prefs.getString("nicknamePref", "");
        accountId = prefs.getInt("usernroPref", 0);
    }

    public String getNick() {
        return name;
    }

    /**
     * @return the store the app was installed from ("" when unknown).
     */
    public String getMarket() {
        return "";
    }

    public boolean isLoggedIn() {
        return accountId > 0;
    }
}
