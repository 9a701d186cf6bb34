package org.welvevio.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * Opens the connection named on a program's command line.
 */
public class JdbcConnections {

    /**
     * Takes the JDBC URL, user and password off the front of args, so what stays are the
     * program's own arguments. The driver is found by DriverManager from the URL.
     */
    public static Connection getConnection( List<String> args ) throws SQLException {
        String url = args.remove(0);
        String user = args.remove(0);
        String password = args.remove(0);
        return DriverManager.getConnection(url, user, password);
    }
}
