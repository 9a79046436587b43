package servidor.comunicaciones;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import servidor.Configuracion;
import servidor.utiles.Global;

/**
 * servidor/comunicaciones/BroadcastServidor.java
 * -----------------------------------------
 * Para hacer broadcast de UDP y ver si hay otro servidor encendido ya dando servicio a las mesas.
 */
 
public class BroadcastServidor implements Runnable {

	/**
	 * False when the local address cannot be obtained or the listening port cannot be bound; the
	 * listener then does not run.
	 */
	boolean ok;
	String ip;
	Thread hilo;

	/*
	 * Recuerda la ip del host
	 */
	public BroadcastServidor() {
		try{
			InetAddress ie = InetAddress.getLocalHost();
			ip = ie.getHostAddress();
			ok = true;
		}catch (Exception exc){
			ok=false;
		}
	}
	
	public String ipEncontrada="";
	
	/*
	 * Envía un paquete de broadcast y si obtiene contestación comprueba el nombre
	 * del servidor al que corresponde; si coincide con el nombre buscado
	 * guarda la ip encontrada y devuelve true.
	 * Si no recibe nada después de cierto tiempo, no hay antiguos.
	 */
	public boolean existeAnterior(String nombre){
		byte[] buf=new byte[1000];
		try (DatagramSocket udp=new DatagramSocket()) {
			DatagramPacket paquete=new DatagramPacket(buf,buf.length);
			paquete.setPort(Configuracion.getConfiguracion().ipPort);
			paquete.setAddress(InetAddress.getByName(Configuracion.getConfiguracion().ipBroadcast));
			paquete.setData("buscaServidor".getBytes());
			udp.send(paquete);
			// Waits at most 3 seconds for one reply; a timeout lands in the catch and means no
			// earlier server.
			udp.setSoTimeout(3000);
			paquete=new DatagramPacket(buf,buf.length);
			udp.receive(paquete);
			String resp=new String(paquete.getData(),0,paquete.getLength());
			// Reply format is "ServidorAteneo <name> <ip>"; a short reply throws in the indexing
			// and is treated as not found.
			String[] partes=Global.split(resp,' ');
			// Only a reply for the same server name counts; the first reply received is the only
			// one examined.
			if(partes[0].equals("ServidorAteneo") && partes[1].equals(nombre)){
				ipEncontrada=partes[2];
				return true;
			}
		}catch(Exception e){}
		return false;
	}
	
	/*
	 * Arranca el listener en modo hilo
	 */
	public void iniciar(){
		// Does nothing if the host address could not be resolved in the constructor.
		if(!ok) return;
		hilo = new Thread(this);
		hilo.start();	
	}
	
	/*
	 * Un hilo para escuchar el broadcast.
	 */
	@Override
	public void run(){
		DatagramSocket socket=null;
		try{
			socket=new DatagramSocket(Configuracion.getConfiguracion().ipPort);
		}catch (Exception e){
			ok=false;
			return;
		}
		// Built once, as the reply every probe receives; it contains this host's address as
		// resolved at construction.
		byte[] contestacion=("ServidorAteneo "+Configuracion.getConfiguracion().nombreServidor+" "+ip).getBytes();
		byte[] bufer=new byte[200];
		DatagramPacket paquete = new DatagramPacket(bufer,bufer.length);
		for (;;){
			try{
				socket.receive(paquete);
				InetAddress direccion=paquete.getAddress();
				int puerto=paquete.getPort();
				String msg = new String(paquete.getData(), 0, paquete.getLength());
				// Replies go to the sender's own address and port, which is where existeAnterior
				// waits.
				if(msg.startsWith("buscaServidor")){
					DatagramPacket envio = new DatagramPacket(contestacion,contestacion.length);
					envio.setAddress(direccion);
					envio.setPort(puerto);
					socket.send(envio);
				}
			}catch(Exception exc){
				// Errors on a single packet are ignored so the listener keeps serving.
				exc.getMessage();
			}
		}
	}
}
