package br.com.draroren.pics4date.table;

/**
 * Table used for storing addressee(s) associated with a message.
 */
public enum AddresseeTable implements TableInfo
{
    /**
     * PROJECTION_ALL_COLUMNS lists the columns in this same order, so keep both in step when
     * adding or moving a column.
     */
    MESSAGE_ID("msg_id",      "INTEGER NOT NULL"),
    ADDRESSEE_ID("addressee_id",  "VARCHAR NOT NULL")
    ;

    public static final String RECEIVE_TABLE = "addressee";

    public static final String[] PROJECTION_ALL_COLUMNS = new String[] { 
        MESSAGE_ID.getColumnName(), 
        ADDRESSEE_ID.getColumnName()
    };

    /** 
     * Retrieve a addressee by its ID. <br />
     *
     * 1 - Addressee ID <br />
     */
    public static final String SELECTION_BY_ADDRESSEE_ID = ADDRESSEE_ID.getColumnName() + "= ?";

    /** 
     * Retrieve all addressees from a message. <br />
     *
     * 1 - Message ID to be used on query. <br />
     */
    public static final String SELECTION_BY_MSG_ID = MESSAGE_ID.getColumnName() + "= ?";

    private final String mColumnName;
    private final String mColumnType;

    private AddresseeTable(String columnName, String type)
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
        return RECEIVE_TABLE;
    }


    @Override
    public String getTableConstraint()
    {
        // Composite key: there is one row per message and addressee pair, and inserting the same
        // pair again fails. The names in the string must stay equal to the column names above.
        return " PRIMARY KEY( msg_id, addressee_id ) ";
    }
}
