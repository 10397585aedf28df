-- Built-in city (AppState.fallbackVersion = 1, asset 1.zip holding 1.db, built by
-- build-resources.sh with sqlite3). Only the tables and columns the Java code reads.
-- Encoded columns (read through DataStorage.stringFromBytes) hold no text: NULL or X''.
-- Times are minutes after midnight (o.c): 330 = 05:30.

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
    (1, 'Автовокзал', NULL),
    (2, 'Автостанция «Южная»', NULL);

INSERT INTO c VALUES
    (0, X'', X''),   -- все перевозчики (a = 0: без фильтра)
    (1, X'', X''),   -- перевозчик 1
    (2, X'', X'');   -- перевозчик 2

INSERT INTO k VALUES
    (1, 1, 1, 1, '1', 'Автовокзал — мкр. Северный', 'Автовокзал', '1', '', 'мкр. Северный', 8.5, 35),
    (2, 1, 1, 1, '2', 'Автовокзал — Завод', 'Автовокзал', '5', '', 'Завод', 6.2, 25),
    (3, 2, 1, 1, '3', 'Автовокзал — Городская больница', 'Автовокзал', '12', '', 'Городская больница', 10.0, 40),
    (4, 2, 2, 2, '1', 'Автостанция «Южная» — с. Садовое', 'Автостанция «Южная»', '101', '', 'с. Садовое', 27.0, 50);

INSERT INTO m VALUES  -- a  b  c  d  e  f  g  h  i  j  k  l  m  n  o
    (1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0),   -- ежедневно (Пн-Вс)
    (2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0),   -- по рабочим (Пн-Пт)
    (3, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0);   -- по выходным (Сб, Вс)

INSERT INTO p VALUES
    (1, 1, 0, 0),   -- №1, туда
    (2, 1, 1, 0),   -- №1, обратно
    (3, 2, 0, 0),   -- №5, туда
    (4, 2, 1, 0),   -- №5, обратно
    (5, 3, 0, 0),   -- №12, туда
    (6, 3, 1, 0),   -- №12, обратно
    (7, 4, 0, 1),   -- №101, туда
    (8, 4, 1, 1);   -- №101, обратно

-- link 1: route 1, direction 0
INSERT INTO o VALUES
    (1, 1, 330, 0, 0, 0),   -- 05:30
    (2, 1, 360, 0, 0, 0),   -- 06:00
    (3, 1, 390, 0, 0, 0),   -- 06:30
    (4, 1, 420, 0, 0, 0),   -- 07:00
    (5, 1, 450, 0, 0, 0),   -- 07:30
    (6, 1, 480, 0, 0, 0),   -- 08:00
    (7, 1, 510, 0, 0, 0),   -- 08:30
    (8, 1, 540, 0, 0, 0),   -- 09:00
    (9, 1, 570, 0, 0, 0),   -- 09:30
    (10, 1, 600, 0, 0, 0),   -- 10:00
    (11, 1, 630, 0, 0, 0),   -- 10:30
    (12, 1, 660, 0, 0, 0),   -- 11:00
    (13, 1, 690, 0, 0, 0),   -- 11:30
    (14, 1, 720, 0, 0, 0),   -- 12:00
    (15, 1, 750, 0, 0, 0),   -- 12:30
    (16, 1, 780, 0, 0, 0),   -- 13:00
    (17, 1, 810, 0, 0, 0),   -- 13:30
    (18, 1, 840, 0, 0, 0),   -- 14:00
    (19, 1, 870, 0, 0, 0),   -- 14:30
    (20, 1, 900, 0, 0, 0),   -- 15:00
    (21, 1, 930, 0, 0, 0),   -- 15:30
    (22, 1, 960, 0, 0, 0),   -- 16:00
    (23, 1, 990, 0, 0, 0),   -- 16:30
    (24, 1, 1020, 0, 0, 0),   -- 17:00
    (25, 1, 1050, 0, 0, 0),   -- 17:30
    (26, 1, 1080, 0, 0, 0),   -- 18:00
    (27, 1, 1110, 0, 0, 0),   -- 18:30
    (28, 1, 1140, 0, 0, 0),   -- 19:00
    (29, 1, 1170, 0, 0, 0),   -- 19:30
    (30, 1, 1200, 0, 0, 0),   -- 20:00
    (31, 1, 1230, 0, 0, 0),   -- 20:30
    (32, 1, 1260, 0, 0, 0),   -- 21:00
    (33, 1, 1290, 0, 0, 0),   -- 21:30
    (34, 1, 1320, 0, 0, 0),   -- 22:00
    (35, 1, 1350, 0, 0, 0),   -- 22:30
    (36, 1, 1410, 3, 0, 0);   -- 23:30 по выходным

