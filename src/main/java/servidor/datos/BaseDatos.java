/*
 * Holds one lazily created JDBC connection to SQL Server through the jTDS driver, with helpers for
 * statements and several maintenance jobs. Opening tries the normal password first. If that login
 * is rejected, it logs in with the configured initial password, changes it to the normal one and
 * reconnects. It then replays any SQL left in the emergency log file. When a registered table
 * fails to open, activarRecuperacion classifies the error, opens a second connection to master and
 * starts a 20-second timer that calls reconectar. procesoRecuperacion later stops the timer,
 * replays the log and re-prepares the registered tables. The volatile flags are shared between the
 * timer thread and callers.
 */
package servidor.datos;

import DranoVia.IBaseDatos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import servidor.Configuracion;
import servidor.ServidorMain;
import servidor.comunicaciones.GestorColas;
import servidor.comunicaciones.MensajeInterno;
import servidor.datos.base.ITablaReactivable;
import servidor.datos.base.MemTabla;
import servidor.datos.base.RegistroHuecos;
import servidor.utiles.EjecutarExterno;
import servidor.utiles.Fecha;
import servidor.utiles.Global;

/**
 * Base de datos que contiene todas las tablas del servidor
 */
public class BaseDatos  implements IBaseDatos {

    //----- ATRIBUTOS  -----
    /*
     * Atributos:
     *   conexion = La conexion con la base de datos
     */
    public volatile Connection conexion ;

    /**
     * Connection to the master database. It is opened only on entering emergency mode, so
     * checkFiles can query the server while the application database is unavailable.
     * cerrarTablaMaster closes it once reconnection succeeds.
     */
    Connection conexionMaster; 

    /**
     * Singleton instance. It stays null until bd() opens it successfully, and cerrar resets it
     * after a successful close.
     */
    static BaseDatos yo = null;

    /**
     * Devuelve el objeto único que representa la BD
     * @return La BD
     */
    public static BaseDatos bd(){
        // If abrir fails, the instance is dropped so bd() returns null and the next call tries
        // again, instead of handing out an object without a connection.
        if (yo==null) {
            yo = new BaseDatos();
            if (!yo.abrir()){
                yo=null;
            }
        }
        return yo;
    }
    
    /**
     * Constructor
     */
    protected BaseDatos() {
    }
    
    /**
     * Returns whatever conexion holds now. reabrir and the recovery methods replace it, so a
     * reference taken earlier may point to an old connection.
     */
    public Connection getConnection(){
        return conexion;
    }
   
    /************************************************************************
    *                           MANTENIMIENTO                               *
    ************************************************************************/
    
    final String usuario = "ServidorAteneo";
    /**
     * Relative path, so it resolves against the process working directory. Each line of the file
     * is one SQL statement, replayed by reejecutaTransacciones.
     */
    public static String pathLogBd = "BDLog.bin";
    /**
     * Filled by extraePathBaseDatos from the filename column of sp_helpdb and checked with
     * xp_fileexist in checkFiles. It stays null if the lookup failed.
     */
    public String pathAteneo; 
        
    /**
     * Set by activarRecuperacion and cleared only by procesoRecuperacion. backup, ajustarMemoria
     * and despertar do nothing while it is true.
     */
    public volatile boolean recuperacionActivada = false;  // si la BD esta en modo de emergencia
    /**
     * Holds one of the three ERROR_ constants, chosen by activarRecuperacion. While it is still 0,
     * reconectar's switch matches no case and returns false.
     */
    public int errorSqlServer = 0;
    private String textoExcepcionBD = "";

    public static final int ERROR_ACCESO_FICHERO = 1;
    public static final int ERROR_CONEXION = 2;
    public static final int ERROR_NO_CONTROLADO = 9;

    /**
     * Tables whose statements must be prepared again after recovery. Each open through
     * abrirTabla(MemTabla) registers its table here.
     */
    private final ArrayList<ITablaReactivable> tablasAbiertas = new ArrayList<>();
    
    /**
     * The timer task sets it before each attempt and leaves it true after a successful one. Later
     * ticks then return at once until reejecutaTransacciones clears it.
     */
    private volatile boolean reconectandoAhora=false;  // indica si en este momento se esta reconectando

    
    /**
     * Suffix appended to every jTDS URL. It is empty for a default instance and ";instance=" plus
     * the configured name for SQL Express.
     */
    String sqlExpress = "";


