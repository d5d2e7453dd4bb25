/*
 * Shows one row per calendar event with only its title, inflating event_list_item for new rows and
 * reusing recycled rows through a holder kept in the row's tag.
 */
package com.fendefen.captureit.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.telerik.widget.calendar.events.Event;

import java.util.List;

public class EventListAdapter extends ArrayAdapter<Event> {
    private final List<Event> eventArrayList;
    private final Context context;

    public EventListAdapter(Context context, List<Event> values) {
        super(context, R.layout.event_list_item, values);
        this.eventArrayList = values;
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the list position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        EventItemHolder holder;

        if (rowView == null) {
            // The context must be an Activity; any other Context makes this cast throw
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.event_list_item, parent, false);
            holder = new EventItemHolder();

            if (rowView != null) {
                holder.eventTitleTextView = (TextView) rowView.findViewById(R.id.eventTitleTextView);

                rowView.setTag(holder);
            }
        } else {
            // A recycled row already carries the holder set when it was first inflated, so no view
            // lookup is repeated.
            holder = (EventItemHolder) rowView.getTag();
        }

        Event event = this.eventArrayList.get(position);
        holder.eventTitleTextView.setText(event.getTitle());
        holder.event = event;

        return rowView;
    }

    static class EventItemHolder {
        Event event;
        TextView eventTitleTextView;
    }
}
