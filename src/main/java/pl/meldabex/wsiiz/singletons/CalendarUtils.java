package pl.meldabex.wsiiz.singletons;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import pl.meldabex.wsiiz.entities.Calendar;
import pl.meldabex.wsiiz.entities.CalendarEntry;

public class CalendarUtils {
    /**
     * Replaced on every init call, so the activity passed most recently is the one all later calls
     * use.
     */
    private static CalendarUtils sInstance;

    private final Activity mActivity;

    // Use the "public" content provider API for API>=14 and the "private" content provider API for API<14
    private static final boolean USING_PUBLIC_CALENDAR_API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    /**
     * Column that receives CalendarEntry.getVisibility(): "accessLevel" on API 14 and above,
     * "visibility" below it.
     */
    private static final String EVENTS_PRIVACY = USING_PUBLIC_CALENDAR_API ? "accessLevel" : "visibility";

    public static CalendarUtils getInstance() {
        // Returns null until init has been called at least once.
        return sInstance;
    }

    public static void init(Activity activity) {
        sInstance = new CalendarUtils(activity);
    }

    private CalendarUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * Get list of calendars
     *
     * @return the calendars found, empty if none
     */
    public List<Calendar> getListOfCalendars() {
        // Stays empty when neither authority gives a cursor or the calendars table has no rows.
        List<Calendar> result = new ArrayList<Calendar>();

        // Order matters: the loop reads projection[0] as the id, [1] as the name and [2] as the
        // owner account.
        String[] projection = new String[] {
                "_id", "name", "ownerAccount"};

        String path = "calendars";

        Cursor managedCursor = getCalendarManagedCursor(projection, null, path);

        // moveToFirst is false for an empty cursor, so both a null cursor and zero rows end in the
        // else branch.
        if (managedCursor != null && managedCursor.moveToFirst())
        {
            // Use the cursor to step through the returned records
            String calName;
            String calId;
            String calOwnerAccount;

            Log.i("dbg", "Listing Selected Calendars Only");
            // Column indexes are resolved once, before the loop, not per row.
            int nameColumn = managedCursor.getColumnIndex(projection[1]);
            int idColumn = managedCursor.getColumnIndex(projection[0]);
            int idOwnerAccount = managedCursor.getColumnIndex(projection[2]);

            // A do/while is used so the row already positioned by moveToFirst is read before
            // moveToNext advances.
            do
            {
                calName = managedCursor.getString(nameColumn);
                calId = managedCursor.getString(idColumn);
                calOwnerAccount = managedCursor.getString(idOwnerAccount);
                Log.i("dbg", "Found Calendar '" + calName + "/" + calOwnerAccount + "' (ID=" + calId + ")");
                result.add(new Calendar(calId, calName, calOwnerAccount));
            }
            while (managedCursor.moveToNext());
        }
        else
        {
            // No calendars
            Log.i("dbg", "No Calendars");
        }

        return result;
    }


    /**
     * Add one event to Calendar.
     *
     * @param entyr Event of Calendar to be added
     * @return The new URI of added event.
     */
    public Uri makeNewCalendarEntry(CalendarEntry entyr) {

        ContentValues event = new ContentValues();
        // calendar_id is set only on insert; updateCalendarEntry never sends it, so an update
        // cannot move an event to another calendar.
        event.put("calendar_id", entyr.getCalendarId());
        event.put("title", entyr.getTitle());
        event.put("description", entyr.getDescription());
        event.put("eventLocation", entyr.getEventLocation());
        event.put("dtstart", entyr.getDtstart());
        event.put("dtend", entyr.getDtend());
        event.put("allDay", entyr.getAllDay());
        event.put("eventStatus", entyr.getEventStatus());
        event.put(EVENTS_PRIVACY, entyr.getVisibility());
        event.put("hasAlarm", entyr.hasAlarm());
        // On the public API the event also gets a time zone, which is the device's default zone
        // ID.
        if (USING_PUBLIC_CALENDAR_API) {
            event.put("eventTimezone", TimeZone.getDefault().getID());
        }

        Log.d("dbg", "New calendar entry: id=" + entyr.getCalendarId() + ", title=" + entyr.getTitle() + ", description=" + entyr.getDescription() + ", eventLocation=" + entyr.getEventLocation() + ", dtstart=" + entyr.getDtstart() + ", dtend=" + entyr.getDtend() + ", hasAlarm=" + entyr.hasAlarm());

        Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
        // Returns the URI the resolver reports for the new event row.
        Uri insertedUri = mActivity.getContentResolver().insert(eventsUri, event);

        return insertedUri;
    }

