/*
 * Runs external Windows commands. runScript blocks until the Windows script host exits.
 * reiniciarMedianteScript writes a VBScript that sleeps, relaunches servidor.jar and deletes
 * itself, starts it without waiting, then closes this application, so the new instance starts only
 * after the delay. reiniciarSqlserver stops and restarts the database service and waits between
 * steps.
 */
package servidor.utiles;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import servidor.Configuracion;
import servidor.ServidorMain;

public class EjecutarExterno {
	
	public static void runScript(String programa){
		Process proceso;

		try{
			// exec(String) splits the command on whitespace, so a script path that contains spaces
			// is broken into separate arguments.
			proceso = Runtime.getRuntime().exec("WSCRIPT //nologo " + programa);
			proceso.waitFor();
		}catch(InterruptedException interruptedExc){
			System.err.println("(runScript)" + interruptedExc.getMessage());
		}catch(Exception exc){
			exc.printStackTrace();
		}
		
	}

	public static void runScript(String programa,String param){
		runScript(programa + " " + param);				
	}
	
	public static void reiniciarMedianteScript(){
		// WScript.Sleep takes milliseconds, so the default delay is 60 seconds.
		reiniciarMedianteScript("60000");
	}	
	
	public static void reiniciarMedianteScript(String tiempo)  {
        try  {
            PrintWriter script = new PrintWriter(new FileOutputStream("reiniciaServidor.vbs"));
            script.println("On Error Resume Next");
            script.println("WScript.sleep " + tiempo);
            script.println("Set fs = CreateObject(\"Scripting.FileSystemObject\")");
            script.println("set shell = wscript.CreateObject(\"wscript.Shell\")");
            // PathJava is concatenated directly in front of "javaw", so it has to end with a path
            // separator; values of 3 characters or fewer fall back to javaw on the PATH.
            if(Configuracion.getConfiguracion().PathJava.length()>3) {
                script.println("shell.Run  \""+Configuracion.getConfiguracion().PathJava+"javaw -jar servidor.jar\"");
            } else {
                script.println("shell.Run \"javaw -jar servidor.jar\"");
            }
            script.println("fs.DeleteFile \"reiniciaServidor.vbs\"");
            script.close();
            // The script is not waited for, so this application can exit while the script is still
            // sleeping.
            Runtime.getRuntime().exec("cscript reiniciaServidor.vbs");
            Global.main.cerrarAplicacionSinEsperar();
        }
        catch (Exception e)  {
            e.printStackTrace();
        }
    }

	public static boolean reiniciarSqlserver(boolean log){
		try{
			if(!Configuracion.getConfiguracion().SQLExpress){
				Runtime.getRuntime().exec("net stop sqlserveragent").waitFor();
			}
				
			// Each net command is waited for, so the start does not overlap the stop.
			Runtime.getRuntime().exec("net stop " + resolverNombreServicioSql()).waitFor();
			// These fixed pauses give the service time to settle before the next step or before
			// callers use the database.
			Global.sleep(5000);
			Runtime.getRuntime().exec("net start " + resolverNombreServicioSql()).waitFor();
			Global.sleep(10000);					
					
			return true;
		}catch(Exception exc){
			if(log){
				ServidorMain.logException("ERROR en reiniciarSqlServer ",exc);
			}
			return false;
		}		
	}
	
	private static String resolverNombreServicioSql(){
		if (Configuracion.getConfiguracion().SQLExpress){
			// A named instance maps to the service name "mssql$" plus its name; for example,
			// instance X gives "mssql$X".
			return "mssql$" + Configuracion.getConfiguracion().SQLInstanceName; 
		}
		return "mssqlserver";
	}
}
