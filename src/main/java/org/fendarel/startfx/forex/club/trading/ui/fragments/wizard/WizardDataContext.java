/*
 * Holds one process-wide DealParametersDL that the wizard steps read and write; reset swaps in a
 * new object, so references kept across a reset no longer match the shared parameters.
 */
package org.fendarel.startfx.forex.club.trading.ui.fragments.wizard;

import org.fendarel.startfx.forex.club.trading.model.dealing.DealParametersDL;

public class WizardDataContext {

	private static WizardDataContext WIZARD_DEAL = new WizardDataContext();

	static {
		WIZARD_DEAL.reset();
	}

	public static WizardDataContext getInstance() {
		return WIZARD_DEAL;
	}

	public DealParametersDL getSharedDealParameters() {
		return mDealParameters;
	}

	private DealParametersDL mDealParameters;

	public void reset() {
		mDealParameters = new DealParametersDL();
	}
}
