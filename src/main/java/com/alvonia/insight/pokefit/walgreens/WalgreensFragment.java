/*
 * Shows a connect or disconnect button and a points balance for a linked rewards account. Each
 * resume starts UpdateWalgreensButtonTask, which checks login state off the main thread and sets
 * both the button text and mIsConnectedToWalgreens. When logged in, it chains RequestPointsTask to
 * fetch and display the points total. A click reads the flag: when not connected it opens
 * WalgreensLoginActivity, and when connected it runs DisconnectFromWalgreensTask, which falls back
 * to a dialog that can clear the stored tokens locally. All three tasks write to the view fields
 * set in onCreateView, so they need that method to have run first.
 */
package com.alvonia.insight.pokefit.walgreens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.R;

public class WalgreensFragment extends Fragment {

    private Button mButtonWalgreens;
    private TextView mTextViewWalgreensPointsDesc;
    private TextView mTextViewWalgreensPoints;
    /**
     * Decides what a click does. It starts false and is set only by task results and dialog
     * buttons, so a click during the first check opens the login screen.
     */
    private boolean mIsConnectedToWalgreens;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_walgreens, container, false);
        mButtonWalgreens = (Button) v.findViewById(R.id.buttonWalgreens);
        mButtonWalgreens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag holds the result of the last finished check, not what the button shows,
                // which reads syncing while a task runs.
                if (!mIsConnectedToWalgreens) {
                    Intent loginIntent = new Intent(getContext(), WalgreensLoginActivity.class);
                    // No result comes back here; when the login screen closes, onResume runs again
                    // and checks the state anew.
                    startActivity(loginIntent);
                } else {
                    // THREAD_POOL_EXECUTOR lets this run beside other AsyncTasks instead of
                    // queueing behind them on the default serial executor.
                    new DisconnectFromWalgreensTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        mTextViewWalgreensPointsDesc = (TextView) v.findViewById(R.id.textViewWalgreensPointsDesc);
        mTextViewWalgreensPoints = (TextView) v.findViewById(R.id.textViewWalgreensPoints);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the login screen, so the button and
        // points follow the stored login state.
        updateWalgreensButtonAsync();
    }

    private void updateWalgreensButtonAsync() {
        new UpdateWalgreensButtonTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shown only after remote deactivation fails, so the user can still drop the session on this
     * device.
     */
    private void forceLogoutDialog(){
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setTitle(R.string.walgreens_error_logging_out);
        dlg.setCancelable(true);
        dlg.setMessage(R.string.walgreens_force_logout);
        dlg.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Do nothing, just change text back
                mButtonWalgreens.setText(R.string.walgreens_logout);
                // The disconnect task left the button reading syncing, so Cancel restores the
                // logout text and the connected flag, and a later click retries the disconnect.
                mIsConnectedToWalgreens = true;
            }
        });
        dlg.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reset and clear all tokens
                AppSettings appSettings = new AppSettings(getContext());
                // Blanks every stored credential field, zeroes both expiry dates and sets the
                // transaction id to -1, so later checks read the cleared values.
                appSettings.setAccessToken("");
                appSettings.setRefreshToken("");
                appSettings.setAccessTokenExpirationDate(0);
                appSettings.setRefreshTokenExpirationDate(0);
                appSettings.setTransactionId(-1);
                mButtonWalgreens.setText(R.string.walgreens_login);
                mIsConnectedToWalgreens = false;

                // Hide points
                mTextViewWalgreensPointsDesc.setText(R.string.walgreens_terms);
                mTextViewWalgreensPoints.setVisibility(View.GONE);
            }
        });
        dlg.create().show();
    }

    /**
     * Sends the stored access token and stored transaction id to requestDeactivateToken. Success
     * switches the views to the disconnected state and failure opens forceLogoutDialog.
     */
    class DisconnectFromWalgreensTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This text stays until onPostExecute or a dialog button replaces it.
            mButtonWalgreens.setText(R.string.walgreens_syncing);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AppSettings appSettings = new AppSettings(getContext());
            return WalgreensApiUtils.requestDeactivateToken(getContext(), appSettings.getAccessToken(), appSettings.getTransactionId());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                Toast.makeText(getContext(), R.string.walgreens_logged_out_sucessfully, Toast.LENGTH_LONG).show();

                mButtonWalgreens.setText(R.string.walgreens_login);
                mIsConnectedToWalgreens = false;

                // Hide points
                mTextViewWalgreensPointsDesc.setText(R.string.walgreens_terms);
                mTextViewWalgreensPoints.setVisibility(View.GONE);
            } else {
                forceLogoutDialog();
            }
        }
    }

    /**
     * Refreshes the connected state from isLoggedIn, then either starts the points fetch or resets
     * the views to the logged-out layout.
     */
    class UpdateWalgreensButtonTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mButtonWalgreens.setText(R.string.walgreens_syncing);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The view's context stays set after the fragment detaches, unlike getContext().
            return WalgreensApiUtils.isLoggedIn(mButtonWalgreens.getContext());
        }

        @Override
        protected void onPostExecute(Boolean isLoggedIn) {
            super.onPostExecute(isLoggedIn);
            if (isLoggedIn) {
                mButtonWalgreens.setText(R.string.walgreens_logout);
                mIsConnectedToWalgreens = true;
                // The points view becomes visible before any total arrives. RequestPointsTask
                // first shows a loading description and an empty value.
                mTextViewWalgreensPoints.setVisibility(View.VISIBLE);
                // Started from onPostExecute, which runs on the main thread where AsyncTask must
                // be started. THREAD_POOL_EXECUTOR resolves to the static field that this class
                // inherits from AsyncTask.
                new RequestPointsTask().executeOnExecutor(THREAD_POOL_EXECUTOR);
            } else {
                mButtonWalgreens.setText(R.string.walgreens_login);
                mIsConnectedToWalgreens = false;
                mTextViewWalgreensPointsDesc.setText(R.string.walgreens_terms);
                mTextViewWalgreensPoints.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the points total with the stored access token. A null response counts as failure and
     * shows the error description.
     */
    class RequestPointsTask extends AsyncTask<Void, Void, BalanceRewardsPointsTotalsResponseSuccess> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mTextViewWalgreensPointsDesc.setText(R.string.walgreens_points_loading);
            mTextViewWalgreensPoints.setText("");
        }

        @Override
        protected BalanceRewardsPointsTotalsResponseSuccess doInBackground(Void... params) {
            AppSettings appSettings = new AppSettings(mButtonWalgreens.getContext());
            String accessToken = appSettings.getAccessToken();
            // Each points request draws a fresh random transaction id, unlike the disconnect,
            // which reuses the stored one.
            long transactionId = WalgreensApiUtils.getRandomTransactionId();
            return WalgreensApiUtils.requestBalanceRewardsPointsTotals(accessToken, transactionId);
        }

        @Override
        protected void onPostExecute(BalanceRewardsPointsTotalsResponseSuccess response) {
            super.onPostExecute(response);
            // Both branches assign newText before it is used, so the null start value never
            // reaches setText.
            String newText = null;
            if (response != null) {
                // Like doInBackground, this takes the context from a view rather than from
                // getContext().
                newText = mTextViewWalgreensPointsDesc.getContext().getString(R.string.walgreens_points);
                mTextViewWalgreensPoints.setText(response.total_rewards_points);
            } else {
                newText = mTextViewWalgreensPointsDesc.getContext().getString(R.string.walgreens_points_error);
            }
            mTextViewWalgreensPointsDesc.setText(newText);
        }
    }
}
