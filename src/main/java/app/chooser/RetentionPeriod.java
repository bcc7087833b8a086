/*
 * Holds a day count clamped to 0 to 365, with negatives becoming 0 and larger values 365, and
 * converts it to milliseconds as a long.
 */
package app.chooser;

public class RetentionPeriod { //以天计的时间间隔

    private int days = -1;

    /**
     * @param days ( 0 ~ 365 )
     */
    public RetentionPeriod(int days) {
        if (days < 0 || days > 365) {
            if (days >= 0) {
                this.days = 365;
                return;
            }
            days = 0;
        }
        this.days = days;
    }

    public long toMillis() {  //转为 毫秒
        return ((long)days) * 24 * 60 * 60 * 1000;
    }
}