-- link 2: route 1, direction 1
INSERT INTO o VALUES
    (37, 2, 360, 0, 0, 0),   -- 06:00
    (38, 2, 390, 0, 0, 0),   -- 06:30
    (39, 2, 420, 0, 0, 0),   -- 07:00
    (40, 2, 450, 0, 0, 0),   -- 07:30
    (41, 2, 480, 0, 0, 0),   -- 08:00
    (42, 2, 510, 0, 0, 0),   -- 08:30
    (43, 2, 540, 0, 0, 0),   -- 09:00
    (44, 2, 570, 0, 0, 0),   -- 09:30
    (45, 2, 600, 0, 0, 0),   -- 10:00
    (46, 2, 630, 0, 0, 0),   -- 10:30
    (47, 2, 660, 0, 0, 0),   -- 11:00
    (48, 2, 690, 0, 0, 0),   -- 11:30
    (49, 2, 720, 0, 0, 0),   -- 12:00
    (50, 2, 750, 0, 0, 0),   -- 12:30
    (51, 2, 780, 0, 0, 0),   -- 13:00
    (52, 2, 810, 0, 0, 0),   -- 13:30
    (53, 2, 840, 0, 0, 0),   -- 14:00
    (54, 2, 870, 0, 0, 0),   -- 14:30
    (55, 2, 900, 0, 0, 0),   -- 15:00
    (56, 2, 930, 0, 0, 0),   -- 15:30
    (57, 2, 960, 0, 0, 0),   -- 16:00
    (58, 2, 990, 0, 0, 0),   -- 16:30
    (59, 2, 1020, 0, 0, 0),   -- 17:00
    (60, 2, 1050, 0, 0, 0),   -- 17:30
    (61, 2, 1080, 0, 0, 0),   -- 18:00
    (62, 2, 1110, 0, 0, 0),   -- 18:30
    (63, 2, 1140, 0, 0, 0),   -- 19:00
    (64, 2, 1170, 0, 0, 0),   -- 19:30
    (65, 2, 1200, 0, 0, 0),   -- 20:00
    (66, 2, 1230, 0, 0, 0),   -- 20:30
    (67, 2, 1260, 0, 0, 0),   -- 21:00
    (68, 2, 1290, 0, 0, 0),   -- 21:30
    (69, 2, 1320, 0, 0, 0),   -- 22:00
    (70, 2, 1350, 0, 0, 0),   -- 22:30
    (71, 2, 1380, 0, 0, 0),   -- 23:00
    (72, 2, 1439, 3, 0, 0);   -- 23:59 по выходным

-- link 3: route 5, direction 0
INSERT INTO o VALUES
    (73, 3, 360, 0, 0, 0),   -- 06:00
    (74, 3, 400, 0, 0, 0),   -- 06:40
    (75, 3, 440, 0, 0, 0),   -- 07:20
    (76, 3, 480, 0, 0, 0),   -- 08:00
    (77, 3, 520, 0, 0, 0),   -- 08:40
    (78, 3, 560, 0, 0, 0),   -- 09:20
    (79, 3, 600, 0, 0, 0),   -- 10:00
    (80, 3, 640, 0, 0, 0),   -- 10:40
    (81, 3, 680, 0, 0, 0),   -- 11:20
    (82, 3, 720, 0, 0, 0),   -- 12:00
    (83, 3, 760, 0, 0, 0),   -- 12:40
    (84, 3, 800, 0, 0, 0),   -- 13:20
    (85, 3, 840, 0, 0, 0),   -- 14:00
    (86, 3, 880, 0, 0, 0),   -- 14:40
    (87, 3, 920, 0, 0, 0),   -- 15:20
    (88, 3, 960, 0, 0, 0),   -- 16:00
    (89, 3, 1000, 0, 0, 0),   -- 16:40
    (90, 3, 1040, 0, 0, 0),   -- 17:20
    (91, 3, 1080, 0, 0, 0),   -- 18:00
    (92, 3, 1120, 0, 0, 0),   -- 18:40
    (93, 3, 1160, 0, 0, 0),   -- 19:20
    (94, 3, 1200, 0, 0, 0),   -- 20:00
    (95, 3, 1240, 0, 0, 0),   -- 20:40
    (96, 3, 1280, 0, 0, 0),   -- 21:20
    (97, 3, 1320, 0, 0, 0);   -- 22:00