    /**
     * Inicializar la BASE DE DATOS.
     * @return True si todo fue bien
     */
    public boolean abrir() {
        
         // The suffix must be set before abrirBD, because every URL builder appends it.
         if (Configuracion.getConfiguracion().SQLExpress) {
            sqlExpress=";instance=" + Configuracion.getConfiguracion().SQLInstanceName;
         } 
        
        abrirBD();
        // abrirBD may also end the application, so a false result here only covers failures that
        // let it return.
        return conexion!=null;      
    }
    
    
    /**
     * Inicializar la BASE DE DATOS si no lo está.
     * @return True si todo fue bien
     */
    public boolean abrirSiCerrada() {        
        // Only a null connection counts as closed. A closed but non-null connection returns true
        // without reopening.
        if (conexion == null) {
            return abrir();
        }
        return true;
    }


    /**
     * Cerrar la BaseDatos
     */
    public void cerrar() {
        // yo is cleared only when close succeeds, so the next bd() builds and opens a fresh
        // instance. A null conexion throws here and is logged as a close error.
        try{
            conexion.close();
            yo = null;
        }
        catch (Exception e){
            ServidorMain.log.warning("Error al cerrar la Base de Datos");
        }
    }

    
    /**
     * contains relies on equals, so registering the same table object again leaves a single entry.
     */
    public void registrarTabla(ITablaReactivable tabla){
        if (!tablasAbiertas.contains(tabla))
            tablasAbiertas.add(tabla);
    }

    /**
     * Realiza la conexion con la Base de Datos
     * @return El objeto conexion
     */
    Connection abrirBD() {
        
        try {
           // Loading the driver class registers it with DriverManager. If it is missing, this
           // returns null without touching conexion.
           Class.forName("net.sourceforge.jtds.jdbc.Driver");
        }
        catch (ClassNotFoundException e) {
          System.err.println("ClassNotFoundException: " +  e.getMessage());
          return null;
        } 
        
        
        // With reabriendo false, only a login rejection comes back as null. Any other connection
        // failure ends the application inside the call.
        Connection con =abrirConPasswordNormal(false);
        
        // Si SQL SERVER rechaza la password normal, probar con la password alternativa
        if (con==null) {
            // Logs in with the initial password, changes it to the normal one and reconnects
            // normally. If the server rejects both, the process exits.
            con=abrirConPasswordAlternativa();
        }
        
        // conexion is assigned before the two steps below, because both read the field and not the
        // local variable.
        conexion=con;

        if (con!=null){
            extraePathBaseDatos();
            // Statements pending from an earlier run are replayed before the connection is used.
            // If replay fails, the user sees a dialog and the application closes.
            if (!reejecutaTransacciones()){  // en caso de que no pudiera recuperar las transacciones,
                                             // entonces se termina la aplicacion
                JOptionPane.showMessageDialog(null, "Hay datos NO CONSOLIDADOS en la base de datos\n" +
                        "Si todavía quiere continuar renombre el fichero 'BdLog.bin' y vuelva a ejecutar el servidor");
                        Global.main.cerrarAplicacionSinEsperar();
            }
        }
        
        return con;        
    }

    // Se obtiene el nombre del fichero de la base de datos

    void extraePathBaseDatos(){
        try {
            Statement stmt = conexion.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // sp_helpdb returns two result sets, the database summary and then its file list.
            // getMoreResults moves to the second, and its first row's filename is taken. Any
            // failure is swallowed and leaves pathAteneo unchanged.
            if (stmt.execute("EXEC sp_helpdb '" + Configuracion.getConfiguracion().BaseDatosAte+"';" )){
                stmt.getMoreResults();
                ResultSet rs = stmt.getResultSet();
                rs.next();
                pathAteneo = rs.getString("filename").trim();             
                stmt.close();
            }
        } 
        catch (Exception e){}
    }


    /**
     * Reabre la conexion con la base de datos
     * @return true si lo consigue. false en caso contrario
     */
    public boolean reabrir() {
        // Passing true makes non-login failures return null instead of ending the application. The
        // log is not replayed and pathAteneo is not refreshed here.
        conexion=abrirConPasswordNormal(true);
        return conexion!=null;
    }

    

    /**
     * Rebuilt on every call from a constant. It also stores the result in
     * Global.passwordServidorSql, so the connection URLs and the OSQL command line use the same
     * value.
     */
    String password(){    
        StringBuilder sb = new StringBuilder("ServidorAteneo".substring(8));
        
        Global.passwordServidorSql = sb.reverse().toString();
        return Global.passwordServidorSql;
    }
    
    
    
    public String resolverNombreServidorSql(){
        // localhost is replaced by the machine's host name. If that lookup throws, the error is
        // printed and "localhost" is kept.
        String hostSql = Configuracion.getConfiguracion().servidorSql;
        
        // si el nombre del servidor es 'localhost', tiene que sustituirse por el nombre real del servidor
        if (hostSql.equalsIgnoreCase("localhost")) {
             try {
                 InetAddress ie = InetAddress.getLocalHost();
                 hostSql = ie.getHostName();
             }
             catch (Exception exc){
                 System.err.println(exc.getMessage());
             }
         }
        return hostSql;
    }
    
