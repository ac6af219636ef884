/*
 * Shows the privacy policy under a bold title, followed by the user's ID from
 * InsightCore.getGUID(), with a button that copies that ID to the clipboard. The root view is
 * inflated once and kept in mView, so only the first onCreateView call wires the button and starts
 * PolicyLoadingTask. The task hides the text and button behind a progress bar and builds the HTML
 * off the UI thread. It then shows the formatted result with tappable links.
 */
package com.alvonia.insight.pokefit.gui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.pokefit.R;

public class PrivacyPolicyFragment extends Fragment{

    private TextView mTextViewPolicy;
    private Button mButtonGuid;
    private View mView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null mView means the view, listener and loading task already exist from an earlier
        // call, so the same view is returned without loading again.
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_terms, container, false);

            mTextViewPolicy = (TextView)mView.findViewById(R.id.textViewTerms);
            mButtonGuid = (Button) mView.findViewById(R.id.buttonGuid);

            mButtonGuid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The GUID is read again on each click rather than taken from the text the
                    // loading task built.
                    ClipData clip = ClipData.newPlainText("label", InsightCore.getGUID());
                    clipboard.setPrimaryClip(clip);
                }
            });

            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing on the default serial executor.
            new PolicyLoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return mView;
    }

    private class PolicyLoadingTask extends AsyncTask<Void, Void, Spanned>{
        ProgressBar progressBar;
        @Override
        protected void onPreExecute() {
            mTextViewPolicy.setVisibility(View.GONE);
            mButtonGuid.setVisibility(View.GONE);
            // Kept in a field so onPostExecute can hide the same progress bar it shows here.
            progressBar = (ProgressBar) mView.findViewById(R.id.progressBarTerms);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Spanned doInBackground(Void... params) {
            String guid = InsightCore.getGUID();

            // The view's context stays set after the fragment detaches, unlike getActivity().
            String policy = "<b>" + mView.getContext().getString(R.string.menu_privacy_policy) + "</b><br /><br /><br />" + mView.getContext().getString(R.string.privacy_policy)
                    + "<br /><br /><b>User ID</b><br /><br />" + guid;

            return Html.fromHtml(policy);
        }

        @Override
        protected void onPostExecute(Spanned result) {
            progressBar.setVisibility(View.GONE);
            mButtonGuid.setVisibility(View.VISIBLE);
            mTextViewPolicy.setVisibility(View.VISIBLE);
            mTextViewPolicy.setText(result);
            // LinkMovementMethod makes the link spans created by Html.fromHtml respond to taps.
            mTextViewPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
