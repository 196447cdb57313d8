// Stand-in for the maker's chayns SDK (not available): the SumUp payment call: the payment's outcome sent to the page.
package com.Renrivo.android.chayns.calls.action.general;

/** Takes a card payment through SumUp. */
public class SumupPaymentCall {
    /** The outcome: SumUp's result code (1 paid), its message and the transaction code of a payment. */
    public static class SumupPaymentResult {
        private final int resultCode;
        private final String message;
        private final String transactionCode;

        public SumupPaymentResult(int resultCode, String message, String transactionCode) {
            this.resultCode = resultCode;
            this.message = message;
            this.transactionCode = transactionCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getMessage() {
            return message;
        }

        public String getTransactionCode() {
            return transactionCode;
        }
    }
}
