/*
 * Serves a status page over HTTP and routes other requests to remote administration, the remote
 * console, files packaged in the jar, or log files, with every request behind Basic
 * authentication. The constructor binds the server, registers a single context at "/" carrying
 * both the handler and the authenticator, and builds the console and administration helpers with
 * this instance. If any step fails, the server is left null, so start does nothing. The static
 * servidorHttp points to the most recently constructed instance.
 */
package servidor.http;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.Date;

import servidor.Configuracion;
import servidor.comunicaciones.GestorColas;
import servidor.utiles.Fecha;
import servidor.utiles.Global;

public class ServidorHttp{
	
	HttpServer	server;
	
	public static ServidorHttp servidorHttp;
	
	ConsolaHttp				consola;
	AdministracionHttp		administracion;

	public ServidorHttp(){
		
		try{
			server = HttpServer.create();
			
			// The port is the configured ipPort plus 1000, for example 5000 becomes 6000, bound to
			// the address that the local host name resolves to rather than to every interface.
			InetSocketAddress isa = new InetSocketAddress(InetAddress.getLocalHost().getHostAddress(),Configuracion.getConfiguracion().ipPort + 1000);
			// The second argument is the socket backlog: at most 3 pending connections are queued.
			server.bind(isa,3);

			servidorHttp = this;
	        HttpContext contexto = server.createContext("/",manejadorHttp);
	        
	        contexto.setAuthenticator(autentificador);
	        
	        consola	= new ConsolaHttp(this);
	        administracion	= new AdministracionHttp(this);
	        
		}catch(Exception exc){
			// A null server marks a failed construction, and start checks for it before starting.
			server = null;
		}
		
	}	
	
	public void start(){
		try{
			if(server != null){
				server.start();
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}
	
	public void stop(){
		try{
			// If construction failed, the resulting exception is caught and printed here.
			server.stop(0);
		}catch(Exception exc){
			exc.printStackTrace();
		}		
	}
	
	HttpHandler manejadorHttp = new HttpHandler(){
		
		public void handle(HttpExchange intercambio) throws IOException{

			try{
				intercambio.getRequestBody();
				intercambio.getResponseHeaders().set("Server","AEAT-Ateneo/2.0");
				// The leading slash is dropped, so "/Logs/a.txt" becomes "Logs/a.txt"; routing
				// compares the lowercased copy, while files are looked up with the original case.
				String peticion = intercambio.getRequestURI().getPath().substring(1);
				String lPeticion = peticion.toLowerCase();
				
				// The root path matches in any case, but "index.html" only matches exactly. A path
				// that matches no prefix falls through to close with nothing sent.
				if(lPeticion.equals("") || peticion.equals("index.html")){
					paginaInicial(intercambio);
				}else{
					
					if(lPeticion.startsWith("administracionremota")){
						administracion.procesar(intercambio);
					}else if(lPeticion.startsWith("consolaremota")){
						consola.procesar(intercambio);
					}else if(lPeticion.startsWith("recursos")){
						// The prefix test on the raw path is not enough, because a path such as
						// "recursos/../x" would still pass it; rutaDentroDe normalizes the path
						// first.
						if(rutaDentroDe(peticion, "recursos")){
							Http.enviarArchivoJar(intercambio,peticion);
						}
					}else if(lPeticion.startsWith("logs")){
						if(rutaDentroDe(peticion, "logs")){
							Http.enviarArchivo(intercambio,peticion);
						}
					}
				}
				
			}catch(Exception e){
			}
			// Runs after the try block, so the exchange is closed even when a branch throws.
			intercambio.close();
		}
	};

    /**
     * Normalizing resolves ".." segments: "logs/../x" becomes "x", whose first segment fails the
     * prefix test. Absolute paths are rejected by the root check. The match is a case-insensitive
     * startsWith on the first segment, so "logsX/a" also passes.
     */
    private static boolean rutaDentroDe(String ruta, String prefijo){
    	Path p = Paths.get(ruta).normalize();
    	return p.getRoot() == null && p.getNameCount() > 0
    			&& p.getName(0).toString().toLowerCase().startsWith(prefijo);
    }

    BasicAuthenticator autentificador = new BasicAuthenticator("AteneoHttp") {
    	
    	// The name and password are joined with ":" and must appear exactly in
    	// usuariosAutorizados. The configuration is read on every request, so changes to that
    	// collection take effect without a restart.
    	public boolean checkCredentials(String nombre, String password){
    		Configuracion conf = Configuracion.getConfiguracion();
    		return conf.usuariosAutorizados.contains(nombre + ":" + password);
    	}
    };
    
    /**
     * Fills the index.html template from the jar by appending lines in display order, then
     * substitutes ##001 with the local host name and ##002 with the current time. Memory is shown
     * in K, so 1048576 bytes prints as "1,024 K". obtenerEstado must return at least 10 entries.
     */
    void paginaInicial(HttpExchange intercambio) throws Exception{

		DecimalFormat dcf = new DecimalFormat("###,###,###");

		long memTotal = Runtime.getRuntime().totalMemory();
		long memOcupada = memTotal - Runtime.getRuntime().freeMemory();
		
		GeneradorHtml html = Http.cargarHtmlJar("index.html");
    	String[] datos = GestorColas.getGestor().obtenerEstado();
    	
    	
		html.add(Global.main.getConsola().getTitle());
		html.add("corriendo en " + System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
		html.add("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;memoria total:   " + dcf.format(memTotal / 1024) + " K\n");
		html.add("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;memoria ocupada: " + dcf.format(memOcupada / 1024) + " K\n");
		html.add("ESTADO DEL SERVIDOR:");
		html.add("Modo:               " + datos[0]);
		html.add("Comprob. monitores: " + datos[1]);
		html.add("Recepcionista:      " + datos[2]);
		html.add("Presentes:          " + datos[3]);
		html.add("Operadores:         " + datos[4]);
		html.add("TURNO:              " + datos[5]);
		html.add("Prioridad Cita P.   " + datos[6]);
		html.add("Gestión huecos:     " + datos[7]);
		html.add("Base de Datos en :  " + datos[8]);
		if(datos[9].equals("RECUP SI")){
			html.add("* ACTIVADO MODO RECUPERACION SQLSERVER * ");
		}
        
        String cont = html.toString();
        cont = cont.replaceAll("##001", intercambio.getLocalAddress().getHostName());
        cont = cont.replaceAll("##002", Fecha.formatoHoraHMS(new Date()));

		// A length of 0 means the body length is not declared up front, so enviarTexto can stream
		// any size.
		intercambio.sendResponseHeaders(200,0);
		Http.enviarTexto(intercambio, cont);
		
    }
    
}
