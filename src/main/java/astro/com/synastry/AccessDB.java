/*
 * Reads the app's bundled SQLite database through DatabaseHelper. Lookup tables (aspect kinds,
 * planets and three site lists) are turned into Site objects, Opsi objects or an id-to-name map.
 * Explanation texts come from a per-site table named by the caller: each explanation method
 * queries one row, builds a key from the xorekey string resource, unwraps it with XORE.decode and
 * passes it with the stored text to AESCrypt.decrypt. Every method opens a readable handle and
 * closes its cursor before returning.
 */
package astro.com.synastry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import astro.com.synastry.MyModels.Opsi;
import astro.com.synastry.MyModels.Site;
import astro.com.synastry.tools.AESCrypt;
import astro.com.synastry.tools.XORE;

import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getColumnIndex returns -1 for an unknown column, which lint flags; the suppression covers every
 * lookup here, so a renamed column only shows up at runtime in the cursor getters.
 */
@SuppressLint("Range")
public class AccessDB {
    /**
     * Its constructor copies the database out of assets on first use, so building an AccessDB can
     * do file I/O.
     */
    final DatabaseHelper databaseHelper;
    final String opsiTable = "opsi";
    final String planetsTable = "planets";
    final String sitesTable = "sites";
    final String housesSitesTable ="houses_sites";
    final String sitesSynastryTable = "sitessynastry";

