/*
 * Compares tiles for the leanback row: a tile is the same if it has the same id and the same
 * device object, and its contents are the same if title, icon and colour match.
 */
package menu;

import androidx.leanback.widget.DiffCallback;

import java.util.Objects;

/**
 * Tells the TV home row which tiles stayed and which changed.
 */
public class MenuItemDiffCallback extends DiffCallback<MenuItem> {

    @Override
    public boolean areItemsTheSame(MenuItem oldItem, MenuItem newItem) {
        // The device is compared by reference; plain tiles have a null device, so the id alone
        // decides for them.
        return oldItem.getId() == newItem.getId() && oldItem.getDevice() == newItem.getDevice();
    }

    @Override
    public boolean areContentsTheSame(MenuItem oldItem, MenuItem newItem) {
        return Objects.equals(oldItem.getTitle(), newItem.getTitle())
                && oldItem.getIconResId() == newItem.getIconResId()
                && oldItem.getColor() == newItem.getColor();
    }
}
