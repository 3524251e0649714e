/*
 * Message types for requesting a payment URL. In.RequestPaymentUrl carries the payment method,
 * amount, currency and client account id. Out holds three possible answers: a Reject with an error
 * code and two messages, a PaymentUrl, or an empty Timeout marker. Each holder sets its public
 * final fields once in its constructor, and nothing here sends, routes or checks them.
 */
package org.fendarel.startfx.forex.club.trading.app.events;

import java.math.BigDecimal;

import org.fendarel.startfx.forex.club.trading.model.PAYMENT_METHOD;

public class AccountRefundingEvent {

    public static class Out {

        /**
         * Keeps the raw errorMessage and a localizedMessage side by side, so a receiver can pick
         * either one without translating.
         */
        public static class Reject {
            public final int errorCode;
            public final String errorMessage;
            public final String localizedMessage;

            public Reject(int errorCode, String errorMessage, String localizedMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
                this.localizedMessage = localizedMessage;
            }
        }

        public static class PaymentUrl {
            /**
             * The field has the same name as its class. Inside the constructor, the plain name
             * PaymentUrl resolves to this field, not to the type.
             */
            public final String PaymentUrl;

            public PaymentUrl(String paymentUrl) {
                PaymentUrl = paymentUrl;
            }
        }

        public static class Timeout {
        }

    }

    public static class In {

        public static class RequestPaymentUrl {
            public final PAYMENT_METHOD PaymentMethod;
            public final BigDecimal Amount;
            public final String Currency;
            public final String ClientAccountId;

            public RequestPaymentUrl(PAYMENT_METHOD paymentMethod, BigDecimal amount, String currency, String clientAccountId) {
                PaymentMethod = paymentMethod;
                Amount = amount;
                Currency = currency;
                ClientAccountId = clientAccountId;
            }

            @Override
            public String toString() {
                // Null fields print as "null". Amount goes through BigDecimal.toString, which can
                // use exponent form, for example 1E+3 for a scale of -3.
                return String.format("RequestPaymentUrl {PAYMENT_METHOD = %s, Amount = %s, Currency = %s, ClientAccountId = %s }", PaymentMethod, Amount, Currency, ClientAccountId);
            }
        }

    }
}
