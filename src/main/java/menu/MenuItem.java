/*
 * Holds one home-screen tile: an id, a title given as text or as a string resource, an icon, a
 * background colour, and optionally the media server it stands for. The presenter reads it to draw
 * a card, and the diff callback compares two of them.
 */
package menu;

import android.content.Context;
import android.graphics.Color;

import com.velderex.receiver.R;

import media.dlna.DlnaDevice;

/**
 * A tile of the home screens, or a DLNA server in the TV device row.
 */
public class MenuItem {

    private int id;
    private String title;
    private int titleId;
    private int iconResId;
    /**
     * Parsed on every getColor call, so a string Color.parseColor cannot read throws there, not in
     * setColor.
     */
    private String color = "#000000";
    private DlnaDevice device;

    public MenuItem() {
    }

    /** A tile for a media server, with the icon that the phone list shows for its state. */
    public MenuItem(DlnaDevice device) {
        this.device = device;
        this.title = device.getName();
        // Title and icon are fixed at construction, so a change in the server's online state needs
        // a new MenuItem.
        this.iconResId = device.isOnline() ? R.drawable.ic_source : R.drawable.ic_source_offline;
    }

    public DlnaDevice getDevice() {
        return device;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleId() {
        return titleId;
    }

    public CharSequence getDisplayTitle(Context context) {
        // A non-zero string resource takes precedence over the plain title.
        return titleId != 0 ? context.getString(titleId) : title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getColor() {
        return Color.parseColor(color);
    }

    /** Sets the title background as "#rrggbb". */
    public void setColor(String color) {
        this.color = color;
    }
}
