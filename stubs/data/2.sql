-- Second city for the update server stand-in (target/stub-data/2.db). Same layout as
-- src/main/data/1.sql (see the comments there and in the CREATE TABLE lines below).

BEGIN TRANSACTION;
-- Version of the data format: DataStorage.checkVersion compares vers with AppState.minScale
-- (must be equal, 1.0); SettingsFragment shows date (ScheduleStorage.getVersionDate).
CREATE TABLE version (vers REAL, date TEXT);
INSERT INTO version VALUES (1.0, '01-12-2026');

-- a: bus stations. k.c points here; getEventName reads c (name); the filter's station spinner
-- (SearchableTextAdapter) lists every row and stores the chosen a as AppState.lastUpdateTime,
-- 0 = no station filter (RecordCursorAdapter). d is encoded (read through stringFromBytes in
-- loadEvent): no plain text, NULL so hasNoLabel's "d!=''" finds nothing.
CREATE TABLE a (a INTEGER PRIMARY KEY, c TEXT NOT NULL, d BLOB);

-- b: route info (b trip, c link, d 0, e encoded). Its only payload is encoded, so it holds no
-- rows: a row would make the widget and ScheduleItemBinder show an empty info panel.
CREATE TABLE b (a INTEGER PRIMARY KEY, b INTEGER, c INTEGER, d INTEGER, e BLOB);

-- c: companies (carriers). k.b points here; CompanyAdapter lists c (encoded, shows "" without
-- the native library) ordered by a and stores the chosen a as AppState.lastSyncTime, 0 = no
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
-- A rule only restricts when one of b..h or m is non-zero (TimeService.isSkipped).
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
-- a id, b route (k.a), c direction (0 there / 1 back = AppState.sortMode), d day rule (m.a, 0 = none).
CREATE TABLE p (a INTEGER PRIMARY KEY, b INTEGER NOT NULL, c INTEGER NOT NULL, d INTEGER NOT NULL);

-- q: stop directory (dataStorage.tbStops, StopListAdapter; SearchFragment "Остановки"):
-- c name (LIKE search), d phones separated by ",", e/f/g prices (0 = none), h price,
-- i distance km, j price ("0" = hidden). Plain columns, all NOT NULL.
CREATE TABLE q (a INTEGER PRIMARY KEY, c TEXT NOT NULL, d TEXT NOT NULL, e INTEGER NOT NULL,
    f INTEGER NOT NULL, g INTEGER NOT NULL, h TEXT NOT NULL, i TEXT NOT NULL, j TEXT NOT NULL);

INSERT INTO a VALUES
    (0, 'Все автостанции', NULL),
    (1, 'Автостанция «Центр»', NULL);

INSERT INTO c VALUES
    (0, X'', X''),   -- все перевозчики (a = 0: без фильтра)
    (1, X'', X'');   -- перевозчик 1

INSERT INTO k VALUES
    (1, 1, 1, 1, '1', 'Центр — пос. Лесной', 'Центр', '3', '', 'пос. Лесной', 7.0, 30),
    (2, 1, 1, 1, '2', 'Центр — Речной порт', 'Центр', '7', '', 'Речной порт', 5.5, 20);

INSERT INTO m VALUES  -- a  b  c  d  e  f  g  h  i  j  k  l  m  n  o
    (1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0),   -- ежедневно (Пн-Вс)
    (2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0),   -- по рабочим (Пн-Пт)
    (3, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0);   -- по выходным (Сб, Вс)

INSERT INTO p VALUES
    (1, 1, 0, 0),   -- №3, туда
    (2, 1, 1, 0),   -- №3, обратно
    (3, 2, 0, 0),   -- №7, туда
    (4, 2, 1, 0);   -- №7, обратно

-- link 1: route 3, direction 0
INSERT INTO o VALUES
    (1, 1, 360, 0, 0, 0),   -- 06:00
    (2, 1, 405, 0, 0, 0),   -- 06:45
    (3, 1, 450, 0, 0, 0),   -- 07:30
    (4, 1, 495, 0, 0, 0),   -- 08:15
    (5, 1, 540, 0, 0, 0),   -- 09:00
    (6, 1, 585, 0, 0, 0),   -- 09:45
    (7, 1, 630, 0, 0, 0),   -- 10:30
    (8, 1, 675, 0, 0, 0),   -- 11:15
    (9, 1, 720, 0, 0, 0),   -- 12:00
    (10, 1, 765, 0, 0, 0),   -- 12:45
    (11, 1, 810, 0, 0, 0),   -- 13:30
    (12, 1, 855, 0, 0, 0),   -- 14:15
    (13, 1, 900, 0, 0, 0),   -- 15:00
    (14, 1, 945, 0, 0, 0),   -- 15:45
    (15, 1, 990, 0, 0, 0),   -- 16:30
    (16, 1, 1035, 0, 0, 0),   -- 17:15
    (17, 1, 1080, 0, 0, 0),   -- 18:00
    (18, 1, 1125, 0, 0, 0),   -- 18:45
    (19, 1, 1170, 0, 0, 0),   -- 19:30
    (20, 1, 1215, 0, 0, 0),   -- 20:15
    (21, 1, 1260, 0, 0, 0),   -- 21:00
    (22, 1, 1305, 0, 0, 0);   -- 21:45

