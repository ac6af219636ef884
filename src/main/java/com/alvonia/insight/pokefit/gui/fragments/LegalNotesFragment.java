package com.alvonia.insight.pokefit.gui.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import com.alvonia.insight.pokefit.R;

/* Fragment, showing license and usage terms for other apps and libraries */
public class LegalNotesFragment extends Fragment {

  // region ----- [ MEMBER VARIABLES ] -----
  private Context mContext;
  /**
   * The view is built once and reused, so the loading task runs once per fragment instance.
   */
  private View mView;
  /** The text that will be shown on the fragment */
  private TextView mTextViewLegalNotes;
  //endregion

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
    if (mView == null) {
      // Usual initialisation for fragments
      mView = inflater.inflate(R.layout.fragment_legal_notes, container, false);
      mTextViewLegalNotes = (TextView) mView.findViewById(R.id.textViewLegalNotes);

      // And start loading the legal notes asynchronously
      new LegalNotesLoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    return mView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Kept for doInBackground, which builds the text off the UI thread.
    mContext = context;
  }

  /* Helper class that builds the legal notes text in the background. The texts contain html like styling which has to be built up from several strings */
  private class LegalNotesLoadingTask extends AsyncTask<Void, Void, Spanned> {

    ProgressBar progressBar;

    @Override
    protected void onPreExecute() {
      // Show spinning icon
      mTextViewLegalNotes.setVisibility(View.GONE);
      // onPostExecute relies on this field being set here.
      progressBar = (ProgressBar) mView.findViewById(R.id.progressBarLegalNotes);
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Spanned doInBackground(Void... params) {
      // If the package info is unavailable, these stay empty and the placeholders are replaced
      // with nothing.
      String pokeFitBuild = "";
      String pokeFitVersion = "";
      try {
        PackageInfo pInfo = mContext.getPackageManager()
            .getPackageInfo(mContext.getPackageName(), 0);
        if (pInfo != null) {
          pokeFitBuild = "" + pInfo.versionCode;
          pokeFitVersion = "" + pInfo.versionName;
        }
      } catch (PackageManager.NameNotFoundException e) {
        // .... Should not occur
      }
      // copy_p3 carries {BUILD} and {VERSION} placeholders. The pieces are joined as HTML, with
      // <br /> giving line breaks once parsed by Html.fromHtml.
      String sourceString = mContext.getString(R.string.copy_p3)
          .replace("{BUILD}", pokeFitBuild)
          .replace("{VERSION}", pokeFitVersion) +
          "<br /><br />" +
          "<b>insight Core SDK</b> (Build " + "20191028104847" + ")" +
          "<br />\u00a9 2014 - 2019 Sample Metrics GmbH<br /><br />" +
          mContext.getString(R.string.copy_android) +
          "<br /><br />" +
          mContext.getString(R.string.apache2_license) +
          "<br /><br />";
      /* And finally convert the HTML into a styled text */
      return Html.fromHtml(sourceString);
    }

    @Override
    protected void onPostExecute(Spanned result) {
      // And finally show up the string with the text views
      progressBar.setVisibility(View.GONE);
      mTextViewLegalNotes.setVisibility(View.VISIBLE);
      mTextViewLegalNotes.setText(result);
    }
  }
}
