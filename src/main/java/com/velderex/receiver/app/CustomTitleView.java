/*
 * Replaces the leanback title view with a custom layout that holds a title, a clock and a search
 * orb. Leanback drives it through the TitleViewAdapter that getTitleViewAdapter returns, which
 * forwards title, visibility-flag and search-listener calls to this view's own methods. The search
 * orb is shown only when a listener is set and the flags allow search, and this is recomputed
 * whenever either one changes.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleViewAdapter;

import com.velderex.receiver.R;

public class CustomTitleView extends RelativeLayout
        implements TitleViewAdapter.Provider {
  private final TitleViewAdapter titleViewAdapter;
  private final View clockView;
  private final TextView titleView;
  private final SearchOrbView searchOrb;
  /**
   * The default value includes SEARCH_VIEW_VISIBLE, so the search orb shows as soon as a listener
   * is registered.
   */
  private int titleFlags = TitleViewAdapter.FULL_VIEW_VISIBLE;
  private boolean hasSearchListener = false;

  public CustomTitleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CustomTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Created before the layout is inflated. getSearchAffordanceView is only called later, once
    // searchOrb has been assigned.
    titleViewAdapter = new TitleViewAdapter() {
      @Override
      public View getSearchAffordanceView() {
        return searchOrb;
      }

      @Override
      public void updateComponentsVisibility(int flags) {
        CustomTitleView.this.setTitleFlags(flags);
      }

      // This layout has no badge view, so badge drawables are dropped.
      @Override
      public void setBadgeDrawable(Drawable drawable) {
      }

      @Override
      public void setTitle(CharSequence title) {
        CustomTitleView.this.setTitle(title);
      }

      @Override
      public void setOnSearchClickedListener(View.OnClickListener listener) {
        CustomTitleView.this.setOnSearchClickedListener(listener);
      }
    };

    LayoutInflater inflater = LayoutInflater.from(context);
    View root = inflater.inflate(R.layout.custom_titleview, this);

    this.titleView = root.findViewById(R.id.title_tv);
    this.clockView = root.findViewById(R.id.clock);
    this.searchOrb = root.findViewById(R.id.search_orb);
  }

  private void updateSearchOrbVisibility() {
    // The orb shows only while a listener exists and SEARCH_VIEW_VISIBLE is set. Otherwise it is
    // INVISIBLE, so the layout keeps its space.
    boolean showSearch = hasSearchListener && (titleFlags & TitleViewAdapter.SEARCH_VIEW_VISIBLE)
        == TitleViewAdapter.SEARCH_VIEW_VISIBLE;
    this.searchOrb.setVisibility(showSearch ? View.VISIBLE: View.INVISIBLE);
  }

  /**
   * Stores the flags first, so a later listener change is checked against them. This applies the
   * same visibility rule as updateSearchOrbVisibility.
   */
  public void setTitleFlags(int flags) {
    titleFlags = flags;
    boolean showSearch = (titleFlags & TitleViewAdapter.SEARCH_VIEW_VISIBLE)
        == TitleViewAdapter.SEARCH_VIEW_VISIBLE && hasSearchListener;
    this.searchOrb.setVisibility(showSearch ? View.VISIBLE: View.INVISIBLE);
  }

  @Override
  public TitleViewAdapter getTitleViewAdapter() {
    return this.titleViewAdapter;
  }

  public void setOnSearchClickedListener(View.OnClickListener listener) {
    // A null listener clears the flag and hides the orb.
    this.hasSearchListener = listener != null;
    this.searchOrb.setOnOrbClickedListener(listener);
    updateSearchOrbVisibility();
  }

  /**
   * A null title leaves the text and visibility unchanged. A non-null title shows both the title
   * and the clock.
   */
  public void setTitle(CharSequence title) {
    if (title != null) {
      titleView.setText(title);
      titleView.setVisibility(View.VISIBLE);
      clockView.setVisibility(View.VISIBLE);
    }
  }
}
