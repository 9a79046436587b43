/*
 * Serves the remote administration pages: a request with a query runs one command, and any other
 * request returns the main page or the content frame. Commands keep their HTML output in the
 * shared resultado field. The main page embeds that field in its template and the content page
 * shows it alone, so a result stays visible until the next command resets it. Commands can show
 * the configuration file in an editable form, save the posted form back to that file, list recent
 * logs as links, or restart the server.
 */
package servidor.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;

import servidor.comunicaciones.GestorColas;
import servidor.comunicaciones.MensajeInterno;
import servidor.utiles.Global;

/**
 * Gestiona la administración del programa de forma remota desde el navegador
 */
public class AdministracionHttp {

    ServidorHttp servidor;
    /**
     * Holds HTML, not plain text, and the pages insert it as is.
     */
    String resultado="";

	public AdministracionHttp(ServidorHttp servidor)  {
        this.servidor=servidor;
    }

	public boolean procesar(HttpExchange exchange) throws Exception {
        HttpRequest request = new HttpRequest(exchange);
		// Drops the 21-character /administracionRemota prefix, so the bare path gives "" and
		// /administracionRemota/contenido gives "/contenido".
		String peticion = exchange.getRequestURI().getPath().substring(21);	// /administracionRemota/xxx

        if(request.query!=null) {	//Sólo puede procesar un comando como: /administracionRemota?xxxx
			procesarComando(exchange,request);
		}
        else {
            if(peticion.equals("/") || peticion.equals("")) enviarPagina(exchange);
            else if(peticion.equals("/contenido")) enviarContenido(exchange);
        }
		return true;
	}

	void enviarPagina(HttpExchange exchange) throws Exception {
        GeneradorHtml html;

        html=Http.cargarHtmlJar("Administracion.html");
        String cont = html.toString();
        // ##001 marks every place for the host name, but ##resultado only the first.
        // quoteReplacement keeps any '$' or '\' in the result literal instead of reading them as
        // group references.
        cont = cont.replaceAll("##001", exchange.getLocalAddress().getHostName()) ;
        cont = cont.replaceFirst("##resultado", Matcher.quoteReplacement(resultado));

		// A length of 0 means the body is streamed with no fixed length and ends when enviarTexto
		// closes it.
		exchange.sendResponseHeaders(200, 0);
        Http.enviarTexto(exchange,cont);
    }

    void procesarComando(HttpExchange exchange, HttpRequest req) throws Exception {

		// Cleared before each command, so output from the previous one is not shown again.
		resultado="";
		if(req.query.equalsIgnoreCase("volcarini")) {
            volcarIni(exchange);
            Global.sleep(1000);
            enviarPagina(exchange);
        }
        else if(req.query.equalsIgnoreCase("reiniciar")) reiniciar(exchange);
        else if(req.query.equalsIgnoreCase("descargarlogs")) descargarLogs(exchange);
        else if(req.query.equalsIgnoreCase("cargarIni")) cargarIni(exchange,req.getParameter("ini"));
    }

	void enviarContenido(HttpExchange exchange) throws Exception {

		GeneradorHtml html = new GeneradorHtml();
		html.insertBodyScript(" onload='document.body.scrollTop=9999999' ");
		html.abrirTag("font","face='courier new' size=2");
		html.insert(resultado);
		html.cerrarTag();

		exchange.sendResponseHeaders(200, 0);
		Http.enviarTexto(exchange,html.toString());
    }

    //Volcar el archivo de inicialización
    void volcarIni(HttpExchange exchange) throws Exception {
        String linea;
        // Reads ConfiguracionServidor.ini from the working directory, line by line, into a
        // textarea. The form posts back to ?cargarini, which procesarComando matches ignoring
        // case.
        BufferedReader bf = new BufferedReader(new FileReader("ConfiguracionServidor.ini"));
        GeneradorHtml html =new GeneradorHtml();

        html.abrirTag("form", "action='/administracionRemota?cargarini' method=POST");
        html.abrirTag("textarea","name='ini' cols='80' rows='25' WRAP=OFF");
        while((linea=bf.readLine())!=null) html.insert(linea+"\n");
        bf.close();
        html.cerrarTag();
        html.insert("<br/>");
        html.insertTag("input","type=submit value='  ENVIAR  '","");
        html.cerrarTag();
        resultado=html.toString();
    }

    void reiniciar(HttpExchange exchange) throws Exception  {
        Http.enviarServidorNoDisponible(exchange);
        servidor.stop();
        // The 503 page is sent before the HTTP server is stopped, so the browser gets a reply
        // before the restart.
        Global.main.reiniciar();
    }

    void descargarLogs(HttpExchange exchange) throws Exception {
        GeneradorHtml html = new GeneradorHtml();

        // Three groups, each followed by an empty line break.
        listaLogs(html, "logConsola");  html.add("");
        listaLogs(html, "logPing_"); html.add("");
        listaLogs(html, "Forense_");
        
        resultado = html.toString();
        enviarPagina(exchange);
    }

    // busca todos los archivos de log y los añade al generador de html
    void listaLogs(GeneradorHtml html, final String filtro) {

        File dirLogs = new File("logs");
        // cargamos lista de archivos directorio logs
        File logs[] = dirLogs.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(filtro);
            }
        });
        // ordenamos por fecha de modificación
        Arrays.sort(logs,new ComparadorFechas());
        // sacamos los últimos, máximo 10
        int n = Math.min(logs.length,10);
        for(int i=0; i<n;i++) {
            html.insertTag("a","href='/logs/"+logs[i].getName()+"'",logs[i].getName()).add("");
        }
    }
    
    // Cargar el archivo de inicialización desde el formulario
    void cargarIni(HttpExchange exchange, String contenido)
        throws Exception {

        if(contenido == null) return;
        
        // false truncates the file, so the posted text replaces it entirely. The internal message
        // goes out only after the writer is closed and the file is complete.
        PrintWriter pw = new PrintWriter
                (new FileOutputStream("ConfiguracionServidor.ini", false));
        pw.print(contenido);
        pw.close();
		GestorColas.getGestor().autoMensaje(MensajeInterno.MSG_ACTUALIZAR_CONMUTADORES);
                
        // The reply is the content view holding the reloaded form, so it shows the file as now
        // saved.
        volcarIni(exchange);
        enviarContenido(exchange);
	}

	/**
	 * Clase que compara dos archivo por la fecha de la última modificación.
	 * Se usa para ordenar los archivos por fechas
	 */
	class ComparadorFechas implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// The arguments are reversed for descending order, so a later lastModified sorts
			// first. Long.compare avoids subtraction overflow.
			return Long.compare(f2.lastModified(), f1.lastModified());
		}
	}
}