    public AccessDB(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Only the first matching row is used; further rows with the same three ids are ignored.
     */
    public String getAspectExplanation(AstroApplication app,String siteDb, int planetid, int gplanetid, int opsiid) {
        String explanation = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        db = this.databaseHelper.getReadableDatabase();
        // Backticks quote the table name so it need not be a bare SQL identifier; the other two
        // explanation methods pass the name unquoted.
        String table = String.format("`%s`", siteDb);
        // All columns are selected and the ids are bound as strings, e.g. planetid 3, gplanetid 5,
        // opsiid 2 gives the arguments "3", "5", "2".
        cursor = db.query(table, null, "planetid=? AND gplanetid=? AND opsiid=?",
                new String[]{String.valueOf(planetid), String.valueOf(gplanetid), String.valueOf(opsiid)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // With no matching row, explanation stays null and is still handed to the decrypt
                // step.
                explanation = cursor.getString(cursor.getColumnIndex("explanation"));
            }
            cursor.close();
        }
        // The key is rebuilt from the resource on every call, even when no row was found.
        byte[] arrayOfByte = app.getString(R.string.xorekey).getBytes(StandardCharsets.UTF_8);
        List<Byte> li1 = new ArrayList<>(Bytes.asList(arrayOfByte));
        // Inserting at index 11 and then 12 shifts the later bytes right by two; the resource must
        // encode to at least 11 bytes or add throws IndexOutOfBoundsException.
        li1.add(11, (byte) 79);
        li1.add(12, (byte) 8);
        byte[] arrayOfByte2 = new byte[li1.size()];
        for (int uv = 0; uv < li1.size(); ++uv) {
            arrayOfByte2[uv] = li1.get(uv);
        }
        // The bytes become a String with the platform default charset; XORE.decode's result is the
        // first argument to AESCrypt.decrypt.
        String decrypted = XORE.decode(new String(arrayOfByte2));
        explanation = AESCrypt.decrypt(decrypted, explanation);

        return explanation;
    }
    /**
     * Same flow as getAspectExplanation, but the second planet is matched in column planetid2 and
     * siteDb is not quoted.
     */
    public String getSynastryExplanation(AstroApplication app,String siteDb, int planetid, int gplanetid, int opsiid) {
        String explanation = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        db = this.databaseHelper.getReadableDatabase();
        cursor = db.query(siteDb, null, "planetid=? AND planetid2=? AND opsiid=?",
                new String[]{String.valueOf(planetid), String.valueOf(gplanetid), String.valueOf(opsiid)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                explanation = cursor.getString(cursor.getColumnIndex("explanation"));
            }
            cursor.close();
        }
        byte[] arrayOfByte = app.getString(R.string.xorekey).getBytes(StandardCharsets.UTF_8);
        List<Byte> li1 = new ArrayList<>(Bytes.asList(arrayOfByte));
        li1.add(11, (byte) 79);
        li1.add(12, (byte) 8);
        byte[] arrayOfByte2 = new byte[li1.size()];
        for (int uv = 0; uv < li1.size(); ++uv) {
            arrayOfByte2[uv] = li1.get(uv);
        }
        String decrypted = XORE.decode(new String(arrayOfByte2));
        explanation = AESCrypt.decrypt(decrypted, explanation);
        return explanation;
    }
    /**
     * The key building and decryption repeat the other two explanation methods exactly, so a
     * change to one copy must be made in all three.
     */
    public String getHouseExplanation(AstroApplication app,String siteDb, int planetid, int house) {
        String explanation = null;
        SQLiteDatabase db = null;

        Cursor cursor = null;
        db = this.databaseHelper.getReadableDatabase();
        cursor = db.query(siteDb, null, "planetid=? AND house=?",
                new String[]{String.valueOf(planetid), String.valueOf(house)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                explanation = cursor.getString(cursor.getColumnIndex("explanation"));
            }
            cursor.close();
        }
        byte[] arrayOfByte = app.getString(R.string.xorekey).getBytes(StandardCharsets.UTF_8);
        List<Byte> li1 = new ArrayList<>(Bytes.asList(arrayOfByte));
        li1.add(11, (byte) 79);
        li1.add(12, (byte) 8);
        byte[] arrayOfByte2 = new byte[li1.size()];
        for (int uv = 0; uv < li1.size(); ++uv) {
            arrayOfByte2[uv] = li1.get(uv);
        }
        String decrypted = XORE.decode(new String(arrayOfByte2));
        explanation = AESCrypt.decrypt(decrypted, explanation);

        return explanation;
    }


    /**
     * Each houses_sites row becomes a Site from name, db and url; an empty table gives an empty
     * list, never null.
     */
    public List getHousesSites() {
        List list = new ArrayList();
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();

        Cursor cursor = db.query(housesSitesTable, null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String sitedb = cursor.getString(cursor.getColumnIndex("db"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    Site site = new Site(name, sitedb, url);
                    list.add(site);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    /**
     * The Opsi constructor takes name before id and the floats in the order anoxi, moires,
     * synastriaanoxi, not the order they are read.
     */
    public List getOpsi() {
        List list = new ArrayList();
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();

        Cursor cursor = db.query(opsiTable, null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    float anoxi = cursor.getFloat(cursor.getColumnIndex("anoxi"));
                    float synastriaanoxi = cursor.getFloat(cursor.getColumnIndex("synastriaanoxi"));
                    float moires = cursor.getFloat(cursor.getColumnIndex("moires"));
                    Opsi opsi = new Opsi(name,id,anoxi,moires,synastriaanoxi);
                    list.add(opsi);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    /**
     * A HashMap does not keep id order, and a repeated id keeps the last name read.
     */
    public Map getPlanets() {
        Map planets = new HashMap();
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();

        Cursor cursor = db.query(planetsTable, null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    planets.put(id,name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return planets;
    }
    /**
     * Same row mapping as getHousesSites, read from the sites table.
     */
    public List getSites() {
        List list = new ArrayList();
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();

        Cursor cursor = db.query(sitesTable, null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String sitedb = cursor.getString(cursor.getColumnIndex("db"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    Site site =new Site(name,sitedb,url);
                    list.add(site);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    /**
     * Same row mapping as getSites, read from sitessynastry.
     */
    public List getSitesSynastry() {
        List list = new ArrayList();
        SQLiteDatabase db = this.databaseHelper.getReadableDatabase();

        Cursor cursor = db.query(sitesSynastryTable, null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String sitedb = cursor.getString(cursor.getColumnIndex("db"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    Site site =new Site(name,sitedb,url);
                    list.add(site);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
}
