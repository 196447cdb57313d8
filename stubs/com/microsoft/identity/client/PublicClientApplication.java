// Stand-in for MSAL (com.microsoft.identity.client:msal; it needs Microsoft identity servers and a browser): creates the client from the app's MSAL configuration file and signs in with the answer of the stand-in provider (standin.SignInAnswers "microsoft").
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SignInAnswers;

/**
 * The configuration (a raw JSON resource) must name a client_id and the MULTIPLE account mode,
 * else creation fails as in MSAL. The tenant of issued tokens is the one of the configuration's
 * first authority ("common" when it names none). Callbacks run on the main thread.
 */
public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String tenantId;
    /**
     * Accounts live only in this object's memory, so a new client or a new process starts with
     * none; MSAL keeps signed-in accounts in its persistent token cache.
     */
    private final List<IAccount> accounts = new CopyOnWriteArrayList<>();

    private PublicClientApplication(String tenantId) {
        this.tenantId = tenantId;
    }

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
                                                                    final IPublicClientApplication.IMultipleAccountApplicationCreatedListener listener) {
        final PublicClientApplication application;
        final MsalException failure;
        PublicClientApplication created = null;
        MsalException error = null;
        try {
            JSONObject config = new JSONObject(readResource(context, configFileResourceId));
            String clientId = config.optString("client_id", "");
            if (clientId.isEmpty()) {
                throw new MsalClientException("invalid_configuration", "client_id is missing from the configuration file");
            }
            if (!"MULTIPLE".equalsIgnoreCase(config.optString("account_mode", "MULTIPLE"))) {
                throw new MsalClientException("multiple_account_pca_init_fail_account_mode", "AccountMode in configuration is not set to multiple.");
            }
            String tenant = "common";
            JSONArray authorities = config.optJSONArray("authorities");
            if (authorities != null && authorities.length() > 0) {
                JSONObject audience = authorities.getJSONObject(0).optJSONObject("audience");
                if (audience != null && audience.has("tenant_id")) {
                    tenant = audience.getString("tenant_id");
                }
            }
            created = new PublicClientApplication(tenant);
        } catch (MsalException e) {
            error = e;
        } catch (Exception e) {
            error = new MsalClientException("invalid_configuration", "Unable to read the configuration file: " + e.getMessage());
        }
        application = created;
        failure = error;
        MAIN.post(() -> {
            if (application != null) {
                listener.onCreated(application);
            } else {
                listener.onError(failure);
            }
        });
    }

    private static String readResource(Context context, int resourceId) throws Exception {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    @Override
    public List<IAccount> getAccounts() {
        return new ArrayList<>(accounts);
    }

    @Override
    public boolean removeAccount(IAccount account) {
        return account != null && accounts.remove(account);
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
        if (scopes == null || scopes.length == 0) {
            MAIN.post(() -> callback.onError(new MsalClientException("illegal_argument_exception", "scopes must not be empty")));
            return;
        }
        // The activity is unused and no browser or prompt appears; beyond the empty check the
        // scopes are ignored, and the outcome is the SignInAnswers answer for "microsoft".
        final SignInAnswers.Answer answer = SignInAnswers.get("microsoft");
        MAIN.post(() -> {
            if (answer.kind == SignInAnswers.Kind.SUCCESS) {
                final Account account = new Account(answer.userId);
                for (IAccount known : accounts) {
                    if (known.getId() != null && known.getId().equals(account.getId())) {
                        accounts.remove(known);
                    }
                }
                accounts.add(account);
                callback.onSuccess(new IAuthenticationResult() {
                    @Override
                    public String getAccessToken() {
                        return answer.token;
                    }

                    @Override
                    public String getTenantId() {
                        // The tenant is the one from the configuration, not one read from the
                        // issued token as in MSAL.
                        return tenantId;
                    }

                    @Override
                    public IAccount getAccount() {
                        return account;
                    }
                });
            } else if (answer.kind == SignInAnswers.Kind.ERROR) {
                callback.onError(new MsalServiceException("access_denied", answer.error));
            } else {
                callback.onCancel();
            }
        });
    }

    private static final class Account implements IAccount {
        private final String id;

        Account(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }
    }
}
