/*
 * Builds and opens the app's SQLite database. The constructor registers the file name and version
 * with SQLiteOpenHelper. On first open, onCreate issues one CREATE TABLE statement per table enum.
 * Each statement is produced by getCreationSQL from the enum's column entries, plus the table name
 * and constraint held by its first entry.
 */
package br.com.draroren.pics4date.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import br.com.draroren.pics4date.table.AddresseeTable;
import br.com.draroren.pics4date.table.ContactTable;
import br.com.draroren.pics4date.table.MessageTable;
import br.com.draroren.pics4date.table.PictureTable;
import br.com.draroren.pics4date.table.TableInfo;
import br.com.draroren.pics4date.table.UserTable;

import com.draroren.corelibrary.util.VLog;

public final class DBHelper extends SQLiteOpenHelper
{
	// Class Constants =================================================================================================
	private static final String TAG = "DBHelper";

	private static final String DATABASE_NAME = "3pics4date.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
	 * framework call onUpgrade on the next open instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	// =================================================================================================================
	
	
	// Constructor =====================================================================================================
	DBHelper(final Context context)
	{
		// Null selects the default cursor factory; the database file is not opened here but on the
		// first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}// Constructor =====================================================================================================
	
	
	// Superclass Methods ==============================================================================================
	/***********************************************************************************************
	 * @{inheritDoc}
	 **********************************************************************************************/
	@Override
	public void onCreate(final SQLiteDatabase db)
	{		
		// Called by SQLiteOpenHelper only when the database file is first created, inside a
		// transaction, so a failing statement leaves no partial schema.
		VLog.d(TAG, "Database being created.");
		
		// Creates the tables
		db.execSQL(getCreationSQL(UserTable.values()));
		db.execSQL(getCreationSQL(MessageTable.values()));
		db.execSQL(getCreationSQL(PictureTable.values()));
		db.execSQL(getCreationSQL(ContactTable.values()));
		db.execSQL(getCreationSQL(AddresseeTable.values()));
	}
	
	
	/***********************************************************************************************
	 * @{inheritDoc}
	 **********************************************************************************************/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{		
		VLog.d(TAG, "Database being upgraded.");
	}// Superclass Methods =============================================================================================
	
	
	// Class Methods ===================================================================================================
	/***********************************************************************************************
	 * Method helper in creating the SQL to create a table from a array of {@link TableInfo} enum items 
	 * 
	 * @param tableValues - table column information
	 * @return - sql string to create a table
	 **********************************************************************************************/
	private static String getCreationSQL(final TableInfo[] tableValues)
	{
		// Table name and constraint are read from the first entry only, so the array must be
		// non-empty and all entries must describe the same table; an empty array throws
		// ArrayIndexOutOfBoundsException.
		final String tableConstraint = tableValues[0].getTableConstraint();
		final StringBuilder columns = new StringBuilder();
		
		for( TableInfo tableInfo : tableValues )
		{
			// Every column gets a trailing comma and space, e.g. two columns give "a INTEGER, b
			// TEXT, ".
			columns.append(tableInfo.getColumnName() + " " + tableInfo.getColumnType() + ", ");
		}
		
		if( TextUtils.isEmpty(tableConstraint) )
		{
			// Without a constraint the last comma is removed and the parenthesis closed, giving "a
			// INTEGER, b TEXT )" with the leftover space before it.
			columns.deleteCharAt(columns.lastIndexOf(","));
			columns.append(")");
		}
		else
		{
			// With a constraint the trailing comma becomes its separator, e.g. "a INTEGER, b TEXT,
			// PRIMARY KEY(a) )".
			columns.append(tableConstraint + " )");
		}
		
		// The opening parenthesis is added here, giving for example "CREATE TABLE t ( a INTEGER, b
		// TEXT )".
		return "CREATE TABLE " + tableValues[0].getTableName() + " ( " + columns.toString();
	}// Class Methods ===================================================================================================
}
