-- The bundled database (asset ebuild10.dex), built by build/android-prep.sh:
--   sqlite3 target/assets/ebuild10.dex < src/main/sql/ebuild10.sql
-- Read by AccessDB through DatabaseHelper (SQLiteOpenHelper, version 2), which copies the asset
-- to <dataDir>/databases/ebuild10.dex. Explanations are plain text (AESCrypt passes them through).

-- Stored version = the helper's version, so opening the copy calls neither onCreate nor onUpgrade.
PRAGMA user_version = 2;
-- Android keeps the database locale here; present so the first open need not create it.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Aspects. anoxi = transit orb, synastriaanoxi = synastry orb, moires = exact angle (degrees).
-- The id is the opsiid of the explanation tables and picks the colour (1..6, getOpsiColor).
CREATE TABLE opsi (id INTEGER PRIMARY KEY, name TEXT, anoxi REAL, synastriaanoxi REAL, moires REAL);
INSERT INTO opsi VALUES
  (1, 'Conjunction', 2.0, 8.0,   0),
  (2, 'Sextile',     1.5, 5.0,  60),
  (3, 'Square',      2.0, 7.0,  90),
  (4, 'Trine',       2.0, 7.0, 120),
  (5, 'Opposition',  2.0, 8.0, 180);

-- Planet ids as MySwissEphemeris assigns them (initPlanetIndex, south node, houses); no id 3.
CREATE TABLE planets (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO planets VALUES
  (0, 'Sun'), (1, 'Mercury'), (2, 'Venus'), (4, 'Mars'), (5, 'Jupiter'), (6, 'Saturn'),
  (7, 'Uranus'), (8, 'Neptune'), (9, 'Pluto'), (10, 'Moon'), (11, 'Ascendant'),
  (12, 'Midheaven'), (13, 'Chiron'), (14, 'Ceres'), (15, 'Pallas'), (16, 'Juno'),
  (17, 'Vesta'), (18, 'North Node'), (19, 'South Node'), (20, 'Lilith'), (21, 'Pholus');

-- Explanation sources: db names the table holding the texts, url is shown as the source link.
CREATE TABLE sites (name TEXT, db TEXT, url TEXT);
INSERT INTO sites VALUES ('Transit Notes', 'transit_texts', 'https://example.org/transits');
CREATE TABLE sitessynastry (name TEXT, db TEXT, url TEXT);
INSERT INTO sitessynastry VALUES ('Synastry Notes', 'synastry_texts', 'https://example.org/synastry');
CREATE TABLE houses_sites (name TEXT, db TEXT, url TEXT);
INSERT INTO houses_sites VALUES ('House Notes', 'house_texts', 'https://example.org/houses');

-- Building blocks for the texts; TEMP tables are not saved in the file.
CREATE TEMP TABLE verbs (opsiid INTEGER, verb TEXT);
INSERT INTO verbs VALUES
  (1, 'blends with'), (2, 'supports'), (3, 'challenges'), (4, 'flows easily with'), (5, 'faces');
CREATE TEMP TABLE house_topics (house INTEGER, topic TEXT);
INSERT INTO house_topics VALUES
  (1, 'self and appearance'), (2, 'money and possessions'), (3, 'communication and siblings'),
  (4, 'home and family'), (5, 'creativity and romance'), (6, 'work and health'),
  (7, 'partnerships'), (8, 'shared resources and change'), (9, 'travel and beliefs'),
  (10, 'career and reputation'), (11, 'friends and hopes'), (12, 'solitude and the inner life');

-- Transits: planetid = transiting planet, gplanetid = natal planet.
CREATE TABLE transit_texts (planetid INTEGER, gplanetid INTEGER, opsiid INTEGER, explanation TEXT,
  PRIMARY KEY (planetid, gplanetid, opsiid));
INSERT INTO transit_texts
  SELECT p.id, g.id, o.id,
         'Transiting ' || p.name || ' ' || o.name || ' natal ' || g.name || ': ' ||
         p.name || ' ' || v.verb || ' your natal ' || g.name || ' while this transit lasts.'
  FROM planets p, planets g, opsi o JOIN verbs v ON v.opsiid = o.id;

-- Synastry: planetid = first person's planet, planetid2 = second person's planet.
CREATE TABLE synastry_texts (planetid INTEGER, planetid2 INTEGER, opsiid INTEGER, explanation TEXT,
  PRIMARY KEY (planetid, planetid2, opsiid));
INSERT INTO synastry_texts
  SELECT p.id, q.id, o.id,
         p.name || ' ' || o.name || ' ' || q.name || ': one person''s ' || p.name || ' ' ||
         v.verb || ' the other person''s ' || q.name || '.'
  FROM planets p, planets q, opsi o JOIN verbs v ON v.opsiid = o.id;

-- Houses: planetid = transiting planet, house = natal house 1..12 it is in.
CREATE TABLE house_texts (planetid INTEGER, house INTEGER, explanation TEXT,
  PRIMARY KEY (planetid, house));
INSERT INTO house_texts
  SELECT p.id, h.house,
         'Transiting ' || p.name || ' in house ' || h.house || ': ' || p.name ||
         ' brings its themes to ' || h.topic || '.'
  FROM planets p, house_topics h;
