/*
 * Talks to the rewards partner's HTTP service and keeps the OAuth session in AppSettings. Every
 * request goes through post, which sends JSON and returns the raw answer body or null. The token
 * calls hand that body to storeTokens, which writes the tokens, their expiry times in milliseconds
 * and the transaction id. isLoggedIn reads those stored values and renews them when only the
 * access token has run out, and the upload task relies on it before it sends sessions from
 * HistoryDatabase. The Random and Gson instances are shared by all callers.
 */
package com.alvonia.insight.pokefit.walgreens;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.database.HistoryDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

/**
 * Calls of the rewards partner's service: OAuth tokens, points total and the upload of sessions.
 * The base address is the system property walgreens.api.url, which defaults to the partner's own
 * service; the login page follows it. Every request returns null, false or nothing on a failure,
 * never an exception.
 */
public class WalgreensApiUtils {

    private static final String TAG = WalgreensApiUtils.class.getSimpleName();
    private static final String DEFAULT_BASE_URL = "https://services.walgreens.com/api";
    private static final String DEFAULT_LOGIN_URL = "https://www.walgreens.com/oauth/authorize.jsp";
    private static final Random RANDOM = new Random();
    private static final Gson GSON = new Gson();

    /**
     * Field names match the token answer's JSON keys; a key missing from the answer leaves its
     * string null or its number 0.
     */
    private static class TokenResponse {
        String access_token;
        String refresh_token;
        long expires_in;
        long refresh_token_expires_in;
    }

    /**
     * Read on every request, so a change to the property takes effect from the next call.
     */
    private static String baseUrl() {
        return System.getProperty("walgreens.api.url", DEFAULT_BASE_URL);
    }

    /**
     * The login page: the partner's own, or the one under walgreens.api.url where that is set.
     */
    public static String getLoginUrl() {
        String base = baseUrl();
        // Compares with the default by value: any base B other than the default gives B followed
        // by /oauth/authorize.
        return base.equals(DEFAULT_BASE_URL) ? DEFAULT_LOGIN_URL : base + "/oauth/authorize";
    }

