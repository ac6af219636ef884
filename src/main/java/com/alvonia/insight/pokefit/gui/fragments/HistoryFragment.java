/*
 * Lists all recorded sessions, inserting a daily aggregate row before the first session of each
 * day. refreshList runs on every resume and on pull-to-refresh from either swipe container: it
 * starts the upload helper, reads sessions from HistoryDatabase, rebuilds the displayed list and
 * switches between the results and empty-state containers. Tapping a non-aggregate row packs its
 * figures into a bundle under HistoryDetailsFragment's keys and replaces the content frame with
 * that fragment on the back stack; a long press offers deletion keyed by the start timestamp. The
 * inflated view is kept across onCreateView calls, so list state survives returning from the
 * details screen.
 */
package com.alvonia.insight.pokefit.gui.fragments;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.adapters.HistoryAdapter;
import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.database.HistoryDatabase;
import com.alvonia.insight.pokefit.gui.MainActivity;
import com.alvonia.insight.pokefit.walgreens.WalgreensApiUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment with a list of all sessions
 */
public class HistoryFragment extends Fragment {

  // region ----- [ MEMBERS ] -----
  private View view;

  /**
   * Two refresh containers, one around the list and one around the empty-state view; refreshList
   * leaves exactly one visible and stops both spinners.
   */
  private SwipeRefreshLayout mListContainerSwipeRefreshLayout;
  private SwipeRefreshLayout mNoResultsContainerSwipeRefreshLayout;

  /**
   * Holds the ListView, typed as AdapterView so click listeners and getAdapter are used
   * generically.
   */
  private AdapterView<ListAdapter> mListViewHistory;

  private HistoryAdapter mHistoryAdapter;

