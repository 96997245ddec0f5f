/*
 * Shows the stored agenda in a list and, on a tap, writes the item into the device calendar as a
 * one-hour event. The list is read once from BDHelper when the activity is created. The adapter
 * and the click handler share that list, so a row position indexes both the same way. After an
 * insert, the new event id is set on the item and written back to its AGENDA row, and
 * notifyDataSetChanged redraws the row with its calendar marker.
 */
package pt.aldalor.Blue2015.Agenda;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import pt.aldalor.Blue2015.R;
import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemAgenda;

/**
 * The programme: the stored agenda, ordered by day and time (BDHelper.getAgenda). A tap adds the
 * item to the device calendar and keeps the new event's id in its row; an item that already has an
 * event id is marked and is not added again.
 */
public class AgendaMain extends ListFragment {

	/**
	 * The same list the adapter wraps; onListItemClick reads it by position and changes its items
	 * in place.
	 */
	private List<ItemAgenda> agenda;
	private ArrayAdapter<ItemAgenda> adaptor;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		BDHelper db = new BDHelper(getActivity());
		agenda = db.getAgenda();
		// The helper is closed right after the read, since the list holds plain objects and no
		// cursor.
		db.closeDB();

		adaptor = new ArrayAdapter<ItemAgenda>(getActivity(), R.layout.agenda_row, agenda) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null)
					v = LayoutInflater.from(getContext()).inflate(R.layout.agenda_row, parent, false);
				ItemAgenda item = getItem(position);
				((TextView) v.findViewById(R.id.agenda_row_title)).setText(item.getTitle());
				((TextView) v.findViewById(R.id.agenda_row_time)).setText(item.getData() + " " + item.getTime());
				((TextView) v.findViewById(R.id.agenda_row_description)).setText(item.getDescription());
				// Visibility is set in both cases because convertView may be a recycled row that
				// showed the marker for another item.
				v.findViewById(R.id.agenda_row_calendar).setVisibility(
						item.getCalendarEventId() != 0 ? View.VISIBLE : View.GONE);
				return v;
			}
		};
		setListAdapter(adaptor);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes agenda directly because the adapter was built over this same list.
		ItemAgenda item = agenda.get(position);
		// Already in the calendar.
		if (item.getCalendarEventId() != 0)
			return;
		try {
			// Date and time are joined as text, as "yyyy-MM-dd HH:mm", and parsed in the device's
			// default time zone, the same zone sent as EVENT_TIMEZONE. Text in another shape makes
			// parse throw before any calendar write, so the item stays unmarked.
			long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(
					item.getData() + " " + item.getTime()).getTime();
			ContentResolver cr = getActivity().getContentResolver();

			// The first calendar of the device, or 1 as BackOfficeRequest uses.
			long calendarId = 1;
			Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI,
					new String[] { CalendarContract.Calendars._ID }, null, null, null);
			// With no cursor or no calendar rows, calendarId keeps its value of 1.
			if (cur != null) {
				if (cur.moveToFirst())
					calendarId = cur.getLong(0);
				cur.close();
			}

			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.DTSTART, start);
			// 3600000 ms is one hour, so each event ends an hour after it starts.
			values.put(CalendarContract.Events.DTEND, start + 3600000);
			values.put(CalendarContract.Events.TITLE, item.getTitle());
			values.put(CalendarContract.Events.DESCRIPTION, item.getDescription());
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			values.put(CalendarContract.Events.EVENT_LOCATION, getString(R.string.Location));
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			// parseId takes the number at the end of the returned event URI. The id is set before
			// the row update so that the write below stores it.
			item.setCalendarEventId(ContentUris.parseId(cr.insert(CalendarContract.Events.CONTENT_URI, values)));

			BDHelper db = new BDHelper(getActivity());
			db.setUpdateAgendaRow(item);
			db.closeDB();
			// The in-memory item already carries the id, so the redraw shows the marker without
			// rereading the database.
			adaptor.notifyDataSetChanged();
		} catch (Exception e) {
			// Any exception from parsing, the calendar provider or the database is only printed,
			// and the user sees no message.
			e.printStackTrace();
		}
	}
}
