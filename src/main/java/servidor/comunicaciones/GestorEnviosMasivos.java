package servidor.comunicaciones;

import java.util.ArrayList;
import java.util.logging.Level;

import servidor.ServidorMain;
import servidor.clientes.Administrador;
import servidor.clientes.Cliente;
import servidor.clientes.Gestor;
import servidor.datos.base.MemRegistro;
import servidor.utiles.Global;

/*
 * Se usan cuando se necesita enviar la tabla de algún elemento a un cliente.
 * Construye un buffer con 20 registros a la vez y lo envía para no enviar un
 * mensaje demasiado grande
 * 
 */

public class GestorEnviosMasivos {
	/**
	 * Envía la tabla de candidatos al cliente que está pidiendo. 
	 * Envía primero un mensaje con el número total de candidatos a tratar
	 * @param cliente
	 */
	public void enviarTablaCandidatos(Cliente cliente) {
		// The count message goes first so the receiver knows how many records follow.
		ArrayList<MemRegistro> tabla=GestorColas.getGestor().tablaCandidatos.registros();
		try{
			cliente.getHandler().sendClientMsg(Global.formateaCodigo(Gestor.MSG_NUMERO_CANDIDATOS)+tabla.size());
		}catch(Exception exc){
			ServidorMain.log.log(Level.WARNING, "No se pudo enviar MSG NUMERO CANDIDATOS al Cliente: {0}",exc.getMessage());
		}
		// Sending runs on its own thread so the caller is not blocked by a large table.
		ThreadEnvioTabla hilo=new ThreadEnvioTabla(tabla,"candidatos",cliente,Gestor.MSG_REGISTRO_CANDIDATOS);
		hilo.start();
	}
	/**
	 * Envía la tabla de huecos al cliente que está pidiendo
	 * @param cliente
	 */
	public void enviarTablaHuecos(Cliente cliente) {
		ArrayList<MemRegistro> tabla=GestorColas.getGestor().tablaHuecos.registros();
		ThreadEnvioTabla hilo=new ThreadEnvioTabla(tabla,"huecos",cliente,Gestor.MSG_REGISTRO_HUECOS);
		hilo.mensajeFinal="FIN_REGISTROS";
		hilo.start();
	}
	/**
	 * Envía la tabla de colas al cliente que está pidiendo
	 * @param cliente
	 */
	public void enviarTablaColas(Cliente cliente) {
		ArrayList<MemRegistro> tabla=GestorColas.getGestor().tablaColas.registros();
		ThreadEnvioTabla hilo=new ThreadEnvioTabla(tabla,"colas",cliente,Gestor.MSG_REGISTRO_COLAS);
		hilo.mensajeFinal="FIN_REGISTROS";
		hilo.start();
	}
	
	public void enviarTablaOperadores(Cliente cliente) {
		ArrayList<MemRegistro> tabla=GestorColas.getGestor().tablaOperadores.registros();
		ThreadEnvioTabla hilo=new ThreadEnvioTabla(tabla,"operadores",cliente,Administrador.MSG_ENVIO_REGISTRO_OPERADORES);
		hilo.start();
	}
	public void enviarTablaCodEstadisticos(Cliente cliente) {
		ArrayList<MemRegistro> tabla=GestorColas.getGestor().tablaCategorias.registros();
		// Reuses the label "operadores", which only shows in failure messages.
		ThreadEnvioTabla hilo=new ThreadEnvioTabla(tabla,"operadores",cliente,27);
		hilo.mensajeFinal="FIN_REGISTROS";
		hilo.start();
	}

	class ThreadEnvioTabla extends Thread {
		ArrayList<MemRegistro> tabla;
		Cliente cliente;
		int codigo;
		/*
		 * Nombre genérico de la tabla, para los mensajes de error
		 */
		String nombreTabla;
		int ultimo;
		public String mensajeFinal=null;
		
		ThreadEnvioTabla(ArrayList<MemRegistro> tabla,String nombreTabla,Cliente cliente,int codMensaje){
			this.tabla=tabla;
			this.cliente=cliente;
			this.nombreTabla=nombreTabla;
			this.codigo=codMensaje;
			// Size fixed at start; the table list is read by index from this thread.
			ultimo=tabla.size();
		}
		@Override
		public void run(){
			String cod=Global.formateaCodigo(codigo);
			int prim,ult=0;
			try{
				while(ult<ultimo){
					prim=ult;
					/*
					 * El número de registros a enviar de una sola vez es un compromiso entre conseguir
					 * velocidad en la transmisión pero evitar mensajes demasiado grandes; se
					 * envían 20 registros por tanda
					 */
					ult=ult+20;
					// Last batch is shorter; e.g. 45 records go as 20, 20 and 5.
					if(ult>ultimo) ult=ultimo;
					StringBuilder sb=new StringBuilder(6000);
					for(int i=prim;i<ult;i++)
						sb.append(cod).append(tabla.get(i).registroSBuff()).append("\n");
					// Drops the final newline; the batch is never empty because prim<ult whenever
					// the loop runs.
					sb.setLength(sb.length()-1);
					if(!cliente.enviaBuffer(sb.toString())){
						cliente.aviso(codigo, "Transferencia abortada");
						// Aborts when the send failed but the client still counts as connected; if
						// it already disconnected, the loop continues.
						if(!cliente.desconectado) throw new Exception("");
					}
				}
				// Tables that set an end marker send it after all batches so the receiver knows
				// the table is complete.
				if(mensajeFinal!=null) cliente.enviaMensaje(codigo,mensajeFinal);
				cliente.aviso(codigo, "Transferencia terminada");
			}catch(Exception exc){
				System.out.println("  No se pudo enviar la tabla "+nombreTabla+" a "+cliente.tipo+" "+cliente.ipAdd);
				System.out.println("  Probablemente desconect\u00f3 antes de concluir la transmisi\u00f3n");
			}
		}
	}
}
