/*
 * Wraps the app's default shared preferences in one static instance, with typed getters and
 * setters that log and swallow exceptions instead of throwing.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.iflytek.yd.log.Logging;

/**
 * 存储设置
 */
final public class SettingStore
{
	private static SettingStore instance;

	private SharedPreferences.Editor editor;

	private SharedPreferences preferences;

	/** Made once over the app's default SharedPreferences (LogStorage calls it first). */
	public static synchronized void init(Context context)
	{
		if (instance == null)
		{
			instance = new SettingStore();
			instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			instance.editor = instance.preferences.edit();
		}
	}

	/**
	 * Returns null until init has run, so callers must call init first.
	 */
	public static SettingStore getInstance()
	{
		return instance;
	}

	public int getIntSetting(String key, int defaultValue)
	{
		// Reads only when the key exists, and keeps the default if the read throws, as happens
		// when the key holds a non-int value.
		int value = defaultValue;

		if (preferences.contains(key))
		{
			try
			{
				value = preferences.getInt(key, defaultValue);
			}
			catch (Exception e)
			{
				Logging.e("Setting", "getSetting()", e);
			}
		}

		return value;
	}

	public long getLongSetting(String key)
	{
		long value = 0;
		try
		{
			// A missing key and a failed read both give 0, so a stored 0 cannot be told apart from
			// absence.
			value = preferences.getLong(key, 0);
		}
		catch (Exception e)
		{
			Logging.e("Setting", "getLongSetting()", e);
		}

		return value;
	}

	public String getStringSetting(String key)
	{
		String value = null;

		try
		{
			value = preferences.getString(key, null);
		}
		catch (Exception e)
		{
			Logging.e("Setting", "getString()", e);
		}

		return value;
	}

	public void setStringSetting(String key, String value)
	{
		if (value != null)
		{
			// NUL characters are stripped before storing; a null value is stored as given.
			value = value.replace("\0", "");
		}
		try
		{
			editor.putString(key, value);
			// One editor is shared by all setters, and commit writes synchronously, so each setter
			// has persisted its value before it returns.
			editor.commit();
		}
		catch (Exception e)
		{
			Logging.e("Setting", "setSetting(" + key + ", " + value + ")", e);
		}
	}

	public void setIntSetting(String key, int value)
	{
		try
		{
			editor.putInt(key, value);
			editor.commit();
		}
		catch (Exception e)
		{
			Logging.e("Setting", "setSetting(" + key + ", " + value + ")", e);
		}
	}

	public void setLongSetting(String key, long value)
	{
		try
		{
			editor.putLong(key, value);
			editor.commit();
		}
		catch (Exception e)
		{
			Logging.e("Setting", "setSetting(" + key + ", " + value + ")", e);
		}
	}
}