    /**
     * Update one event to Calendar.
     *
     * @param entryID Event ID to be update
     * @param entyr New data for entry of Calendar to be updated
     * @return The count of updated event.
     */
    public int updateCalendarEntry(int entryID, CalendarEntry entyr) {

        // Same columns as the insert, except calendar_id.
        ContentValues event = new ContentValues();
        event.put("title", entyr.getTitle());
        event.put("description", entyr.getDescription());
        event.put("eventLocation", entyr.getEventLocation());
        event.put("dtstart", entyr.getDtstart());
        event.put("dtend", entyr.getDtend());
        event.put("allDay", entyr.getAllDay());
        event.put("eventStatus", entyr.getEventStatus());
        event.put(EVENTS_PRIVACY, entyr.getVisibility());
        event.put("hasAlarm", entyr.hasAlarm());
        if (USING_PUBLIC_CALENDAR_API) {
           event.put("eventTimezone", TimeZone.getDefault().getID());
        }

        Log.d("dbg", "Update calendar entry: id=" + entyr.getCalendarId() + ", title=" + entyr.getTitle() + ", description=" + entyr.getDescription() + ", eventLocation=" + entyr.getEventLocation() + ", dtstart=" + entyr.getDtstart() + ", dtend=" + entyr.getDtend() + ", hasAlarm=" + entyr.hasAlarm());

        Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");

        // The id is appended as a path segment, so entryID 42 gives .../events/42. The update
        // therefore targets that single event, and both the selection and its args stay null.
        Uri eventUri = ContentUris.withAppendedId(eventsUri, entryID);
        // Returns the number of rows the provider reports as updated.
        return mActivity.getContentResolver().update(eventUri, event, null, null);
    }

    /**
     * Delete record by id
     *
     * @param entryID Event ID to be deleted
     * @return The count of deleted rows.
     */
    public int deleteCalendarEntry(int entryID) {

        Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
        // Built the same way as in updateCalendarEntry, so only the event with this id is
        // targeted.
        Uri eventUri = ContentUris.withAppendedId(eventsUri, entryID);
        int iNumRowsDeleted = mActivity.getContentResolver().delete(eventUri, null, null);

        Log.d("dbg", "Deleted calendar entry: id=" + entryID);

        return iNumRowsDeleted;
    }

    /**
     * Queries the legacy authority first. If that throws IllegalArgumentException or yields null,
     * it repeats the query against com.android.calendar, and returns null if both fail. Exception
     * types other than IllegalArgumentException are not caught and reach the caller.
     */
    private Cursor getCalendarManagedCursor(String[] projection,
                                                      String selection, String path) {
        Uri calendars = Uri.parse("content://calendar/" + path);

        // Try the legacy Calendar Content Provider first
        Cursor managedCursor = null;
        try {
            // managedQuery leaves the cursor's lifecycle to the activity; selection args and sort
            // order are passed as null.
            managedCursor = mActivity.managedQuery(calendars, projection, selection, null, null);
        } catch (IllegalArgumentException e) {
            Log.w("dbg", "Failed to get provider at ["
                    + calendars.toString() + "]");
        }

        // Reached with null both when the first query threw and when it returned no cursor.
        if (managedCursor == null) {
            // No provider found, fall back to the com.android.calendar authority
            calendars = Uri
                    .parse("content://com.android.calendar/" + path);
            try {
                managedCursor = mActivity.managedQuery(calendars, projection, selection, null,
                        null);
            } catch (IllegalArgumentException e) {
                Log.w("dbg", "Failed to get provider at ["
                        + calendars.toString() + "]");
            }
        }
        return managedCursor;
    }

    /**
     * Returns the base, with its trailing slash, of whichever authority answers a query on its
     * calendars table, legacy first; null if neither answers. Unlike getCalendarManagedCursor,
     * this method catches every exception type.
     */
    private String getCalendarUriBase() {
        String calendarUriBase = null;
        Uri calendars = Uri.parse("content://calendar/calendars");
        Cursor managedCursor = null;
        try {
            // The projection is null because only whether a cursor comes back matters here.
            managedCursor = mActivity.managedQuery(calendars, null, null, null, null);
        } catch (Exception e) {
        }
        if (managedCursor != null) {
            calendarUriBase = "content://calendar/";
        } else {
            calendars = Uri.parse("content://com.android.calendar/calendars");
            try {
                managedCursor = mActivity.managedQuery(calendars, null, null, null, null);
            } catch (Exception e) {
            }
            if (managedCursor != null) {
                calendarUriBase = "content://com.android.calendar/";
            }
        }
        return calendarUriBase;
    }

}
