/*
 * Runs an OAuth authorization-code login inside a WebView and exchanges the returned code for
 * tokens. onCreate builds the authorize URL with a fresh random transaction id. The WebViewClient
 * then checks every page start: a load of the redirect URI is stopped and its query parsed for a
 * code, any error_code ends the activity, and other pages load normally. A code found this way is
 * passed, with the same transaction id, to RequestOAuthTask, which calls requestAccessToken in the
 * background and finishes the activity whatever the result.
 */
package com.alvonia.insight.pokefit.walgreens;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alvonia.insight.pokefit.R;

public class WalgreensLoginActivity extends AppCompatActivity {

    /**
     * Drawn once per screen and sent in both the authorize URL and the token request, so both
     * calls carry the same id.
     */
    private long mTransactionId;
    private ProgressBar mProgressBar;
    /**
     * Set only once the redirect arrives without error_code. Stopping that load can trigger
     * onReceivedError, and this flag keeps that error from ending the login.
     */
    private boolean mLoginSuccessful;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_walgreens_login);

        mTransactionId = WalgreensApiUtils.getRandomTransactionId();

        // Each braced placeholder is filled by one of the replace calls below. The names differ,
        // so the order of the replacements does not matter.
        String url = WalgreensApiUtils.getLoginUrl() + "?client_id={CLIENT_ID}&response_type=code&scope=steps&redirect_uri={REDIRECT_URI}&channel=5&transaction_id={TRANSACTION_ID}";
        url = url.replace("{CLIENT_ID}", "YOUR_CLIENT_ID");
        url = url.replace("{REDIRECT_URI}", "https://redirect.example/walgreens.php");
        url = url.replace("{TRANSACTION_ID}", "" + mTransactionId);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Set accent color
        int colorAccent = getResources().getColor(R.color.colorAccent);
        // SRC_IN tints the spinner drawable with the accent color while keeping the drawable's own
        // shape.
        mProgressBar.getIndeterminateDrawable().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);

                // The check runs when the page starts, before any content renders.
                if (url.startsWith("https://redirect.example/walgreens.php")) {
                    // It's the redirect URI, now check if it contains a code. The code is read
                    // from the URL here, so the page itself is not loaded.
                    view.stopLoading();
                    String[] parts = url.split("\\?");
                    // A redirect with no question mark has no query, so it can hold neither a code
                    // nor an error.
                    if (parts.length < 2) {
                        Toast.makeText(WalgreensLoginActivity.this, R.string.walgreens_error_logging_in, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    String query = parts[1];
                    // This matches the text anywhere in the query, so a parameter name or value
                    // that contains error_code also counts as an error.
                    if (query.contains("error_code")) {
                        // Some error occurred, stop here
                        Toast.makeText(WalgreensLoginActivity.this, R.string.walgreens_error_logging_in, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // Everything seems OK. To be sure that it was the login page which failed to load,
                        // set mLoginSuccessful to true.
                        mLoginSuccessful = true;

                        // Parse parameters
                        String[] params = query.split("&");
                        String code = "";
                        for (String param : params) {
                            String[] paramParts = param.split("=");
                            String paramName = paramParts[0];
                            switch (paramName) {
                                case "code":
                                    code = paramParts[1];
                                    break;
                            }
                        }

                        // If code is set, request token. Otherwise stop activity.
                        if (code.length() > 0) {
                            requestOAuthAccessToken(code, mTransactionId);
                        } else {
                            Toast.makeText(WalgreensLoginActivity.this, R.string.walgreens_error_logging_in, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                } else if (url.contains("error_code")) {
                    // It's probably the login page, check if it contains an error
                    // Some error occurred, stop here
                    Toast.makeText(WalgreensLoginActivity.this, R.string.walgreens_error_logging_in, Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any finished page hides the spinner, and RequestOAuthTask shows it again while
                // the token is fetched.
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Before the redirect has been handled, any load error ends the login.
                if (!mLoginSuccessful) {
                    Toast.makeText(WalgreensLoginActivity.this, R.string.walgreens_error_logging_in, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        webView.loadUrl(url);
    }

    private void requestOAuthAccessToken(String code, long transactionId) {
        // AsyncTask parameters all share one type, so the id travels as a decimal string: 42
        // becomes "42" here and is parsed back to 42L in doInBackground.
        new RequestOAuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code, transactionId + "");
    }

    /**
     * Exchanges the authorization code for tokens and then closes the screen whether the exchange
     * worked or not.
     */
    class RequestOAuthTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String code = params[0];
            long transactionId = Long.parseLong(params[1]);
            // The activity serves as the context, and the returned Boolean alone reports success.
            return WalgreensApiUtils.requestAccessToken(WalgreensLoginActivity.this, code, transactionId);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            mProgressBar.setVisibility(View.GONE);
            if (success) {
                Toast.makeText(WalgreensLoginActivity.this, R.string.walgreens_logged_in_sucessfully, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(WalgreensLoginActivity.this, R.string.walgreens_error_logging_in, Toast.LENGTH_LONG).show();
            }
            // The screen always closes here. The fragment's onResume then checks the login state
            // again.
            finish();
        }
    }
}
