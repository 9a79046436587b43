/*
 * Static helpers that write HTTP responses: status and headers are sent first, then a string, a
 * file or a stream is copied into the response body, which is closed at the end. Pages and
 * templates are read from /raizHttp/ on the classpath, and the content type comes only from the
 * file name.
 */
package servidor.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import servidor.utiles.Global;

/**
 * Utilidades para el servicio http
 */
public class Http {

    /** Pesonaliza el código de respuesta con error 503*/
    public static void enviarServidorNoDisponible(HttpExchange exchange) throws Exception {
        // Headers go out before the body, and length 0 means the body length is not fixed in
        // advance.
        exchange.sendResponseHeaders(503, 0);
        GeneradorHtml html = new GeneradorHtml();
        html.insertTag("TITLE", "Servidor No Disponible");
        html.insertTag("H2", "Espere unos minutos para volver a intentarlo");
        enviarTexto(exchange,html.toString());
    }

    // Enviar texto al stream de salida
    public static void enviarTexto(HttpExchange exchange, String texto) throws Exception {
        // OutputStreamWriter uses the platform default charset, and closing the writer closes the
        // response body and ends the exchange.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(exchange.getResponseBody()));
        bw.write(texto);
        bw.close();
    }

    // Enviar archivo al stream de salida
    public static void enviarArchivo(HttpExchange exchange, String fichero) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", tipoArchivo(fichero));
        // attachment makes the browser save the file instead of showing it.
        exchange.getResponseHeaders().set("Content-disposition", "attachment");
        exchange.sendResponseHeaders(200, 0);
        FileInputStream fip = new FileInputStream(fichero);
        enviarStream(exchange,fip);
        // The input is closed here because enviarStream closes only the output.
        fip.close();
    }

	/** Envia archivos embebidos en el jar (carpeta /raizHttp/) a la salida del exchange */
    public static void enviarArchivoJar(HttpExchange exchange, String nombre) throws Exception {
        exchange.getResponseHeaders().set("Content-Type",tipoArchivo(nombre));
        exchange.sendResponseHeaders(200, 0);
        InputStream is = Global.main.getClass().getResourceAsStream("/raizHttp/"+nombre);
        enviarStream(exchange,is);
        is.close();
    }

    public static GeneradorHtml cargarHtmlJar(String nombre) throws Exception {
        InputStream is = Global.main.getClass().getResourceAsStream("/raizHttp/"+nombre);
        GeneradorHtml html =new GeneradorHtml();
        html.cargarHtml(is);
        return html;
    }

    // Enviar stream al stream de salida
    public static void enviarStream(HttpExchange exchange, InputStream is) throws Exception {
        OutputStream os = exchange.getResponseBody();
        byte[] bufer = new byte[4096];
        int leidos;

        while ((leidos = is.read(bufer))>0) os.write(bufer, 0, leidos);
        os.close();        
    }

    /**
     * Only the ending is checked: "Administracion.html" gives text/html, while "a.htm" gives
     * application/octet-stream.
     */
    public static String tipoArchivo(String nombre) {
        if(nombre.endsWith("html")) return "text/html";
        else return "application/octet-stream";
    }
}
