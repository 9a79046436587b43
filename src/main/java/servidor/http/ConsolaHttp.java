/*
 * Serves a remote console in the browser. A POST whose first form field is comando runs that
 * command, the bare path returns the page from the jar, and /contenido renders the console's
 * stored lines as HTML.
 */
package servidor.http;

import com.sun.net.httpserver.HttpExchange;

import servidor.PseudoConsola;
import servidor.utiles.Global;

/**
 * Gestiona una consola remota desde el navegador
 */
public class ConsolaHttp {

    ServidorHttp servidor;

	public ConsolaHttp(ServidorHttp servidor)  {
        this.servidor=servidor;
    }

	public boolean procesar(HttpExchange exchange) throws Exception {
		HttpRequest request = new HttpRequest(exchange);
		// Drops the 14-character /consolaRemota prefix.
		String peticion = exchange.getRequestURI().getPath().substring(14);	// /consolaRemota/xxx

        // primero is only set from a POST body, so a GET never runs a command.
        if(request.primero!=null) procesarComando(exchange,request);
        else {
            if(peticion.equals("/") || peticion.equals("")) enviarPagina(exchange);
            else if(peticion.equals("/contenido")) enviarContenido(exchange);
        }
		return true;
	}

	void enviarPagina(HttpExchange exchange) throws Exception {
        Http.enviarArchivoJar(exchange,"ConsolaRemota.html");
    }

	void enviarContenido(HttpExchange exchange) throws Exception {
		GeneradorHtml html ;

		html = new GeneradorHtml();
		html.insertBodyScript(" onload='document.body.scrollTop=9999999' ");
		html.abrirTag("font","face='courier new' size=2");
		for(PseudoConsola.Linea l : Global.main.getConsola().lista) {
			// Lines of type 1 are shown in red.
			if(l.tipo==1) html.insertTag("font","color='red'",l.linea.trim()+"<br>");
			else html.add(l.linea.trim());
		}
		html.cerrarTag();

		exchange.sendResponseHeaders(200, 0);
		Http.enviarTexto(exchange,html.toString());
    }

    void procesarComando(HttpExchange exchange, HttpRequest req) throws Exception {

        if(req.primero.equals("comando")) {
            // The value is upper-cased before it runs, and the page is sent a second after the
            // command is issued.
            Global.main.procesaComando(req.parametros.get(req.primero).toUpperCase());
            Global.sleep(1000);
            enviarPagina(exchange);
        }
    }
}
