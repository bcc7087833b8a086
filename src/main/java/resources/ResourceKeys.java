/*
 * Holds two string resource ids; callers resolve them with a Context to get the preferences file
 * name and key.
 */
package resources;

import com.velderex.receiver.R;

/**
 * Resource ids of the update checker's record: the preferences file and the key of the last
 * check time.
 */
public final class ResourceKeys {
    public static final int preferencesName = R.string.update_preferences_name;
    public static final int checkRecordKey = R.string.update_check_record_key;
}
