/*
 * Stand-in for the jTDS JDBC driver and the SQL Server behind it, which cannot run here: it opens
 * the database named in a jdbc:jtds:sqlserver URL as an H2 file database in the working folder, in
 * SQL Server mode, rewrites the few T-SQL forms that H2 does not take, and answers the SQL Server
 * procedures that the server calls from the H2 database itself.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;
import org.h2.tools.SimpleResultSet;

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
    /** The SQL Server procedures that the server calls. */
    private static final Pattern HELPDB = Pattern.compile("\\s*EXEC\\s+sp_helpdb\\s+'[^']*'.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILEEXIST = Pattern.compile("\\s*xp_fileexist\\s+'([^']*)'.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHECKIDENT = Pattern.compile(".*DBCC\\s+CHECKIDENT\\s*\\(\"?(\\w+)\"?\\s*,\\s*NORESEED\\).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEMORIA = Pattern.compile("\\s*EXEC\\s+sys\\.sp_configure\\s+N'max server memory \\(MB\\)'\\s*,\\s*N'(\\d+)'.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern RECONFIGURE = Pattern.compile("\\s*RECONFIGURE\\s+WITH\\s+OVERRIDE\\s*", Pattern.CASE_INSENSITIVE);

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

    /** What a procedure answered: its result sets in turn and its messages, read from the statement that ran it. */
    private static final class Respuesta {
        final Deque<ResultSet> resultados = new ArrayDeque<>();
        SQLWarning avisos;
    }

    /** A SQL Server procedure answered from the H2 database; null for any other SQL. */
    static Respuesta procedimiento(Statement st, String sql) throws SQLException {
        Respuesta r = new Respuesta();
        Matcher m;
        if (HELPDB.matcher(sql).matches()) {
            // the database, then its files
            SimpleResultSet base = new SimpleResultSet();
            // Only the name column, unlike SQL Server's sp_helpdb, whose result sets also carry
            // size, owner, file group and more.
            base.addColumn("name", Types.VARCHAR, 128, 0);
            SimpleResultSet ficheros = new SimpleResultSet();
            ficheros.addColumn("name", Types.VARCHAR, 128, 0);
            ficheros.addColumn("filename", Types.VARCHAR, 260, 0);
            try (ResultSet rs = st.executeQuery("SELECT DATABASE(), DATABASE_PATH()")) {
                rs.next();
                base.addRow(rs.getString(1));
                ficheros.addRow(rs.getString(1), new File(rs.getString(2) + ".mv.db").getAbsolutePath());
            }
            r.resultados.add(base);
            r.resultados.add(ficheros);
        } else if ((m = FILEEXIST.matcher(sql)).matches()) {
            SimpleResultSet existe = new SimpleResultSet();
            // One column, where SQL Server's xp_fileexist also reports whether the path is a
            // directory and whether its parent exists.
            existe.addColumn("File Exists", Types.INTEGER, 10, 0);
            existe.addRow(new File(m.group(1)).isFile() ? 1 : 0);
            r.resultados.add(existe);
        } else if ((m = CHECKIDENT.matcher(sql)).matches()) {
            // the value last given: the next one, less the step
            try (PreparedStatement ps = st.getConnection().prepareStatement("SELECT IDENTITY_BASE - IDENTITY_INCREMENT FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = SCHEMA() AND UPPER(TABLE_NAME) = UPPER(?) AND IS_IDENTITY = 'YES'")) {
                ps.setString(1, m.group(1));
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    throw new SQLException("Table '" + m.group(1) + "' does not contain an identity column.");
                }
                r.avisos = new SQLWarning("Checking identity information.");
                r.avisos.setNextWarning(new SQLWarning("Current identity value '" + rs.getLong(1) + "'."));
            }
        } else if ((m = MEMORIA.matcher(sql)).matches()) {
            // H2's counterpart is its cache, in KB
            st.execute("SET CACHE_SIZE " + Long.parseLong(m.group(1)) * 1024);
        } else if (!RECONFIGURE.matcher(sql).matches()) {
            // RECONFIGURE WITH OVERRIDE gets an empty answer and changes nothing here, unlike SQL
            // Server, which applies the pending settings.
            return null;
        }
        return r;
    }

    /**
     * Wraps a connection or statement so that the SQL it is given goes through traducir, or procedimiento.
     */
    private static Object envolver(Object real, Class<?> tipo) {
        Respuesta[] respuesta = {null};
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{tipo}, (proxy, metodo, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && esSql(metodo)) {
                respuesta[0] = null;
                if (metodo.getName().equals("execute") && real instanceof Statement) {
                    respuesta[0] = procedimiento((Statement) real, (String) args[0]);
                    if (respuesta[0] != null) {
                        return !respuesta[0].resultados.isEmpty();
                    }
                }
                args[0] = traducir((String) args[0]);
            } else if (respuesta[0] != null) {
                switch (metodo.getName()) {
                    case "getResultSet":
                        return respuesta[0].resultados.peek();
                    case "getMoreResults":
                        respuesta[0].resultados.poll();
                        return !respuesta[0].resultados.isEmpty();
                    case "getWarnings":
                        return respuesta[0].avisos;
                }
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
        // Empty in this stub; jTDS lists its connection properties with their defaults.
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
