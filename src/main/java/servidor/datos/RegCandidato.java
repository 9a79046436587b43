/*
 * Copies a manager message's positional parameters into public fields, one parameter index per
 * field, so these indices must match the message layout. Nothing is checked beyond the parsing
 * calls, which throw on bad input.
 */
package servidor.datos;

import java.sql.Timestamp;

import servidor.comunicaciones.MensajeGestor;
import servidor.utiles.Fecha;

/**
 * Registro candidato construido a partir de un mensaje del gestor.
 *
 *
 */
public class RegCandidato {

  public int Id;
  public String estado;
  public String ticket;
  public Timestamp horaCalculada;
  public Timestamp horaCalculada2;
  public int numCitas;
  public int numGestor;
  public String codigoGestor;
  public String mesa;
  public String operador;
  public String colaDeseada;
  public String citaVinculada;
  public String niu;
  public boolean usoDNIe = false;

  public RegCandidato(MensajeGestor mensaje) {
    Id = mensaje.getIntParam(1);
    estado = mensaje.params[5];
    ticket = mensaje.params[12];
    // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] text form and throws
    // IllegalArgumentException otherwise.
    horaCalculada = Timestamp.valueOf(mensaje.params[6]);
    // buscamos la hora original, si es distinta a nula..
    if (mensaje.params[9].equals(Fecha.horaNula)) {
      horaCalculada2 = horaCalculada;
    } else {
      horaCalculada2 = Timestamp.valueOf(mensaje.params[9]);
    }
    numCitas = mensaje.getIntParam(11);
    // Throws NumberFormatException if the manager number is not a decimal integer.
    numGestor = Integer.parseInt(mensaje.getNumeroGestor());
    colaDeseada = mensaje.params[13];
    operador = mensaje.params[14];
    citaVinculada = mensaje.params[17];
    mesa = mensaje.params[20];
    niu = mensaje.params[19];
    usoDNIe = mensaje.usoDNIe();
  }

}
