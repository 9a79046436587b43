/*
 * Estimates when each waiting candidate will be attended by simulating the operators. estimar
 * first takes a snapshot of the free operators and the operators who are attending, recording
 * their current capabilities and the time each will be free. It then walks the present candidates
 * in cursor order and gives each single-letter queue to the capable operator who is free soonest.
 * That operator's free time is then pushed forward by the queue's mean time multiplied by the
 * candidate's appointment count. Mean times are loaded once, in the constructor.
 */
package servidor.utiles;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

import servidor.ServidorMain;
import servidor.clientes.Operador;
import servidor.comunicaciones.GestorColas;
import servidor.datos.base.CursorPresentes;
import servidor.datos.base.RegistroCandidatos;
import servidor.datos.base.RegistroColas;

public class EstimadorRetrasos{
	
	GestorColas	gestor;
	
	ArrayList<OperadorDisp>	operadores;
	
	Date	finDelMundo 	= new Date(Long.MAX_VALUE);
	Timestamp	finDelMundoTs 	= new Timestamp(Long.MAX_VALUE);
	
	/**
	 * Mean time per queue in milliseconds, indexed by the character code of a one-letter queue
	 * name, which covers codes 0 to 254.
	 */
	private final long[] tiemposMedios = new long[255];
	
	public EstimadorRetrasos(GestorColas elGestor){
		gestor	= elGestor;
		
		cargarTiempos();
	}
	
	
	final void cargarTiempos(){
		int n = gestor.tablaColas.count();
		for(int i=0; i<n; i++){
			RegistroColas reg = gestor.tablaColas.registro(i);
			// Queues whose names are longer than one character get no entry; tiempoMedioCola only
			// reads the first character.
			if(reg.getCola().length() == 1){
				int idx = reg.getCola().charAt(0);
				// The table stores seconds, so a mean time of 300 is stored as 300000 ms.
				tiemposMedios[idx] = reg.getTiempoMedio() * 1000;
			}
		}
	}
	
	long tiempoMedioCola(String cola){
		return tiemposMedios[cola.charAt(0)];
	}
	
	public void estimar(CursorPresentes presentes){
		try{
			cargarOperadores();
			
			presentes.actualizar(finDelMundoTs, false);
			
			while(presentes.haySiguiente()){
				RegistroCandidatos reg = (RegistroCandidatos) presentes.siguiente();
				
				if(reg.getCola().length() > 1){
					continue;
				}
				
				OperadorDisp op = buscarOperador(reg.getCola());
				if(op != null ){
					if(op.horaLibre != null){
						reg.setHoraEstimada(op.horaLibre);
						// Example: free at 10:00, with a mean of 300 s and 2 appointments, the
						// operator is next free at 10:10.
						op.horaLibre = horaIncrementada(op.horaLibre, reg.getCola(), reg.getCitaMultiple());
					}
				}else{
					// With no capable operator in the snapshot, any earlier estimate is cleared.
					reg.setHoraEstimada(null);
				}
			}
		}catch(Exception exc){
			ServidorMain.log.log(Level.WARNING,"ERROR en proceso ''estimar''\n{0}", exc.getMessage());
		}
	}
	
	Date horaIncrementada(Date dHora, String cola, int citas){
		long hora = dHora.getTime();
		long delta = tiempoMedioCola(cola);
		return new Date(hora + (delta * citas));
	}
	
	
	public void cargarOperadores(){
		/*
		 * copio datos esenciales de los operadores
		 */
		
		try{
			// The snapshot is rebuilt on every estimar call, so the simulated free times never
			// carry over between calls.
			operadores = new ArrayList<>(gestor.operadores.size());
			
			
			for(Operador opLibre : gestor.operadores.libres){
				operadores.add(new OperadorDisp(opLibre));
			}
			
			for(Operador op : gestor.operadores){
				// estado 4: operador atendiendo
				if(op.getEstado() == 4){
					operadores.add(new OperadorDisp(op));
				}
			}
		}catch(Exception exc){
			System.err.println("ESTIMADOR.Error en cargarOperadores");
			exc.printStackTrace();
		}
		
		
	}
	
	OperadorDisp buscarOperador(String cap) {
		try{
			Date 	minHora = finDelMundo;
			OperadorDisp	elegido = null;
	
			for(OperadorDisp op : operadores){
				// The comparison is strict, so on a tie the earliest operator in the list wins,
				// and free operators are added first.
				if ((op.caps.contains(cap)) && (op.horaLibre.before(minHora))){
					minHora = op.horaLibre;
					elegido = op;
				}
			}
			return elegido;
		}catch(Exception exc){
			System.err.println("ESTIMADOR. Error en buscarOperador:" + exc.getMessage());
			return null;
		}
	}
	
	class OperadorDisp {
		public HashSet<String> caps;
		public Date horaLibre;
		public String codigo;
		
		public OperadorDisp(Operador op){
			
			codigo = op.getNombre();
			
			caps = new HashSet<String>();
			
			Iterator<Operador.DatosCapacidad> it = op.iteradorCapacidades();
			while(it.hasNext()){
				Operador.DatosCapacidad dc = it.next();
				// Only capabilities marked as current count.
				if(dc.Actual){
					caps.add(dc.nombre);
				}
			}
			
			Date ahora = new Date();
			
			// estado 2: operador libre
			if(op.getEstado() == 2){
				horaLibre = ahora;
			}else if ((op.horaUltimaAsignacion != null) && (op.colaActual != null)){
				// A busy operator is free at the last assignment time plus the mean time
				// multiplied by the current appointment count, but never earlier than now.
				horaLibre = horaIncrementada(op.horaUltimaAsignacion, op.colaActual, op.citasActuales);
				if(horaLibre.before(ahora)){
					horaLibre = ahora;
				}
			}else{
				horaLibre = ahora;
			}
		}
	}
}
