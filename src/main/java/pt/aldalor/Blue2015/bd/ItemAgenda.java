/*
 * Holds one AGENDA row in memory. BDHelper fills it from a cursor and writes it back through
 * ContentValues, and AgendaMain sets the calendar event id after adding the event.
 */
package pt.aldalor.Blue2015.bd;

/**
 * Evento da agenda (tabela AGENDA). calendarEventId é o id do evento no calendário, 0 quando não há.
 */
public class ItemAgenda {

	private String id;
	private String title;
	private String description;
	/**
	 * Date text that AgendaMain joins with time and parses as "yyyy-MM-dd HH:mm"; BDHelper also
	 * orders the agenda by this text.
	 */
	private String data;
	private String time;
	private long calendarEventId;
	/**
	 * Text rather than boolean, "false" unless set, and copied by BDHelper to and from
	 * CALENDAR_CHECK.
	 */
	private String calendarCheck = "false";

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public long getCalendarEventId() { return calendarEventId; }
	public void setCalendarEventId(long calendarEventId) { this.calendarEventId = calendarEventId; }
	public String getCalendarCheck() { return calendarCheck; }
	public void setCalendarCheck(String calendarCheck) { this.calendarCheck = calendarCheck; }
}
