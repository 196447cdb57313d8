// Stand-in for the maker's chayns SDK (not available): the call that signs in with an auth provider; names the providers and the login states.
package com.Renrivo.android.chayns.calls.action.general;

/** Sign-in with an external auth provider. */
public class AuthProvidersLoginCall {

    /** The providers; value (= ordinal) is the number the page uses, 2 is Microsoft (Azure). */
    public enum AuthProvider {
        Facebook(0), Google(1), Azure(2), Apple(3), Amazon(4), PayPal(5), Twitter(6), Instagram(7);

        private final int value;

        AuthProvider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LoginStates {
        Successful(1), Canceled(0), Error(-1);

        private final int value;

        LoginStates(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