-- link 2: route 3, direction 1
INSERT INTO o VALUES
    (23, 2, 390, 0, 0, 0),   -- 06:30
    (24, 2, 435, 0, 0, 0),   -- 07:15
    (25, 2, 480, 0, 0, 0),   -- 08:00
    (26, 2, 525, 0, 0, 0),   -- 08:45
    (27, 2, 570, 0, 0, 0),   -- 09:30
    (28, 2, 615, 0, 0, 0),   -- 10:15
    (29, 2, 660, 0, 0, 0),   -- 11:00
    (30, 2, 705, 0, 0, 0),   -- 11:45
    (31, 2, 750, 0, 0, 0),   -- 12:30
    (32, 2, 795, 0, 0, 0),   -- 13:15
    (33, 2, 840, 0, 0, 0),   -- 14:00
    (34, 2, 885, 0, 0, 0),   -- 14:45
    (35, 2, 930, 0, 0, 0),   -- 15:30
    (36, 2, 975, 0, 0, 0),   -- 16:15
    (37, 2, 1020, 0, 0, 0),   -- 17:00
    (38, 2, 1065, 0, 0, 0),   -- 17:45
    (39, 2, 1110, 0, 0, 0),   -- 18:30
    (40, 2, 1155, 0, 0, 0),   -- 19:15
    (41, 2, 1200, 0, 0, 0),   -- 20:00
    (42, 2, 1245, 0, 0, 0),   -- 20:45
    (43, 2, 1290, 0, 0, 0),   -- 21:30
    (44, 2, 1335, 0, 0, 0),   -- 22:15
    (45, 2, 1395, 3, 0, 0);   -- 23:15 по выходным

-- link 3: route 7, direction 0
INSERT INTO o VALUES
    (46, 3, 345, 0, 0, 0),   -- 05:45
    (47, 3, 405, 0, 0, 0),   -- 06:45
    (48, 3, 435, 2, 0, 0),   -- 07:15 по рабочим
    (49, 3, 465, 0, 0, 0),   -- 07:45
    (50, 3, 495, 2, 0, 0),   -- 08:15 по рабочим
    (51, 3, 525, 0, 0, 0),   -- 08:45
    (52, 3, 585, 0, 0, 0),   -- 09:45
    (53, 3, 645, 0, 0, 0),   -- 10:45
    (54, 3, 705, 0, 0, 0),   -- 11:45
    (55, 3, 765, 0, 0, 0),   -- 12:45
    (56, 3, 825, 0, 0, 0),   -- 13:45
    (57, 3, 885, 0, 0, 0),   -- 14:45
    (58, 3, 945, 0, 0, 0),   -- 15:45
    (59, 3, 1005, 0, 0, 0),   -- 16:45
    (60, 3, 1065, 0, 0, 0),   -- 17:45
    (61, 3, 1125, 0, 0, 0),   -- 18:45
    (62, 3, 1185, 0, 0, 0),   -- 19:45
    (63, 3, 1245, 0, 0, 0),   -- 20:45
    (64, 3, 1305, 0, 0, 0),   -- 21:45
    (65, 3, 1365, 0, 0, 0);   -- 22:45

-- link 4: route 7, direction 1
INSERT INTO o VALUES
    (66, 4, 375, 0, 0, 0),   -- 06:15
    (67, 4, 435, 0, 0, 0),   -- 07:15
    (68, 4, 495, 0, 0, 0),   -- 08:15
    (69, 4, 555, 0, 0, 0),   -- 09:15
    (70, 4, 615, 0, 0, 0),   -- 10:15
    (71, 4, 675, 0, 0, 0),   -- 11:15
    (72, 4, 735, 0, 0, 0),   -- 12:15
    (73, 4, 795, 0, 0, 0),   -- 13:15
    (74, 4, 855, 0, 0, 0),   -- 14:15
    (75, 4, 915, 0, 0, 0),   -- 15:15
    (76, 4, 975, 0, 0, 0),   -- 16:15
    (77, 4, 1035, 0, 0, 0),   -- 17:15
    (78, 4, 1095, 0, 0, 0),   -- 18:15
    (79, 4, 1155, 0, 0, 0),   -- 19:15
    (80, 4, 1215, 0, 0, 0),   -- 20:15
    (81, 4, 1275, 0, 0, 0),   -- 21:15
    (82, 4, 1335, 0, 0, 0),   -- 22:15
    (83, 4, 1395, 0, 0, 0);   -- 23:15

INSERT INTO d VALUES
    (1, 0, 1, 0, 30, 0);   -- link 1

INSERT INTO f VALUES
    (1, 0, 3, 0, X'');   -- link 3

INSERT INTO q VALUES
    (1, 'Автостанция «Центр»', '8-000-000-00-11', 30, 0, 0, '0', '0', '0'),
    (2, 'Речной порт', '8-000-000-00-12,8-000-000-00-13', 30, 20, 0, '0', '5', '0');

COMMIT;
