package br.com.draroren.pics4date.table;

/**
 * The table that is used to save picture info.
 */
public enum PictureTable implements TableInfo
{
	/**
	 * INTEGER PRIMARY KEY makes this the SQLite rowid alias. AUTOINCREMENT keeps the IDs of
	 * deleted rows from being handed out again.
	 */
	PICTURE_ID("_id",   "INTEGER PRIMARY KEY AUTOINCREMENT"),
	OWNER_ID("owner_id",   	"VARCHAR NOT NULL"),
    TYPE("type",       "INTEGER NOT NULL"),
    /**
     * Path, URL and image bytes are all nullable, so a row may hold any mix of the three.
     */
    LOCAL_PATH("path",        "VARCHAR"),
    URL("url",              "VARCHAR"),
    IMAGE("image",          "BLOB"),
    ;
    
    static public final String IMAGE_TABLE = "image";
    
    public static final String[] PROJECTION_ALL_COLUMNS = new String[] { 
    	PICTURE_ID.getColumnName(), 
    	OWNER_ID.getColumnName(), 
    	TYPE.getColumnName(), 
    	LOCAL_PATH.getColumnName(),
    	URL.getColumnName(),
    	IMAGE.getColumnName(),
    	};
    
    /** 
     * Selects all pictures of a specific user. <br />
     * 
     * 1 - The owner ID. <br />
     */
    static public final String SELECTION_BY_ID = OWNER_ID.getColumnName() + "= ?";
    
    /** 
     * Selects a specific picture. <br />
     * 
     * 1 - The owner ID. <br />
     * 2 - The type of the picture. <br />
     */
    static public final String SELECTION_BY_ID_AND_TYPE = OWNER_ID.getColumnName() + "= ? AND " + 
    	TYPE.getColumnName() + "=? ";
    
    private final String mColumnName;
    private final String mColumnType;
    
    private PictureTable(String columnName, String type)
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
        return IMAGE_TABLE;
    }
    
    
    @Override
    public String getTableConstraint()
    {
    	// null means no table-level clause, because the key is declared inline on PICTURE_ID.
    	return null;
	}
}
