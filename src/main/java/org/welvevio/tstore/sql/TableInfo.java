/*
 * Reads column metadata for one table through JDBC DatabaseMetaData.getColumns. It records the
 * catalog, schema and table name from the first column row, and a FieldInfo for every column.
 * Column keys are uppercased, so hasField and getField only match uppercase names.
 */
package org.welvevio.tstore.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.welvevio.tstore.StoreException;

/**
 *  Returns metadata about a table.
 *
 *
 */
public class TableInfo
{
    private static final String TABLE_CAT   = "TABLE_CAT";
    private static final String TABLE_SCHEM = "TABLE_SCHEM";
    private static final String TABLE_NAME  = "TABLE_NAME";

    private String catalog;
    private String schema;
    private String name;
    private Map<String,FieldInfo> fields = new HashMap<String,FieldInfo>();
    
    public TableInfo( String table, Connection conn )  
        throws SQLException
    {            
        DatabaseMetaData md = conn.getMetaData();
        // Null catalog and schema match any schema, and the table name is used as a JDBC pattern
        // in which "_" and "%" are wildcards. If several tables match, their columns are merged
        // into one map.
        ResultSet rs = md.getColumns( null, null, table, null ); 
        rs.getMetaData();          
        try {
            while( rs.next() ) {
                // Only the first row sets the table identity; later rows only add columns.
                if( name == null ) {
                    catalog = rs.getString(TABLE_CAT);
                    schema  = rs.getString(TABLE_SCHEM);
                    name    = rs.getString(TABLE_NAME);
                }
                FieldInfo field = new FieldInfo( rs );
                // Keys are uppercased, so two columns whose names differ only in case share one
                // entry and the later one wins.
                fields.put(field.getName().toUpperCase(),field);                    
            }
            // No column rows means the table was not found; the result set is still closed by the
            // finally block.
            if( name == null )
                throw new StoreException( "Table not found for store:" + table );
        } finally {
            rs.close();
        }
    }  
    
    public String getName()
    {
        return name;
    }
    
    public String getSchema()
    {
        return schema;
    }
    
    public String getCatalog()
    {
        return catalog;
    }
    
    /**
     * Exact key match, so callers must pass the name in upper case.
     */
    public boolean hasField( String name )
    {
        return fields.containsKey(name);
    }
    
    public FieldInfo getField( String name )
    {
        return fields.get(name);
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder( "TableInfo[" );
        if( catalog != null )
            sb.append( catalog + "->" );
        if( schema != null )            
            sb.append( schema + "." );
        sb.append( name );
        sb.append( ", fields=" + fields );
        sb.append( "]" );
        return sb.toString();
    }
}
