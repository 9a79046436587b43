package servidor.datos.base;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Esta clase encapsula las implementaciones de buscar el siguiente turno por hora
 * ordenando en memoria los registros presentes
 */
public class CursorPresentes implements MemCursor{
	MemTablaCandidatos tabla;
	ArrayList<MarcaHora> indice;
	private int idx;
	private int size;
	/**
	 * 1,750,000 ms is about 29 minutes and 10 seconds by which cita previa entries are moved later
	 * in the ordering when prioridad is set.
	 */
	int adelantoAñadido=1750000; // milisegundos añadidos a los que provienen de cita previa

	public CursorPresentes(MemTablaCandidatos tabla){
		this.tabla=tabla;
		this.indice=new ArrayList<MarcaHora>(100);
	}
	
	/**
	 * Rebuilds the index with records in state "P" whose horaPresente2 is strictly before hora,
	 * ordered by calculated time and then presence time, and rewinds the cursor.
	 */
	public void actualizar(Timestamp hora, boolean prioridad){
		try{
			indice.clear();
			int n=tabla.filas.size();
			for (int i=0;i<n;i++){
				RegistroCandidatos reg = tabla.registro(i);
	    		// Assumes estado and horaPresente2 are non-null; a null value ends the rebuild
	    		// through the catch, leaving a partially filled index.
	    		if (reg.getEstado().equals("P") && reg.getHoraPresente2().compareTo(hora)<0){
	    			int incrCitaPrevia=0;
	    			if (prioridad && reg.provieneDeCitaPrevia())
	    				incrCitaPrevia=adelantoAñadido;
	    			indice.add(new MarcaHora(reg.getHoraCalculada(),reg.getHoraPresente(), reg,incrCitaPrevia));
	    		}
	    	}
			Collections.sort(indice);
			size=indice.size();
			principio();
		}
		catch (Exception exc){
			System.err.println("CURSOR_PRESENTES. Error en actualizar:"+exc.getMessage());
			size=indice.size();
		}
	}
	
	/**
	 * Ordena todos los presentes por la hora calculada2 y la hora de presente, sin adelanto por cita previa
	 */
	public void actualizar2(){
		indice.clear();
		int n=tabla.filas.size();
		for (int i=0;i<n;i++){
			RegistroCandidatos reg = tabla.registro(i);
			if (reg.getEstado().equals("P"))
				indice.add(new MarcaHora(reg.getHoraCalculada2(),reg.getHoraPresente(), reg,0));
		}
		Collections.sort(indice);
		size=indice.size();
		principio();
	}
	
	/**
	 * Searches only the records currently in the index, not the whole table.
	 */
	public RegistroCandidatos buscarId(int id){
		for (int i=0;i<size; i++){
			RegistroCandidatos reg = indice.get(i).reg;
			if (reg.getId()==id) return reg;
		}
		return null;
	}
	
	@Override
	public boolean haySiguiente(){
		// Unlike the other cursors, idx points at the next record to return, so it starts at 0.
		return idx<size;
	}
	@Override
	public MemRegistro siguiente(){
		if (idx>=size) return null;
		return indice.get(idx++).reg;
	}
	@Override
	public void principio(){
		idx=0;
	}
	public int actual(){return -1;}
	
	public void update(MemRegistro reg){
		try{tabla.update(reg);}catch (Exception ignore){}
	}
	@Override
	public int count(){ return indice.size();}
	
	class MarcaHora implements Comparable<MarcaHora>{
		long hCalculada;
		long hPresente;
		RegistroCandidatos reg;
			
		public MarcaHora(Timestamp t1,Timestamp t2, RegistroCandidatos reg, int incremento){
			// The adjustment is applied to the sort key only; the record itself is not changed.
			hCalculada = t1.getTime() + incremento;
			hPresente =t2.getTime();
			this.reg=reg;
		}
		
		
		@Override
		public int compareTo(MarcaHora m) {
			if (this.hCalculada != m.hCalculada) {
			    return Long.compare(this.hCalculada, m.hCalculada);
			}else{ //se desempata con la hora de presente
				return Long.compare(hPresente, m.hPresente);
			}
		}
	}
	

}
