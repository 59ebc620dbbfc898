/*
 * Application subclass that keeps a static reference to itself, so any code can reach the app
 * context and a set of static getters and setters over two preference stores. The default shared
 * preferences hold display and playback options, and a private "identity" store holds account,
 * device and sync data. On creation it applies the night-mode style and registers activity
 * lifecycle callbacks that feed a five-entry event log. It also listens for preference changes and
 * runs the database upgrade and access checks on the calling thread. Server sync goes through
 * syncIfStale, reached from checkForUpdates and forceSync. Static accessors need the instance set
 * by the constructor before getContext is called.
 */
package net.alromex.android;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.common.collect.EvictingQueue;

import access.AccessChecker;
import access.UserSession;
import app.sgf.GameDatabase;
import app.diagram.SgfPlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.alromex.android.board.AnimationLevel;
import net.alromex.android.datastore.GameCollection;
import net.alromex.android.net.EventManagement;
import net.alromex.android.search.service.SearchServiceClient;
import net.alromex.android.util.ErrorReporter;
import net.alromex.engine.levels.LevelKey;
import net.alromex.hactarLite.R;
import net.alromex.sgf.SGFUtil;

/**
 * Global instance of an App.
 *
 */
public class AlroMex extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in the constructor and read by getContext, so every static helper here depends on the
	 * Application having been constructed first.
	 */
	static private AlroMex instance;		// global instance object

	/**
	 * Default shared preferences on which onCreate registers this object as change listener.
	 */
	private SharedPreferences prefs;

	public AlroMex() {
		instance = this;
	}

	/**
	 * Activity most recently created or resumed, set by recordActivityEvent and cleared to null
	 * when an activity pauses.
	 */
	private Activity currentActivity;
	/**
	 * Keeps only the five most recent lifecycle entries; adding a sixth evicts the oldest.
	 */
	EvictingQueue<String> eventLog = EvictingQueue.create(5);
	/**
	 * Time in milliseconds of the previous recorded event; it starts at 0, so the first entry's
	 * delta is the full current epoch time.
	 */
	long lastEventTime;

    static public boolean isEditModifyAnywhere() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Missing preferences count as the option being off.
        if (prefs == null)
            return false;
        return prefs.getBoolean("editModifyAnywhere", false);
    }

    static public boolean isGraphicBoardEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs == null)      // preferences have not been initialized
            return true;

        // The stones preference takes priority: "none" and "stones" turn the graphic board off and
        // "all" turns it on, while an empty or other value falls back to the boolean
        // graphicBoardPref, default true.
        String value = prefs.getString("graphicBoardStonesPref","");
        if (value.equals("none") || value.equals("stones"))
            return false;
        else if (value.equals("all"))
            return true;

        // fallback: use graphicBoardPref
        return prefs.getBoolean("graphicBoardPref", true);
    }

    static public boolean shouldDrawStones() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs == null)      // preferences have not been initialized
            return true;
        String value = prefs.getString("graphicBoardStonesPref","");
        // Only "none" disables stone drawing; "stones", "all", empty or unknown values all draw
        // stones.
        if (value.equals("none"))
            return false;
        return true;
    }


	static public boolean isKeepScreenOn() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (prefs == null)
			return true;

		return prefs.getBoolean("keepScreenOnPref", true);
	}

	static public boolean isShowCoordinates() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (prefs == null)
			return false;
		return prefs.getBoolean("showCoordinatesPref", false);
	}
	
	static public boolean isSoundOn() {
    	SharedPreferences prefs=PreferenceManager.
    		getDefaultSharedPreferences(getContext());
    	if (prefs==null) return true;
    	
    	// Sound defaults to on both when preferences are absent and when the key is unset.
    	return prefs.getBoolean("soundOnPref", true);
    }

    static public void reportError(Throwable e, String additionalInfo) {
       // Central error path used by reportException, the logWarning methods and the initialization
       // task in onCreate.
       ErrorReporter.report(Thread.currentThread(), e, additionalInfo, true);
    }

    static public void reportException(Throwable e) {
	    reportError(e, "");
	}

	static public void logWarning(Throwable t) {
		// Logs locally under the AlroMex tag and also sends the throwable through reportException
		// with empty extra info.
		Log.w("AlroMex", t);
		reportException(t);
	}

	static public void logWarningWithMessage(Throwable t, String msg) {
		Log.w("AlroMex", msg, t);
		reportError(t, msg);
	}

	static public void setAutoplayDelay(int delay) {
    	// Clamps to 200..20000 ms before converting to seconds: 50 becomes 200 and is stored as
    	// 0.2f, and 25000 becomes 20000 and is stored as 20.0f. getAutoplayDelay converts back by
    	// multiplying by 1000.
    	delay = Math.max(delay, 200);     // minimum 0.2 second
    	delay = Math.min(delay, 20000);
    	float delaySec = delay/1000.0f;
        SharedPreferences prefs=PreferenceManager.
    		getDefaultSharedPreferences(getContext());
    	if (prefs!=null) {
    		SharedPreferences.Editor editor=prefs.edit();
    		editor.putFloat("autoplayDelayPref", delaySec);
    		editor.apply();
        }
    }


	static public void saveUser(UserIdentity user) {
		GameDatabase db = GameDatabase.getInstance();
		// Stores the identity in the game database, then tells the access checker so its state
		// follows the new user.
		db.saveClient(user);
		AccessChecker.getInstance(AlroMex.getContext()).identityChanged();
	}

	static public void setEditModifyAnywhere(boolean opt) {
        SharedPreferences prefs=PreferenceManager.
            getDefaultSharedPreferences(getContext());
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            editor.putBoolean("editModifyAnywhere", opt);
            editor.apply();
        }
	}

    static public void setGraphicBoardEnabled(boolean enabled) {
        SharedPreferences prefs=PreferenceManager.
            getDefaultSharedPreferences(getContext());
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            editor.putBoolean("graphicBoardPref", enabled);
            // Keeps both keys in step, because isGraphicBoardEnabled reads graphicBoardStonesPref
            // first and would ignore a lone boolean if a stones value is present. Off maps to
            // "stones", which still draws stones in shouldDrawStones.
            editor.putString("graphicBoardStonesPref", enabled?"all":"stones");
            editor.apply();
        }
    }

	static public void setKeepScreenOn(boolean keepScreenOn) {
		SharedPreferences prefs=PreferenceManager.
			getDefaultSharedPreferences(getContext());
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("keepScreenOnPref", keepScreenOn);
			editor.apply();
		}
	}

	static public void setLastKnownTime(Long timeMillis) {
    	// A null time leaves the stored value untouched.
    	if (timeMillis==null) return;

    	// store as string in the "identity" preferences
    	SharedPreferences prefs=getContext().getSharedPreferences("identity",
    			Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor=prefs.edit();
    	// Stored as a decimal string; getLastKnownTime parses it back and treats values of 0 or
    	// less as unknown.
    	editor.putString("lastKnownTimePref", Long.toString(timeMillis));
    	editor.commit();            // commit and wait
	}

	static public void updateServerSyncTime() {
		// Records the current wall-clock time as the last sync; syncIfStale compares against it
		// for its 20-minute threshold.
		long currTime = System.currentTimeMillis();
		// store as string in the "identity" preferences
		String timeStr = Long.toString(currTime);

		SharedPreferences prefs=getContext().getSharedPreferences("identity",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
		if (timeStr != null)
			editor.putString("lastServerSyncPref", timeStr);
		else
			editor.remove("lastServerSyncPref");
		// commit blocks until the value is written, unlike the apply calls used for the display
		// options.
		editor.commit();
	}

	static public void setListType(int item) {
		SharedPreferences prefs=PreferenceManager.
			getDefaultSharedPreferences(getContext());
		if (prefs!=null) {
			// The stored value is the string from prefs_list_values at the given index;
			// getListType maps it back to the index.
			String values[]=getContext().getResources().
				getStringArray(R.array.prefs_list_values);
			// An index past the end stores the first entry, e.g. item 7 with 3 values stores
			// values[0].
			if (item>=values.length)		// boundary check
				item=0;
			SharedPreferences.Editor editor=prefs.edit();
			editor.putString("listTypePref", values[item]);
			editor.apply();
		}
	}

	static public void setSearchUpdateFreq(int item) {
		SharedPreferences prefs=PreferenceManager.
				getDefaultSharedPreferences(getContext());
		if (prefs!=null){
			SharedPreferences.Editor editor=prefs.edit();
			// Stored as a string of hours; getSearchUpdateFreq parses it back, and
			// onSharedPreferenceChanged reschedules search updates whenever this key changes.
			editor.putString("searchUpdateFreq", Integer.toString(item));
			editor.apply();
		}
	}

	static public void setServerSyncIndex(int index) {
    	SharedPreferences prefs=getContext().getSharedPreferences("identity",
    			Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor=prefs.edit();
    	// Stored as a string and read back by getServerSyncIndex with Integer.parseInt, default 0.
    	editor.putString("serverSyncIndexPref", Integer.toString(index));
    	editor.commit();
	}

    static public void setShowCoordinates(boolean showCoordinates) {
        SharedPreferences prefs=PreferenceManager.
       		getDefaultSharedPreferences(getContext());
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            editor.putBoolean("showCoordinatesPref", showCoordinates);
            editor.apply();
        }
    }
    
    static public void setSoundOn(boolean soundOn) {
    	SharedPreferences prefs=PreferenceManager.
    		getDefaultSharedPreferences(getContext());
    	if (prefs!=null) {
    		SharedPreferences.Editor editor=prefs.edit();
    		editor.putBoolean("soundOnPref", soundOn);
    		editor.apply();
    	}
    }

	/**
	 * Save any user identity values. Value of 0 is assumed to mean "unknown".
	 */
	static public void saveIdentity(String nickname, String username, Integer userNumber) {
		SharedPreferences prefs = getContext().getSharedPreferences("identity",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
		if (nickname != null)
			editor.putString("nicknamePref", nickname);
		if (username != null)
			editor.putString("usernamePref", username);
		// Zero or negative numbers are skipped and the stored number is kept; null nickname or
		// username likewise leave the old value.
		if (userNumber != null && userNumber > 0)
			editor.putInt("usernroPref", userNumber);
		// Written synchronously before the access checker is notified below.
		editor.commit();

		// notify access checker of the changed identity
		AccessChecker.getInstance(AlroMex.getContext()).identityChanged();
	}

	static public void saveIdentityParsed(String nickname, String username, String userNumberText) {
		// Null or unparsable text stays null, so saveIdentity keeps the stored number: "42" saves
		// 42, while "abc" saves only the names.
		Integer nroId = null;
		try {
			if (userNumberText != null)
				nroId = Integer.parseInt(userNumberText);
		} catch (NumberFormatException e) {
			// no user id found
		}
		saveIdentity(nickname, username, nroId);
	}
	
    static public void setZoomLimit(float zoomLimit) {
        // Clamped to 3.0..8.3 before storing, e.g. 10.0 is stored as 8.3 and 1.5 as 3.0;
        // getZoomLimit gives 8.0 when unset.
        zoomLimit=Math.max(zoomLimit, 3.0f);
        zoomLimit=Math.min(zoomLimit, 8.3f);
        SharedPreferences prefs=PreferenceManager.
            getDefaultSharedPreferences(getContext());
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            editor.putFloat("zoomLimit", zoomLimit);
            editor.apply();
        }
    }
    
    static public void showHelp(Context context, String topic) {        
	    // The help address carries the current locale, the version code and the encoded topic,
	    // built by buildHelpUrl.
	    Uri helpUri = buildHelpUri(topic);
	   
        Log.i("AlroMex", "show help at "+helpUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // open help pages as a separate document

        try {
        	context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
	        // When no installed app can view the address, a short toast is shown instead of
	        // letting the exception escape.
	        Toast.makeText(context, R.string.error_no_html_application, 
	        	Toast.LENGTH_SHORT).show();
        }        
    }
    
    static public void openUrl(Context context, String url) {
        // Same handling as showHelp, but with the given address as is and without the new-document
        // flag.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
        	context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
	        Toast.makeText(context, R.string.error_no_html_application, 
	        	Toast.LENGTH_SHORT).show();
        }
    }
    
    static public int getAppStyle() {
        SharedPreferences prefs=PreferenceManager.
            getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            long lv = 2;
            try {
                // List preferences store strings, so the value is parsed: 0 is app default, 1
                // light, 2 dark as used by applyAppStyle, and the default is 2. Non-numeric text
                // also returns 2.
                lv = Long.parseLong(prefs.getString("appStylePref", "2"));
            } catch (NumberFormatException | NullPointerException e) {
	            return 2;
            }
            return (int) lv;
        }
        return 2;            // error: use default
    }

	/**
	 * Trigger a synchronization with the server, if needed. The sync runs when forced, when
	 * the last sync is more than 20 minutes old, or when the access checker reports it is due.
	 * Nothing is done if the user is not signed in.
	 * @param isOpenApp is true if opening application.
	 */
	static private void syncIfStale(boolean isOpenApp) {
		AccessChecker access = AccessChecker.getInstance(getContext());

		boolean signedIn = access.isSignedIn();
		// Math.abs makes a last-sync time in the future count as stale too; a stored 0 (never
		// synced) is always stale.
		boolean wasAsleep = (Math.abs(System.currentTimeMillis() - getLastServerSync()) > 20 * 60 * 1000);
		boolean interval = false;
		// The access checker is asked only when the call is neither forced nor stale, and before
		// the sign-in check below.
		if (!isOpenApp && !wasAsleep)
			interval = access.isSyncDue();

		// Not signed in means no sync at all, even when forced.
		if (!signedIn)
			return;

		if (isOpenApp || wasAsleep || interval) {
			// A new SyncTask is created and started for each qualifying call.
			SyncTask sync = new SyncTask(getContext());
			sync.start();
		}
	}

    static public int getAutoplayDelay() {
    	SharedPreferences prefs=PreferenceManager.
			getDefaultSharedPreferences(getContext());
		if (prefs!=null) {
			float delay=prefs.getFloat("autoplayDelayPref", 3.0f);
			// Stored in seconds as a float and returned in milliseconds: 0.2f gives 200, and the
			// default 3.0f gives 3000.
			return (int) (delay*1000);
		}
    	return 3000;
    }

    static public String getBoardAnimation() {
    	SharedPreferences prefs=PreferenceManager.
    		getDefaultSharedPreferences(getContext());
    	if (prefs!=null) {
    		return prefs.getString("boardAnimationPref","");
    	}
    	return "";
    }

	static public void applyAppStyle() {

		int appStyle = getAppStyle();
		// Values other than 0, 1 and 2 leave the current night mode unchanged.
		switch (appStyle) {
			case 0:		// app default:
				final int version = android.os.Build.VERSION.SDK_INT;
				if (version < Build.VERSION_CODES.Q)
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				else if (version < Build.VERSION_CODES.P)
					// Set battery saver mode
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
				else
					// Follow system setting
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
				break;
			case 1:     // light mode
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				break;
			case 2:     // dark mode
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				break;
		}
	}

	public static AnimationLevel getBoardAnimationMode() {
    	String animation = getBoardAnimation();
    	if (animation != null && !animation.isEmpty()) {
		    try {
			    // The stored text is upper-cased and matched to an AnimationLevel name; an empty
			    // value or an unknown name gives NORMAL.
			    return AnimationLevel.valueOf(animation.toUpperCase());
		    } catch (IllegalArgumentException e) {
			    // illegal enum name
		    }
	    }
	    return AnimationLevel.NORMAL;
	}

	static public int getBoardColor() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (prefs != null) {
			long lv;
			try {
				// Parsed as hexadecimal ARGB into a long and then cast, so values above 0x7FFFFFFF
				// such as FFE4C978 become the negative int Android colour values use. Text that is
				// not hexadecimal returns the default colour.
				lv = Long.parseLong(prefs.getString("boardColorPref", "FFE4C978"), 16);
			} catch (NumberFormatException | NullPointerException e) {
				return 0xFFE4C978;
			}
			return (int) lv;
		}
		return 0xFFE4C978;
	}

	public static boolean isLevelUnlocked(Context context, LevelKey levelKey) {
    	if (levelKey != null) {
    		// Collections with lowercase ids are free; any other level, or a null key, depends on
    		// isPurchased.
    		GameCollection collection = GameCollection.fromLevelRef(levelKey);
    		// lowercase level ids are free
    		if (collection.isLowerCaseId())
    			return true;
    	}
    	return isPurchased(context);
    }

	static public String getBoardStyle() {
	    	SharedPreferences prefs=PreferenceManager.
	    		getDefaultSharedPreferences(getContext());
	    	if (prefs!=null) {
	    		return prefs.getString("boardStylePref","");
	    	}
	    	return "";
	 }

	/**
	 * Get local config (mainly identity information).
	 * @return config information.
	 */
	static public UserIdentity getClientSettings() {
		return GameDatabase.getInstance().loadClient();
	}

	/**
	 * @return id for the device.
	 */
	public static String getAndroidId() {
		// Reads the platform's ANDROID_ID secure setting for this device.
		String id = Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id;
	}

	/**
	 * Username and nickname pair stored by saveUser and returned by getClientSettings.
	 */
	public static class UserIdentity {
		public final String username, nickname;
		public UserIdentity(String username, String nickname) {
			this.username=username;
			this.nickname=nickname;
		}
		/**
		 * An empty string counts as no nickname.
		 */
		public boolean hasNickname() { return nickname!=null && nickname.length()>0; }
	}

	static public float getHapticStrength() {
    	SharedPreferences prefs=PreferenceManager.
			getDefaultSharedPreferences(getContext());
		if (prefs!=null) {
			int lv;
			try {
				lv = Integer.parseInt(prefs.getString("hapticboardPref", "2"));
			} catch (NumberFormatException | NullPointerException e) {
				return 1.0f;
			}
			// Integer preference text is halved: "2" gives 1.0, "4" gives 2.0 and "1" gives 0.5;
			// non-numeric text gives 1.0.
			return lv/2.0f;			// preference value 2 is strength 1.0
		}
    	return 1.0f;
    }

	static public Long getLastKnownTime() {
    	// stored as string in the "identity" preferences
    	SharedPreferences prefs=getContext().getSharedPreferences("identity",
    			Context.MODE_PRIVATE);
    	// parse as long (milliseconds)
    	long time = Long.parseLong(prefs.getString("lastKnownTimePref", "0"));
    	if (time<=0) return null;       // not known
    	return Long.valueOf(time);
	}

	/**
	 * Get the system time of the last server sync.
	 * @return time, in milliseconds.
	 */
	static public long getLastServerSync() {
		SharedPreferences prefs=getContext().getSharedPreferences("identity",
				Context.MODE_PRIVATE);
		// Returns 0 when no sync has been recorded, which syncIfStale treats as stale.
		return Long.parseLong(prefs.getString("lastServerSyncPref", "0"));
	}

	static public int getListType() {
    	SharedPreferences prefs=PreferenceManager.
			getDefaultSharedPreferences(getContext());
		if (prefs!=null) {
			// Looks up the stored string's position in prefs_list_values; an unset or unknown
			// value gives index 0.
			String str=prefs.getString("listTypePref","");
			if (str!=null) {
				String values[]=getContext().getResources().
					getStringArray(R.array.prefs_list_values);
				for (int i=0;i<values.length;i++)
					if (values[i].equals(str)) return i;
			}
		}
		return 0;
	}

	static public int getSearchUpdateFreq() {
		SharedPreferences prefs=PreferenceManager.
				getDefaultSharedPreferences(getContext());
		if (prefs != null) {
			// set default value to 24 hours
			return Integer.parseInt(prefs.getString("searchUpdateFreq", Integer.toString(24)));
		}
		// 0 only when preferences are unavailable, unlike the 24-hour default for an unset key.
		return 0;
	}

	static public int getServerSyncIndex() {
    	SharedPreferences prefs=getContext().getSharedPreferences("identity",
    			Context.MODE_PRIVATE);
    	return Integer.parseInt(prefs.getString("serverSyncIndexPref", "0"));
	}

	static public int getVersionCode() {
	    try {
		    PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		    // onCreate compares this code with the client version stored in the database to decide
		    // whether to upgrade app data.
		    return pi.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
		    reportException(e);
		    // Reported, then 0 is returned if the app's own package is not found.
		    return 0;
	    }
	}

	static public float getZoomLimit() {
		SharedPreferences prefs=PreferenceManager.
			getDefaultSharedPreferences(getContext());
		if (prefs!=null) {
			return prefs.getFloat("zoomLimit", 8.0f);
		}
		return 8.0f;
	}

	void recordActivityEvent(Activity activity, boolean isSwitchAway, String event) {
		long time = System.currentTimeMillis();

		// Pauses clear currentActivity, while creates and resumes set it.
		if (isSwitchAway)
			currentActivity = null;
		else
			currentActivity = activity;

		// Each entry holds the milliseconds since the previous event, the event name and, if
		// present, the activity's simple name, e.g. "350 resumed AlromexAct".
		eventLog.add((time - lastEventTime) + " " + event
				        + (activity != null ? " " + activity.getClass().getSimpleName() : ""));

		// Updated after the entry is added, so the next entry measures from this event.
		lastEventTime = time;

		// Only resumes are forwarded to EventManagement, so each screen shown is logged once per
		// resume.
		if (!isSwitchAway && "resumed".equals(event)) {
				EventManagement.logActivity(activity, null, null);
		}
	}

	static public void ignoreActivity(Activity activity) {
	}

	/**
	 * Per-activity set-up, called from each screen's onCreate: the screen follows the app's
	 * night-mode style.
	 */
	static public void initActivity(Activity activity) {
		if (activity instanceof AppCompatActivity)
			((AppCompatActivity) activity).getDelegate().applyDayNight();
	}

	/**
	 * @return private directory holding the app's state (tsumego collection states).
	 */
	static public File getStateDir() {
		return getContext().getDir("state", Context.MODE_PRIVATE);
	}

	/**
	 * @return client name sent to the server with each request.
	 */
	static public String getAppName() {
		return getContext().getPackageName();
	}

	static public String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * @return id made once for this installation, kept in the "identity" preferences.
	 */
	static public String getInstallId() {
		SharedPreferences prefs = getContext().getSharedPreferences("identity", Context.MODE_PRIVATE);
		String id = prefs.getString("installIdPref", null);
		// The first call creates a random UUID and commits it synchronously, so later calls return
		// the same id.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("installIdPref", id).commit();
		}
		return id;
	}

	/**
	 * Device id and key given by the server when the device is created.
	 */
	public static class DeviceCredentials {
		public final String id, key;
		public DeviceCredentials(String id, String key) {
			this.id = id;
			this.key = key;
		}
		/**
		 * Counts as registered only when both id and key are non-null.
		 */
		public boolean isRegistered() { return id != null && key != null; }
	}

	static public DeviceCredentials getDeviceCredentials() {
		SharedPreferences prefs = getContext().getSharedPreferences("identity", Context.MODE_PRIVATE);
		return new DeviceCredentials(prefs.getString("deviceIdPref", null), prefs.getString("deviceKeyPref", null));
	}

	/**
	 * Counts changes to the stored files, so that file lists know when to reload.
	 */
	static private int fileListRevision;

	static public int getFileListRevision() {
		return fileListRevision;
	}

	static public void setFileListRevision(int revision) {
		fileListRevision = revision;
	}

	/**
	 * @return board colour mode: "mono" draws the board in grey, anything else in colour.
	 */
	static public String getColorMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getString("colorModePref", "");
	}

	static public boolean isShowGrid() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getBoolean("showGridPref", true);
	}

	/**
	 * A game with the server has started: logged as a play event.
	 */
	static public void notifyGameStarted() {
		EventManagement.logEvent("play", "gameStarted");
	}

	/**
	 * @return text on the trophy of a solved problem: the user's nickname.
	 */
	public String getTrophyText() {
		// Reads the nickname from the access checker's session through getDataStore.
		return getDataStore().getNick();
	}

	static public void setDeviceCredentials(DeviceCredentials credentials) {
		SharedPreferences prefs = getContext().getSharedPreferences("identity", Context.MODE_PRIVATE);
		// Both values are written in one commit, so the id and key are stored together.
		prefs.edit().putString("deviceIdPref", credentials.id)
				.putString("deviceKeyPref", credentials.key).commit();
	}

	@Override
	public void onCreate() {

		// The constructor normally sets instance already; this only fills it if it is still null.
		if (instance == null)
			instance = this;

		// Night mode is set before super.onCreate and before any activity exists, so the first
		// screen starts in the chosen style.
		applyAppStyle();

		// setup UI callbacks for SGF handling
		SGFUtil.setUiCallbacks(new SgfPlatform());

		super.onCreate();

		ErrorReporter.init(getContext());

	    // These callbacks feed recordActivityEvent for every activity that is created, resumed or
	    // paused.
	    registerLifecycleCallbacks();

		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The listener only acts on searchUpdateFreq; see onSharedPreferenceChanged.
		if (prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);

		// perform (blocking) regular init
		Runnable initTask = new Runnable() {
			public void run() {
				try {
					GameDatabase db = GameDatabase.getInstance();
					// When the installed version code differs from the one stored in the database,
					// app data is upgraded and the new code recorded, so the upgrade runs once per
					// version change.
					if (db.getClientVersion() != AlroMex.getVersionCode()) {
						db.upgradeAppData();
						db.setClientVersion(AlroMex.getVersionCode());
					}
					AccessChecker.getInstance(getContext()).checkFromStore();

					// delete legacy database
					deleteDatabase("MediastoreCache");

				} catch (RuntimeException e) {
					// A failure is logged and reported, but the app still finishes starting.
					Log.e("AlroMex", "SW Initialization failed", e);
					reportError(e, "Initialization");
				}
			}
		};
		new Thread(initTask).run();		// perform runnable in this thread
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// schedule the updates if number of hours to wait between update is updated
		if(key.equals("searchUpdateFreq")) {
			// Changes to any other key are ignored.
			SearchServiceClient.scheduleUpdates(true);
		}
	}

	private void registerLifecycleCallbacks() {
    	// Started, stopped, save-state and destroyed events are not recorded.
    	registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
		    @Override
		    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			    recordActivityEvent(activity, false, "created");
		    }

		    @Override
		    public void onActivityStarted(Activity activity) {

		    }

		    @Override
		    public void onActivityResumed(Activity activity) {
			    recordActivityEvent(activity, false, "resumed");
		    }

		    @Override
		    public void onActivityPaused(Activity activity) {
			    recordActivityEvent(activity, true, "paused");
		    }

		    @Override
		    public void onActivityStopped(Activity activity) {

		    }

		    @Override
		    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		    }

		    @Override
		    public void onActivityDestroyed(Activity activity) {
		    }
		    });
	    }

    /**
     * Get Context from anywhere in the application. static access.
     */
    static public Context getContext() {
        // The application context lives as long as the process, so holding it does not keep an
        // activity alive.
        return instance.getApplicationContext();
    }

	/**
	 * Sync with server, if a sync is due.
	 */
	static public void checkForUpdates() {
		// Not forced: a sync runs only if the last one is stale or the access checker says one is
		// due.
		syncIfStale(false);
	}

    /**
     * Get the AlroMex instance (which is the Application instance).
     */
	static public AlroMex getInstance() {
	    return instance;
    }

    /**
     * @return copy of the recent activity events, each as time since
     * previous event, event name and activity name.
     */
    public List<String> getEventLog() {
		return new ArrayList<>(eventLog);
	}

	/**
	 * Force a sync with server.
	 */
	public static void forceSync() {
		// Forced, but still skipped when the user is not signed in.
		syncIfStale(true);
	}

	/**
     * Check if the user is currently paying for access to the app.
     */
	static public boolean isPurchased(Context context) {
		// The given context is passed to hasAccess, while the checker itself is always fetched
		// with the application context.
		return AccessChecker.getInstance(AlroMex.getContext()).hasAccess(context);
    }

	public static String getUserName() {
		UserIdentity user = getClientSettings();
		return user.username;
	}

	public static String buildHelpUrl(String helpTopic) {
		// The locale, e.g. en_US, and the topic are URI-encoded; the installed version code is
		// added between them.
		return "https://help.example/hactar/client.php?lang="+ Uri.encode(Locale.getDefault().toString())+
				       "&v="+getVersionCode()+
				       "&topic="+Uri.encode(helpTopic);
	}

	public static Uri buildHelpUri(String helpTopic) {
		String url = buildHelpUrl(helpTopic);
		return Uri.parse(url);
	}

	public static File getProblemsDir() {
    	// Private app directory "problems", which getDir creates if it does not exist.
    	return getContext().getDir("problems", Context.MODE_PRIVATE);
	}
	
	public static File externalCacheDir() {
		// The platform returns null here when external storage is not available.
		return getContext().getExternalCacheDir();
	}

	public static UserSession getDataStore() {
		// Session owned by the access checker; getTrophyText reads the nickname from it.
		return AccessChecker.getInstance(getContext()).getSession();
	}
}