-- link 4: route 5, direction 1
INSERT INTO o VALUES
    (98, 4, 380, 0, 0, 0),   -- 06:20
    (99, 4, 420, 0, 0, 0),   -- 07:00
    (100, 4, 460, 0, 0, 0),   -- 07:40
    (101, 4, 500, 0, 0, 0),   -- 08:20
    (102, 4, 540, 0, 0, 0),   -- 09:00
    (103, 4, 580, 0, 0, 0),   -- 09:40
    (104, 4, 620, 0, 0, 0),   -- 10:20
    (105, 4, 660, 0, 0, 0),   -- 11:00
    (106, 4, 700, 0, 0, 0),   -- 11:40
    (107, 4, 740, 0, 0, 0),   -- 12:20
    (108, 4, 780, 0, 0, 0),   -- 13:00
    (109, 4, 820, 0, 0, 0),   -- 13:40
    (110, 4, 860, 0, 0, 0),   -- 14:20
    (111, 4, 900, 0, 0, 0),   -- 15:00
    (112, 4, 940, 0, 0, 0),   -- 15:40
    (113, 4, 980, 0, 0, 0),   -- 16:20
    (114, 4, 1020, 0, 0, 0),   -- 17:00
    (115, 4, 1060, 0, 0, 0),   -- 17:40
    (116, 4, 1100, 0, 0, 0),   -- 18:20
    (117, 4, 1140, 0, 0, 0),   -- 19:00
    (118, 4, 1180, 0, 0, 0),   -- 19:40
    (119, 4, 1220, 0, 0, 0),   -- 20:20
    (120, 4, 1260, 0, 0, 0),   -- 21:00
    (121, 4, 1300, 0, 0, 0),   -- 21:40
    (122, 4, 1340, 0, 0, 0);   -- 22:20

-- link 5: route 12, direction 0
INSERT INTO o VALUES
    (123, 5, 375, 0, 0, 0),   -- 06:15
    (124, 5, 435, 0, 0, 0),   -- 07:15
    (125, 5, 465, 2, 0, 0),   -- 07:45 по рабочим
    (126, 5, 495, 0, 0, 0),   -- 08:15
    (127, 5, 525, 2, 0, 0),   -- 08:45 по рабочим
    (128, 5, 555, 0, 0, 0),   -- 09:15
    (129, 5, 615, 0, 0, 0),   -- 10:15
    (130, 5, 675, 0, 0, 0),   -- 11:15
    (131, 5, 735, 0, 0, 0),   -- 12:15
    (132, 5, 795, 0, 0, 0),   -- 13:15
    (133, 5, 855, 0, 0, 0),   -- 14:15
    (134, 5, 915, 0, 0, 0),   -- 15:15
    (135, 5, 975, 0, 0, 0),   -- 16:15
    (136, 5, 1035, 0, 0, 0),   -- 17:15
    (137, 5, 1065, 2, 0, 0),   -- 17:45 по рабочим
    (138, 5, 1095, 0, 0, 0),   -- 18:15
    (139, 5, 1155, 0, 0, 0),   -- 19:15
    (140, 5, 1215, 0, 0, 0),   -- 20:15
    (141, 5, 1275, 0, 0, 0),   -- 21:15
    (142, 5, 1335, 0, 0, 0);   -- 22:15

