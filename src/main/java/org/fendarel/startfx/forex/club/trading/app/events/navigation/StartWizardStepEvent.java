/*
 * Immutable message naming one wizard step from the nested four-value enum.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

public class StartWizardStepEvent {

    public final StepNumber stepNumber;

    public StartWizardStepEvent(StepNumber stepNumber) {
        this.stepNumber = stepNumber;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public static enum StepNumber {
        /**
         * Declaration order sets ordinal(): ONE is 0 and FOUR is 3, so reordering changes those
         * values.
         */
        ONE,
        TWO,
        THREE,
        FOUR
    }
}
