package br.com.draroren.pics4date.table;

/**
 * Interface used by all tables.
 */
public interface TableInfo 
{
	/**
	 * All constants of one enum return the same table name; each constant describes one column.
	 */
	public String getTableName();
    
    public String getColumnName();
    
    public String getColumnType();
    
    public String  getTableConstraint();
}
