/*
 * Creates the SQLite file for recognised container numbers. It holds the ContainerNumber table and
 * a PictureFileName table with ConNumberid, filename and taketime columns. SQLiteOpenHelper calls
 * onCreate only when the database file does not yet exist.
 */
package com.welrorel.jkcontainerocr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 帮助类创建数据库和表
public class MyDatabaseHelper extends SQLiteOpenHelper {
	
	//数据库名字
	private static final String DATABASE_NAME = "ContainerNumber.db";
	
	//数据库版本
	//数据库版本的作用就是用来对数据库升级的，当升级数据库的时候一般就会修改其版本
	private static final int DATABASE_VERSION = 1;
	
	//创建表的sql
	private final String CREATE_TABLE_SQL = "create table ContainerNumber(_id integer primary key autoincrement,connumber,contype,addtime,smallpicfilename)";

	/**
	 * Apart from _id, the columns in both tables carry no declared type, which SQLite accepts.
	 * Each value keeps whatever type it is inserted with.
	 */
	private final String CREATE_TABLE_SQL_PICTURE = "create table PictureFileName(_id integer primary key autoincrement,ConNumberid,filename,taketime)";
	
	
	public MyDatabaseHelper(Context context){
		//super(context,数据库的名字，一个cursorfactory,版本号)
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	//初始化数据库
	@Override
	public void onCreate(SQLiteDatabase db) {
		//使用SQLiteDatabase的execSQL()执行SQL语句
		db.execSQL(CREATE_TABLE_SQL);
		db.execSQL(CREATE_TABLE_SQL_PICTURE);
	}

	//当更新数据库的时候调用此方法
	//db表示数据库，oldVersion 数据库的旧版本号 newVersion是新的版本号
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
