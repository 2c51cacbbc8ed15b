/*
 * Wraps the ContainerNumber table. The constructor opens one writable database handle that add and
 * queryTheCursor share, and closeDB ends its use.
 */
package com.welrorel.jkcontainerocr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager
{
    private MyDatabaseHelper dbHelper;
    private SQLiteDatabase db;

    public DBManager(Context context)
    {
        dbHelper = new MyDatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
    }


    public void add(ContainerNumberClass cnc)
    {
        ContentValues values = new ContentValues();
        values.put("connumber",cnc.ContainerNumber);
        values.put("contype",cnc.ConType);
        values.put("addtime",cnc.AddTime);
        values.put("smallpicfilename",cnc.SmallpicFileName);
        // _id is not written, because SQLite assigns it through autoincrement.
        db.insert("ContainerNumber",null,values);
    }
    
    /**
     * The caller owns the returned cursor and must finish reading it before closeDB is called.
     */
    public Cursor queryTheCursor()
    {
        // 按 _id 降序查询全部记录
        return db.rawQuery("select * from ContainerNumber order by _id desc",null);
    }

    /**
     * 关闭数据库
     */
    public void closeDB()
    {
        db.close();
    }

    
}
