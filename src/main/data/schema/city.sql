-- Tables of a city database, read by each city's .sql file (src/main/data/<n>.sql and
-- stubs/data/<n>.sql) with sqlite3's .read; only the tables and columns the Java code reads.

-- Version of the data format: DataStorage.checkVersion compares vers with AppState.platformVersion
-- (must be equal, 1.0); SettingsFragment shows date (ScheduleStorage.getVersionDate).
CREATE TABLE version (vers REAL, date TEXT);

-- a: bus stations. k.c points here; getEventName reads c (name); the filter's station spinner
-- (SearchableTextAdapter) lists every row and stores the chosen a as AppState.stationId,
-- 0 = no station filter (RecordCursorAdapter). d is encoded (read through stringFromBytes in
-- loadEvent): no plain text, NULL so hasNoLabel's "d!=''" finds nothing.
CREATE TABLE a (a INTEGER PRIMARY KEY, c TEXT NOT NULL, d BLOB);

-- b: route info (b trip, c link, d 0, e encoded). Its only payload is encoded, so it holds no
-- rows: a row would make the widget and ScheduleItemBinder show an empty info panel.
CREATE TABLE b (a INTEGER PRIMARY KEY, b INTEGER, c INTEGER, d INTEGER, e BLOB);

-- c: companies (carriers). k.b points here; CompanyAdapter lists c (encoded, shows "" without
-- the native library) ordered by a and stores the chosen a as AppState.companyId, 0 = no
-- company filter. c.c is read by getNoteText, c.d by loadNote (getBlob(1).length, so X'' not NULL).
CREATE TABLE c (a INTEGER PRIMARY KEY, c BLOB, d BLOB);

-- d: tallies (b trip id or 0, c link id or 0, d 0, e adults, f children).
CREATE TABLE d (a INTEGER PRIMARY KEY, b INTEGER, c INTEGER, d INTEGER, e INTEGER, f INTEGER);

-- f: service periods (b trip id or 0, c link id or 0, d 0, e encoded "date,type;..."). Without
-- the native library e decodes to "", so these rows restrict nothing (isActiveToday = true).
CREATE TABLE f (a INTEGER PRIMARY KEY, b INTEGER, c INTEGER, d INTEGER, e BLOB);

-- k: routes. Read by position in loadRouteRecord ("select *"), so the column order is fixed:
-- a id, b company (c.a), c station (a.a), d type (AppState.filterMode >= 1 filters k.d),
-- e number (shown as "№e" and as the name row), f title (getRouteTitle), g start stop
-- (shortName), h route number (getRouteCode, searched with LIKE, sort key), i url / branch
-- (empty = hidden), j end stop (description), k distance km, l travel time in minutes.
-- Text columns must not be NULL (callers call .equals/.length on them).
CREATE TABLE k (a INTEGER PRIMARY KEY, b INTEGER NOT NULL, c INTEGER NOT NULL, d INTEGER NOT NULL,
    e TEXT NOT NULL, f TEXT NOT NULL, g TEXT NOT NULL, h TEXT NOT NULL, i TEXT NOT NULL,
    j TEXT NOT NULL, k REAL NOT NULL, l INTEGER NOT NULL);

-- m: day rules, read by position in loadSettings, all 15 columns a..o in this order:
-- b..h Mon..Sun, i weekends (0/1/2: 1 = runs that day; with l = 1 the value 2 excludes it),
-- j not running (1 = never matches; hasPublishedRoute), k price mode, l exclusion mode,
-- m 1 even / 2 odd days of month, n width flag, o alert flag.
-- A rule only restricts when one of b..h or m is non-zero (TimeService.runsOnDay).
CREATE TABLE m (a INTEGER PRIMARY KEY, b INTEGER, c INTEGER, d INTEGER, e INTEGER, f INTEGER,
    g INTEGER, h INTEGER, i INTEGER, j INTEGER, k INTEGER, l INTEGER, m INTEGER, n INTEGER,
    o INTEGER);

-- o: trips (dataStorage.tbSchedule). Read by position in loadTrips/loadTrip (a, b, c, d, e, f):
-- a id, b link (p.a), c departure minute of the day (0..1439), d day rule (m.a, 0 = none),
-- e unused (read and dropped), f 1 = also show the link's rule/tally/period panel.
-- Within a link the rows are in time order: TimeService.searchNewTime keeps rowid order and
-- selectNextTime takes the first trip later than now.
CREATE TABLE o (a INTEGER PRIMARY KEY, b INTEGER NOT NULL, c INTEGER NOT NULL, d INTEGER NOT NULL,
    e INTEGER NOT NULL, f INTEGER NOT NULL);

-- p: links = one route in one direction (dataStorage.tbTripsLink). Read by position:
-- a id, b route (k.a), c direction (0 there / 1 back = AppState.direction), d day rule (m.a, 0 = none).
CREATE TABLE p (a INTEGER PRIMARY KEY, b INTEGER NOT NULL, c INTEGER NOT NULL, d INTEGER NOT NULL);

-- q: stop directory (dataStorage.tbStops, StopListAdapter; SearchFragment "Остановки"):
-- c name (LIKE search), d phones separated by ",", e/f/g prices (0 = none), h price,
-- i distance km, j price ("0" = hidden). Plain columns, all NOT NULL.
CREATE TABLE q (a INTEGER PRIMARY KEY, c TEXT NOT NULL, d TEXT NOT NULL, e INTEGER NOT NULL,
    f INTEGER NOT NULL, g INTEGER NOT NULL, h TEXT NOT NULL, i TEXT NOT NULL, j TEXT NOT NULL);
