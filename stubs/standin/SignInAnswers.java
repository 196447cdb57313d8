// Stand-in for the user's action on a sign-in provider's screen (Facebook, Google, Microsoft, Twitter, Amazon SDKs are stand-ins here): the answer each provider gives, set up by a test or run.
package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of a sign-in provider ("facebook", "google", "microsoft", "twitter", "amazon") to the
 * next sign-in: success with a token for a user, cancelled, or failed. A test sets it with
 * {@link #set}; a run can set it with the system property signin.PROVIDER, e.g.
 * -Dsignin.google=success,TOKEN,USER_ID,User Name or -Dsignin.amazon=error,message. Nothing set up
 * means cancel, as when the user leaves the provider's screen without acting.
 */
public final class SignInAnswers {
    public enum Kind { SUCCESS, CANCEL, ERROR }

    public static final class Answer {
        public final Kind kind;
        public final String token;
        public final String userId;
        public final String userName;
        public final String error;

        private Answer(Kind kind, String token, String userId, String userName, String error) {
            this.kind = kind;
            this.token = token;
            this.userId = userId;
            this.userName = userName;
            this.error = error;
        }
    }

    private static final Map<String, Answer> ANSWERS = new HashMap<>();

    private SignInAnswers() {
    }

    public static Answer success(String token, String userId, String userName) {
        return new Answer(Kind.SUCCESS, token, userId, userName, null);
    }

    public static Answer cancel() {
        return new Answer(Kind.CANCEL, null, null, null, null);
    }

    public static Answer error(String message) {
        return new Answer(Kind.ERROR, null, null, null, message);
    }

    public static synchronized void set(String provider, Answer answer) {
        ANSWERS.put(provider, answer);
    }

    public static synchronized void clear() {
        ANSWERS.clear();
    }

    /** The answer set up for the provider, else the one of its system property, else cancel. */
    public static synchronized Answer get(String provider) {
        Answer answer = ANSWERS.get(provider);
        if (answer != null) {
            return answer;
        }
        String property = System.getProperty("signin." + provider);
        if (property != null) {
            String[] parts = property.split(",", 4);
            if (parts[0].equalsIgnoreCase("success") && parts.length >= 2) {
                return success(parts[1], parts.length > 2 ? parts[2] : null, parts.length > 3 ? parts[3] : null);
            }
            if (parts[0].equalsIgnoreCase("error")) {
                return error(parts.length > 1 ? parts[1] : "sign-in failed");
            }
        }
        return cancel();
    }
}