  /**
   * Rows actually shown: sessions with aggregate rows interleaved, rebuilt in place on each
   * refresh.
   */
  private ArrayList<PokeSession> mExpandedPokeSessionList;
  // endregion

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // A fade for exit and reenter lets the list fade while the tapped row moves as the shared
      // element; the transition APIs need API 21.
      Transition detailTransition = TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade);
      setExitTransition(detailTransition);
      setReenterTransition(detailTransition);
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
    // Reuse the already created view
    if (view != null) {
      // A view that still has a parent cannot be added to a new container, so the kept view is
      // detached from its old one before reuse.
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null)
        parent.removeView(view);
      return view;
    }

    view = inflater.inflate(R.layout.fragment_pokesession_history, container, false);

    mListContainerSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_history_results);
    // The spinner cycles through these two colors; the empty-state container gets the same pair
    // below.
    mListContainerSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.refresh_spinner_1), getResources().getColor(R.color.refresh_spinner_2));
    mListContainerSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshList();
      }
    });

    mNoResultsContainerSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_history_no_results);
    mNoResultsContainerSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.refresh_spinner_1), getResources().getColor(R.color.refresh_spinner_2));
    mNoResultsContainerSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshList();
      }
    });

    Drawable drawable = ((ImageView) view.findViewById(R.id.history_results_iv_start)).getDrawable();
    int iconColor = getResources().getColor(R.color.history_header_icons);
    // SRC_IN replaces each icon's colors with iconColor while keeping its alpha shape.
    drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    drawable = ((ImageView) view.findViewById(R.id.history_results_iv_end)).getDrawable();
    drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    drawable = ((ImageView) view.findViewById(R.id.history_results_iv_duration)).getDrawable();
    drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    drawable = ((ImageView) view.findViewById(R.id.history_results_iv_distance)).getDrawable();
    drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    drawable = ((ImageView) view.findViewById(R.id.history_results_iv_calories)).getDrawable();
    drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    mListViewHistory = (ListView) view.findViewById(R.id.history_results_listView);

    mListViewHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get the session object that was clicked
        PokeSession pokeSession = mHistoryAdapter.getItem(position);

        // Aggregate day rows have no details screen, so taps on them, or on a missing item, do
        // nothing.
        if (pokeSession == null || pokeSession.isAgg)
          return;

        // Create Bundle with all data needed by the details fragment
        Bundle bundle = new Bundle();
        bundle.putLong(HistoryDetailsFragment.KEY_timestampOnStart, pokeSession.timestampOnStart);
        bundle.putLong(HistoryDetailsFragment.KEY_timestampOnEnd, pokeSession.timestampOnEnd);
        bundle.putDouble(HistoryDetailsFragment.KEY_batteryDrain, pokeSession.batteryDrain);
        bundle.putInt(HistoryDetailsFragment.KEY_transferredData, pokeSession.transferredData);
        bundle.putInt(HistoryDetailsFragment.KEY_caloriesBurned, pokeSession.caloriesBurned);
        // Rounded to a whole number because the details fragment reads distance as a long.
        bundle.putLong(HistoryDetailsFragment.KEY_distance, Math.round(pokeSession.distance));
        bundle.putLong(HistoryDetailsFragment.KEY_steps, pokeSession.steps);

        // Create new details fragment and set its bundles
        HistoryDetailsFragment fragment = new HistoryDetailsFragment();
        fragment.setArguments(bundle);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          Transition detailTransition = TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move);

          // The tapped row's transition name becomes the shared element name; the details fragment
          // gives its container the same name so the two match.
          String transitionName = view.getTransitionName();

          // Written into the bundle object already passed to setArguments, before commit, so it is
          // there when the details fragment's onCreate reads its arguments.
          bundle.putString(HistoryDetailsFragment.KEY_sharedElementName, transitionName);

          transaction.addSharedElement(view, transitionName);

          fragment.setSharedElementEnterTransition(detailTransition);
          fragment.setSharedElementReturnTransition(detailTransition);
        }
        else {
          // Below API 21 a slide replaces the shared transition; the four animations are enter,
          // exit, pop-enter and pop-exit.
          transaction.setCustomAnimations(
              R.anim.enter_from_right,
              R.anim.exit_to_left,
              R.anim.enter_from_left,
              R.anim.exit_to_right);
        }

        transaction.replace(R.id.content_frame, fragment);
        // Back returns to this fragment, whose kept view is reused and whose onResume refreshes
        // the list.
        transaction.addToBackStack(null);
        transaction.commit();

        MainActivity hostActivity = (MainActivity) getActivity();
        hostActivity.setCurrentId(-1);

      }
    });

    mListViewHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Get the session object that was clicked
        PokeSession pokeSession = mHistoryAdapter.getItem(position);

        if (pokeSession == null || pokeSession.isAgg)
          return false;

        // Returning true consumes the long press so no click follows; aggregate rows return false
        // and cannot be deleted.
        showDeleteEntryDialog(pokeSession.timestampOnStart);

        return true;
      }
    });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshList();
  }

  /**
   * Shows a dialog asking if the pokeSession should be deleted
   * @param timestampOnStart The ID of the pokeSession to be deleted
   */
  private void showDeleteEntryDialog(final long timestampOnStart) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
    builder.setTitle(R.string.history_dialog_delete_header);
    builder.setMessage(R.string.history_dialog_delete_message);

    builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

        // Delete entry from database
        HistoryDatabase historyDatabase = new HistoryDatabase(getContext());
        // The start timestamp serves as the session key for deletion.
        historyDatabase.deleteEntry(timestampOnStart);

        // Cancel dialog
        dialog.cancel();

        // Refresh the list
        refreshList();
      }
    });

    builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // User cancelled the dialog
        dialog.cancel();
      }
    });

    // Create the AlertDialog object and show it
    builder.create().show();
  }

  /**
   * Updates the data in the list
   */
  private void refreshList() {

    // Triggered on every refresh, before the database is read.
    WalgreensApiUtils.uploadAllUntransmittedData(getContext());

    // Get all results from database
    HistoryDatabase historyDatabase = new HistoryDatabase(getContext());
    ArrayList<PokeSession> pokeSessionArrayList = historyDatabase.getAllPokeSessions();

    // Null or empty results show the empty-state container, which still allows pull-to-refresh.
    if (pokeSessionArrayList == null || pokeSessionArrayList.size() == 0) {
      // Toggle view of No-Results-List
      mNoResultsContainerSwipeRefreshLayout.setVisibility(View.VISIBLE);
      mListContainerSwipeRefreshLayout.setVisibility(View.GONE);
    } else {
      // Toggle view of Results-List
      mNoResultsContainerSwipeRefreshLayout.setVisibility(View.GONE);
      mListContainerSwipeRefreshLayout.setVisibility(View.VISIBLE);

      // One list instance is cleared and refilled, since the existing adapter was built with it
      // and is only notified afterwards.
      if (mExpandedPokeSessionList == null) {
        //Create new ArrayList to display as History on UI
        mExpandedPokeSessionList = new ArrayList<>();
      } else {
        mExpandedPokeSessionList.clear();
      }

      Calendar cal1 = Calendar.getInstance();
      Calendar cal2 = Calendar.getInstance();

      // Starts at 0, the epoch, so the first session almost always counts as a new day and gets an
      // aggregate row.
      long previousPokeSessionTimeStamp = 0;

      for (PokeSession pokeSession : pokeSessionArrayList) {

        cal1.setTimeInMillis(previousPokeSessionTimeStamp);
        cal2.setTimeInMillis(pokeSession.timestampOnStart);

        // Each session is compared only with the one before it, e.g. sessions on days 5, 5, 6 give
        // aggregate, session, session, aggregate, session.
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
          //Pokesession is not aggregated
          mExpandedPokeSessionList.add(pokeSession);
        } else {
          //new day detected -> add aggregated list
          ArrayList<PokeSession> tempPokeSession = historyDatabase.getPokeSessionAggByDate(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH) + 1, cal2.get(Calendar.DAY_OF_MONTH));

          // The query gets month plus one since Calendar.MONTH is zero-based (March is 2, passed
          // as 3); only the first result is used, and with none the session is added without a
          // header.
          if (tempPokeSession != null && tempPokeSession.size() > 0) {
            PokeSession aggPokeSession = tempPokeSession.get(0);

            mExpandedPokeSessionList.add(aggPokeSession);
          }

          mExpandedPokeSessionList.add(pokeSession);
        }

        // Remembered so the next session is compared with this one's day.
        previousPokeSessionTimeStamp = pokeSession.timestampOnStart;
      }

      // A new adapter is made on the first fill or whenever the list has none; otherwise the
      // shared list is already updated and only a notify is needed.
      if (mHistoryAdapter == null || mListViewHistory.getAdapter() == null) {
        mHistoryAdapter = new HistoryAdapter(getActivity(), mExpandedPokeSessionList);
        mListViewHistory.setAdapter(mHistoryAdapter);
      } else {
        // Update data
        mHistoryAdapter.notifyDataSetChanged();
      }
    }

    // Inform the refresh requester that the refresh is done
    if (mListContainerSwipeRefreshLayout.isRefreshing()) {
      // Stops the spinner of whichever container started the refresh; calls from onResume or the
      // delete dialog find neither refreshing.
      mListContainerSwipeRefreshLayout.setRefreshing(false);
    }
    if (mNoResultsContainerSwipeRefreshLayout.isRefreshing()) {
      mNoResultsContainerSwipeRefreshLayout.setRefreshing(false);
    }
  }
}
