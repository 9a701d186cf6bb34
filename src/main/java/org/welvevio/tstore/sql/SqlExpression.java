package org.welvevio.tstore.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds condition text. parts holds conditions, AND/OR separators and nested expressions. names
 * and values are parallel lists of bound parameters.
 */
public class SqlExpression 
{
    private List<String> names = new ArrayList<String>();
    private List<Object> parts = new ArrayList<Object>();
    private List<Object> values = new ArrayList<Object>();
    
    public SqlExpression()
    {
    }
    
    public boolean isEmpty()
    {
        return parts.isEmpty();
    }
    
    public SqlExpression eq( String field, Object value )
    {
        names.add(field);
        values.add(value);
        
        // TODO:  Handle NULL for eq, else the resulting statement can't have a param
        // at the slot because a parameter setter can't set a null for object types
        // with a class only identifier.
        
        op(field + "=?");
        return this;
    }
    
    /**
     * function must contain exactly one "?" for parameter, or later parameters bind to the wrong
     * slots.
     */
    public SqlExpression function( String field, String function, Object parameter )
    {
        names.add(field);
        values.add(parameter);
        op(function);
        return this;
    }
    
    public List<String> getParameterNames()
    {
        return names; 
    }
    
    public List<Object> getParameterValues()
    {
        return values;
    }

    /**
     * No separator is added before the first part, so calling and() first is harmless.
     */
    public SqlExpression and()
    {
        if( parts.size() > 0 )
            parts.add("AND");
        return this;
    }
    
    public SqlExpression or()
    {
        if( parts.size() > 0 )
            parts.add("OR");
        return this;
    }
    
    public SqlExpression op( String part )
    {
        parts.add(part);
        return this;
    }
    
    public SqlExpression and( String part )
    {
        and();
        op(part);
        return this;
    }

    public SqlExpression or( String part )
    {
        or();
        op(part);
        return this;
    }
    
    /**
     * Returns the child for chaining. It is written wrapped in parentheses. The child adds its
     * bound values to this expression's lists, so they bind in the order they were added.
     */
    public SqlExpression nested()
    {
        SqlExpression result = new SqlExpression();
        result.names = names;
        result.values = values;
        parts.add(result);
        return result;
    }
    
    protected void appendTo( StringBuilder sb )
    {
        for( Object o : parts )
            {
                // Space-separates parts, and also puts a space after any prefix such as "WHERE".
                if( sb.length() > 0 ) sb.append(" ");
                if( o instanceof SqlExpression )
                    {
                        sb.append( "(" + o + ")" );
                    }
                else
                    sb.append(o);
            }    
    }
    
    /**
     * Replaces each "?" in order with its value's string form, for display only. A "?" inside an
     * inserted value is not replaced again.
     */
    public String debugString()
    {
        String s = toString();
        int from = 0;
        for( Object o : values )
            {
                int at = s.indexOf( '?', from );
                if( at < 0 )
                    break;
                String v = String.valueOf(o);
                s = s.substring( 0, at ) + v + s.substring( at + 1 );
                from = at + v.length();
            }
        return s;
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }
}
