/*
 * Assembles a SELECT statement from field and table lists and a where expression. toString writes
 * the ? placeholders, and applyParameters binds the where values in the order they were added.
 * debugString writes the values in place of the placeholders for display. With no fields the
 * statement selects *, and with no tables the FROM clause is left out.
 */
package org.welvevio.tstore.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.progeeks.util.StringUtils;

public class Select 
{
    private List<String> fields = new ArrayList<String>();
    private List<String> from = new ArrayList<String>();
    private SqlExpression where = new SqlExpression();
    
    public Select()
    {
    }
    
    /**
     * Calls add to the list, so repeated calls select more columns; the same holds for from.
     */
    public Select fields( String... fields )
    {
        this.fields.addAll(Arrays.asList(fields));
        return this;
    }
    
    public Select from( String... from )
    {
        this.from.addAll(Arrays.asList(from));
        return this;
    }
    
    /**
     * Returns the live expression, so conditions added to it appear in this statement and its
     * parameters.
     */
    public SqlExpression where()
    {
        return where;    
    }
    
    public void applyParameters( PreparedStatement statement ) throws SQLException
    {
        // Statement parameters are 1-based.
        int index = 1;
        // Only the where values are bound, and in the order they were added, which is the order of
        // the ? marks in toString.
        for( Object o : where.getParameterValues() )
            {
                statement.setObject(index++, o);
            }    
    }
    
    public String debugString()
    {
        StringBuilder sb = new StringBuilder("SELECT");
        if( fields.size() == 0 )
            sb.append(" *");
        else 
            sb.append(" " + StringUtils.join(fields, ", "));
        if( from.size() > 0 )
            sb.append(" FROM " + StringUtils.join(from, ", "));
        if( !where.isEmpty() )
            sb.append(" WHERE " + where.debugString());
        return sb.toString();
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder("SELECT");
        if( fields.size() == 0 )
            sb.append(" *");
        else 
            sb.append(" " + StringUtils.join(fields, ", "));
        if( from.size() > 0 )
            sb.append(" FROM " + StringUtils.join(from, ", "));
        if( !where.isEmpty() )
            {
                // appendTo puts a space before each part because the builder is already non-empty.
                sb.append(" WHERE");
                where.appendTo(sb);
            }
        return sb.toString();            
    }
 }
