/*
 * Runs TableAdapter tests from the command line against Oracle or Postgres. args[0] selects the
 * driver and a fixed URL, args[1] and args[2] are the user and password, and each later argument
 * names a test, run in the order given. Auto-commit is off, so each test that writes commits on
 * its own. All tests use table "edges" with (Long, String, Long) triples.
 */
package org.welvevio.tstore.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Iterator;

import org.welvevio.tstore.Triple;

public class SqlTest 
{
    public static void main( String[] args ) throws Exception
    {
        String jdbcUrl = null;
        // Any database name other than these two leaves jdbcUrl null.
        if( args[0].equals("oracle") )
            {
                // Loading the driver class registers it with DriverManager.
                Class.forName("oracle.jdbc.OracleDriver");
                jdbcUrl = "jdbc:oracle:thin:@db.example:1521";
            }
        else if( args[0].equals("postgres") )
            {
                Class.forName("org.postgresql.Driver");
                jdbcUrl = "jdbc:postgresql://localhost/tritest1";
            }
        Connection conn = DriverManager.getConnection(jdbcUrl, args[1], args[2]);
        // With auto-commit off, writes become visible only when a test commits.
        conn.setAutoCommit(false);            
        SqlSession session = new DefaultSession(conn);
        TableAdapter<Long,String,Long> table = TableAdapter.createAdapter( Long.class, String.class, Long.class, session, "edges" );
                
        // Test names start at the fourth argument; unknown names are skipped without error.
        for( int i = 3; i < args.length; i++ )
            {
                if( "add".equals(args[i]) )
                    {
                        addTest( table );
                    }
                else if( "size".equals( args[i] ) )
                    {
                        sizeTest(table);
                    }
                else if( "get".equals( args[i] ) )
                    {
                        getTest(table);
                    }
                else if( "replace".equals( args[i] ) )
                    {
                        replaceTest(table);
                    }
                else if( "remove".equals( args[i] ) )
                    {
                        removeTest(table);
                    }
            }
    
        // The adapter is disposed before the connection it uses is closed.
        table.dispose();
        conn.close();
    }
    
    protected static void addTest( TableAdapter<Long, String,Long> table ) throws Exception
    {
        long start = System.currentTimeMillis();
        // Adds 10,000 rows whose third value runs from 0 to 9999, with one commit at the end; the
        // time printed includes that commit.
        for( long i = 0; i < 10000; i++ )
            {    
                table.add( new Triple<Long,String,Long>(1L,"test",i), 0 );
            }
        table.getSession().getConnection().commit();
        long end = System.currentTimeMillis();
        System.out.println("Exec time:" + (end - start));    
    }
    
    protected static void sizeTest( TableAdapter<Long, String,Long> table ) throws Exception
    {
        System.out.println("size (null, 'test', 1):" + table.size(null, "test", 1L ) );    
    }

    protected static void getTest( TableAdapter<Long, String,Long> table ) throws Exception
    {
        System.out.println("Iterator for (null, 'test', 1)");
        Iterator<Triple<Long,String,Long>> i = table.iterator(null, "test", 1L); 
        while( i.hasNext() )
            {
                Triple<Long,String,Long> row = i.next();
                System.out.println(row + " id=" + row.getId());
            }
        Triple<Long,String,Long> test = table.get(null, "test", 1L );
        System.out.println("Get test:" + test + " id=" + test.getId());
    }

    protected static void replaceTest( TableAdapter<Long,String,Long> table ) throws Exception
    {
        Triple<Long,String,Long> test = table.get(null, "test", 1L );
        System.out.println("Get test:" + test + " id=" + test.getId());
        // Replaces the row with one whose first value is one higher.
        Triple<Long,String,Long> row = table.replace(test, new Triple<Long,String,Long>(test.first()+1, "test", test.third()));
        System.out.println("Replace test:" + row + " id=" + row.getId());
        System.out.println("Attempting the same replace again should fail with a null...");
        System.out.println("Trying to replace:" + test);
        // This repeats the replace with the row read before the first replace; the printed text
        // expects a null result.
        Triple<Long,String,Long> bad = table.replace(test, new Triple<Long,String,Long>(test.first()+1, "test", test.third()));
        System.out.println("Replace test:" + bad);
        System.out.println("Because the row has changed we can't use the stale one, this should work...");
        System.out.println("Trying to replace:" + row);
        // Uses the row returned by the first replace, which reflects the current state.
        Triple<Long,String,Long> good = table.replace(row, new Triple<Long,String,Long>(row.first()+1, "test", test.third()));
        System.out.println("Replace test:" + good);
        table.getSession().getConnection().commit();
    }

    protected static void removeTest( TableAdapter<Long,String,Long> table ) throws Exception
    {
        Triple<Long,String,Long> test = table.get(null, "test", 1L );
        System.out.println("Get test:" + test + " id=" + test.getId());
        System.out.println("Remove test:" + table.remove(test));    
        table.getSession().getConnection().commit();
    }
}
