package org.welvevio.tstore.sql;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  A class that contains information about the fields of a table.
 *  Instances are usually created from the result of a call to
 *  DatabaseMetaData.getColumns().
 * 
 *
 */
public class FieldInfo {

    /**
     * 	Name of the column
     */
    private final static String COLUMN_NAME = "COLUMN_NAME";
    
    /**
     * 	One of java.sql.Types value
     */
    private final static String DATA_TYPE = "DATA_TYPE";
    
    /**
     * 	Name of the DB type... database-specific type names are returned for UDTs
     */
    private final static String TYPE_NAME = "TYPE_NAME";
    
    /**
     * 	Size of the precision.  Meaning depends on the type
     */
    private final static String COLUMN_SIZE = "COLUMN_SIZE";
    
    /**
     * 	Number of digits to the right of decimal or null if not applicable
     */
    private final static String DECIMAL_DIGITS = "DECIMAL_DIGITS";
    
    /**
     * 	Radix... usually 2 or 10...
     */
    private final static String NUM_PREC_RADIX = "NUM_PREC_RADIX";
    
    /**
     * 	Null, string of a value, or  string of function name
     */
    private final static String COLUMN_DEF = "COLUMN_DEF";
    
    /**
     * 	See {@link #isNullable()}
     */
    private final static String NULLABLE = "NULLABLE";
    
    /**
     * 	The index of the column among all the columns, starting with 1.
     */
    private final static String ORDINAL_POSITION = "ORDINAL_POSITION";
        
    private String name;
    private int type;
    private String typeName;
    private int size;
    private int decimalDigits;
    private int radix;
    private String columnDefault;
    private boolean nullable;
    private int index;

    /**
     * Reads one row of a DatabaseMetaData.getColumns() result, so the cursor must already sit on
     * that row.
     */
    public FieldInfo( ResultSet results ) throws SQLException {
        name = results.getString(COLUMN_NAME);
        type = results.getInt(DATA_TYPE);
        typeName = results.getString(TYPE_NAME);
        size = results.getInt(COLUMN_SIZE);
        // JDBC getInt returns 0 for SQL NULL. A column with no decimal digits therefore reads as
        // 0, not null.
        decimalDigits = results.getInt(DECIMAL_DIGITS);
        // Likewise 0 when the driver reports no radix.
        radix = results.getInt(NUM_PREC_RADIX);
        columnDefault = results.getString(COLUMN_DEF);
        // True only for columnNullable. columnNoNulls and columnNullableUnknown both give false.
        nullable = results.getInt(NULLABLE) == DatabaseMetaData.columnNullable;
        // This position is 1-based, so it can be used directly as a result-set index.
        index = results.getInt(ORDINAL_POSITION);
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getSize() {
        return size;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public int getPrecisionRadix() {
        return radix;
    }

    public String getColumnDefault() {
        return columnDefault;
    }

    public int getIndex() {
        return index;
    }

    public boolean isNullable() {
        return nullable;
    }
    
    @Override
    public String toString() {
        return "FieldInfo[" + name + ":" + typeName + "(" + type + ") size:" + size
                    + ", nullable:" + nullable + ", index=" + index + "]";
    }
}
