/*
 * Fills a history list with two kinds of rows. Single-session rows show start and end date and
 * time plus an upload-state icon. Aggregate rows, marked by isAgg, show one date built from their
 * year, month and day fields. Both kinds show duration, localized distance and calories. Row views
 * are recycled through a ViewHolder kept in each view's tag, and getItemViewType with
 * getViewTypeCount makes sure a recycled view matches its row's type. The login state that decides
 * whether upload icons appear is read at construction and again on each notifyDataSetChanged.
 */
package com.alvonia.insight.pokefit.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.data.PokeSession;
import com.alvonia.insight.pokefit.utils.LocalizationUtils;
import com.alvonia.insight.pokefit.utils.TimeUtils;
import com.alvonia.insight.pokefit.walgreens.WalgreensApiUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends ArrayAdapter<PokeSession> {

    /**
     * These values must stay within 0 to getViewTypeCount() - 1, since the list uses them as
     * indexes into its recycled-view pools.
     */
    public static final int TYPE_SESSION = 0;
    public static final int TYPE_AGG = 1;

    private LayoutInflater mLayoutInflater;
    private DateFormat mDateFormatter;
    private DateFormat mTimeFormatter;
    private DateFormat mDateFormatterAgg;
    /**
     * Cached login state; it is re-read in notifyDataSetChanged instead of on every row.
     */
    private boolean mIsLoggedIn;


    /**
     * For aggregate rows, textViewHistoryEnd and the image view stay null, so every use of them is
     * guarded by the session type.
     */
    private static class ViewHolder {
        private TextView textViewHistoryStart;
        private TextView textViewHistoryEnd;
        private TextView textViewHistoryDuration;
        private TextView textViewHistoryDistance;
        private TextView textViewHistoryCalories;
        private ImageView imageViewWalgreensUploaded;
    }

    public HistoryAdapter(Context context, ArrayList<PokeSession> data) {
        super(context, R.layout.item_history, data);
        this.mLayoutInflater = LayoutInflater.from(context);
        // The formatters use the default locale: SHORT for session rows and MEDIUM for aggregate
        // dates.
        mDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        mDateFormatterAgg = DateFormat.getDateInstance(DateFormat.MEDIUM);
        mIsLoggedIn = WalgreensApiUtils.isLoggedIn(getContext());
    }

    @Override
    public int getItemViewType(int position) {
        PokeSession model = getItem(position);
        return model.isAgg ? TYPE_AGG : TYPE_SESSION;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts exist, one for each TYPE constant.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get PokeSession item
        PokeSession model = getItem(position);
        int type = getItemViewType(position);
        ViewHolder viewHolder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if(type == TYPE_SESSION) {

                convertView = mLayoutInflater.inflate(R.layout.item_history, parent, false);
                viewHolder.textViewHistoryStart = (TextView) convertView.findViewById(R.id.textViewHistoryStart);
                viewHolder.textViewHistoryEnd = (TextView) convertView.findViewById(R.id.textViewHistoryEnd);
                viewHolder.textViewHistoryDuration = (TextView) convertView.findViewById(R.id.textViewHistoryDuration);
                viewHolder.textViewHistoryDistance = (TextView) convertView.findViewById(R.id.textViewHistoryDistance);
                viewHolder.textViewHistoryCalories = (TextView) convertView.findViewById(R.id.textViewHistoryCalories);
                viewHolder.imageViewWalgreensUploaded = (ImageView) convertView.findViewById(R.id.imageViewWalgreensUploaded);

            } else {

                convertView = mLayoutInflater.inflate(R.layout.item_history_agg, parent, false);
                viewHolder.textViewHistoryStart = (TextView) convertView.findViewById(R.id.textViewHistoryDate);
                viewHolder.textViewHistoryDuration = (TextView) convertView.findViewById(R.id.textViewHistoryDuration);
                viewHolder.textViewHistoryDistance = (TextView) convertView.findViewById(R.id.textViewHistoryDistance);
                viewHolder.textViewHistoryCalories = (TextView) convertView.findViewById(R.id.textViewHistoryCalories);

            }

            // Make view item transition name unique so shared element animation works properly
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                convertView.setTransitionName("list_detail_" + position);
            }

            // The holder travels with the view, so a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        /*
         * Start time
         */
        if(type == TYPE_SESSION) {
            Date dateStart = new Date(model.timestampOnStart);
            // Date and time appear on two lines of the same text view.
            viewHolder.textViewHistoryStart.setText(mDateFormatter.format(dateStart) + "\n" + mTimeFormatter.format(dateStart));
        } else {
            // The old Date constructor takes years since 1900 and a zero-based month, hence the
            // offsets; for example, a stored month of 1 becomes 0.
            Date dateStart = new Date(model.year - 1900, model.month - 1, model.day);
            viewHolder.textViewHistoryStart.setText(mDateFormatterAgg.format(dateStart));
        }

        /*
         * End time
         */
        if(type == TYPE_SESSION) {
            Date dateEnd = new Date(model.timestampOnEnd);
            viewHolder.textViewHistoryEnd.setText(mDateFormatter.format(dateEnd) + "\n" + mTimeFormatter.format(dateEnd));
        }

        /*
         * Upload state
         */
        if(type == TYPE_SESSION) {
            // The icon is cleared when logged out, so a recycled row does not show the previous
            // row's state.
            if(mIsLoggedIn) {
                // Only the value 1 counts as uploaded; any other value shows the not-uploaded
                // icon.
                if (model.transmittedToWalgreens == 1) {
                    viewHolder.imageViewWalgreensUploaded.setImageResource(R.drawable.ic_walgreens_uploaded);
                } else {
                    viewHolder.imageViewWalgreensUploaded.setImageResource(R.drawable.ic_walgreens_not_uploaded);
                }
            } else {
                viewHolder.imageViewWalgreensUploaded.setImageDrawable(null);
            }
        }

        /*
         * Duration
         */
        String durationText = TimeUtils.formatDuration(model.duration);
        // Shared by both row types, which is why these text views are looked up in both layouts.
        viewHolder.textViewHistoryDuration.setText(durationText);

        /*
         * Distance
         */
        viewHolder.textViewHistoryDistance.setText(LocalizationUtils.getLocalizedDistance(model.distance, getContext()));

        /*
         * Calories
         */
        int calories = model.caloriesBurned;
        viewHolder.textViewHistoryCalories.setText(calories + " " + getContext().getResources().getText(R.string.units_calories));

        return convertView;

    }

    @Override
    public void notifyDataSetChanged() {
        // After the base notification, the login state is re-read so that later getView calls show
        // or hide the upload icons accordingly.
        super.notifyDataSetChanged();
        // Check logged in state
        mIsLoggedIn = WalgreensApiUtils.isLoggedIn(getContext());
    }
}
