/*
 * Opens one SQLite schedule database and reads rows from it into small holder classes.
 * openInternalDatabase unpacks the database file named after AppState.V from the app assets when
 * needed. openExternalDatabase opens a database file from AppState.dataDir. If that file is
 * missing, outdated or too new, it broadcasts a message and falls back to the internal database.
 * The read methods build raw SQL against getDatabase(), so one of the open methods must run first.
 * They print and swallow any failure and return defaults: empty strings, zeros, false or empty
 * lists. Several tables store semicolon-separated text in blobs, which stringFromBytes decodes
 * before splitting.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScheduleStorage extends DataStorage
{
	/**
	 * Filled by loadSettings from table m, columns 1 to 14. The boolean fields are true only when
	 * their column holds exactly 1. notFound is set when no row matches or the query fails, so
	 * callers can tell defaults from stored values.
	 */
	class ScheduleSettings
	{
		Integer monday = 0;
		Integer tuesday = 0;
		Integer wednesday = 0;
		Integer thursday = 0;
		Integer friday = 0;
		Integer saturday = 0;
		Integer sunday = 0;
		Integer weekends = 0;
		boolean cancelled = false;
		Integer paymentMode = 0;
		boolean isFavorite = false;
		Integer zoom = 0;
		Integer width = 0;
		boolean enabled = false;
		boolean notFound = false;
	}

	/**
	 * Filled by loadTally from columns e and f of table d. It stays 0/0 when no row matches.
	 */
	class Tally
	{
		Integer count = 0;
		Integer limit = 0;
	}

	/**
	 * Filled by loadRouteInfo. header and the detail fields are pieces of one semicolon-separated
	 * blob.
	 */
	class RouteInfo
	{
		Long id = 0l;
		String header = "";
		String detailA = "";
		String detailB = "";
		String detailC = "";
	}

	/**
	 * One row of table p, read by loadLink and loadLinks.
	 */
	class Link
	{
		Long linkId = 0l;
		Integer settingsId = 0;
	}

	/**
	 * One row of table o, read by loadTrip and loadTrips. Columns 4 and 5 are not kept.
	 */
	class Trip
	{
		Long tripId = 0l;
		Long linkId = 0l;
		Integer departureMinute = 0;
		Integer settingsId = 0;
	}

	/**
	 * Built by loadPeriods. For type 0 both dates come from a "start-end" pair. Every other type
	 * sets only startDate, so endDate keeps the epoch value from new Date(0).
	 */
	class ServicePeriod
	{
		Date startDate = new Date(0);
		Date endDate = new Date(0);
		Integer type = 0;
	}

	/**
	 * Filled by loadRouteRecord purely by column position in table k.
	 */
	class RouteRecord
	{
		Long companyId = 0l;
		Long stationId = 0l;
		String name = "";
		String code = "";
		String shortName = "";
		String color = "";
		String url = "";
		String description = "";
		Double distanceKm = 0.0;
		Integer travelMinutes = 0;
	}

	class Note
	{
		Long noteId = 0l;
		String text = "";
		String title = "";
		String author = "";
	}

	class EventRecord
	{
		Long eventId = 0l;
		String label = "";
		String startText = "";
		String endText = "";
		String extra = "";
	}

	// Таблицы рейсов, связей линий и остановок
	public String tbSchedule = "o";
	public String tbTripsLink = "p";
	public String tbStops = "q";

	public ScheduleStorage(Context context)
	{
		super(context);
	}

	/**
	 * Set to true by openInternalDatabase, including the fallback paths of openExternalDatabase.
	 * Set to false only when an external file opens successfully.
	 */
	boolean internalStorage = false;

	public void openInternalDatabase()
	{
		File file = new File(dbDirectory, AppState.V + ".db");
		// The file is unpacked from assets when it is absent or canOpenDatabase rejects it. An
		// empty file is created first. Any failure here is only printed, and the checks below
		// still run.
		if (!file.exists() || !canOpenDatabase(file.getAbsolutePath()))
		{
			Log.v("DBStorage", "Распаковываем внутреннюю базу");
			try
			{
				if (!file.exists()) file.createNewFile();
				copyDatabaseFromAssets(context, String.valueOf(AppState.V), dbDirectory);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// A file that lacks the expected tables is deleted before the version check, so
		// checkVersion then sees it gone.
		if (fileExists(file) && !isDatabaseValid(file))
		{
			Log.e("DBStorage", "Внутренняя БД не корректна по содержанию");
			deleteDatabase(context, file);
		}

		int complete = checkVersion(file);
		switch (complete)
		{
			case -1:
				Log.e("DBStorage", "Внутренняя БД не найдена");
				deleteDatabase(context, file);
				copyDatabaseFromAssets(context, String.valueOf(AppState.V), dbDirectory);
				break;

			// Codes -1 and 0 both delete the file and copy it again from assets.
			case 0:
				Log.e("DBStorage", "Внутренняя БД устарела");
				deleteDatabase(context, file);
				copyDatabaseFromAssets(context, String.valueOf(AppState.V), dbDirectory);
				break;

			case 1:
				Log.v("DBStorage", "Отрытие внутренней базы");
				break;

			// A too-new file is kept and opened anyway. Any code outside these four also falls
			// through to the open below.
			case 2:
				Log.e("DBStorage", "Внутреняя база слишком новая");
				break;
		}

		currentDbId = "Internal " + AppState.V + ".db";
		internalStorage = true;
		// Runs whatever the switch decided. This replaces the database that getDatabase() callers
		// were using.
		database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	public void openExternalDatabase(long dbId)
	{
		// With no data directory it returns without touching the open database, so the previous
		// database stays in use.
		if (AppState.dataDir == null) return;
		// For example, dbId 42 gives the path <dataDir>/42.db.
		File file = new File(AppState.dataDir + "/" + dbId + ".db");
		if (fileExists(file) && !isDatabaseValid(file))
		{
			Log.e("DBStorage", "Внешняя БД не корректна по содержанию");
			deleteDatabase(context, file);
		}

		// Each failure case adds a "message" extra and broadcasts this intent so the UI can report
		// why the internal database was loaded instead.
		Intent intent = new Intent("com.valbetor.busschedule.EVENTS");

		int complete = checkVersion(file);
		switch (complete)
		{
			case -1:
				Log.e("DBStorage", "БД " + dbId + " не найдена");
				intent.putExtra("message", context.getString(StringIds.errorPrefix) + " " + context.getString(StringIds.notFoundText));
				context.sendBroadcast(intent);
				deleteDatabase(context, file);
				openInternalDatabase();
				break;

			// Codes -1 and 0 delete the external file. Code 2 keeps it but still falls back to the
			// internal database.
			case 0:
				Log.e("DBStorage", "БД " + dbId + " устарела");
				intent.putExtra("message", context.getString(StringIds.errorPrefix) + " " + context.getString(StringIds.corruptText));
				context.sendBroadcast(intent);
				deleteDatabase(context, file);
				openInternalDatabase();
				break;

			case 1:
				// Only a successful open records the id, e.g. "42.db".
				currentDbId = dbId + ".db";
				internalStorage = false;
				Log.v("DBStorage", "Отрытие базы: " + file.getAbsolutePath());
				database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				break;

			case 2:
				Log.e("DBStorage", "БД слишком новая");
				intent.putExtra("message", context.getString(StringIds.tooNewText));
				context.sendBroadcast(intent);
				openInternalDatabase();
				break;
		}
	}

	/**
	 * Opens its own connection, separate from getDatabase(), and the finally block closes it on
	 * every path. A missing file or any exception gives false.
	 */
	public boolean isDatabaseValid(File file)
	{
		boolean check = true;
		SQLiteDatabase db = null;
		try
		{
			if (!fileExists(file))
			{
				Log.e("DBStorage", "База несуществует по пути: " + file.getAbsolutePath());
				return false;
			}

			db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			// Counts how many of the tables k, o and a exist. The check passes when at least one
			// of them is present.
			String sql = "select count(name) from sqlite_master where type='table' and (name='" + "k" + "' or name='" + "o" + "' or name='" + "a" + "')";
			Cursor c = db.rawQuery(sql, null);
			if (c.moveToFirst())
			{
				int count = c.getInt(0);
				if (count <= 0)
				{
					c.close();
					return false;
				}
				else Log.v("DBStorage", "База корректна");
				c.close();
				db.close();
			}
			else
			{
				c.close();
				db.close();
				return false;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			check = false;
		}
		finally
		{
			if (db != null) db.close();
		}
		return check;
	}

	/**
	 * Reads only the first matching row. Column a is read and discarded.
	 */
	public Tally loadTally(long feedId, long routeId, long calendarId)
	{
		Tally tally = new Tally();
		try
		{
			Cursor c = getDatabase().rawQuery("select a,e,f from d where b=" + feedId + " and c=" + routeId + " and d=" + calendarId, null);
			if (c.moveToNext())
			{
				c.getLong(0);
				tally.count = c.getInt(1);
				tally.limit = c.getInt(2);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return tally;
	}

	/**
	 * Returns the number of rows in table d for this id triple, or 0 on error.
	 */
	public int countTallies(long feedId, long routeId, long calendarId)
	{
		int ret = 0;
		try
		{
			Cursor c = getDatabase().rawQuery("select COUNT(a) from d where b=" + feedId + " and c=" + routeId + " and d=" + calendarId, null);
			if (c.moveToNext()) ret = c.getInt(0);
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns column f of the first matching row in table k. The result is "" when no row matches.
	 */
	public String getRouteTitle(long routeId)
	{
		String ret = "";
		try
		{
			Cursor c = getDatabase().rawQuery("select f from k where a=" + routeId, null);
			if (c.moveToFirst())
			{
				ret = c.getString(0);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns column h of the matching row in table k, or "" when there is none.
	 */
	public String getRouteCode(long routeId)
	{
		String ret = "";
		try
		{
			Cursor c = getDatabase().rawQuery("select h from k where a=" + routeId, null);
			if (c.moveToFirst())
			{
				ret = c.getString(0);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * select * ties the mapping to the physical column order of table k. Columns 0 and 3 are
	 * skipped. Adding or reordering columns shifts every later index.
	 */
	public RouteRecord loadRouteRecord(long recordId)
	{
		RouteRecord rr = new RouteRecord();
		try
		{
			String where = " where a=" + recordId;
			Cursor c = getDatabase().rawQuery("select * from k" + where, null);
			if (c.moveToFirst())
			{
				c.getLong(0);
				rr.companyId = c.getLong(1);
				rr.stationId = c.getLong(2);
				c.getLong(3);
				rr.name = c.getString(4);
				rr.code = c.getString(5);
				rr.shortName = c.getString(6);
				rr.color = c.getString(7);
				rr.url = c.getString(8);
				rr.description = c.getString(9);
				rr.distanceKm = c.getDouble(10);
				rr.travelMinutes = c.getInt(11);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return rr;
	}

	/**
	 * Returns two slots that start at -1. Slot 0 reacts to periods of type 2, slot 1 to periods of
	 * type 3. For example, types [0, 2] give [1, -1], and a list with neither type leaves [-1,
	 * -1].
	 */
	public ArrayList<Integer> computeDayFlags(ArrayList<ServicePeriod> list)
	{
		java.util.Date today = new java.util.Date();
		ArrayList<Integer> flags = new ArrayList<Integer>();
		flags.add(-1);
		flags.add(-1);

		try
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).type == 2)
				{
					if (today.compareTo(today) == 0) flags.set(0, 1);
					else
					{
						if ((flags.get(0) != 1) && (today.compareTo(today) != 0)) flags.set(0, 0);
					}
				}

				if (list.get(i).type == 3)
				{
					if (today.compareTo(today) == 0) flags.set(1, 1);
					else
					{
						if ((flags.get(1) != 1) && (today.compareTo(today) != 0)) flags.set(1, 0);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return flags;
	}

	/**
	 * Returns five slots for types 0 to 4. A slot becomes 1 if any period has that type and stays
	 * -1 otherwise. Other types are ignored. For example, types [0, 3, 3] give [1, -1, -1, 1, -1].
	 */
	public ArrayList<Integer> computeTypeFlags(ArrayList<ServicePeriod> list)
	{
		ArrayList<Integer> flags = new ArrayList<Integer>();
		flags.add(-1);
		flags.add(-1);
		flags.add(-1);
		flags.add(-1);
		flags.add(-1);

		try
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).type == 0) flags.set(0, 1);
				if (list.get(i).type == 1) flags.set(1, 1);
				if (list.get(i).type == 2) flags.set(2, 1);
				if (list.get(i).type == 3) flags.set(3, 1);
				if (list.get(i).type == 4) flags.set(4, 1);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return flags;
	}

	public ArrayList<ServicePeriod> loadPeriods(long feedId, long routeId, long calendarId)
	{
		ArrayList<ServicePeriod> list = new ArrayList<ServicePeriod>();
		try
		{
			// Column a is selected but never read. Only the blob in column e is parsed.
			Cursor c = getDatabase().rawQuery("select a, e from f where " + " b=" + feedId + " and c=" + routeId + " and d=" + calendarId, null);
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
			while (c.moveToNext())
			{
				String str = stringFromBytes(c.getBlob(1));
				if (str != "")
				{
					// The blob format is "date,type" blocks joined by ';', with type 0 carrying
					// "start-end". For example, "dd.MM.yy-dd.MM.yy,0;dd.MM.yy,2" yields a range
					// period and a type-2 period.
					String[] blocks = str.split(";");
					try
					{
						for (String block : blocks)
						{
							ServicePeriod ret = new ServicePeriod();
							String[] varsPeriod = block.split(",");
							ret.type = Integer.valueOf(varsPeriod[1]);

							if (ret.type != 0)
							{
								ret.startDate = sdf.parse(varsPeriod[0]);
							}
							else
							{
								String[] varsDate = varsPeriod[0].split("-");
								ret.startDate = sdf.parse(varsDate[0]);
								ret.endDate = sdf.parse(varsDate[1]);
							}

							list.add(ret);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * Uses the same block format as loadPeriods but builds display text from the
	 * ExtraResIds.periodWords array. The rawQuery call runs outside the try, so a failing query is
	 * thrown to the caller.
	 */
	public String loadPeriodDescriptions(long feedId, long routeId, long calendarId)
	{
		Cursor c = getDatabase().rawQuery("select e from f where " + " b=" + feedId + " and c=" + routeId + " and d=" + calendarId, null);
		ArrayList<String> periodList = new ArrayList<String>();
		String descriptionText = "";

		try
		{
			String[] where = context.getResources().getStringArray(ExtraResIds.periodWords);
			String[] blocks;
			String str;

			while (c.moveToNext())
			{
				str = stringFromBytes(c.getBlob(0));
				if (str != "")
				{
					blocks = str.split(";");
					try
					{
						for (String block : blocks)
						{
							String[] varsPeriod = block.split(",");
							int type = Integer.valueOf(varsPeriod[1]);
							// A non-zero type indexes the word array directly. For example, block
							// "d,3" gives words[3] + " d". A type past the array end throws and
							// skips the rest of that row.
							if (type != 0)
							{
								String value = where[Integer.valueOf(varsPeriod[1])] + " " + varsPeriod[0];
								periodList.add(value);
							}
							else
							{
								String[] dates = varsPeriod[0].split("-");
								// A range block "s-e,0" becomes words[1] + " s " + words[2] + "
								// e".
								String value = where[1] + " " + dates[0] + " " + where[2] + " " + dates[1];
								periodList.add(value);
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			c.close();

			if (periodList.size() != 0)
			{
				String delimiter = ", ";
				// With no blocks parsed, the result stays "".
				descriptionText = AppUtils.joinNonBlank(delimiter, periodList);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return descriptionText;
	}

	public Trip loadTrip(long recordId)
	{
		Trip trip = new Trip();
		try
		{
			// With no open database, it returns a Trip with all fields at zero.
			if (getDatabase() == null) return trip;

			String where = " where a=" + recordId;
			Cursor c = getDatabase().rawQuery("select * from o" + where, null);
			if (c.moveToFirst())
			{
				trip.tripId = c.getLong(0);
				trip.linkId = c.getLong(1);
				trip.departureMinute = c.getInt(2);
				trip.settingsId = c.getInt(3);
				c.getInt(4);
				c.getInt(5);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return trip;
	}

	public String getVersionDate()
	{
		String str = "";
		try
		{
			if (getDatabase() == null) return str;
			// Reads the date column of the first row of the version table, or "" when there is no
			// database or no row.
			Cursor c = getDatabase().rawQuery("select date from version", null);
			if (c.moveToFirst()) str = c.getString(0);
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return str;
	}

	public ScheduleSettings loadSettings(long routeId)
	{
		ScheduleSettings settings = new ScheduleSettings();
		try
		{
			if (getDatabase() == null) return settings;
			// The routeId argument is matched against m.a. Column 0 is read and discarded.
			String where = " where m.a=" + routeId;
			Cursor c = getDatabase().rawQuery("select * from m" + where, null);
			if (c.moveToNext())
			{
				c.getLong(0);
				settings.monday = c.getInt(1);
				settings.tuesday = c.getInt(2);
				settings.wednesday = c.getInt(3);
				settings.thursday = c.getInt(4);
				settings.friday = c.getInt(5);
				settings.saturday = c.getInt(6);
				settings.sunday = c.getInt(7);
				settings.weekends = c.getInt(8);
				settings.cancelled = c.getInt(9) == 1;
				settings.paymentMode = c.getInt(10);
				settings.isFavorite = c.getInt(11) == 1;
				settings.zoom = c.getInt(12);
				settings.width = c.getInt(13);
				settings.enabled = c.getInt(14) == 1;
			}
			else settings.notFound = true;
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			settings.notFound = true;
		}
		return settings;
	}

	/**
	 * Counts rows of table a with this id and a non-empty d column. The result starts as true, so
	 * an error also reports no label.
	 */
	public boolean hasNoLabel(long eventId)
	{
		EventRecord result = new EventRecord();
		boolean ret = true;
		try
		{
			result.eventId = 0L;
			String where = " where a=" + eventId + " and d!=''";
			Cursor c = getDatabase().rawQuery("select count(d) from a" + where, null);
			if (c.moveToFirst())
			{
				ret = (c.getInt(0) == 0);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	public boolean hasPublishedRoute(long id)
	{
		boolean ret = false;
		try
		{
			// Joins route k to link rows p via c.b and to settings rows m via c.d. It is true when
			// at least one linked settings row has j = 1.
			String sql = "select count(w.a) from k as r,p as c,m as w where r.a='" + id + "' and c.b=r.a and w.a=c.d and w.j=1";
			Cursor c = getDatabase().rawQuery(sql, null);
			if (c.moveToFirst())
			{
				if (c.getInt(0) > 0) ret = true;
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * true when table k has a row with this id. Any error gives false.
	 */
	public boolean existsRoute(long id)
	{
		boolean ret = false;
		try
		{
			Cursor c = getDatabase().rawQuery("select count(a) from k where a=" + id, null);
			if (c.moveToFirst())
			{
				if (c.getInt(0) > 0) ret = true;
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * The same existence check against table o.
	 */
	public boolean existsTrip(long id)
	{
		boolean ret = false;
		try
		{
			Cursor c = getDatabase().rawQuery("select count(a) from o where a=" + id, null);
			if (c.moveToFirst())
			{
				if (c.getInt(0) > 0) ret = true;
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * The same existence check against table q.
	 */
	public boolean existsVariant(long id)
	{
		boolean ret = false;
		try
		{
			Cursor c = getDatabase().rawQuery("select count(a) from q where a=" + id, null);
			if (c.moveToFirst())
			{
				if (c.getInt(0) > 0) ret = true;
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Counts rows of table f for the id triple, which are the rows loadPeriods parses. Returns 0
	 * on error.
	 */
	public Integer countPeriods(long feedId, long routeId, long calendarId)
	{
		int ret = 0;
		try
		{
			String where = " where b=" + feedId + " and c=" + routeId + " and d=" + calendarId;
			Cursor c = getDatabase().rawQuery("select count(a) from f" + where, null);
			if (c.moveToFirst()) ret = c.getInt(0);
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Column 3 gives settingsId. Columns 1 and 2, which the query filters on through p.b and p.c,
	 * are read and discarded.
	 */
	public ArrayList<Link> loadLinks(long routeId, int type)
	{
		// Returns an empty list when no database is open or the query fails.
		ArrayList<Link> list = new ArrayList<Link>();
		try
		{
			if (getDatabase() == null) return list;
			String where = " where p.b=" + routeId + " and p.c=" + type;
			Cursor c = getDatabase().rawQuery("select * from p" + where, null);
			while (c.moveToNext())
			{
				Link rt = new Link();
				rt.linkId = c.getLong(0);
				c.getLong(1);
				c.getInt(2);
				rt.settingsId = c.getInt(3);
				list.add(rt);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * No ORDER BY, so trips come back in SQLite's row order. Callers that need departure order
	 * must sort by departureMinute.
	 */
	public ArrayList<Trip> loadTrips(long routeId)
	{
		ArrayList<Trip> list = new ArrayList<Trip>();
		try
		{
			if (getDatabase() == null) return list;
			String where = " where o.b=" + routeId;
			Cursor c = getDatabase().rawQuery("select * from o" + where, null);
			while (c.moveToNext())
			{
				Trip trip = new Trip();
				trip.tripId = c.getLong(0);
				trip.linkId = c.getLong(1);
				trip.departureMinute = c.getInt(2);
				trip.settingsId = c.getInt(3);
				c.getInt(4);
				c.getInt(5);
				list.add(trip);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return list;
	}

	public EventRecord loadEvent(long eventId)
	{
		EventRecord ev = new EventRecord();
		try
		{
			ev.eventId = 0L;
			String where = " where a=" + eventId;
			// eventId stays 0 when no row matches, which callers can use as the not-found signal.
			Cursor c = getDatabase().rawQuery("select a,c,d from a" + where, null);
			if (c.moveToFirst())
			{
				ev.eventId = c.getLong(0);
				ev.label = c.getString(1);
				String str = stringFromBytes(c.getBlob(2));
				if (str != "")
				{
					// The first piece always goes to startText. endText is filled only when there
					// are exactly two pieces, and extra only when there are exactly three.
					String[] split = str.split(";");
					ev.startText = split[0];
					if (split.length == 2) ev.endText = split[1];
					if (split.length == 3) ev.extra = split[2];
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ev;
	}

	/**
	 * Returns column c of table a, or "" when there is no database, no row or an error.
	 */
	public String getEventName(long eventId)
	{
		try
		{
			if (getDatabase() == null) return "";
			String where = " where a=" + eventId;
			Cursor c = getDatabase().rawQuery("select c from a" + where, null);
			if (c.moveToFirst())
			{
				String str = c.getString(0);
				c.close();
				return str;
			}
			else
			{
				c.close();
				return "";
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Only the first matching row of table b is used, and id stays 0 without one.
	 */
	public RouteInfo loadRouteInfo(long feedId, long routeId, long calendarId)
	{
		RouteInfo ri = new RouteInfo();
		try
		{
			ri.id = 0L;
			String where = " where b=" + feedId + " and c=" + routeId + " and d=" + calendarId;
			Cursor c = getDatabase().rawQuery("select a,e from b" + where, null);
			if (c.moveToFirst())
			{
				ri.id = c.getLong(0);
				String str = stringFromBytes(c.getBlob(1));
				if (str != "")
				{
					// header always takes the first piece. detailA is set only with exactly two
					// pieces, detailB only with exactly three, and detailC with four or more.
					String[] split = str.split(";");
					ri.header = split[0];
					if (split.length == 2) ri.detailA = split[1];
					if (split.length == 3) ri.detailB = split[2];
					if (split.length > 3) ri.detailC = split[3];
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ri;
	}

	/**
	 * Returns 0 when the query fails.
	 */
	public int countRouteInfos(long feedId, long routeId, long calendarId)
	{
		int ret = 0;
		try
		{
			String where = " where b=" + feedId + " or c=" + routeId + " or d=" + calendarId;
			Cursor c = getDatabase().rawQuery("select COUNT(a) from b" + where, null);
			if (c.moveToNext())
			{
				ret = c.getInt(0);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	public Note loadNote(long recordId)
	{
		Note note = new Note();
		// noteId stays 0 unless a row is found whose blob is longer than one byte, so 0 marks "no
		// usable note". A null blob throws and is caught.
		note.noteId = 0L;
		try
		{
			String where = " where a=" + recordId;
			Cursor c = getDatabase().rawQuery("select a,d from c" + where, null);
			if (c.moveToFirst())
			{
				if (c.getBlob(1).length > 1)
				{
					String str = stringFromBytes(c.getBlob(1));
					// title is filled only when there is one piece, text only when there are two,
					// and author only when there are three.
					String[] split = str.split(";");
					note.noteId = c.getLong(0);
					if (split.length == 1) note.title = split[0];
					if (split.length == 2) note.text = split[1];
					if (split.length == 3) note.author = split[2];
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return note;
	}

	/**
	 * Decodes the blob in column c of table c, or returns "" when no row matches.
	 */
	public String getNoteText(long noteId)
	{
		String str = "";
		try
		{
			String where = " where a=" + noteId;
			Cursor c = getDatabase().rawQuery("select c from c" + where, null);
			if (c.moveToFirst())
			{
				str = stringFromBytes(c.getBlob(0));
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return str;
	}

	public Link loadLink(long linkId)
	{
		Link rt = new Link();
		try
		{
			if (getDatabase() == null) return rt;
			String where = " where p.a=" + linkId;
			// Matches on p.a, the link id, unlike loadLinks, which filters on p.b and p.c. Column
			// 3 gives settingsId.
			Cursor c = getDatabase().rawQuery("select * from p" + where, null);
			if (c.moveToNext())
			{
				rt.linkId = c.getLong(0);
				c.getLong(1);
				c.getInt(2);
				rt.settingsId = c.getInt(3);
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return rt;
	}

	/**
	 * ScheduleSettings is a non-static inner class, so code outside needs a ScheduleStorage
	 * instance to create one. This returns all-default settings with notFound false.
	 */
	public ScheduleSettings createSettings()
	{
		return new ScheduleSettings();
	}
}
