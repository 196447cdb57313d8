/*
 * Requests login tokens from one fixed HTTPS auth endpoint. Each public method returns null for a
 * null session and otherwise passes a path, an HTTP method, a TokenTypes value and sometimes a
 * login type to sendRequest. sendRequest builds a JSON body from the location ID and the
 * token-type number, picks the Authorization header by token type, sends the request and parses a
 * 200 body into a TobitLoginResponseV2 marked SUCCESS. Each call opens its own connection and
 * ObjectMapper, so calls share only the constants.
 */
package com.Renrivo.android.sdk.login.tobit.network;

import android.text.TextUtils;
import android.util.Base64;

import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.models.SessionV2;
import com.Renrivo.android.sdk.login.tobit.models.json.request.TobitRenewFBRequestV2;
import com.Renrivo.android.sdk.login.tobit.models.json.response.ResponseStatusCode;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponseV2;
import com.Renrivo.android.sdk.login.utils.JWTUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.renrivo.utilities.logger.LogstashData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class TobitLoginNetV2 {
    private final String TAG = TobitLoginNetV2.class.getName();
    private final String DEVICE_ACCESS_TOKEN = "device_access_token";
    /**
     * Each request path is appended to this base, so "token/renew" is sent to BASE_URL +
     * "token/renew".
     */
    private static final String BASE_URL = "https://auth.vendor.example/v2/";

    /**
     * The number from getValue() goes into the request body, and sendRequest compares it to choose
     * the Authorization header; DEVICE_TOKEN is used only to test the decoded long token's "type"
     * claim in renewLongToken.
     */
    public enum TokenTypes {
        USER_TOKEN(1),
        RENEW_TOKEN(4),
        ID_TOKEN(5),
        DEVICE_TOKEN(7);

        private int value;

        TokenTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Sends a POST to "token" as USER_TOKEN with a null login type, so sendRequest uses the long
     * token as the Bearer credential.
     */
    public TobitLoginResponseV2 getShortToken(SessionV2 mSession) {
        if (mSession == null) {
            return null;
        }
        return sendRequest(mSession, "token", null, "POST",TokenTypes.USER_TOKEN);
    }

    /**
     * Same request as getShortToken, except that the DeviceToken login type makes sendRequest send
     * the device token as the Bearer credential instead of the long token.
     */
    public TobitLoginResponseV2 getDeviceAccessToken(SessionV2 mSession) {
        if (mSession == null) {
            return null;
        }
        return sendRequest(mSession, "token", LoginTypes.DeviceToken, "POST", TokenTypes.USER_TOKEN);
    }

    //returns null if no long token renew is necessary
    public TobitLoginResponseV2 renewLongToken(SessionV2 mSession) {
        if (mSession == null) {
            return null;
        }

        // A decoded "type" equal to DEVICE_TOKEN's value 7 returns null with no request; any
        // failure to decode or read the claim is only printed, and the renewal still goes ahead.
        try{
            JSONObject newLongToken = new JSONObject(JWTUtils.decoded(mSession.getLongToken()));

            if(newLongToken.getInt("type") == (TokenTypes.DEVICE_TOKEN.value)){
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        LogData data = new LogData();
        data.add("identifier", mSession.getDeviceIdentifier());

        if (mSession.getLongToken() != null) {
            data.add("LongToken", mSession.shortenToken(mSession.getLongToken()));
        }

        Log.i(TAG, "Renewing LongToken...", data);

        // A GET sends no body, and the USER_TOKEN type with a null login type authorizes with the
        // long token.
        return sendRequest(mSession, "token/renew", null, "GET", TokenTypes.USER_TOKEN);
    }

    /**
     * The login type must be non-null: any type other than Tobit has its name() sent as
     * X-Authorization-Provider, and a null would throw inside sendRequest's try, ending in a null
     * result.
     */
    public TobitLoginResponseV2 getLongToken(SessionV2 mSession, LoginTypes mLoginType) {
        if (mSession == null) {
            return null;
        }
        return sendRequest(mSession, "token", mLoginType, "POST", TokenTypes.RENEW_TOKEN);
    }

    /**
     * Authorizes with the session's short token as Bearer.
     */
    public TobitLoginResponseV2 getIdToken(SessionV2 mSession) {
        if (mSession == null) {
            return null;
        }
        return sendRequest(mSession, "token", null, "POST", TokenTypes.ID_TOKEN);
    }

    /**
     * Returns a SUCCESS response parsed from a non-empty 200 body, a bare ERROR_UNAUTHORIZED
     * response for a 401, and null in all other cases, including parse failures and an empty body.
     */
    private TobitLoginResponseV2 sendRequest(SessionV2 mSession, String reqUrl, LoginTypes mLoginType, String method, TokenTypes mTokenType) {
        //compose logData for logging
        TobitLoginResponseV2 tobitLoginResponse = null;

        BufferedReader in = null;
        InputStream responseStream = null;
        // Stays -1 when an exception happens before a response code is read, which the catch block
        // then logs only as a warning.
        int responseCode = -1;
        // Collects only shortened tokens, IDs and outcome details for logging; none of it is sent
        // in the request.
        LogstashData data = new LogstashData();
        if (mSession.getLongToken() != null) {
            data.add("LongTermToken", mSession.shortenToken(mSession.getLongToken()));
        }
        if (mSession.getShortToken() != null) {
            data.add("ShortToken", mSession.shortenToken(mSession.getShortToken()));
        }
        if (mSession.getDeviceAccessToken() != null) {
            data.add("DeviceAccessToken", mSession.shortenToken(mSession.getDeviceAccessToken()));
        }
        if (mSession.getDeviceToken() != null) {
            data.add("DeviceToken", mSession.shortenToken(mSession.getDeviceToken()));
        }
        data.add("TokenType", mTokenType);

        if (mSession.getLoginType() != null) {
            data.add("LoginType", mSession.getLoginType().name());
        }

        String authorizationHeader = null;
        if(mSession.getShortTokenData() != null){

            String personID = mSession.getShortTokenData().getPersonID();
            if(personID != null){
                data.setPersonId(personID);
            }
        }
        if (!TextUtils.isEmpty(mSession.getDeviceIdentifier())) {
            data.setIdentifier(mSession.getDeviceIdentifier());
        }

        // The JSON body holds just the location ID and the numeric token type, for example 4 for
        // RENEW_TOKEN.
        TobitRenewFBRequestV2 req = new TobitRenewFBRequestV2(mSession.getLocationID(), mTokenType.getValue());

        // The hash flag is set only for Tobit logins that have a password the session does not
        // mark as unhashed.
        if (mSession.getLoginType() == LoginTypes.Tobit) {
            if (!(mSession.getPassword() == null) && !mSession.isPasswordNotHashed()) {
                req.setHash(true);
            }
        }

        String writeValueAsString = null;

        ObjectMapper objectMapper = new ObjectMapper();
        // Field visibility ANY lets Jackson serialize the request's fields directly, including
        // private ones that have no getters.
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        try {
            // If serialization fails, writeValueAsString stays null and a POST is sent without a
            // body.
            writeValueAsString = objectMapper.writeValueAsString(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            URL url = new URL(BASE_URL + reqUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod(method);

            // USER_TOKEN uses the device token for DeviceToken logins and the long token
            // otherwise.
            if (mTokenType.getValue() == TokenTypes.USER_TOKEN.getValue()) {
                if (mLoginType == LoginTypes.DeviceToken) {
                    authorizationHeader = "Bearer " + mSession.getDeviceToken();
                } else {
                    authorizationHeader = "Bearer " + mSession.getLongToken();
                }
                connection.setRequestProperty("Authorization", authorizationHeader);

            } else if (mTokenType.getValue() == TokenTypes.RENEW_TOKEN.getValue()) {
                // A stored access token is preferred; otherwise Basic auth Base64-encodes
                // "alias:password" without line wraps, so alias "a" and password "b" give "a:b"
                // and then "YTpi".
                String authorizationString;
                if (mSession.getAccessToken() != null) {
                    authorizationString = "Bearer " + mSession.getAccessToken();
                } else {
                    String concatAliasPwd = mSession.getAlias() + ":" + mSession.getPassword();
                    authorizationString = "Basic " + Base64.encodeToString(concatAliasPwd.getBytes(), Base64.NO_WRAP);
                }

                connection.setRequestProperty("Authorization", authorizationString);

                if (mLoginType != LoginTypes.Tobit) {
                    connection.setRequestProperty("X-Authorization-Provider", mLoginType.name());
                }
            } else if (mTokenType.getValue() == TokenTypes.ID_TOKEN.getValue()) {
                // ID_TOKEN requests send the short token as Bearer.
                String concatAliasPwd = mSession.getShortToken();
                String authorizationString = "Bearer " + concatAliasPwd;
                connection.setRequestProperty("Authorization", authorizationString);
            }

            // Only a POST enables output and declares a JSON body with gzip accepted; a GET asks
            // for no caching instead.
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
                connection.setRequestProperty("Content-Type", "application/json");
            } else {
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Content-Type", "Accept: *");
            }

            connection.setRequestProperty("Connection", "Keep-Alive");
            // Both timeouts are 2 * 60 * 1000 = 120000 ms, that is two minutes each.
            connection.setConnectTimeout(2 * 60 * 1000);
            connection.setReadTimeout(2 * 60 * 1000);

            int locationID = mSession.getLocationID();
            String siteID = mSession.getSiteID();
            String appVersion = mSession.getAppVersion();

            // Location 378 sends only " mychayns/"; any other location sends the optional custom
            // agent and then chayns data, so version "1.0", location 5 and site "x" with no custom
            // agent give " chayns/1.0 (App; 5; x)".
            String userAgent = "";
            if (locationID == 378) {
                userAgent = " mychayns/";
            } else {
                if(!TextUtils.isEmpty(mSession.getUserAgent())){
                    //prepend custom userAgent
                    userAgent += " " + mSession.getUserAgent();
                }
                userAgent += " chayns/" + appVersion + " (App; " + locationID + "; " + siteID + ")";
            }
            connection.setRequestProperty("User-Agent", userAgent);

            // The body must be fully written and its streams closed before connect() and the
            // response is read.
            if (method.equals("POST") && writeValueAsString != null && !TextUtils.isEmpty(writeValueAsString)) {
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter mWriter = null;
                mWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                mWriter.write(writeValueAsString);
                mWriter.flush();
                mWriter.close();
                outputStream.close();
            }

            connection.connect();
            // The X-Request-Id value is hashed into a name-based UUID from its bytes, so the
            // header need not be UUID-formatted.
            String requestIdHeader = connection.getHeaderField("X-Request-Id");
            UUID requestUID = null;
            if (requestIdHeader != null) {
                requestUID = UUID.nameUUIDFromBytes(requestIdHeader.getBytes());
            }
if (requestUID != null) {
    data.setRequestUid(requestUID);
}
responseCode = connection.getResponseCode();
data.add("ResponseCode", responseCode);
// Only 200 counts as success; any other code, including other 2xx codes, returns early after the
// error body is logged, with an object only for 401.
if (responseCode == HttpURLConnection.HTTP_OK) {
    responseStream = connection.getInputStream();
} else {
    if (connection.getErrorStream() != null) {
        in = new BufferedReader(
                new InputStreamReader(connection.getErrorStream()));
        String inputLine;
        StringBuilder content = new StringBuilder();
        // Error body lines are joined without newlines and go into the log data only.
        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine);
        }
        in.close();
        data.add("Message", content.toString());
    }
    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        tobitLoginResponse = new TobitLoginResponseV2();
        tobitLoginResponse.setStatus(ResponseStatusCode.ERROR_UNAUTHORIZED);
    }
    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
        Log.e(TAG, "Request not successful", data);
    }
    return tobitLoginResponse;
}

// The Cache-Control header is read here and used only after the body parses.
String encoding = connection.getHeaderField("Content-Encoding");
String cacheControlHeader = connection.getHeaderField("Cache-Control");
// A gzip-encoded body is wrapped for decompression before it is read.
if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
    responseStream = new GZIPInputStream(responseStream);
}

in = new BufferedReader(new InputStreamReader(responseStream));
String inputLine;
StringBuilder content = new StringBuilder();
// Lines are joined without separators, which JSON parsing tolerates.
while ((inputLine = in.readLine()) != null) {
    content.append(inputLine);
}
in.close();

int length = content.length();

// An empty body leaves the result null.
if (length > 0) {
    try {
        tobitLoginResponse = new TobitLoginResponseV2(new JSONObject(content.toString()));
        tobitLoginResponse.setStatus(ResponseStatusCode.SUCCESS);

        if (cacheControlHeader != null && !TextUtils.isEmpty(cacheControlHeader)) {
            // Each comma-separated part that contains max-age keeps only its digits, so "no-cache,
            // max-age=300" yields 300; a part with no digits throws and is logged, and a later
            // match overwrites an earlier one.
            String[] cacheControlArray = cacheControlHeader.split(",");

            if (cacheControlArray.length > 0) {
                for (String cacheControl : cacheControlArray) {
                    if (cacheControl.contains("max-age")) {
                        try {
                            cacheControl = cacheControl.replaceAll("[^0-9]", "");
                            tobitLoginResponse.setCacheControl(Integer.parseInt(cacheControl));
                        } catch (Exception e) {
                            Log.e(TAG, e, "Invalid max-age", data);
                        }
                    }
                }
            }
        }
    } catch (Throwable t) {
        // If the JSON or the response constructor fails, the result stays null.
        Log.e(TAG, t, "Failed to cast response to TobitLoginResponseV2", data);
    }
}
} catch(Exception e){

// On an exception after a 401 was read, the caller still gets an ERROR_UNAUTHORIZED response
// rather than null.
if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
tobitLoginResponse = new TobitLoginResponseV2();
tobitLoginResponse.setStatus(ResponseStatusCode.ERROR_UNAUTHORIZED);
}

// Failures on ID_TOKEN requests, or failures before any 4xx or 5xx code, such as the initial -1,
// are logged only as warnings.
if(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && mTokenType != TokenTypes.ID_TOKEN){
Log.e(TAG, e, "Request Failed with exception", data);
}else{
Log.w(TAG, e, "Request Failed with exception", data);
}
} finally{
//Cleanup
if (responseStream != null) {
    try {
        responseStream.close();
    } catch (IOException e) {
        e.printStackTrace();
    }

}
if (in != null) {
    try {
        in.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
}
}
return tobitLoginResponse;
        }
}
