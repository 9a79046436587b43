/*
 * Collects the table's records linked to one key and walks them in table order. actualizar must
 * run first: it fills indice, sets total and resets the position.
 */
package servidor.datos.base;

import java.util.ArrayList;

import servidor.utiles.Global;

public class CursorVinculados implements MemCursor{
	MemTablaCandidatos tabla;
	ArrayList<RegistroCandidatos> indice;
	int n;
	int total;
	
	RegistroCandidatos regActual=null;
	
	
	public CursorVinculados(MemTablaCandidatos tabla){
		this.tabla=tabla;
		this.indice=new ArrayList<RegistroCandidatos>();
	}
	
	public void actualizar(String clave){
		indice.clear();
		for (int i=0;i<tabla.filas.size();i++){
			RegistroCandidatos reg = tabla.registro(i);
			// Kept only if in the current turno, in state X and linked to clave.
			if (reg.getTurno().equals(Global.main.getTurno()) && reg.getEstado().equals("X") && reg.getCitaVinculada().equals(clave))
					indice.add(reg);
					
			
		}
		total=indice.size();
		principio();
	}
	
	public RegistroCandidatos buscar(Object key){
		return null;
	}
	
	@Override
	public boolean haySiguiente(){
		return n<total-1;
	}
	
	@Override
	public MemRegistro siguiente(){
		n++;
		if (n<total)
			return indice.get(n);
		return null;
	}
	@Override
	public void principio(){
		// Starts before the first record, so siguiente's pre-increment reads index 0 first.
		n=-1;
	}

	public int actual(){return n;}
	
	public void update(MemRegistro reg){
		try{tabla.update(reg);}catch (Exception ignore){}
	}
	@Override
	public int count(){ return indice.size();}
	
	
}
