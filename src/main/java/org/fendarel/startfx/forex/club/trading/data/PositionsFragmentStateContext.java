/*
 * Holds the positions screen's state, namely the selected position and whether extra info is
 * shown, in one eagerly created instance shared through getInstance. The values live only in
 * memory and start as null and false.
 */
package org.fendarel.startfx.forex.club.trading.data;

import org.fendarel.startfx.forex.club.trading.model.dealing.PositionDL;

public class PositionsFragmentStateContext {

    private static PositionsFragmentStateContext POSITION_FRAGMENT_CONTEXT = new PositionsFragmentStateContext();

    private PositionDL mSelectedPosition;
    private boolean mShowDopInfo;

    public static PositionsFragmentStateContext getInstance(){
        return POSITION_FRAGMENT_CONTEXT;
    }

    public void setSelectedPosition(PositionDL position){
        mSelectedPosition = position;
    }

    public PositionDL getSelectedPosition(){
        return mSelectedPosition;
    }

    public void setShowDopInfo(boolean isVisible){
        mShowDopInfo = isVisible;
    }

    public boolean isShowDopInfo(){
        return mShowDopInfo;
    }
}
