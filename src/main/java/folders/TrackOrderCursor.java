/*
 * Sorts once, in the constructor: rows maps each sorted position to a row of the wrapped cursor.
 * moveToPosition and moveToNext translate through that map, while getPosition reports the sorted
 * position.
 */
package folders;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows the rows of a cursor ordered by the integer value of one column (equal values keep their
 * order). A null cursor reads as empty.
 */
public class TrackOrderCursor extends CursorWrapper {
    private final Integer[] rows;
    private int position = -1;

    public TrackOrderCursor(Cursor cursor, String column) {
        super(cursor);
        rows = new Integer[cursor == null ? 0 : cursor.getCount()];
        // Keys are read once up front, so sorting never moves the wrapped cursor.
        final long[] keys = new long[rows.length];
        int index = rows.length > 0 ? cursor.getColumnIndexOrThrow(column) : -1;
        for (int i = 0; i < rows.length; i++) {
            cursor.moveToPosition(i);
            rows[i] = i;
            keys[i] = cursor.getLong(index);
        }
        // Arrays.sort on objects is stable, which keeps equal keys in cursor order. Keys 3, 1, 3
        // give rows 1, 0, 2.
        Arrays.sort(rows, Comparator.comparingLong(row -> keys[row]));
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int position) {
        // The position is stored even when out of range, so moveToNext past the last row keeps
        // returning false, and -1 sits before the first row.
        this.position = position;
        return position >= 0 && position < rows.length && super.moveToPosition(rows[position]);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public void close() {
        // Skipped when the cursor was null.
        if (getWrappedCursor() != null) {
            super.close();
        }
    }
}
