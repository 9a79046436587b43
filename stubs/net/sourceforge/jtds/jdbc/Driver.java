/*
 * Stand-in for the jTDS JDBC driver and the SQL Server behind it, which cannot run here: it opens
 * the database named in a jdbc:jtds:sqlserver URL as an H2 file database in the working folder, in
 * SQL Server mode, and rewrites the few T-SQL forms that H2 does not take.
 */
package net.sourceforge.jtds.jdbc;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public class Driver implements java.sql.Driver {

    private static final String PREFIJO = "jdbc:jtds:sqlserver://";
    private static final String OPCIONES_H2 =
            ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;AUTO_SERVER=TRUE";
    /** The schema that a new database is given. */
    private static final String ESQUEMA = "/bd/esquema.sql";

    /** UPDATE t SET c=v FROM (subquery) AS x WHERE condition, which H2 does not take. */
    private static final Pattern UPDATE_FROM = Pattern.compile(
            "\\s*UPDATE\\s+(\\S+)\\s+SET\\s+(\\w+)\\s*=\\s*(\\w+)\\s*FROM\\s*\\((.*)\\)\\s*AS\\s+(\\w+)\\s+WHERE\\s+(.*)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIJO);
    }

    /** Host, instance, user and password are ignored: only the database's name counts. */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String resto = url.substring(PREFIJO.length());
        int barra = resto.indexOf('/');
        String nombre = barra < 0 ? "" : resto.substring(barra + 1).split(";")[0].trim();
        if (nombre.isEmpty()) {
            nombre = "master";
        }
        boolean nueva = !new File(nombre + ".mv.db").exists();
        Connection con = new org.h2.Driver().connect("jdbc:h2:./" + nombre + OPCIONES_H2, new Properties());
        if (nueva) {
            try (InputStreamReader esquema = new InputStreamReader(Driver.class.getResourceAsStream(ESQUEMA), StandardCharsets.UTF_8)) {
                RunScript.execute(con, esquema);
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        try (Statement st = con.createStatement()) {
            st.execute("SET SCHEMA dbo");
        }
        return (Connection) envolver(con, Connection.class);
    }

    /** T-SQL that H2 does not take, written in H2's own form; everything else goes unchanged. */
    static String traducir(String sql) {
        Matcher m = UPDATE_FROM.matcher(sql);
        if (m.matches()) {
            String desde = " FROM (" + m.group(4) + ") AS " + m.group(5) + " WHERE " + m.group(6);
            sql = "UPDATE " + m.group(1) + " SET " + m.group(2) + " = (SELECT " + m.group(3) + desde
                    + ") WHERE EXISTS (SELECT 1" + desde + ")";
        }
        return sql.replaceAll("(?i)\\s+ON\\s+\\[PRIMARY\\]", "").replaceAll("(?i)\\b(NON)?CLUSTERED\\b", "");
    }

    /** Wraps a connection or statement so that the SQL it is given goes through traducir. */
    private static Object envolver(Object real, Class<?> tipo) {
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{tipo}, (proxy, metodo, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && esSql(metodo)) {
                args[0] = traducir((String) args[0]);
            }
            Object r;
            try {
                r = metodo.invoke(real, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Class<?> devuelto = metodo.getReturnType();
            if (r != null && Statement.class.isAssignableFrom(devuelto)) {
                return envolver(r, devuelto);
            }
            return r;
        });
    }

    private static boolean esSql(Method metodo) {
        String n = metodo.getName();
        return n.startsWith("execute") || n.startsWith("prepare") || n.equals("addBatch");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 3;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
