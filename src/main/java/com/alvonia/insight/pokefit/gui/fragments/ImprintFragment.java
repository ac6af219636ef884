/*
 * Shows the imprint text in the shared legal-notes layout, with its progress bar hidden. The view
 * is inflated on the first onCreateView, and the same instance is returned on every later call.
 */
package com.alvonia.insight.pokefit.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvonia.insight.pokefit.R;

/* Fragment, showing the imprint */
public class ImprintFragment extends Fragment {

  /**
   * Kept across onCreateView calls so the layout is built only once.
   */
  private View mView;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
    if (mView == null) {
      mView = inflater.inflate(R.layout.fragment_legal_notes, container, false);
      // The imprint is one plain text, so there is nothing to wait for.
      mView.findViewById(R.id.progressBarLegalNotes).setVisibility(View.GONE);
      ((TextView) mView.findViewById(R.id.textViewLegalNotes)).setText(R.string.imprint);
    }

    return mView;
  }
}
