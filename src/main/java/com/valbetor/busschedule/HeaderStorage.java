/*
 * Keeps header.db, whose table lists each schedule database id with a name, a bound flag and a
 * date, plus a version table holding the platform version and the last update date. openOrCreate
 * opens the file or rebuilds it based on checkVersion, then validateFields repairs an empty or
 * unbound table. importExternalData replaces the rows with those from header.db in the data
 * directory when that copy is newer or the import is forced. resetBindings, markBound and
 * verifyDatabases keep the bound flags in step with the .db files on disk. The id column is
 * written literally as "a" in the queries.
 */
package com.valbetor.busschedule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

//класс для работы с данными заголовков
public class HeaderStorage extends DataStorage {

    /**
     * The table and column names used to build the SQL; boundColumn holds 1 for a bound database
     * and 0 otherwise.
     */
    public String tableName = "a";
    public String boundColumn = "c";
    public String textColumn = "b";

    HeaderStorage(Context context){
        super(context);
    }

    //пометка базы как привязанной
    void markBound(long appId) {
        try {
            // Sets the flag on every row with this id; an unknown id changes nothing, and errors
            // are only printed.
            database.execSQL("UPDATE " + tableName + " SET " + boundColumn + "=1 where a=" + appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //отмена привязки БД
    void resetBindings() {
        try {
            Log.v("HeaderStorage", "Очистка состояния существующих баз");
            // The fallback row is left untouched, so it keeps whatever flag it had.
            database.execSQL("UPDATE " + tableName + " SET " + boundColumn + "=0 WHERE a!=" + AppState.fallbackVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //очистка таблицы
    void clearAll(){
        try {
            Log.v("HeaderStorage", "Удаление всех полей");
            // Also runs inside the import transaction, so there the delete is rolled back together
            // with the inserts.
            database.execSQL("DELETE FROM "+tableName);
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    //есть единственная привязанная база
    boolean hasSingleBound(){
        boolean result=false;
        try {
            // True only when exactly one row is bound; zero or two or more give false, as does an
            // exception.
            Cursor cur=database.rawQuery("select count(a) from " + tableName + " where " + boundColumn + "=1",null);
            if (cur.moveToFirst()) {
                if(cur.getInt(0)==1) result=true;

                cur.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    //в таблице ровно одна строка
    boolean hasSingleRow(){
        boolean result=false;
        try {
            // Counts all rows, bound or not.
            Cursor cur=database.rawQuery("select count(a) from " + tableName,null);
            if (cur.moveToFirst()) {
                if(cur.getInt(0)==1) result=true;

                cur.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    //привести состояние бд в порядок, исправив недочеты в целостности связей
    boolean verifyDatabases(){
        try {
            Log.v("HeaderStorage", "Проверка id базы на сд карте");
            //проверка существующих файлов
            ArrayList<Integer> ids=AppState.dbHelper.getIds();
            for(int i=0;i<ids.size();i++)
            {
                String pth=AppState.dataDir+"/"+ids.get(i)+".db";
                if(AppState.dbHelper.pathExists(pth)) {
                    if(AppState.dbHelper.canOpenDatabase(pth))
                        AppState.dbHelper.markBound(ids.get(i));
                    else
                        AppState.dbHelper.deleteDatabaseByPath(context, pth);
                }

            }

            Log.v("HeaderStorage", "Проверка и исправление полностью отсутсвующих баз");
            Cursor cur=database.rawQuery("select count(a) from " + tableName + " where " + boundColumn + "=1",null);
            if (cur.moveToFirst()) {
                // If no row is bound, the fallback is bound and the date reset. Parsed leniently
                // with dd-MM-yyyy, '00-0-00' gives a date far in the past, so a later unforced
                // import sees the stored date as older.
                if(cur.getInt(0)==0) {
                    //если нет привязанных баз, пробую отметить хоть аппид
                    Log.e("HeaderStorage", "нет привязанных баз");
                    cur.close();
                    database.execSQL("Update " + tableName + " SET " + boundColumn +"=1 where a="+AppState.fallbackVersion);
                    database.execSQL("Update version SET date='00-0-00'");//сброс даты обновления
                }
                cur.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        // Returns false only when an exception was thrown, true otherwise.
        return true;
    }

    //проверка целостности
    void validateFields() {
        try {
            Log.v("HeaderStorage", "Проверка на наличие и правильность полей");
            // Three checks run in order, and each returns right after its repair: an empty table
            // gets a bound fallback row, a table with nothing bound gets the fallback bound, and
            // with no data directory the date is reset. The final log runs only when no repair was
            // made.
            Cursor cur=database.rawQuery("select count(a) from " + tableName,null);
            if (cur.moveToFirst()) {
                if(cur.getInt(0)==0) {
                    Log.e("HeaderStorage", "нет заполненных полей");
                    cur.close();
                    // The new row uses the defaultBaseName string as its name, is marked bound and
                    // is dated today by SQLite.
                    database.execSQL("INSERT INTO " + tableName + " VALUES(" + AppState.fallbackVersion + ",'"+context.getString(StringIds.defaultBaseName)+"',1,Date('now'));");
                    database.execSQL("Update version SET date='00-0-00'");//сброс даты обновления
                    return;
                }
               cur.close();
            }
            cur=database.rawQuery("select count(a) from " + tableName + " where " + boundColumn + "=1",null);
            if (cur.moveToFirst()) {
                if(cur.getInt(0)==0) {
                    //если нет привязанных баз
                    Log.e("HeaderStorage", "нет привязанных баз");
                    cur.close();
                    database.execSQL("Update " + tableName + " SET " + boundColumn +"=1 where a="+AppState.fallbackVersion);
                    database.execSQL("Update version SET date='00-0-00'");//сброс даты обновления
                    return;
                }
                cur.close();
            }
            // With no data directory, the update date is forced back to the reset value unless it
            // already has it.
            if(AppState.dataDir == null) {//исправление даты
                cur = database.rawQuery("select date from version", null);
                if (cur.moveToFirst()) {
                    if (!cur.getString(0).equals("00-0-00")) {
                        Log.e("HeaderStorage", "Исправление даты при отсутсвующей сд карте");
                        cur.close();
                        database.execSQL("Update version SET date='00-0-00'");//сброс даты обновления
                        return;
                    }
                    cur.close();
                }
            }
        }
        catch(Exception e)
        {e.printStackTrace();}
        Log.v("HeaderStorage", "ок");
    }

    //создание базы
    void createDatabase() {
        try {
            Log.v("HeaderStorage", "Создается база header");
            File f = new File(dbDirectory, "header.db");
            // Creates the file in dbDirectory; it is closed at the end, so the caller must reopen
            // it, as openOrCreate does.
            database = SQLiteDatabase.openOrCreateDatabase(f, null);
            //таблица содержит id баз, имя и пометку привязки
            database.execSQL("CREATE TABLE " + tableName + " (a INTEGER," + textColumn+" TEXT, "+boundColumn+" INTEGER, d TEXT);");
            // The fallback row is inserted as bound, so a fresh header always has one bound
            // database.
            database.execSQL("INSERT INTO " + tableName + " VALUES(" + AppState.fallbackVersion + ",'" +context.getString(StringIds.defaultBaseName) + "',1,Date('now'));");
            //здесь находится версия таблицы
            database.execSQL("CREATE TABLE version (id INTEGER,vers REAL, date TEXT, encription INTEGER);");
            // The version row stores platformVersion, and import compares the external base against that
            // value. The date '00-0-00' is the reset value that validation and import look for.
            database.execSQL("INSERT INTO version VALUES(0," + AppState.platformVersion + ",'00-0-00',1);");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (database != null)
            database.close();
    }

    //получение id всех сохраненных файлов
    ArrayList<Integer> getIds(){
        // On an exception, the ids read so far are returned, possibly none.
        ArrayList<Integer> ids=new ArrayList<Integer>();
        try {
            Cursor cur = database.rawQuery("select a from " + tableName,null);
            while(cur.moveToNext()){
                int currentId=cur.getInt(0);
                ids.add(currentId);
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    //получение текста заголовка по id
    public String getTextById(long id){
        // An unknown id or a failed read gives "".
        String text="";
        try {
            Cursor cur = database.rawQuery("select " + textColumn + " from " + tableName + " where a=" + id,null);
            if (cur.moveToFirst())
                text=cur.getString(0);
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    //получение списка привязанных к данным
    ArrayList<String> getBoundIds(){
        // Ids are returned as strings, and the fallback id is appended when no bound row has it.
        // Example: bound rows 3 and 5 with fallback 1 unbound give ["3","5","1"].
        ArrayList<String> ids=new ArrayList<String>();
        try {
            Cursor cur = database.rawQuery("select a from " + tableName + " where " + boundColumn + "=1",null);
            while (cur.moveToNext()) {
                String cur_id=cur.getString(0);
                ids.add(cur_id);
            }
            cur.close();

            if(ids.indexOf(String.valueOf(AppState.fallbackVersion))==-1)//проверка наличия аппид
                ids.add(String.valueOf(AppState.fallbackVersion));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    //получение даты базы
    String getDate(SQLiteDatabase db){
        if(db==null) return "";
        try {
            Cursor cur = db.rawQuery("select date from version",null);
            // Returns the first row only; a null or empty database gives "".
            if (cur.moveToFirst()) {
                String date = cur.getString(0);
                cur.close();
                return date;
            }
            cur.close();
        }
        catch(Exception e)
        {e.printStackTrace();}
        return "";
    }

    //получение версии базы
    Double getVersion(SQLiteDatabase db){
        try {
            // 0.0 stands for no database or a failed read, so it will never match a real platformVersion
            // in the import check.
            if(db==null) return 0.0;
            // Only the first row's vers is read.
            Cursor cur=db.rawQuery("select vers from version",null);
            if (cur.moveToFirst()) {
                Double version = cur.getDouble(0);
                cur.close();
                return version;
            }

            cur.close();
        }
        catch(Exception e)
        {e.printStackTrace();}
        return 0.0;
    }

    //получение даты для загрузки обновления
    String getStoredDate(){
        try {
            if(database==null) return "";
            // Reads this storage's own version row; getDate reads the one of a database passed in.
            Cursor cur=database.rawQuery("select date from version",null);
            if (cur.moveToFirst()) {
                String date = cur.getString(0);
                cur.close();
                return date;
            }

            cur.close();
        }
        catch(Exception e)
        {e.printStackTrace();}
        return "";
    }

    /**
     * The import stops with no change unless the external file opens, the native library is loaded
     * and the external vers equals platformVersion exactly. Unless forced, it runs only when the
     * stored date is strictly earlier than the external one; a date that fails to parse throws and
     * the exception is caught, so nothing is imported.
     */
    void importExternalData(boolean forced){
        SQLiteDatabase extDb = null;
        try {
            String txt;
            if (forced)
                txt = "Принудительное импортирование внешних данных";
            else
                txt = "Запуск импорта внешних данных";

            Log.v("HeaderStorage", txt);

            File f=new File(AppState.dataDir, "header.db");

            if(!canOpenDatabase(f.getAbsolutePath())) {
                Log.e("HeaderStorage", "Не удалось найти внешнюю базу");
                return;
            }

            //открываю внешнюю базу
            extDb = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if (extDb == null) {
                Log.e("HeaderStorage", "Не удалось загрузить внешнюю заголовочную базу");
                return;
            }

            if (!DataStorage.nativeLoaded) {
                String s = "Debug-infos:";
                s += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
                s += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
                s += "\n Device: " + android.os.Build.DEVICE;
                s += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
                Log.e("HeaderStorage", "Не удалось загрузить библиотеку, возможно плтаформа не совпадает. \n"+s);
                return;
            }

            //проверка версии внешней базы
            if (!AppState.platformVersion.equals(getVersion(extDb))) {
                Log.e("HeaderStorage", "Версии баз не совпадают");
                return;
            }

            String serverDateText = getDate(extDb);
            Date ServerDate = null;
            Date StoredDate = null;

            if (!forced) {
                //получение дат обновления
                SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
                ServerDate = curFormater.parse(serverDateText);
                StoredDate = curFormater.parse(getStoredDate());
            }
            // When forced, the dates are never parsed and both stay null, so the forced flag alone
            // lets the import run. Example: stored 01-02-2020 and external 05-02-2020 import;
            // equal dates log that the base is current.
            if (((ServerDate != null) & (StoredDate != null)) | forced) {
                if (forced || (StoredDate.compareTo(ServerDate) < 0)) {
                    // Delete, inserts and date update share one transaction; it is ended on every
                    // path, and an exception inside it rolls all of them back.
                    database.beginTransaction();
                    clearAll();
                    txt = "Вставка новых полей";
                    Log.v("HeaderStorage", txt);
                    //загрузка новых данных
                    Cursor cur = extDb.rawQuery("select * from " + tableName,null);
                    while (cur.moveToNext()) {
                        //преобразую номера баз в имена файлов
                        long curId=cur.getLong(0);
                        String pth=AppState.dataDir+"/"+curId+".db";
                        int bound=1;
                        // The bound flag is recomputed from the local disk, not copied: 0 when
                        // "<id>.db" is missing or fails to open, and always 1 for the fallback.
                        // Example: for row 7 with 7.db missing, bound is 0.
                        if((!(AppState.dbHelper.pathExists(pth))) || (!(AppState.dbHelper.canOpenDatabase(pth)))) bound=0;
                        if(curId==AppState.fallbackVersion) bound=1;

                        // The name column is read as a blob and converted with stringFromBytes;
                        // the id and the date in column 3 are copied as they are.
                        String textData = stringFromBytes(cur.getBlob(1));

                        //формирование данных для записи в таблицу
                        String sql = "INSERT INTO " + tableName + " VALUES(?,?,?,?);";
                        database.execSQL(sql, new Object[]{cur.getInt(0), textData, bound, cur.getString(3)});
                    }
                    //после загрузки обновляю дату
                    database.execSQL("Update version SET date=?", new Object[]{serverDateText});

                    cur.close();
                    database.setTransactionSuccessful();
                    database.endTransaction();

                }
                else
                    Log.v("HeaderStorage", "База актуальна или новее");

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Ending the transaction without setTransactionSuccessful rolls back the delete and
            // any inserts made so far.
            if (database.inTransaction())
                database.endTransaction();
        } finally {
            // The external database is closed on every path once it has been opened.
            if (extDb != null)
                extDb.close();
        }
        Log.v("HeaderStorage", "Импорт завершен");
    }

    //открытие или создание базы
    void openOrCreate(){
        // Does nothing when a database is already open.
        if(!hasDatabase()) {
            File fi = new File(dbDirectory, "header.db");
            if (!fi.exists())
                createDatabase();
            else {
                // Results -1, 0 and 2 delete the file and build a new one; 1 keeps it and sets
                // currentDbId; any other value leaves the file as it is.
                switch (checkVersion(fi)) {
                    case -1:
                        deleteDatabase(context, fi);
                        createDatabase();
                        Log.e("HeaderStorage", "Заголовочная БД не найдена или повреждена");
                        break;
                    case 0:
                        deleteDatabase(context, fi);
                        createDatabase();
                        Log.e("HeaderStorage", "Заголовочная БД устарела");
                        break;
                    case 1:
                        Log.v("HeaderStorage", "Отрытие базы заголовков");
                        currentDbId="header";
                        break;
                    case 2:
                        deleteDatabase(context, fi);
                        createDatabase();
                        Log.e("HeaderStorage", "Заголовочная БД слишком новая");
                        break;
                }
            }
            try {
                // Reopened here because createDatabase closes its handle; validateFields then
                // repairs the rows of whichever file is open.
                database = SQLiteDatabase.openDatabase(fi.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                validateFields();
            } catch (Exception e) {e.printStackTrace();}
        }
    }
}
