-- The update server's city list (target/stub-data/header.db), served as updates/header.zip.
-- UpdateLoader unzips it to <dataDir>/header.db and HeaderStorage.importExternalData reads it:
-- "select * from a" by position (0 a id, 1 b name through stringFromBytes, 3 d date; c is not
-- read, the app works "bound" out itself), version.vers must equal AppState.platformVersion (1.0) and
-- version.date (dd-MM-yyyy) must be later than the date stored in the app's own header.db.
-- b is encoded on the server: it holds no text (X'').

BEGIN TRANSACTION;
CREATE TABLE a (a INTEGER, b BLOB, c INTEGER, d TEXT);
INSERT INTO a VALUES
    (1, X'', 1, '2026-12-01'),   -- built-in city (AppState.fallbackVersion), 1.db
    (2, X'', 1, '2026-12-01');   -- second city, 2.db

CREATE TABLE version (id INTEGER, vers REAL, date TEXT, encription INTEGER);
INSERT INTO version VALUES (0, 1.0, '01-12-2026', 1);
COMMIT;
