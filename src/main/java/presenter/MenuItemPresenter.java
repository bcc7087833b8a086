/*
 * Inflates a focusable card for each tile and fills its icon, title and colour from a MenuItem.
 * Unbinding clears the image so a recycled view keeps no old drawable.
 */
package presenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.velderex.receiver.R;

import menu.MenuItem;

/**
 * Shows a MenuItem as a focusable card: its icon over its title on the tile's colour.
 */
public class MenuItemPresenter extends Presenter {

    private final Context context;

    public MenuItemPresenter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_item, parent, false);
        // Focusable in touch mode as well, so the card can take and show focus from a remote or
        // D-pad.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The row holds only MenuItem objects; any other type throws ClassCastException.
        MenuItem menuItem = (MenuItem) item;
        ImageView icon = viewHolder.view.findViewById(R.id.iconView);
        TextView title = viewHolder.view.findViewById(R.id.titleView);
        icon.setImageResource(menuItem.getIconResId());
        title.setText(menuItem.getDisplayTitle(context));
        // Only the title strip takes the tile colour; the icon area keeps the layout's own
        // background.
        title.setBackgroundColor(menuItem.getColor());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ImageView) viewHolder.view.findViewById(R.id.iconView)).setImageDrawable(null);
    }
}