    /**
     * OSQL's -S option takes the instance as host\instance, whereas the JDBC URLs pass it through
     * the instance property in sqlExpress.
     */
    public String nombreServidorSqlParaScript(){
        String hostSql = resolverNombreServidorSql();
        
        if (Configuracion.getConfiguracion().SQLExpress)
            return hostSql + "\\" + Configuracion.getConfiguracion().SQLInstanceName;
       
        return hostSql;
    }
    
    
    /**
     * Intentar abrir la base de datos 'master', utilizando la password correcta
     * @return La conexion creada
     */
    Connection abrirTablaMaster() {
        // Uses the same login and password as the normal connection, but the master database. Any
        // failure returns null.
        String hostSql = resolverNombreServidorSql();
        
        String url = "jdbc:jtds:sqlserver://" + hostSql + "/master" + sqlExpress
                        +";user="+usuario +" ;password=" + password();
        try{
            return DriverManager.getConnection(url); 
        } catch(Exception exc){        
            return null;
        }
    }
    
    
    /**
     * Closes the connection but leaves the field set. The next activarRecuperacion overwrites it.
     */
    void cerrarTablaMaster(){
        try{
            if (conexionMaster!=null)
                conexionMaster.close();
        }
        catch(Exception ex){}
    }
    
    
    
    /**
     * Intentar abrir la Base de Datos, utilizando la cadena de conexion con la password correcta
     * @return La conexion creada
     */
    Connection abrirConPasswordNormal(boolean reabriendo) {
        
        String hostSql = resolverNombreServidorSql();
        String baseAte = Configuracion.getConfiguracion().BaseDatosAte;
        
        String url = "jdbc:jtds:sqlserver://" + hostSql + "/" + baseAte + 
                sqlExpress
                        +";user="+usuario +" ;password=" + password();
      
        Connection con=null;
        
        // The connection attempt. On failure the server's message text decides among retrying,
        // returning null or ending the application.
        try{
            con = DriverManager.getConnection(url); 
            return con;
        } catch(SQLException e){        
            String mensaje = e.getMessage();
            // When SQL Server reports it cannot open the requested database, the server is
            // restarted and the connection retried once. If the retry fails too, a dialog is shown
            // and the application is closed.
            if (mensaje.startsWith("No se puede abrir la base de datos solicitada en el inicio de sesión 'ateneo'")) {
                System.out.println("Reiniciando SQL Server...");
                EjecutarExterno.reiniciarSqlserver(true);
                
                try {
                    con = DriverManager.getConnection(url); 
                    return con;
                } 
                catch(SQLException ex){        
                    ServidorMain.log.log(Level.SEVERE, "SQLException {0}", ex.getMessage());
                    JOptionPane.showMessageDialog(null, "Se conectó con SqlServer pero no se puede abrir la base de datos 'Ateneo'.\n"
                        + "Compruebe que no hay otro servidor ATENEO corriendo contra la misma base de datos");
                    Global.main.cerrarAplicacionSinEsperar();
                }              
            }
            
            // Login rejections, in the Spanish or English server message, return null so abrirBD
            // can try the alternative password. During a reopen (reabriendo) other errors also
            // return null, because con is still null. On a first open they end the application
            // instead.
            if (mensaje.startsWith("Error de inicio de sesión") || mensaje.startsWith("Login failed"))
                return null;
                         
            if (!reabriendo){
                 ServidorMain.log.log(Level.SEVERE, "SQLException {0}", e.getMessage());
                 JOptionPane.showMessageDialog(null, "No se puede conectar con SQLServer. La aplicación no puede continuar");
                 Global.main.cerrarAplicacionSinEsperar();
             }
            return con;
        }
    }
    
    
    Connection abrirConPasswordAlternativa() {
        
        String hostSql = resolverNombreServidorSql();
        String baseAte = Configuracion.getConfiguracion().BaseDatosAte;
        
        String url = "jdbc:jtds:sqlserver://" + hostSql + "/" + baseAte + 
                sqlExpress
                        +";user="+usuario +" ;password=" + Configuracion.getConfiguracion().passwordInicialSql;
        
      
        try{
            // Connects with the configured initial password, and sp_password changes this login's
            // password to the normal one. The temporary connection is closed and a normal one
            // opened, which ends the application on non-login errors.
            Connection con = DriverManager.getConnection(url); 
            
            CallableStatement stmt = con.prepareCall("{call sp_password(?,?)}"); 

            stmt.setString(1, Configuracion.getConfiguracion().passwordInicialSql);
            stmt.setString(2, password());
            stmt.execute();

            con.close();
            con=abrirConPasswordNormal(false);
            return con;
            
        } catch(SQLException e){
            String mensaje = e.getMessage();
            
            // The Spanish login-failure text means the initial password was rejected as well, so
            // the process exits after an error dialog. Other SQLExceptions fall through to return
            // null.
            if (mensaje.startsWith("Error de inicio de sesión")){
                String msg = "SERVIDOR ATENEO NO PUEDE CONECTAR CON LA BASE DE DATOS\n" +
                        "El usuario 'ServidorAteneo' no existe o no tiene la password necesaria.\nConsulte la documentación para solucionar este problema";
                
                JOptionPane.showMessageDialog(null, msg, "ERROR DE ACCESO A LA BD.", JOptionPane.ERROR_MESSAGE);
                    ServidorMain.log.severe("Error en usuario ServidorAteneo");
                System.exit(-1);
            }
         } 
        
        return null;
    }
   