-- link 6: route 12, direction 1
INSERT INTO o VALUES
    (143, 6, 405, 0, 0, 0),   -- 06:45
    (144, 6, 465, 0, 0, 0),   -- 07:45
    (145, 6, 495, 2, 0, 0),   -- 08:15 по рабочим
    (146, 6, 525, 0, 0, 0),   -- 08:45
    (147, 6, 555, 2, 0, 0),   -- 09:15 по рабочим
    (148, 6, 585, 0, 0, 0),   -- 09:45
    (149, 6, 645, 0, 0, 0),   -- 10:45
    (150, 6, 705, 0, 0, 0),   -- 11:45
    (151, 6, 765, 0, 0, 0),   -- 12:45
    (152, 6, 825, 0, 0, 0),   -- 13:45
    (153, 6, 885, 0, 0, 0),   -- 14:45
    (154, 6, 945, 0, 0, 0),   -- 15:45
    (155, 6, 1005, 0, 0, 0),   -- 16:45
    (156, 6, 1065, 0, 0, 0),   -- 17:45
    (157, 6, 1095, 2, 0, 0),   -- 18:15 по рабочим
    (158, 6, 1125, 0, 0, 0),   -- 18:45
    (159, 6, 1185, 0, 0, 0),   -- 19:45
    (160, 6, 1245, 0, 0, 0),   -- 20:45
    (161, 6, 1305, 0, 0, 0),   -- 21:45
    (162, 6, 1365, 0, 0, 0);   -- 22:45

-- link 7: route 101, direction 0
INSERT INTO o VALUES
    (163, 7, 370, 2, 0, 1),   -- 06:10 по рабочим
    (164, 7, 490, 0, 0, 1),   -- 08:10
    (165, 7, 550, 3, 0, 1),   -- 09:10 по выходным
    (166, 7, 610, 0, 0, 1),   -- 10:10
    (167, 7, 670, 3, 0, 1),   -- 11:10 по выходным
    (168, 7, 730, 0, 0, 1),   -- 12:10
    (169, 7, 850, 0, 0, 1),   -- 14:10
    (170, 7, 970, 0, 0, 1),   -- 16:10
    (171, 7, 1090, 0, 0, 1),   -- 18:10
    (172, 7, 1210, 0, 0, 1),   -- 20:10
    (173, 7, 1320, 0, 0, 1);   -- 22:00

-- link 8: route 101, direction 1
INSERT INTO o VALUES
    (174, 8, 430, 2, 0, 1),   -- 07:10 по рабочим
    (175, 8, 550, 0, 0, 1),   -- 09:10
    (176, 8, 610, 3, 0, 1),   -- 10:10 по выходным
    (177, 8, 670, 0, 0, 1),   -- 11:10
    (178, 8, 730, 3, 0, 1),   -- 12:10 по выходным
    (179, 8, 790, 0, 0, 1),   -- 13:10
    (180, 8, 910, 0, 0, 1),   -- 15:10
    (181, 8, 1030, 0, 0, 1),   -- 17:10
    (182, 8, 1150, 0, 0, 1),   -- 19:10
    (183, 8, 1270, 0, 0, 1),   -- 21:10
    (184, 8, 1380, 0, 0, 1);   -- 23:00

INSERT INTO d VALUES
    (1, 0, 7, 0, 40, 5),   -- link 7
    (2, 0, 8, 0, 40, 5),   -- link 8
    (3, 125, 0, 0, 20, 0);   -- trip 125 (07:45)

INSERT INTO f VALUES
    (1, 0, 7, 0, X''),   -- link 7
    (2, 165, 0, 0, X'');   -- trip 165 (09:10)

INSERT INTO q VALUES
    (1, 'Автовокзал', '8-000-000-00-01,8-000-000-00-02', 35, 25, 0, '0', '0', '0'),
    (2, 'Автостанция «Южная»', '8-000-000-00-03', 60, 30, 0, '0', '27', '0'),
    (3, 'Городская больница', '8-000-000-00-04', 35, 0, 0, '0', '10', '0'),
    (4, 'мкр. Северный', '8-000-000-00-05', 35, 0, 0, '0', '0', '0');

COMMIT;
