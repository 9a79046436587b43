/*
 * Thread-safe first-in, first-out queue of messages. Each enqueued message is stamped with a
 * running index that starts at 0, and pending messages can be written to a log when the
 * application shuts down.
 */
package servidor.utiles;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import servidor.comunicaciones.Mensaje;
import servidor.datos.LogGenerico;

public class ColaMensajes{
	
	protected List<Mensaje>	lista;
	
	long		cont = 0;
	
	public ColaMensajes(){
		lista = Collections.synchronizedList(new LinkedList<Mensaje>());
	}
	
	public synchronized int size(){
		return lista.size();
	}
	
	public synchronized void encola(Mensaje m){
		lista.add(m);
		// Adding and numbering happen under the same lock, so index order matches list order.
		m.indiceCola = cont;
		cont++;
	}
	
	public synchronized Mensaje desencola(){
		if(lista.isEmpty()){
			return null;
		}else{
			return lista.remove(0);
		}
	}
	
	public synchronized Mensaje siguiente(){
		if(lista.isEmpty()){
			return null;
		}else{
			return lista.get(0);
		}
	}
	
	public synchronized void volcarAFichero(String path){
		// Returns early when the queue is empty, so no log is created.
		if(lista.isEmpty()){
			return;
		}
		
		LogGenerico log = new LogGenerico("MensajesSinProcesar", "Mensajes pendientes de procesar al cierre");
		log.abrir();
		
		for(Mensaje m: lista){
	     	log.escribirRapido(m.toString2());
		}
		
		log.cerrar();
	}
	
}