    /**
     * Delegates with an empty condition, which copies every row.
     */
    public void MoverTabla(String Origen, String Destino, String listaCampos){
        MoverTabla(Origen, Destino, listaCampos,"");
    }
    
    /**
     * Builds INSERT ... SELECT with the same column list on both sides, so listaCampos must name
     * columns present in both tables. For example, ("A","B","x,y","x>0") runs INSERT INTO B (x,y)
     * SELECT x,y FROM A WHERE x>0. Rows stay in Origen, and errors are logged, not thrown.
     */
    public void MoverTabla(String Origen, String Destino, String listaCampos, String condicion){
      try{
         Statement stmt = conexion.createStatement();         
         String comando = "INSERT INTO " + Destino + " (" + listaCampos + ")" +
                          " SELECT " + listaCampos + " FROM " + Origen;

         if (!condicion.equals(""))
             comando =comando + " WHERE " + condicion;

         stmt.executeUpdate(comando);
         stmt.close();
      } 
      catch(Exception exc){
            ServidorMain.log.log(Level.WARNING, "ERROR en ''MoverTabla'' copiando de {0} a {1}:\n{2}",
                             new Object[]{Origen, Destino, exc.getMessage()});
      }
    }
    
  
    /**
     * Delegates with an empty condition, which deletes every row of the table.
     */
    public void borrarTabla(String tabla){
        borrarTabla(tabla,"");
    }
    
    
    /**
     * Candidates in state F, S, D or A whose HoraAtendido is more than 200 minutes after
     * HoraCalculada2 become 'I'. In AccionesHoy, each of three time columns is reset to 0 when
     * negative or above 57000. For example, -5 and 57001 become 0, while 57000 is kept. The first
     * failing update stops the rest and is logged.
     */
    public void depurarTablaCandidatos(){
        try{
            Statement stmt = conexion.createStatement();
            String comando1 = "Update Candidatos Set Estado = 'I' WHERE Estado IN('F','S','D','A')" +
                              " AND DATEDIFF(MINUTE, HoraCalculada2,HoraAtendido) >  200"; 
            stmt.executeUpdate(comando1);
            comando1 = "Update AccionesHoy Set TiempoLibre = 0  where TiempoLibre  < 0 ";
            stmt.executeUpdate(comando1);
            comando1 = "Update AccionesHoy Set TiempoOcupado = 0  where TiempoOcupado  < 0 ";
            stmt.executeUpdate(comando1);
            comando1 = "Update AccionesHoy Set TiempoDescanso = 0  where TiempoDescanso < 0 ";
            stmt.executeUpdate(comando1);
            
            comando1 = "Update AccionesHoy Set TiempoLibre = 0  where TiempoLibre  > 57000 ";
            stmt.executeUpdate(comando1);
            comando1 = "Update AccionesHoy Set TiempoOcupado = 0  where TiempoOcupado  > 57000 ";
            stmt.executeUpdate(comando1);
            comando1 = "Update AccionesHoy Set TiempoDescanso = 0  where TiempoDescanso > 57000 ";
            stmt.executeUpdate(comando1);
            
            stmt.close();
         } 
         catch(Exception exc){
               ServidorMain.log.log(Level.WARNING, "ERROR depurarTablaCadidatos\n{0}", exc.getMessage());
         }
       }
    /**
     * An empty condition deletes all rows; otherwise it is appended verbatim after WHERE. Errors
     * are logged, not thrown.
     */
    public void borrarTabla(String tabla, String condicion){
        
        
         try{
            Statement stmt = conexion.createStatement();         
            String comando = "DELETE FROM " + tabla;

            if (!condicion.equals(""))
                comando =comando + " WHERE " + condicion;

            stmt.executeUpdate(comando);
            stmt.close();
         } 
         catch(Exception exc){
               ServidorMain.log.log(Level.WARNING, "ERROR borrando tabla {0}\n{1}", new Object[]{tabla, exc.getMessage()});
        }
    }

    
        
