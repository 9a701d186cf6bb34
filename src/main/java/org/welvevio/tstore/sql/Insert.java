/*
 * Assembles an INSERT statement from an ordered map of column values. Ordinary values become ?
 * placeholders, and sequence markers become nextval or currval calls on the table's sequence.
 * applyParameters then binds the ordinary values in the same order, skipping the markers, so
 * placeholder positions line up.
 */
package org.welvevio.tstore.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  A simple SQL insert statement builder.  As a general rule,
 *  all fields are set with static objects with the exception of
 *  sequences.  If a sequence is specified then that field will 
 *  equal a sequence value.
 *  
 *
 */
public class Insert {

    private String table;
    /**
     * Insertion order drives the column list, the VALUES list and parameter binding alike. Setting
     * a column again replaces its value but keeps its original position.
     */
    private Map<String,Object> set = new LinkedHashMap<String,Object>();

    public Insert() {
    }
    
    public Insert( String table ) {
        this.table = table;
    }    

    /**
     * For the table node this gives node_id_seq.
     */
    protected String getSequenceName( String table ) {
        return table + "_id_seq";
    }

    protected String nextSequence( Sequence seq ) {
        return "nextval('" + seq.sequence + "')";
    }

    protected String currentSequence( Sequence seq ) {        
        return "currval('" + seq.sequence + "')";
    }

    public Insert into( String table ) {
        this.table = table;
        return this;
    }

    public Insert set( String field, Object value ) {
        set.put(field, value);
        return this;
    }

    public Insert setSequence( String field ) {
        // The sequence name uses the table as it is set now, so the table must be set first. With
        // no table set, string concatenation yields null_id_seq.
        set.put(field, new Sequence(getSequenceName(table)));
        return this;
    }

    public int getParameterCount() {
        int count = 0;
        for( Object o : set.values() ) {
            if( o instanceof Sequence )
                continue;
            count++;
        }
        return count;
    }

    public void applyParameters( PreparedStatement statement ) throws SQLException {
        int index = 1;
        for( Object o : set.values() ) {
            if( o instanceof Sequence )
                continue;
            statement.setObject(index++, o);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("INSERT");
        sb.append(" INTO " + table);
        sb.append(" (");
        // Append the keys
        for( Iterator<String> i = set.keySet().iterator(); i.hasNext(); ) {
            String s = i.next();
            sb.append(s);
            if( i.hasNext() )
                sb.append(", ");
        }
        sb.append(") VALUES(");
        // Append the values
        boolean seqDefined = false;
        // With id as a sequence, then name, then parent as a sequence on table node, this renders
        // INSERT INTO node (id, name, parent) VALUES(nextval('node_id_seq'), ?,
        // currval('node_id_seq')), with one parameter. Only the first marker advances the
        // sequence, and later markers reuse that value.
        for( Iterator<Object> i = set.values().iterator(); i.hasNext(); ) {
            Object o = i.next();
            if( o instanceof Sequence ) {
                if( !seqDefined ) {
                    sb.append(nextSequence((Sequence)o));
                    seqDefined = true;
                } else {
                    sb.append(currentSequence((Sequence)o));
                }
            } else {
                sb.append("?");
            }
            if( i.hasNext() )
                sb.append(", ");
        }
        sb.append(")");
        return sb.toString();
    }

    protected class Sequence {
        private String sequence;
        
        public Sequence( String sequence ) {
            this.sequence = sequence;
        }
        
        public String toString() {
            return sequence;
        }
    }
}
