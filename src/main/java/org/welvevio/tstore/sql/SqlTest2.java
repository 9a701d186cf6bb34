/*
 * Runs the same command-line tests as SqlTest, but through the TripleStore that
 * SqlTripleStore.create builds over table "edges". The tests do not commit. A single commit
 * follows the last test, and the elapsed time printed covers every test plus that commit. The
 * store is then closed.
 */
package org.welvevio.tstore.sql;

import java.sql.Connection;
import java.sql.DriverManager;

import org.welvevio.tstore.Triple;
import org.welvevio.tstore.TripleStore;

public class SqlTest2
{
    public static void main( String[] args ) throws Exception
    {
        String jdbcUrl = null;
        if( args[0].equals("oracle") )
            {
                Class.forName("oracle.jdbc.OracleDriver");
                jdbcUrl = "jdbc:oracle:thin:@db.example:1521";
            }
        else if( args[0].equals("postgres") )
            {
                Class.forName("org.postgresql.Driver");
                jdbcUrl = "jdbc:postgresql://localhost/tritest1";
            }
        Connection conn = DriverManager.getConnection(jdbcUrl, args[1], args[2]);
        conn.setAutoCommit(false);            
        SqlSession session = new DefaultSession(conn);
        
        TripleStore<Long,String,Long> store = SqlTripleStore.create( "edges", Long.class, String.class, Long.class, session );
        long start = System.currentTimeMillis();
                
        for( int i = 3; i < args.length; i++ )
            {
                if( "add".equals(args[i]) )
                    {
                        addTest( store );
                    }
                else if( "size".equals( args[i] ) )
                    {
                        sizeTest(store);
                    }
                else if( "get".equals( args[i] ) )
                    {
                        getTest(store);
                    }
                else if( "replace".equals( args[i] ) )
                    {
                        replaceTest(store);
                    }
                else if( "remove".equals( args[i] ) )
                    {
                        removeTest(store);
                    }
            }

        // This is the only commit, so none of the tests' changes are kept if an earlier test
        // throws.
        conn.commit();
        long end = System.currentTimeMillis();
        System.out.println("Exec time:" + (end - start));
        store.close();
    }
    
    protected static void addTest( TripleStore<Long, String,Long> store )
    {
        for( long i = 0; i < 10000; i++ )
            {    
                // Creates 10,000 triples whose first value is null, whose second is "test" and
                // whose third runs from 0 to 9999.
                store.create( null, "test", i );
            }
    }
    
    protected static void sizeTest( TripleStore<Long, String,Long> store )
    {
        // find returns a sub-store, and size counts only the triples that match it.
        TripleStore<Long,String,Long> sub = store.find(null, "test", 1L);
        System.out.println("size (null, 'test', 1):" + sub.size() );    
    }

    protected static void getTest( TripleStore<Long, String,Long> store )
    {
        System.out.println("Iterator for (null, 'test', 1)");
        TripleStore<Long,String,Long> sub = store.find(null, "test", 1L);
        for( Triple<Long,String,Long> row : sub )
            {
                System.out.println(row + " id=" + row.getId());
            }
        Triple<Long,String,Long> test = store.get(null, "test", 1L );
        System.out.println("Get test:" + test + " id=" + test.getId());
    }

    protected static void replaceTest( TripleStore<Long,String,Long> store )
    {
        Triple<Long,String,Long> test = store.get(null, "test", 1L );
        System.out.println("Get test:" + test + " id=" + test.getId());
        // Replaces the fetched triple with one whose first value is 2 and whose other values are
        // kept.
        Triple<Long,String,Long> row = store.replace(test, new Triple<Long,String,Long>(2L, "test", test.third()));
        System.out.println("Replace test:" + row + " id=" + row.getId());
    }

    protected static void removeTest( TripleStore<Long,String,Long> store )
    {
        Triple<Long,String,Long> test = store.get(null, "test", 1L );
        System.out.println("Get test:" + test + " id=" + test.getId());
        System.out.println("Remove test:" + store.remove(test));    
    }
}
