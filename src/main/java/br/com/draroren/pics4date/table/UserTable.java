package br.com.draroren.pics4date.table;

/**
 * The table that is used to save user info.
 */
public enum UserTable implements TableInfo
{
	/**
	 * Text primary key, so the caller supplies the IDs and SQLite does not generate them.
	 */
	USER_ID("_id",   "VARCHAR PRIMARY KEY"),
    NAME("name",      "VARCHAR NOT NULL"),
    CITY("city",      "VARCHAR"),
    BIRTHDAY("birthday",      "INTEGER NOT NULL"),
    /**
     * Read as bit flags by SELECTION_OWNER. In SQLite "&" binds tighter than ">", so a row matches
     * when any bit of the argument is set, e.g. 3 & 1 = 1 > 0.
     */
    PERSONAL_INFO("personal_info",      "INTEGER NOT NULL"),
    ;
    
    /**
     * Unlike the other tables' name constants this one is private, so outside code reaches it only
     * through getTableName().
     */
    private static final String USER_TABLE = "user";
    
    public static final String[] PROJECTION_ALL_COLUMNS = new String[] { 
    	USER_ID.getColumnName(), 
    	NAME.getColumnName(), 
    	CITY.getColumnName(), 
    	BIRTHDAY.getColumnName(),
    	PERSONAL_INFO.getColumnName()};
    
    /** 
     * Select user by its ID. <br />
     *
     * 1 - The user's id. <br />
     */
    static public final String SELECTION_BY_ID = USER_ID.getColumnName() + "= ?";
    
    /**
     * Select group of users. <br />
     * 
     * 1 - The user's IDs. <br />
     */
    static public final String SELECTION_BY_IDS = USER_ID.getColumnName() + " IN ?";

    /** 
     * Select only owner. <br />
     * 
     * 1 - owner flag <br />
     */
    static public final String SELECTION_OWNER = PERSONAL_INFO.getColumnName() + " & ? > 0"; 

    private final String mColumnName;
    private final String mColumnType;
    
    private UserTable(String columnName, String type)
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
        return USER_TABLE;
    }
    
    
    @Override
    public String getTableConstraint()
    {
    	// null means no table-level clause, because the key is declared inline on USER_ID.
    	return null;
	}
}
