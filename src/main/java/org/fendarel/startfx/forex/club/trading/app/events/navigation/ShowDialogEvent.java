/*
 * Groups dialog-related messages as static nested classes under a holder whose private constructor
 * blocks outside instantiation. Some messages carry a ready dialog object: connection lost, audio
 * select and date picker. Others carry only the data a dialog needs: a dealer title and body, an
 * instrument, or the current deposit size.
 */
package org.fendarel.startfx.forex.club.trading.app.events.navigation;

import org.fendarel.startfx.forex.club.trading.model.dealing.InstrumentDL;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.AudioSelectDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.ConnectionLostDialog;
import org.fendarel.startfx.forex.club.trading.ui.dialogs.DatePickerDialog;

public class ShowDialogEvent {
	private ShowDialogEvent() {
		/*don't instantiate*/
	}

	/*----------------------------------------------------------------------------------------------------------------*/

	public static class ConnectionLost {

		public final ConnectionLostDialog connectionLostDialog;

		public ConnectionLost(ConnectionLostDialog connectionLostDialog) {
			this.connectionLostDialog = connectionLostDialog;
		}
	}

	/**
	 * No fields; the class itself is the whole message.
	 */
	public static class ServerVersionsInfo {

	}

	public static class DealerMessage {

		public final String title;
		public final String body;

		public DealerMessage(String title, String body) {
			this.title = title;
			this.body = body;
		}
	}

	/**
	 * The private constructor makes this a pure namespace. Both nested messages carry one
	 * instrument, so listeners can tell them apart only by class.
	 */
	public static class AvailableTradeOperation {

		private AvailableTradeOperation() {
			/*don't instantiate*/
		}

		public static class FromPositions {
			public final InstrumentDL instrument;

			public FromPositions(InstrumentDL instrument) {
				this.instrument = instrument;
			}
		}

		public static class FromChart {
			public final InstrumentDL instrument;

			public FromChart(InstrumentDL instrument) {
				this.instrument = instrument;
			}
		}
	}

	public static class AudioSelect {

		public final AudioSelectDialog dialog;

		public AudioSelect(AudioSelectDialog dialog) {
			this.dialog = dialog;
		}
	}

	public static class PickDate {

		public final DatePickerDialog datePickerDialog;

		public PickDate(DatePickerDialog datePickerDialog) {
			this.datePickerDialog = datePickerDialog;
		}
	}

	public static class IncreaseDeposit {

		/**
		 * A plain double; the constructor stores it with no range check.
		 */
		public final double currentDepositSize;

		public IncreaseDeposit(double currentDepositSize) {
			this.currentDepositSize = currentDepositSize;
		}
	}
}
