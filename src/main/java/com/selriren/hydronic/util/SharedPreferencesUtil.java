/*
 * Stores app settings and process timestamps in one private preferences file, with a typed
 * load/save pair per key that routes through generic helpers for strings, booleans and longs. A
 * load returns the listed default when its key was never written, so every time reads as 0 and the
 * sound flag as true until saved. Each save opens its own editor and commits synchronously, so
 * saving several keys makes separate writes rather than one atomic update. The STATUS constants
 * are int codes from 0 to 8 that this class neither reads nor writes.
 */
package com.selriren.hydronic.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    /**
     * Name of the preferences file; changing it leaves earlier saved values behind in the old
     * file, so every load would fall back to its default.
     */
    private static final String PREFERENCES_FILE_NAME = "easystarttext";
    private static final String PHONE_NUMBER_PREF_NAME = "phoneNumber";
    private static final String PHONE_NUMBER_PREF_DEFAULT_VALUE = "+7";
    private static final String BALANCE_COMMAND_PREF_NAME = "balanceCommand";
    private static final String BALANCE_COMMAND_PREF_DEFAULT_VALUE = "*#";
    private static final String SOUND_IS_ON_PREF_NAME = "soundIsOn";
    private static final boolean SOUND_IS_ON_PREF_DEFAULT_VALUE = true;
    private static final String STARTED_PREF_NAME = "started";
    private static final boolean STARTED_PREF_DEFAULT_VALUE = false;
    private static final String START_PROCESS_TIME_PREF_NAME = "startProcess";
    private static final long START_PROCESS_TIME_DEFAULT_VALUE = 0;
    private static final String EXPECTED_FINISH_WARMING_TIME_PREF_NAME = "expectedFinishWarming";
    private static final long EXPECTED_FINISH_WARMING_TIME_DEFAULT_VALUE = 0;
    private static final String EXPECTED_FINISH_COOLING_TIME_PREF_NAME = "expectedFinishCooling";
    private static final long EXPECTED_FINISH_COOLING_TIME_DEFAULT_VALUE = 0;
    private static final String FACT_FINISH_WARMING_TIME_PREF_NAME = "factFinishWarming";
    private static final long FACT_FINISH_WARMING_TIME_DEFAULT_VALUE = 0;
    private static final String FACT_FINISH_COOLING_TIME_PREF_NAME = "factFinishCooling";
    private static final long FACT_FINISH_COOLING_TIME_DEFAULT_VALUE = 0;

    /**
     * Warming steps take codes 2 to 5 and cooling steps 6 to 8, so any code above 5 falls in the
     * cooling range.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_TIMING = 1;
    public static final int STATUS_START_WARMING = 2;
    public static final int STATUS_WARMING = 3;
    public static final int STATUS_STOP_WARMING = 4;
    public static final int STATUS_FINISH_WARMING = 5;
    public static final int STATUS_START_COOLING = 6;
    public static final int STATUS_COOLING = 7;
    public static final int STATUS_FINISH_COOLING = 8;

    /**
     * Set once in the constructor and shared by every load and save; within one process Android
     * returns the same instance for the same file name, so separate SharedPreferencesUtil objects
     * see each other's commits.
     */
    SharedPreferences sharedPreferences;

    public SharedPreferencesUtil(Context context) {
        // MODE_PRIVATE limits the file to this app's own user ID.
        sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

    }

    public String loadPhoneNumber() {
        return loadString(PHONE_NUMBER_PREF_NAME, PHONE_NUMBER_PREF_DEFAULT_VALUE);
    }

    public void savePhoneNumber(String number) {
        saveString(PHONE_NUMBER_PREF_NAME, number);
    }

    public String loadBalanceCommand() {
        return loadString(BALANCE_COMMAND_PREF_NAME, BALANCE_COMMAND_PREF_DEFAULT_VALUE);
    }

    public void saveBalanceCommand(String balanceCommand) {
        saveString(BALANCE_COMMAND_PREF_NAME, balanceCommand);
    }

    public boolean loadSoundIsOn() {
        return loadBoolean(SOUND_IS_ON_PREF_NAME, SOUND_IS_ON_PREF_DEFAULT_VALUE);
    }

    public void saveSoundIsOn(boolean soundIsOn) {
        saveBoolean(SOUND_IS_ON_PREF_NAME, soundIsOn);
    }

    /**
     * Defaults to false, so a key that was never saved reads as not started.
     */
    public boolean loadStarted() {
        return loadBoolean(STARTED_PREF_NAME, STARTED_PREF_DEFAULT_VALUE);
    }

    public void saveStarted(boolean started) {
        saveBoolean(STARTED_PREF_NAME, started);
    }

    public long loadStartProcessTime() {
        return loadLong(START_PROCESS_TIME_PREF_NAME, START_PROCESS_TIME_DEFAULT_VALUE);
    }

    public void saveStartProcessTime(long startProcessTime) {
        saveLong(START_PROCESS_TIME_PREF_NAME, startProcessTime);
    }

    public long loadExpectedFinishWarmingTime() {
        return loadLong(EXPECTED_FINISH_WARMING_TIME_PREF_NAME, EXPECTED_FINISH_WARMING_TIME_DEFAULT_VALUE);
    }

    public void saveExpectedFinishWarmingTime(long time) {
        saveLong(EXPECTED_FINISH_WARMING_TIME_PREF_NAME, time);
    }

    public long loadExpectedFinishCoolingTime() {
        return loadLong(EXPECTED_FINISH_COOLING_TIME_PREF_NAME, EXPECTED_FINISH_COOLING_TIME_DEFAULT_VALUE);
    }

    public void saveExpectedFinishCoolingTime(long time) {
        saveLong(EXPECTED_FINISH_COOLING_TIME_PREF_NAME, time);
    }

    public long loadFactFinishWarmingTime() {
        return loadLong(FACT_FINISH_WARMING_TIME_PREF_NAME, FACT_FINISH_WARMING_TIME_DEFAULT_VALUE);
    }

    public void saveFactFinishWarmingTime(long time) {
        saveLong(FACT_FINISH_WARMING_TIME_PREF_NAME, time);
    }

    public long loadFactFinishCoolingTime() {
        return loadLong(FACT_FINISH_COOLING_TIME_PREF_NAME, FACT_FINISH_COOLING_TIME_DEFAULT_VALUE);
    }

    public void saveFactFinishCoolingTime(long time) {
        saveLong(FACT_FINISH_COOLING_TIME_PREF_NAME, time);
    }

    private String loadString(String prefName, String defaultValue) {
        // getString returns defaultValue only when the key is absent; a key holding a value of
        // another type makes it throw ClassCastException.
        return sharedPreferences.getString(prefName, defaultValue);
    }

    private void saveString(String prefName, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(prefName, value);
        // commit writes synchronously on the calling thread, unlike apply, and returns whether the
        // write succeeded; this method does not pass that result back to its caller.
        editor.commit();
    }

    private boolean loadBoolean(String prefName, boolean defaultValue) {
        return sharedPreferences.getBoolean(prefName, defaultValue);
    }

    private void saveBoolean(String prefName, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(prefName, value);
        editor.commit();
    }

    /**
     * The key must have been written with putLong; an int stored under the same key makes getLong
     * throw ClassCastException rather than return the default.
     */
    private long loadLong(String prefName, long defaultValue) {
        return sharedPreferences.getLong(prefName, defaultValue);
    }

    private void saveLong(String prefName, long value) {
        // A fresh editor per call means each key is committed on its own, so saving several time
        // values in a row makes one disk write per key.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(prefName, value);
        editor.commit();
    }

    private int loadInt(String prefName, int defaultValue) {
        // Follows the same lookup pattern for int values, returning defaultValue when the key is
        // absent.
        return sharedPreferences.getInt(prefName, defaultValue);
    }

    private void saveInt(String prefName, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Committed the same way as the other save helpers, one key per write.
        editor.putInt(prefName, value);
        editor.commit();
    }
}