    /**
     * The three texts are bound parameters, while the date is embedded in the SQL by
     * Fecha.formatoFechaSQL. Every row records resultado 'OK'. Errors are only printed.
     */
    public void registrarTareaPlanificada(String codigo, String parametros, String descripcion, Date fecha){
        
        String orden = "INSERT INTO Transmisiones (Tarea, parametros, descripcion, fecha, resultado)" +
                            " values(?, ?, ?, " + Fecha.formatoFechaSQL(fecha) + ", 'OK')";
        try
        {
            PreparedStatement stmt = conexion.prepareStatement(orden);
            stmt.setString(1, codigo);
            stmt.setString(2, parametros);
            stmt.setString(3, descripcion);
            stmt.executeUpdate();
            stmt.close();
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * True when at least one 'OK' row for this task and these parameters has a fecha strictly
     * after the given date. A SQLException gives false.
     */
    public boolean comprobarTransmisiones(String tarea, String param, Date fecha){
        String filtro = "Tarea = ? and  parametros= ? and resultado='OK' and fecha > " + Fecha.formatoFechaSQL(fecha);

        try {
            PreparedStatement stmt = conexion.prepareStatement( "Select Count(*) As Total from Transmisiones WHERE " + filtro);
            stmt.setString(1, tarea);
            stmt.setString(2, param);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            int cuenta = rs.getInt(1);

            return cuenta > 0;
        }
        catch (SQLException ex) {
             ex.printStackTrace();
             return false;
        }
    }

    
    /**
     * Realiza un Backup de la BD en Disco
     * @param ref Recibe el proceso que está realizando el backup
     * @return true si se realizó el backup
     */
    public boolean backup(AtomicReference<Process> ref){

        // Does nothing in emergency mode or when the backup path is null or blank.
        if (bd().recuperacionActivada ) return false;
        
        String pathBackupDatos = Configuracion.getConfiguracion().pathBackupDatos;
        if (pathBackupDatos ==null) return false;
        if (pathBackupDatos.trim().equals("")) return false;
        // This is the -Q argument for OSQL. WITH INIT overwrites the backup sets already in the
        // target file, and the database named is always ateneo.
        String orden = " \"BACKUP database ateneo TO DISK = '" + pathBackupDatos + "' WITH INIT \" ";
        
        Process proceso = null;

        try{
            
            String pOSQL = "OSQL.EXE";
            String instanciaSql =  nombreServidorSqlParaScript();
            // The process is published through ref before waitFor blocks, so the caller can reach
            // it while the backup runs. A nonzero exit code is logged and gives false.
            proceso=Runtime.getRuntime().exec(pOSQL+
                " -U" + usuario + " -P" + password() + " -S" + instanciaSql + " -Q" + orden);
          
          if (proceso!=null){
              ref.set(proceso);
              if (proceso.waitFor() != 0) {
                  ServidorMain.log.log(Level.WARNING, "ERROR al intentar BACKUP en  {0}: OSQL terminó con {1}",
                                       new Object[]{pathBackupDatos, proceso.exitValue()});
                  return false;
              }
          }
          
          // Recording the backup in Transmisiones with the current turn as parameters lets
          // comprobarTransmisiones("backup", turno, date) see that it ran.
          registrarTareaPlanificada("backup", Global.main.getTurno(), "backup base de datos", new Date());
          return true;
       } 
       catch(Exception exc){
           ServidorMain.log.log(Level.WARNING, "ERROR al intentar BACKUP en  {0}",pathBackupDatos);
           ServidorMain.log.warning(exc.toString());
           return false;
       }
    }

    
    /**
     * Genera las citas:
     * - Para las Colas marcadas en la tabla 'GeneradorCitas'
     * - Para el rango de fecha/hora que corresponde
     * - Y solo si no se ha ejecutado ya en el día de hoy.
     */
    public void generarCitas(){
        // Only the day of the year is compared below, so an UltimaEjecucion from the same day of
        // an earlier year also counts as today.
        GregorianCalendar cal = new GregorianCalendar();
        int hoy = cal.get(Calendar.DAY_OF_YEAR);
        boolean yaEjecutado = false;   // indica con true que el sistema ya se ejecutó hoy

        try {    
            Statement stmt = conexion.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM GeneradorCitas");
            // Rows are processed in query order. Hitting a row already run today stops the loop
            // and skips the final update, but slots for earlier rows have already been added.
            while (rs.next()) {                
                Timestamp generacion = rs.getTimestamp("UltimaEjecucion");
                if (!rs.wasNull()) {
                    cal.setTime(generacion);
                    if (cal.get(Calendar.DAY_OF_YEAR)==hoy){
                        yaEjecutado = true;
                        break;
                    }
                }
                String cola = rs.getString("Cola");
                TablaHuecos tablaHuecos = GestorColas.getGestor().tablaHuecos;
                // The queue is mapped through buscarRangoHuecos, the start and end times are moved
                // to today, and slots are generated from Duracion and Puestos, then added to the
                // shared slot table.
                cola = tablaHuecos.buscarRangoHuecos(cola);
                String turno = rs.getString("Turno");
                Timestamp horaInicio = Fecha.arreglarParaHoy(rs.getTimestamp("HoraInicio"));
                Timestamp horaFin = Fecha.arreglarParaHoy(rs.getTimestamp("HoraFin"));                
                int minutos = rs.getInt("Duracion");
                int puestos = rs.getInt("Puestos");
                
                ArrayList<RegistroHuecos> generadas = tablaHuecos.generarHuecos(cola, turno, horaInicio, horaFin, minutos, puestos);
                tablaHuecos.incorporarHuecos(generadas);
                
            }
            rs.close();
            
            // Every row's UltimaEjecucion is stamped at once, and only when no row was found
            // already run today. Any exception in this method is silently ignored.
            if (!yaEjecutado)
                SQL("Update GeneradorCitas set UltimaEjecucion=GetDate()");
        } catch (Exception e) {
        }
    }
    
    

  /** ----------------------------------------------
    * PROCESO DE EMERGENCIA. 
    * se implementa para el caso en que se pierde la conexion con la bd,
    * o esta con problemas para acceder a los ficheros
    *------------------------------------------------ **/

      
    public void activarRecuperacion(Exception exc){

        // Repeated failures while already in emergency mode are ignored, so only the first error
        // sets the classification and the timer.
        if (recuperacionActivada) return;  // si ya esta en modo de emergencia, no hace falta activar nada mas
     
        recuperacionActivada = true;
        // The master connection is opened first so checkFiles can query the server during
        // reconnection attempts.
        conexionMaster = abrirTablaMaster();

        // The error is classified by message prefix. Three file-access messages give
        // ERROR_ACCESO_FICHERO, a peer reset gives ERROR_CONEXION, and anything else gives
        // ERROR_NO_CONTROLADO.
        textoExcepcionBD=exc.getMessage();

        // determinar si es un error de acceso a fichero o por conexion
        if (textoExcepcionBD.startsWith("El registro de la base de datos 'ateneo' no está disponible") ||
            textoExcepcionBD.startsWith("Invalid state, the Connection object is closed") ||
            textoExcepcionBD.startsWith("Error de E/S 1006(El volumen"))
        {
           errorSqlServer = ERROR_ACCESO_FICHERO;
        }
        else if (textoExcepcionBD.startsWith("I/O Error: Connection reset by peer")){
            errorSqlServer = ERROR_CONEXION;
        }
        else{
            errorSqlServer = ERROR_NO_CONTROLADO;
        }

        // activar la tarea reloj de reconexion
        relojReconexion  = new java.util.Timer();      
        // The first attempt runs after 20 seconds, then every 20 seconds, on the timer's own
        // thread. This timer is cancelled only by procesoRecuperacion.
        relojReconexion.schedule(new java.util.TimerTask() {
        public void run() {
            if (reconectandoAhora) return;

            reconectandoAhora = true;
            if (!reconectar()) {
                reconectandoAhora = false;
                } 
            } 
        }, 20000, 20000);

        System.err.println("* SE HA ACTIVADO EL MODO DE EMERGENCIA DE SQLSERVER *");
        System.err.println("  (motivo:" + textoExcepcionBD+ ")");
        // Tells the queue manager that the database is in emergency mode.
        GestorColas.getGestor().notificarModoRecuperacion();

    }

    // Java timer asociado a reconectar
    java.util.Timer relojReconexion;

    /**
     * xp_fileexist returns 1 in its first column when the file exists. The result is false when
     * there is no master connection or any step throws.
     */
    public boolean checkFiles() {
        int existe=0;
        if (conexionMaster != null) {
            try {
                Statement stmt = conexionMaster.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (stmt.execute("xp_fileexist '" + pathAteneo +"'")){
                    ResultSet rs = stmt.getResultSet();
                    if (rs!=null){
                        rs.next();
                        existe = rs.getInt(1);
                    }
                }
                stmt.close();
            }
            catch(Exception exc){
                exc.printStackTrace();
            }
        }
        return existe>0;
    }


    /**
     * ERROR_NO_CONTROLADO tries a plain reconnect first, and only if that works goes on to the
     * file recovery, which restarts SQL Server.
     */
    public boolean reconectar(){
  
        boolean sqlDisponible=false;

        switch (errorSqlServer){
        case ERROR_ACCESO_FICHERO:    
            sqlDisponible=recuperacionFichero();
            break;
            
        case ERROR_CONEXION:
            sqlDisponible=recuperacionConexion();
            break;
            
        case ERROR_NO_CONTROLADO:
            System.err.println("[Err.Recuperable: "+ textoExcepcionBD + "]");
            sqlDisponible=recuperacionConexion();  // en este caso, si puede funcionar se continuará con recuperación por fichero
            if (sqlDisponible)
                sqlDisponible=recuperacionFichero();
            break;
        }

        
        // On success the master connection is closed and MSG_RECONECTAR_BD is queued.
        // procesoRecuperacion, which replays the log and stops the timer, is not called here.
        if (sqlDisponible){
            cerrarTablaMaster();
            System.out.println(" ** FIN DEL MODO DE EMERGENCIA DE SQLSERVER *");
            GestorColas.getGestor().autoMensaje(MensajeInterno.MSG_RECONECTAR_BD);
        }
        else{
            return false;
        }

        return true;
    }

      // Error de acceso al fichero
    boolean recuperacionFichero(){

        // Proceeds only when the data file exists again. It closes the current connection,
        // restarts SQL Server and reopens with reabriendo true, so a failure returns false instead
        // of ending the application.
        if (checkFiles()){
            try {
                System.out.println(" ** INTENTANDO LA RECONEXIÓN DE LA BASE DE DATOS **");

                conexion.close();

                if (!EjecutarExterno.reiniciarSqlserver(false)) {
                    System.err.println(" No se ha podido reiniciar el servidor SQL");
                    return false;
                }
                conexion = abrirConPasswordNormal(true);
                if (conexion == null) {
                    return false;
                }
                return true;
            }
            catch(Exception exc){
                exc.printStackTrace();
                return false;
            }

        }
        return false;
    }

    // error de conexion. solo hay que intentar abrir la conexion
    boolean recuperacionConexion(){
        // A reopen with reabriendo true, so any failure yields false and the timer tries again on
        // its next tick.
        conexion = abrirConPasswordNormal(true);
        if (conexion == null) 
            return false;
        return true;
    }

    public void procesoRecuperacion(){
        // Requires activarRecuperacion to have created the timer first; otherwise relojReconexion
        // is null here.
        relojReconexion.cancel();  // detener el reloj de reconexion
        recuperacionActivada = false;
        // Registered tables are prepared again only when the log replay succeeded.
        if (reejecutaTransacciones()){
            // si se pudieron consolidar las transacciones, es necesario recuperar 
            // el puntero de los ResultSet
            for (ITablaReactivable tabla : tablasAbiertas)
                tabla.preparaStmt();
        }
            
    }

    
    /**
     * With no log file there is nothing to replay, and the result is true. This early return
     * leaves reconectandoAhora as it was, while every later return clears it.
     */
    boolean reejecutaTransacciones(){

        try {
            File file = new File(pathLogBd);
            if (!file.exists())
                return true;
            
            FileReader inStr = new FileReader(file);
            BufferedReader br = new BufferedReader(inStr);
            
            // Autocommit is turned off so all log lines commit or roll back together. The finally
            // block restores it on both paths.
            conexion.setAutoCommit(false);

            String sqlStr;
            Statement stmt =null; 
            int numLinea = 1;
            
            try {
               stmt= conexion.createStatement();

               while ((sqlStr = br.readLine()) != null) {
                  stmt.executeUpdate(sqlStr);
                  numLinea++;
              }

              conexion.commit();
              stmt.close();
              System.out.println(" ** COMPLETADA LA RECUPERACIÓN DE DATOS DEL REGISTRO DE EMERGENCIA **");
            }

            catch(Exception exc){
               // Any failing line rolls back every line already run in this replay. The log file
               // is kept so the replay can be attempted again.
               conexion.rollback();
               ServidorMain.logException("Recuperacion de emergencia fallida. Error en linea " + numLinea, exc);
               System.err.println(" NO SE HAN PODIDO RECUPERAR LOS DATOS DEL REGISTRO DE EMERGENCIA ");
               System.err.println("Error en la linea " + numLinea);
               System.err.println("  ** CONSULTE CON EL ADMINISTRADOR DE SU OFICINA ** ");
               reconectandoAhora = false;
               return false; // le dice al invocador que no puede continuar (terminar la aplicacion)

               
            } finally {
               conexion.setAutoCommit(true);
               if (stmt!=null) stmt.close();
               br.close();
            }
            
            // The file is deleted only after a successful commit, and the result of delete is not
            // checked.
            file.delete();
        } catch (Exception exc){
            exc.printStackTrace();
            reconectandoAhora = false;
            return false;
        }
        reconectandoAhora = false;
        return true;
    }

    
    /************************************************************************
    *                   Metodos de acceso a la BD                           *
    ************************************************************************/
        
    /**
     * Comando SQL
     * @param sql La sentencia en formato SQL
     * @return Numero de filas afectadas
     */
    
    @Override
    public int SQL(String sql) throws SQLException {
        // The statement is closed only when executeUpdate succeeds. The SQLException is passed to
        // the caller.
        Statement stmt = conexion.createStatement();
        int n = stmt.executeUpdate(sql);
        stmt.close();
        return n;
    }

    
    public int SQL(String patron, Object []args) throws SQLException {
        // patron follows MessageFormat rules, so single quotes must be doubled. For example,
        // "DELETE FROM T WHERE C=''{0}''" with {"x"} gives DELETE FROM T WHERE C='x'. Numbers are
        // formatted with the default locale's grouping.
        String sql = MessageFormat.format(patron,args);
        return SQL(sql);
    }
    
    
    public ResultSet abrirTabla(MemTabla tabla) {
        // The statement stays open because closing it would also close the returned ResultSet.
        final String select = tabla.select();
        try {
            Statement stmt = conexion.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // The table is registered before the query runs, so it is prepared again after a
            // recovery even if this query fails.
            registrarTabla(tabla);
            return stmt.executeQuery(select);
        }
        catch (SQLException ex){
            // A failure here is the entry point of emergency mode. The caller receives null.
            activarRecuperacion(ex);
            return null;
        }        
    }
    
/**
 * Abre una consulta con la posibilidad de recorrerla en ambos sentidos (Scrollable), de solo lectura
 * @param select La sentencia select SQL
 * @return El conjunto de resultados
 */
    @Override
    public ResultSet abrirTabla(String select) {
        try {
            Statement stmt = conexion.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Unlike abrirTabla(MemTabla), a failure only prints the query and returns null,
            // without starting recovery.
            return stmt.executeQuery(select);
        } catch (SQLException ex) {
            System.err.println("No se pudo abrir la consulta:");
            System.err.println("  "+select);
            return null;
        }
    }
    
 /**
 * Abre una tabla de memoria con la posibilidad de recorrerla en ambos sentidos (Scrollable) y con posibilidad de actualizarla (Updatable)
 * @param select La sentencia select SQL
 * @return El conjunto de resultados
 */
    @Override
    public ResultSet abrirTablaActualizable(String select) {
        try {
            // A scroll-sensitive, updatable ResultSet lets the caller change rows through it.
            // Failures are printed and give null.
            Statement stmt = conexion.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            return stmt.executeQuery(select);
        } 
        catch(SQLException ex){
            ex.printStackTrace();
            return null;
        }
    }
    
     /***
     * Comando SELECT para un Integer
     * @param select el SELECT SQL a ejecutar
     * @return el valor de la columna 1
     */
    @Override
    public int executeQuery(String select){
        try {
           // A scrollable type is needed because rs.first() is not allowed on forward-only result
           // sets.
           Statement stmt = conexion.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
           ResultSet rs =  stmt.executeQuery(select);
           rs.first();
           // An empty result makes getInt throw, and any SQLException returns -1, so a real value
           // of -1 cannot be told apart from an error.
           int v = rs.getInt(1);
           rs.close();
           stmt.close();
           return v;
        } 
        catch(SQLException ex){
            ex.printStackTrace();
            return -1;
        }    
    }

    /**
     * Durante la noche (antes de las 2:00) limita temporalmente la memoria maxima de SQL Server a 256 MB
     * y, pasados unos segundos, la vuelve a subir a 1024 MB.
     */
    public void ajustarMemoria(){
        
         if (bd().recuperacionActivada ) return;
        
        try {
            GregorianCalendar cal = new GregorianCalendar();

            int hora = cal.get(Calendar.HOUR_OF_DAY);
            // Runs only when the hour is 0 or 1. From 2 onwards it returns at once.
            if (hora>1) return;

            System.out.println("Limpieza de momoria");
            Statement stm = conexion.createStatement( );
            stm.execute("EXEC sys.sp_configure N'max server memory (MB)', N'256'");
            stm.execute("RECONFIGURE WITH OVERRIDE");
            // Blocks the calling thread for 25 seconds between the two settings.
            Thread.sleep(25000);
            stm.execute("EXEC sys.sp_configure N'max server memory (MB)', N'1024'");
            stm.execute("RECONFIGURE WITH OVERRIDE");
            stm.close();
        }
        catch(Exception exc){
            exc.printStackTrace();
        }
    }

    
    public void despertar() {
        try {
            // Skipped in emergency mode. Otherwise it runs a query against a master table,
            // discards the result and ignores every error.
            if (bd().recuperacionActivada) {
                return;
            }
            Statement stm = conexion.createStatement();
            ResultSet rs = stm.executeQuery("SELECT * FROM  [master].[dbo].[MSREPLICATION_OPTIONS]");
            rs.close();
            stm.close();
        } catch (Exception e){}                
    }
    
    }
