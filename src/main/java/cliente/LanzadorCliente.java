package cliente;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/** Esta clase se encarga de lanzar una instancia de otro JAR
 * 
 * La clase indicada tiene que implementar el interfaz ILanzable.
 */
public class LanzadorCliente {

    public LanzadorCliente(){
    }

    /**
     * Loads claseMain from the given JAR file through a new class loader and runs it; returns
     * false on any failure, after printing the stack trace to stderr.
     */
    public boolean ejecuta(String ficheroJar, String claseMain) {
        URLClassLoader cargadorClase = null;
        try {
            //Leemos el nombre del JAR con el ejecutable
            File file = new File(ficheroJar);    
            // Cargamos nuestro JAR
            cargadorClase = new URLClassLoader(new URL[]{file.toURI().toURL()});
            // Leemos la clase y creamos la instancia de la ventana
            Class clase = cargadorClase.loadClass(claseMain);
            // The class must have a public no-argument constructor and implement ILanzable, or the
            // cast or newInstance throws and the method returns false.
            ILanzable mainForm = (ILanzable)clase.newInstance();
            if (mainForm == null) return false;
            // lanzaCliente is always called before estasEmpotrado on the new instance.
            mainForm.lanzaCliente();
            mainForm.estasEmpotrado();
            return true;
        } catch (Exception exc) {
            System.err.println("ERROR en método 'ejecuta' de LanzadorCliente:");
            exc.printStackTrace();
            System.err.println(" ****  **** **** ");
        }
        // the JAR is let go only when nothing of it runs
        try {
            if (cargadorClase != null) cargadorClase.close();
        } catch (java.io.IOException exc) {
            exc.printStackTrace();
        }
        return false;
    }
}
