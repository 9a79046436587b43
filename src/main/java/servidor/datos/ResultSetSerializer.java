package servidor.datos;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

/**
 * Serializa los registros de un ResultSet al pasarlos a un objeto String
 *
 * 
 */
public class ResultSetSerializer {

  public String fieldSeparator;
  public String recordSeparator;

  /**
   * Constructor del serializador
   *
   * @param fs separador de campos
   * @param rs separador de registros
   */
  public ResultSetSerializer(String fs, String rs) {
    fieldSeparator = fs;
    recordSeparator = rs;
  }

  /**
   * Serializa los registros de un ResultSet
   *
   * @param rs Resulset del que leeremos los registros
   * @return Texto con los registros separados
   */
  public String toString(ResultSet rs) {
    StringBuilder sb = new StringBuilder();
    try {
      ResultSetMetaData meta = rs.getMetaData();
      int numCols = meta.getColumnCount();
      // Scrollable results are rewound so output always starts at the first row; forward-only ones
      // start at the current position.
      if(rs.getType()!=ResultSet.TYPE_FORWARD_ONLY){
        rs.beforeFirst();
      }
      while (rs.next()) {
        // The record separator follows every record, including the last.
        sb.append(recordToString(rs, numCols)).append(recordSeparator);
      }
      return sb.toString();
    } catch (Exception exc) {
      // Any error discards the partial text and returns null; toArrayList does the same.
      return null;
    }
  }

  /**
   * Serializa los registros de un ResultSet, pero los devuelve como arrayList
   *
   * @param rs Resulset del que leeremos los registros
   * @return Lista con un texto por registro
   */
  public ArrayList<String> toArrayList(ResultSet rs) {
    ArrayList<String> lista = new ArrayList<String>();
    try {
      ResultSetMetaData meta = rs.getMetaData();
      int numCols = meta.getColumnCount();
      if(rs.getType()!=ResultSet.TYPE_FORWARD_ONLY){
        rs.beforeFirst();
      }
      while (rs.next()) {
        lista.add(recordToString(rs, numCols));
      }
      return lista;
    } catch (Exception exc) {
      return null;
    }
  }

  /**
   * Serializa el registro actual
   *
   * @param rs
   * @param numColumns Numero de columnas
   * @return Linea con los datos del registro actual
   * @throws Exception
   */
  private String recordToString(ResultSet rs, int numColumns) throws Exception {
    StringBuilder sb = new StringBuilder();

    // The loop stops before the last column, so it is never written; each written value is
    // followed by fieldSeparator and SQL NULL appears as "null". Example: columns a, b, c with ";"
    // give "a;b;".
    for (int i = 1; i < numColumns; i++) {//No iteramos por el ultimo
      String val = rs.getString(i);
      sb.append(val).append(fieldSeparator);
    }
    return sb.toString();
  }
}
