/*
 * Shows the terms text under a bold title, built as HTML by TermsLoadingTask off the UI thread. It
 * uses the same layout as the privacy policy, with that layout's ID button hidden. The view is
 * inflated once and cached in mView, so the tap listener and the task are set up only on the first
 * onCreateView. Rapid taps on the text also call InsightCore.DEBUG_uploadFiles.
 */
package com.alvonia.insight.pokefit.gui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.pokefit.R;

public class TermsFragment extends Fragment{

    private TextView mTextViewTerms;
    private View mView;

    /**
     * The time of the previous tap and the length of the current run of taps that came less than
     * 1000 ms apart.
     */
    private long mLastTapTimestamp;
    private int mTapCount;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_terms, container, false);

            mTextViewTerms = (TextView)mView.findViewById(R.id.textViewTerms);

            // More than ten quick taps in a row on the terms text trigger a debug upload
            mTextViewTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    // mLastTapTimestamp starts at 0, so the first tap always falls into the else
                    // branch and sets the count to 0. Each later tap within a second adds one, and
                    // the upload fires when the count reaches 11, on the twelfth quick tap. The
                    // count then restarts at 0, so eleven more quick taps bring the next upload,
                    // and a gap of a second or more resets it.
                    if(now - mLastTapTimestamp < 1000){
                        mTapCount++;
                        if(mTapCount > 10){
                            InsightCore.DEBUG_uploadFiles();
                            mTapCount = 0;
                            Toast.makeText(getActivity(), "DEBUG_UPLOAD", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        mTapCount = 0;
                    }
                    mLastTapTimestamp = now;
                }
            });

            // The shared layout also holds the ID copy button, which stays hidden here and gets no
            // listener.
            mView.findViewById(R.id.buttonGuid).setVisibility(View.GONE);

            new TermsLoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return mView;
    }


    class TermsLoadingTask extends AsyncTask<Void, Void, Spanned>{
        ProgressBar progressBar;
        @Override
        protected void onPreExecute() {
            mTextViewTerms.setVisibility(View.GONE);
            progressBar = (ProgressBar) mView.findViewById(R.id.progressBarTerms);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Spanned doInBackground(Void... params) {
            // Built on a background thread. Unlike the privacy policy, no LinkMovementMethod is
            // set, so links in this text cannot be tapped. The view's context stays set after the
            // fragment detaches, unlike getActivity().
            String terms = "<b>" + mView.getContext().getString(R.string.menu_terms) + "</b><br /><br /><br />" + mView.getContext().getString(R.string.terms);

            return Html.fromHtml(terms);
        }

        @Override
        protected void onPostExecute(Spanned result) {
            progressBar.setVisibility(View.GONE);
            mTextViewTerms.setVisibility(View.VISIBLE);
            mTextViewTerms.setText(result);
        }
    }

}
