/*
 * Each constant pairs a column name with its SQL type for the message table, and every constant
 * reports the same table name. The projection and selection strings are built from those column
 * names at class load, and each `?` placeholder is bound in the order listed in its comment.
 * Unlike the addressee and contact tables, no table-level constraint string is supplied.
 */
package br.com.draroren.pics4date.table;

/**
 * Table used for storing messages.
 */
public enum MessageTable implements TableInfo
{
	/**
	 * The primary key is declared in this column's type, with AUTOINCREMENT, so
	 * `getTableConstraint` has no composite key to add.
	 */
	MESSAGE_ID("_id",   		 "INTEGER PRIMARY KEY AUTOINCREMENT"),
    SENDER_ID("sender_id",  	 "VARCHAR NOT NULL"),
    ADDRESSEE_ID("addressee_id", "VARCHAR NOT NULL"),
    TEXT("text", 		         "VARCHAR"),
    TIMESTAMP("time",            "INTEGER NOT NULL"),
    INFO("info",         		 "INTEGER NOT NULL")
    ;
    
    static public final String MESSAGE_TABLE = "message";
    
    /**
     * Columns follow the constants' declaration order, so a cursor built from this projection sees
     * `_id` at index 0 and `info` at index 5.
     */
    public static final String[] PROJECTION_ALL_COLUMNS = new String[] { 
    	MESSAGE_ID.getColumnName(), 
    	SENDER_ID.getColumnName(), 
    	ADDRESSEE_ID.getColumnName(),
    	TEXT.getColumnName(),
    	TIMESTAMP.getColumnName(),
    	INFO.getColumnName()
    };
    
    /** 
     * 1 - Sender ID <br />
     * 2 - Addressee ID <br />
     */
    static public final String SELECTION_BY_SENDER_AND_ADDRESSEE_ID = SENDER_ID.getColumnName() + "=? AND " + 
    		ADDRESSEE_ID.getColumnName() + "=?";

	/** 
	 * Retrieve a message by ID. <br />
	 * 
	 * 1 - Message ID <br />
	 */
	static public final String SELECTION_BY_MSG_ID = MESSAGE_ID.getColumnName() + "= ?";

	private final String mColumnName;
    private final String mColumnType;
	
    private MessageTable(String columnName, String type)
    {
        mColumnName = columnName;
        mColumnType = type;
    }
    
    
    @Override
    public String getColumnName()
    {
        return mColumnName;
    }

    
    @Override
    public String getColumnType()
    {
        return mColumnType;
    }

    
    @Override
    public String getTableName()
    {
        return MESSAGE_TABLE;
    }
    
    
    @Override
    public String getTableConstraint()
    {
    	// Null means no extra table-level clause.
    	return null;
	}
}
