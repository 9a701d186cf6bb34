/*
 * Collects rows of string cells under fixed headings and prints them to standard output as a
 * bordered text table. Each column's width is tracked as cells arrive, so printing needs no second
 * pass. Rows come either whole through addRow or one cell at a time through addColumn, which opens
 * a new row on its first cell; endRow resets the cell cursor so the next addColumn starts another
 * row.
 */
package org.welvevio.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.progeeks.util.StringUtils;

public class StringGrid {
    private String[] names;
    private List<String[]> rows = new ArrayList<String[]>();
    /**
     * Width of each column: the longest text seen so far, starting from the heading. For example,
     * heading "id" with cells "7" and "1234" gives 4.
     */
    private int[] sizes;
    /**
     * Index of the next cell addColumn fills; 0 means the next addColumn call opens a new row.
     */
    private int col = 0;
    private String[] current;
           
    public StringGrid( String... headings ) {
        this.names = headings;
        this.sizes = new int[headings.length];
        for( int i = 0; i < names.length; i++ ) {
            sizes[i] = headings[i].length();
        }
    }
    
    public int getRowCount() {
        return rows.size();
    }
    
    public int getColumnCount() {
        return names.length;
    }
    
    public void addRow( String... cols ) {
        if( cols.length != names.length )  {
            throw new IllegalArgumentException( "Row has the wrong number of columns:" + cols.length ); 
        }
        // Drops any half-built cell-by-cell row from the cursor, so a later addColumn starts fresh
        // instead of continuing it.
        if( col > 0 ) {
            col = 0;
        }               
        for( int i = 0; i < cols.length; i++ ) {
            // Nulls are replaced in the caller's own array, which is then stored as the row
            // itself.
            if( cols[i] == null ) {
                cols[i] = "";
            }
            sizes[i] = Math.max(sizes[i], cols[i].length());
        }
        rows.add(cols);
    }
    
    public void addColumn( String value ) {
        if( col >= names.length ) {
            throw new RuntimeException( "Row is already full." );
        }
        if( value == null ) {
            value = "";
        }
        // The row is appended as soon as its first cell arrives, so getRowCount counts it before
        // it is full.
        if( col == 0 ) {
            current = new String[names.length];
            rows.add(current);
        }
        current[col] = value;
        sizes[col] = Math.max(sizes[col], value.length());
        col++;
    }
     
    public void endRow() {
        col = 0;
    }
    
    /**
     * A null row prints a separator line of dashes; otherwise each cell is padded to its column
     * width with a space on each side.
     */
    private void printRow( String[] cols ) {
        for( int i = 0; i < sizes.length; i++ ) {
            if( cols == null ) {
                System.out.print("+-" + StringUtils.pad("", '-', sizes[i]) + "-");
            } else {
                System.out.print("| " + StringUtils.pad(cols[i], ' ', sizes[i]) + " ");
            }
        }
        if( cols == null ) {
            System.out.println("+");
        } else {
            System.out.println( "|");
        }
    }
    
    public void printRows() {
        // Order is top border, headings, separator, every row in insertion order, then the bottom
        // border.
        printRow(null);
        printRow(names);
        printRow(null);
        Iterator<String[]> i = rows.iterator();
        while( i.hasNext() ) {
            String[] cols = i.next();
            printRow(cols);
        }
        printRow(null);
    }
    
}