    /**
     * Never -1, which AppSettings uses for "not assigned".
     */
    public static int getRandomUserDeviceId() {
        // nextInt with this bound yields 0 up to Integer.MAX_VALUE - 1, never a negative number.
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    public static String getRandomUniqueActivityId() {
        return UUID.randomUUID().toString();
    }

    public static long getRandomTransactionId() {
        // Clearing the sign bit keeps the id at 0 or above, so it can never equal the -1 that
        // requestDeactivateToken stores.
        return RANDOM.nextLong() & Long.MAX_VALUE;
    }

    /**
     * True while the stored access token has not expired. An expired one is renewed with the
     * stored refresh token while that is still valid.
     */
    public static boolean isLoggedIn(Context context) {
        AppSettings settings = new AppSettings(context);
        long now = System.currentTimeMillis();
        // An access token counts only when it is non-empty and its expiry, in epoch milliseconds,
        // lies after now; an expiry of 0 always fails.
        if (settings.getAccessToken().length() > 0 && settings.getAccessTokenExpirationDate() > now) {
            return true;
        }
        // No renewal is possible without a refresh token that is still valid, so this returns
        // false without any network request.
        if (settings.getRefreshToken().length() == 0 || settings.getRefreshTokenExpirationDate() <= now) {
            return false;
        }
        JsonObject body = new JsonObject();
        body.addProperty("grant_type", "refresh_token");
        body.addProperty("refresh_token", settings.getRefreshToken());
        body.addProperty("transaction_id", settings.getTransactionId());
        // Blocks on the POST. The stored transaction id is sent and then stored again unchanged,
        // while both tokens and both expiries are replaced.
        return storeTokens(settings, post("/oauth/token", null, body), settings.getTransactionId());
    }

    /**
     * Exchanges the code of the login redirect for tokens and stores them, their expiry dates and
     * the transaction id.
     */
    public static boolean requestAccessToken(Context context, String code, long transactionId) {
        JsonObject body = new JsonObject();
        body.addProperty("grant_type", "authorization_code");
        body.addProperty("code", code);
        body.addProperty("transaction_id", transactionId);
        return storeTokens(new AppSettings(context), post("/oauth/token", null, body), transactionId);
    }

    private static boolean storeTokens(AppSettings settings, String response, long transactionId) {
        if (response == null) {
            return false;
        }
        TokenResponse tokens = GSON.fromJson(response, TokenResponse.class);
        // Both tokens are required; an answer that lacks either leaves the stored values
        // untouched.
        if (tokens == null || tokens.access_token == null || tokens.refresh_token == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        settings.setAccessToken(tokens.access_token);
        settings.setRefreshToken(tokens.refresh_token);
        // expires_in is in seconds, so 3600 gives an expiry of now plus 3,600,000 ms. A missing
        // value gives now, so isLoggedIn treats the token as expired at once.
        settings.setAccessTokenExpirationDate(now + tokens.expires_in * 1000);
        settings.setRefreshTokenExpirationDate(now + tokens.refresh_token_expires_in * 1000);
        settings.setTransactionId(transactionId);
        return true;
    }

    /**
     * Ends the token at the service. On success the stored tokens are cleared as PokeFitApp
     * clears them.
     */
    public static boolean requestDeactivateToken(Context context, String accessToken, long transactionId) {
        JsonObject body = new JsonObject();
        body.addProperty("transaction_id", transactionId);
        // If the service rejects the request, the stored tokens are left as they were.
        if (post("/oauth/deactivate", accessToken, body) == null) {
            return false;
        }
        AppSettings settings = new AppSettings(context);
        settings.setAccessToken("");
        settings.setRefreshToken("");
        settings.setAccessTokenExpirationDate(0);
        settings.setRefreshTokenExpirationDate(0);
        // -1 marks no transaction; the random ids never take this value.
        settings.setTransactionId(-1);
        return true;
    }

    public static BalanceRewardsPointsTotalsResponseSuccess requestBalanceRewardsPointsTotals(String accessToken, long transactionId) {
        JsonObject body = new JsonObject();
        body.addProperty("transaction_id", transactionId);
        String response = post("/points/total", accessToken, body);
        if (response == null) {
            return null;
        }
        BalanceRewardsPointsTotalsResponseSuccess points = GSON.fromJson(response, BalanceRewardsPointsTotalsResponseSuccess.class);
        // An answer without total_rewards_points counts as a failure, so callers can read the
        // field without a null check.
        return points != null && points.total_rewards_points != null ? points : null;
    }

    /**
     * Off the calling thread and one upload at a time: when logged in, each session not yet sent
     * (0) or changed since (2) is sent, and each accepted one is marked 1.
     */
    public static void uploadAllUntransmittedData(Context context) {
        // The queued task keeps only the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();
        // SERIAL_EXECUTOR runs queued tasks one after another, so the loops of two calls never run
        // at the same time.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, where a token renewal may make a network request.
                if (!isLoggedIn(appContext)) {
                    return;
                }
                AppSettings settings = new AppSettings(appContext);
                HistoryDatabase historyDatabase = new HistoryDatabase(appContext);
                ArrayList<PokeSession> sessions = historyDatabase.getUntransmittedPokeSessions();
                // Null from the database ends the task with nothing sent.
                if (sessions == null) {
                    return;
                }
                for (PokeSession session : sessions) {
                    JsonObject activity = new JsonObject();
                    // The activity id joins the stored unique id and the session's start time, so
                    // U and a start of 1500 give U-1500. A changed session that is sent again
                    // reuses the same id.
                    activity.addProperty("id", settings.getUniqueActivityId() + "-" + session.timestampOnStart);
                    activity.addProperty("start", session.timestampOnStart);
                    activity.addProperty("end", session.timestampOnEnd);
                    activity.addProperty("distance", session.distance);
                    activity.addProperty("steps", session.steps);
                    activity.addProperty("calories", session.caloriesBurned);
                    JsonObject body = new JsonObject();
                    body.addProperty("user_device_id", settings.getUserDeviceId());
                    body.addProperty("unique_activity_id", settings.getUniqueActivityId());
                    // Each upload gets its own random transaction id rather than the stored login
                    // one.
                    body.addProperty("transaction_id", getRandomTransactionId());
                    body.add("activity", activity);
                    // A failed post leaves the session as it was, so the next call tries it again.
                    if (post("/activities", settings.getAccessToken(), body) != null) {
                        session.transmittedToWalgreens = 1;
                        historyDatabase.addOrUpdatePokeSession(session);
                    }
                }
            }
        });
    }

    /**
     * POSTs the JSON body and returns the answer's body, or null when the request fails or the
     * service answers with an error status.
     */
    private static String post(String path, String accessToken, JsonObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            // Connect and read each wait at most 10 seconds; a timeout is caught below and yields
            // null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (accessToken != null) {
                // Token calls pass null here and send no Authorization header.
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any 2xx status counts as success: 201 / 100 is 2, while 302 or 404 give 3 or 4 and
            // return null without reading the body.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the answer declares.
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            // Only the path and the message are logged, not the request body.
            Log.e(TAG, path + ": " + e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
