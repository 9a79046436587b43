package servidor.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;

import servidor.utiles.Global;

/**
 * Gestiona la petición http
 */
public final class HttpRequest {

    String metodo=null; // si se recibe GET o POST
    String query=null;  // comando tipo: /pagina?query
    HashMap<String,String> parametros;  // para una solicitud cargada por POST
    String primero=null;
    HttpExchange exchange;

    public HttpRequest(HttpExchange exchange) {
        this.exchange=exchange;
        cargar();
    }

    /**
     * Any error while loading is swallowed, leaving query, parametros and primero null.
     */
    void cargar() {
        try {
            metodo=exchange.getRequestMethod();

            URI uri = exchange.getRequestURI();
			query = uri.getQuery();	// devuelve el query-string
            procesarParametros(uri);
        } catch(Exception e) {
        }
    }

    void procesarParametros(URI uri) throws Exception {
        String cuerpo;

        // Only POST bodies are parsed. GET data is available only through query.
        if(metodo.equals("POST")) {
            cuerpo=leer();
            if(cuerpo!=null) {
                parametros = new HashMap<String,String>();
                String o[] = Global.split(cuerpo,'&');
                for(String pare : o) {
                    // each name and value is decoded once split, so an encoded '&' or '=' stays in it
                    String[] pareja = pare.split("=",2);
                    pareja[0] = URLDecoder.decode(pareja[0], "UTF-8");
                    if(pareja.length==2) parametros.put(pareja[0], URLDecoder.decode(pareja[1], "UTF-8"));
                    else parametros.put(pareja[0],null);
                    // primero is the first name in body order.
                    if(primero==null) primero=pareja[0];
                }
            }
        }
    }

    //Para POST: el cuerpo entero, sin decodificar (content-length cuenta bytes)
    public String leer() throws IOException {
        // If the content-length header is missing, parseInt throws. cargar catches this, and no
        // parameters are loaded.
        int largo=Integer.parseInt(exchange.getRequestHeaders().getFirst("content-length"));
        if(largo>0) {
            // readNBytes returns fewer bytes if the body ends early. The bytes are decoded as
            // UTF-8 only after the whole body is read.
            byte[] bufer = exchange.getRequestBody().readNBytes(largo);
            return new String(bufer, "UTF-8");
        }
        else return null;
    }

    public String getParameter(String nombre) {
        if(parametros!=null) return parametros.get(nombre);
        else return null;
    }

    /**
     * Returns the first parameter's value or, if it has none, its name.
     */
    public String getFirstParameter() {
        if(primero!=null) {
            String valor=parametros.get(primero);
            if(valor!=null) return valor;
            else return primero;
        }
        else return null;
    }    
}
