package servidor.datos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.logging.Level;

import servidor.ServidorMain;

/**
 * Soporta un fichero de logs simple
 *
 * 
 */
public class LogGenerico {
  PrintStream salida = null;
  String path;
  String fichero;
  String contenido;
  File file;

  /**
   * Constructor.
   *
   */
  public  LogGenerico(String nombreFichero, String contenido) {
      // Uses "logs" as the directory.
      this("logs",nombreFichero,contenido);
  }
  
  /**
   * Constructor.
   *
   */
  public  LogGenerico(String path,String nombreFichero, String contenido) {
      this.fichero=nombreFichero;
      this.contenido=contenido;
      this.path=path;
      // The directory must exist before the File is used; mkdir creates only the last level and
      // does nothing if it already exists.
      comprobarDirectorio();          
      file=new File(path, fichero);
  }
  
  
 final void  comprobarDirectorio() {
     File dir=new File(".",path);
     dir.mkdir();
 }
          
  /**
   * Indica si el fichero de logs no existe.
   *
   */
  public boolean noExiste() {
    return !file.exists();
  }

  /**
   * Escribe una linea en el fichero de log.
   *
   * @param linea
   */
  public void escribir(String linea) {
    try {
      // Opens in append mode and closes after each line, so every line reaches the file without
      // calling abrir or cerrar.
      salida = new PrintStream(new FileOutputStream(file, true));
      salida.println(linea);
      salida.close();
    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "Error en log de {0}\n{1}", new Object[]{contenido, linea});
    }
  }
  
  /**
   * Abre el fichero de logs, en modo append
   *
   */
  public void abrir() {
    try {
      salida = new PrintStream(new FileOutputStream(file, true));
    } catch (Exception exc) {
      ServidorMain.log.log(Level.WARNING, "Error al abrir log de {0}\n{1}", new Object[]{contenido, exc.getMessage()});
    }
  }

  /**
   * Escribe un entrada rapida en fichero de log ya abierto
   * 
   * @param linea Texto a escribir
   */
    public void escribirRapido(String linea) {
        // Lines are dropped silently when abrir was not called or could not open the file.
        if (salida != null) {
            salida.println(linea);
        }
    }

  /**
   * Cierra el fichero de logs
   */
  public void cerrar() {
    if (salida != null) {
        salida.close();
    }
  }

  /**
   * Recorta el log cuando supera un tamaño maximo
   *
   * @param maxK Si el log supera estos kilos...
   * @param minK ...lo recortamos para dejar solo estos kilos
   */
  public void aligerar(int maxK, int minK) {
      // Trimming never runs while salida is set, whether by abrir or by escribir, since the file
      // is renamed below.
      if (salida != null) {
          return;
      }
    // Sizes are in KiB: maxK=100 gives 102400 bytes.
    int maximo = maxK * 1024;
    int minimo = minK * 1024;
    if (file.length() < maximo) {
      return;
    }
    try {
            // Renombramos el fichero
            File copia = new File("temporalParaCopia");
            file.renameTo(copia);

            // Abrimos un lector en el fichero
            BufferedReader bread = new BufferedReader(new FileReader(copia));

            // Nos colocamos en la 2 parte del fichero
            bread.skip(copia.length() - minimo);

            // Saltamos la 1º linea, por si está incompleta
            bread.readLine();

            // Abrimos un escritor en el fichero definitivo
            File nuevo = new File(path,fichero);
            PrintStream rescatado = new PrintStream(new FileOutputStream(nuevo, false));

            // Copiamos las lineas restantes
            String linea = "";
            while ((linea = bread.readLine()) != null) {
                rescatado.println(linea);
            }

            // Cerramos Manejadores y borramos fichero temporal
            rescatado.close();
            bread.close();
            copia.delete();
        } catch (Exception e) {
            ServidorMain.log.log(Level.WARNING, "Error al recortar log de {0}\n{1}", new Object[]{contenido, e.getMessage()});
    }
  }

  public String leerAString() {
    try {
      if (noExiste()) {
        // A missing file and a read error both yield an empty string.
        return "";
      }
      StringBuilder texto = new StringBuilder(32000);
      BufferedReader entrada = new BufferedReader(new FileReader(file));
      String s = "";
      while ((s = entrada.readLine()) != null) {
        // Lines are joined with '#', including after the last one: lines "a" and "b" give "a#b#".
        texto.append(s).append("#");
      }
      entrada.close();

      return texto.toString();
    } catch (Exception e) {
    }
    return "";
  }


}
