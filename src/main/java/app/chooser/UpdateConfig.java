/*
 * Immutable update settings, built through the nested Builder, whose build() passes itself to the
 * private constructor to copy every field. shouldCheck decides whether an update check is due. It
 * reads the last check time from the app's private SharedPreferences, with the preference file
 * name and key taken from string resources, and compares it with the configured RetentionPeriod.
 * The Builder starts with a zero-day interval, tips shown and JSON format.
 */
package app.chooser;

import android.content.Context;

import resources.ResourceKeys;

public final class UpdateConfig {
    
    private final RetentionPeriod interval;
    
    private final boolean silent;
    private final boolean alwaysCheck;
    private final boolean forceUpdate;
    private final boolean autoUpdate;
    private final boolean showTips;
    
    private final String channel;
    
    // 解析格式
    private final ChooserMode format;
    
    private final Context appContext;
    
    private UpdateConfig(Builder builder){
        super();
        interval = builder.interval;
        silent = builder.silent;
        alwaysCheck = builder.alwaysCheck;
        forceUpdate = builder.forceUpdate;
        autoUpdate = builder.autoUpdate;
        showTips = builder.showTips;
        channel = builder.channel;
        appContext = builder.appContext;
        format = builder.format;
    }

    public String getChannel() {
        return channel;
    }

    public ChooserMode getFormat() {
        return format;
    }

    public RetentionPeriod getInterval() {
        return interval;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isShowTips() {
        return showTips;
    }

    /**
     * Returns true when alwaysCheck is set, when no time is stored (read as -1), or when the
     * interval is zero; with no context it returns false. Example: a 1-day interval is 86,400,000
     * ms, so a time stored at 1,000 ms keeps this false until now reaches 86,401,000.
     */
    public boolean shouldCheck() {
        if (alwaysCheck)return true;
        if (appContext == null) return false;
        long now = System.currentTimeMillis();
        String sharedName = appContext.getResources().getString(ResourceKeys.preferencesName);
        String recordKey = appContext.getResources().getString(ResourceKeys.checkRecordKey);
        long lastCheckTime = appContext.getSharedPreferences(sharedName, Context.MODE_PRIVATE).getLong(recordKey, -1L);
        if (lastCheckTime == -1L)return true;
        long interval = 0L;
        // A null interval, possible through setInterval(null), counts as zero, so every call that
        // reaches this point returns true.
        if (this.interval != null){
            interval = this.interval.toMillis(); //time interval for check
        }
        // Returns false only while less than the interval has passed since the stored time.
        return !(interval != 0 && now < lastCheckTime + interval);
    }

    public boolean isSilent() {
        return silent;
    }


    public static class Builder{

        /**
         * Zero days turns off the time gate in shouldCheck, so a check is due whenever a record
         * exists.
         */
        private RetentionPeriod interval = new RetentionPeriod(0);
        private boolean silent = false;
        private boolean forceUpdate = false;
        private boolean autoUpdate = false;
        private String channel = null;
        private Context appContext = null;
        private boolean alwaysCheck = false;

        private boolean showTips = true;
        private ChooserMode format = ChooserMode.JSON;

        public Builder(Context applicationContext){
            // Keeps the application context rather than the one passed in; a null argument throws
            // NullPointerException here.
            this.appContext = applicationContext.getApplicationContext();
        }

        public UpdateConfig build(){
            return new UpdateConfig(this);
        }

        public Builder setShowTips(boolean showTips){
            this.showTips = showTips;
            return this;
        }

        public Builder setChannel(String channel){
            this.channel = channel;
            return this;
        }

        public Builder setFormat(ChooserMode format){
            this.format = format;
            return this;
        }

        public Builder setInterval(RetentionPeriod interval){
            this.interval = interval;
            return this;
        }
    }
}
