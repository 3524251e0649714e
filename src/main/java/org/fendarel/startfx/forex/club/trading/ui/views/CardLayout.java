package org.fendarel.startfx.forex.club.trading.ui.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that shows one of its children, the selected card, and hides the others. Until a card
 * is selected the children keep the visibility their layout gives.
 */
public class CardLayout extends FrameLayout {

    public CardLayout(Context context) {
        super(context);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every child whose id equals childId is shown and all others are hidden. With no match, all
     * children are hidden.
     */
    public void select(int childId) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child.getId() == childId ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @return the id of the first visible child, or View.NO_ID.
     */
    public int getSelectedId() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == View.VISIBLE) {
                return getChildAt(i).getId();
            }
        }
        return View.NO_ID;
    }

    public void saveToBundle(Bundle bundle) {
        // The key depends on this view's id, so two CardLayouts saving into one bundle need
        // different ids. NO_ID is saved when no child is visible.
        bundle.putInt(getKey(), getSelectedId());
    }

    /**
     * A null bundle or one without this card's key leaves the selection as it is.
     */
    public void restoreFromBundle(Bundle bundle) {
        if (bundle != null && bundle.containsKey(getKey())) {
            select(bundle.getInt(getKey()));
        }
    }

    private String getKey() {
        // For example, a layout with id 7 uses the key "card_layout_7".
        return "card_layout_" + getId();
    }

}
