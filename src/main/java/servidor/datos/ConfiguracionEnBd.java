package servidor.datos;

import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Gestiona la relacion de configuracion que se encuentra en la propia base de datos.
 * 
 */
public class ConfiguracionEnBd {
  /**
   * Keys are stored lower-cased by cargar, so every lookup here must use a lower-case key such as
   * "servidor".
   */
  private final HashMap<String, RegistroConf> valores;
  private boolean cargado = false;
  private String idServidor = "0";

  /**
   * Constructor
   *
   */
  public ConfiguracionEnBd() {
    valores = new HashMap<String, RegistroConf>();
  }

  /**
   * Carga desde almacen los datos en tabla hash
   */
  public boolean cargar() {
    try (ResultSet rs = BaseDatos.bd().abrirTabla("SELECT * FROM confiSer")) {
      while (rs.next()) {
        RegistroConf rc = new RegistroConf();
        rc.clave = rs.getString(1);
        rc.valor = rs.getString(2);
        // Keys are lower-cased so lookups ignore the case stored in the table; a later row with
        // the same key replaces the earlier one.
        valores.put(rc.clave.toLowerCase(), rc);
      }
      // Only a full read sets the flag; any exception leaves it false, so the next
      // IdServidorPresente call retries the load.
      cargado = true;
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Devuelve el id de este servidor en la red.
   *
   * @return id
   */
  public String getIdServidor() {
    return idServidor;
  }

  /**
   * Indica si el id de servidor esta presente y es numerico. Dicho id se almacena en <i>idServidor</i>.
   *
   * @return true si el id esta presente
   */
  public boolean IdServidorPresente() {
    // Loads on first use; if loading fails the id is reported as not present.
    if (!cargado && !cargar()) {
      return false;
    }
    if (!valores.containsKey("servidor")) {
      return false;
    }
    RegistroConf reg = valores.get("servidor");
    // idServidor takes the stored text before it is validated, so after a false result
    // getIdServidor can still return a non-numeric value.
    idServidor = reg.valor;

    try {
      Integer.parseInt(idServidor);
      return true;
    } catch (NumberFormatException exc) {
      return false;
    }
  }

  class RegistroConf {
    public String clave;
    public String valor;
  }

}
