/*
 * Checks the rules of the local database on Robolectric's SQLite. These cover banner selection by
 * type, activity and dates, update by id, replacement of one theme's info, agenda write-back, and
 * lookups of unknown users. Every test gets a new helper on the application context, which is
 * closed after the test. The pub, info and agenda helpers build rows with only the fields each
 * rule needs.
 */
package pt.aldalor.Blue2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemAgenda;
import pt.aldalor.Blue2015.bd.ItemInfo;
import pt.aldalor.Blue2015.bd.ItemPublicity;
import pt.aldalor.Blue2015.bd.ItemUsers;

/** The rules of the local database, on Robolectric's SQLite. */
public class BDHelperTest extends AppTest {

	/**
	 * The selection is checked against this fixed instant rather than the clock, so rows that
	 * begin or end exactly here, or one second off, hit each date bound precisely.
	 */
	private static final String NOW = "2015-06-10 12:00:00";

	/**
	 * JUnit creates a new test instance for each test, so each test opens its own helper.
	 */
	private final BDHelper db = new BDHelper(RuntimeEnvironment.getApplication());

	@After
	public void close() {
		db.closeDB();
	}

	@Test
	public void bannersAreTheActiveOnesOfTheTypeWhoseDatesHoldNow() {
		pub("1", "10", "Banner", "active", null, null); // no dates: open on both sides
		pub("2", "9", "Banner", "active", NOW, NOW); // begins and ends now
		// An empty end date counts as no end, the same as null, and the begin date is nine days
		// earlier.
		pub("3", "1", "Banner", "active", "2015-06-01 00:00:00", "");
		pub("4", "2", "Banner", "active", "2015-06-10 12:00:01", null); // not begun
		pub("5", "3", "Banner", "active", null, "2015-06-10 11:59:59"); // ended
		pub("6", "4", "Banner", "inactive", null, null);
		pub("7", "5", "Interstitial", "active", null, null);
		List<String> ids = new ArrayList<String>();
		for (ItemPublicity item : db.getListOfBanners("Banner", NOW))
			ids.add(item.getId());
		// Rows 3, 2 and 1 have orders 1, 9 and 10. Sorting the text would give "1", "10", "9",
		// which is 3, 1, 2, so this order shows that the sort is numeric.
		assertEquals(Arrays.asList("3", "2", "1"), ids); // by PUB_ORDER, as numbers
		// The counters were never set, so their "0" defaults are what gets stored.
		assertEquals("0", db.getPublicity().get(0).getNumberOfPrints());
		assertEquals("0", db.getPublicity().get(0).getNumberOfClicks());
	}

	@Test
	public void insertAddsAndUpdateChangesByIdOnly() {
		assertFalse(db.searchInfoRow("1"));
		db.insertItemInfo(info("1", "Blue", "first"));
		db.insertItemInfo(info("2", "Blue", "second"));
		// The update matches on id 1 and overwrites its title, and row 2 is left untouched.
		db.setUpdateInfoRow(info("1", "Blue", "changed"));
		db.setUpdateInfoRow(info("3", "Blue", "unknown")); // an update adds nothing
		assertTrue(db.searchInfoRow("1"));
		assertFalse(db.searchInfoRow("3"));
		assertEquals("changed", db.getInfoById("1").getTitle());
		assertEquals("second", db.getInfoById("2").getTitle());
		assertEquals(2, db.getInfo("Blue").size());

		ItemPublicity pub = pub("9", "1", "Banner", "active", null, null);
		// Only the print count changes, and the update writes it back to row 9.
		pub.setNumberOfPrints("4");
		db.setUpdatePublicity(pub);
		assertEquals("4", db.getPublicity().get(0).getNumberOfPrints());
		// The update replaced the row instead of adding a second one.
		assertEquals(1, db.getPublicity().size());
	}

	@Test
	public void infoOfOneThemeIsReplacedAndOtherThemesStay() {
		db.setInfo(Arrays.asList(info("1", "Musicos", "a"), info("2", "Musicos", "b"), info("3", "Blue", "c")));
		// Only Musicos changes here: its two rows give way to row 4, and the Blue row is left in
		// place.
		db.setInfoByTheme(Arrays.asList(info("4", "Musicos", "d")));
		assertEquals(1, db.getInfo("Musicos").size());
		assertEquals("d", db.getInfo("Musicos").get(0).getTitle());
		assertEquals("c", db.getInfo("Blue").get(0).getTitle());
		// Deleting one theme leaves the rows of every other theme.
		db.deleteInfoByTheme("Musicos");
		assertEquals(0, db.getInfo("Musicos").size());
		assertEquals(1, db.getInfo("Blue").size());
	}

	@Test
	public void agendaWriteBackKeepsCalendarIds() {
		// Calendar ids 77, 0 and 78, and the helper marks the calendar check "true" only when the
		// id is non-zero.
		db.insertItemAgenda(agenda("1", 77));
		db.insertItemAgenda(agenda("2", 0));
		db.insertItemAgenda(agenda("3", 78));
		List<ItemAgenda> list = db.getAgenda();
		list.get(2).setCalendarEventId(0); // as MainActivity does when the calendar lost the event
		// The whole list is written back. Row 1 keeps 77, row 2 keeps 0, and row 3 now stores the
		// 0 set above.
		db.setAgenda(list);
		assertEquals(77, db.getOneAgendaRow("1").getCalendarEventId());
		assertEquals(0, db.getOneAgendaRow("2").getCalendarEventId());
		assertEquals(0, db.getOneAgendaRow("3").getCalendarEventId());
		assertEquals("true", db.getOneAgendaRow("1").getCalendarCheck());
		// Writing the list back updated the three rows and added none.
		assertEquals(3, db.getAgenda().size());
	}

	@Test
	public void unknownUserIdGivesAnEmptyItem() {
		ItemUsers user = new ItemUsers();
		user.setId("5");
		user.setName("Rui");
		db.insertItemUsers(user);
		assertEquals("Rui", db.getUsersById("5").getName());
		// An unknown id gives an empty item rather than null, so reading its fields does not
		// throw.
		ItemUsers unknown = db.getUsersById("6");
		assertNull(unknown.getName());
		assertNull(unknown.getTelefone());
		db.onDeleteUsers();
		// After every user is deleted, a known id also gives the empty item.
		assertNull(db.getUsersById("5").getName());
	}

	/**
	 * The helper inserts the row and returns the same object, so a test can change it and update
	 * it. The weight is always "1".
	 */
	private ItemPublicity pub(String id, String order, String type, String active, String begin, String end) {
		ItemPublicity item = new ItemPublicity();
		item.setId(id);
		item.setOrder(order);
		item.setType(type);
		item.setActive(active);
		item.setBeginDate(begin);
		item.setEndDate(end);
		item.setWeight("1");
		db.insertItemPublicity(item);
		return item;
	}

	private static ItemInfo info(String id, String theme, String title) {
		ItemInfo item = new ItemInfo();
		item.setId(id);
		item.setTheme(theme);
		item.setTitle(title);
		return item;
	}

	/**
	 * The date comes from the id, so id "2" gives "2015-06-12".
	 */
	private static ItemAgenda agenda(String id, long calendarEventId) {
		ItemAgenda item = new ItemAgenda();
		item.setId(id);
		item.setData("2015-06-1" + id);
		item.setCalendarEventId(calendarEventId);
		item.setCalendarCheck(calendarEventId != 0 ? "true" : "false");
		return item;
	}
}
