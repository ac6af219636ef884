/*
 * Shows each String[] entry as one two-column row, with the first element on the left and the
 * second on the right, recycling row views through a ViewHolder stored in each view's tag.
 */
package com.alvonia.insight.pokefit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvonia.insight.pokefit.R;

import java.util.ArrayList;

public class HistoryDetailAdapter extends ArrayAdapter<String[]> {

    private LayoutInflater mLayoutInflater;

    private static class ViewHolder {
        private TextView tv_left;
        private TextView tv_right;
    }

    public HistoryDetailAdapter(Context context, ArrayList<String[]> data) {
        // The layout id passed to super is the same one inflated in getView.
        super(context, R.layout.item_speedtest_history_detailed, data);
        this.mLayoutInflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String[] entry = getItem(position);
        ViewHolder viewHolder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.item_speedtest_history_detailed, parent, false);

            viewHolder.tv_left = (TextView) convertView.findViewById(R.id.tv_history_detail_left);
            viewHolder.tv_right = (TextView) convertView.findViewById(R.id.tv_history_detail_right);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Each entry needs at least two elements: a shorter array throws
        // ArrayIndexOutOfBoundsException, and any elements after index 1 are ignored.
        viewHolder.tv_left.setText(entry[0]);
        viewHolder.tv_right.setText(entry[1]);

        return convertView;

    }
}
