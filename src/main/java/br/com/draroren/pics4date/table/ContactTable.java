package br.com.draroren.pics4date.table;

/**
 * Table responsible to hold user's contacts.
 */
public enum ContactTable implements TableInfo
{
	/**
	 * "_id" is not unique on its own here; it repeats for every contact of the same owner.
	 */
	OWNER_ID("_id",   			"VARCHAR NOT NULL"),
    CONTACT_ID("contact_id",   	"VARCHAR NOT NULL"),
    ;
    
    public static final String CONTACT_TABLE = "contact";
    
    public static final String[] PROJECTION_CONTACT_COLUMN = new String[] { 
        OWNER_ID.getColumnName(),
        CONTACT_ID.getColumnName(),
    };
    
    /** 
     * Selects all users contacts. <br />
     * 
     * 1 - The id of the owner. <br />
     */
    static public final String SELECTION_BY_ID = OWNER_ID.getColumnName() + "= ?";
    
    /** 
     * Selects a specific user contact. <br />
     * 
     * 1 - The id of the owner. <br />
     * 2 - The id of the user on the contact list. <br />
     */
    static public final String SELECTION_BY_OWNER_AND_CONTACT_ID = OWNER_ID.getColumnName() + "= ? AND " + 
    	CONTACT_ID.getColumnName() + "= ?";
    
    private final String mColumnName;
    private final String mColumnType;
    
    private ContactTable(String columnName, String type)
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
        return CONTACT_TABLE;
    }
    
    
    @Override
    public String getTableConstraint()
    {
    	// One row per owner and contact pair, so a second insert of the same pair violates this
    	// key. Keep "_id" and "contact_id" equal to the column names declared above.
    	return " PRIMARY KEY( _id, contact_id ) ";
	}
}
