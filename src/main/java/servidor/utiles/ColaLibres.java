/*
 * Queue of free operators in arrival order, holding each operator at most once, because encola
 * removes earlier entries before appending. buscaLibre picks an operator for a requested queue by
 * falling through four searches in turn: an operator with that queue as a favorite, then a capable
 * operator with no favorites at all, then any capable operator, then a substitute if the queue's
 * record asks for substitutes. Each search returns the first match in queue order and leaves it in
 * the list.
 */
package servidor.utiles;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import servidor.clientes.Operador;
import servidor.comunicaciones.GestorColas;
import servidor.datos.base.RegistroColas;

public class ColaLibres implements Iterable<Operador>{
	
	List<Operador>	lista;
	
	public ColaLibres(){
		lista = new LinkedList<Operador>();
	}
	
	
	public int size(){
		return lista.size();
	}
	
	public void encola(Operador o){
		// Re-queuing moves an operator to the tail: with [A,B,C], encola(A) gives [B,C,A].
		elimina(o);
		lista.add(o);
	}
	
	public Operador desencola(){
		if(lista.isEmpty()){
			return null;
		}else{
			return lista.remove(0);
		}
	}
	
	public Operador siguiente(){
		if(lista.isEmpty()){
			return null;
		}else{
			return lista.get(0);
		}
	}
	
	// elimina todas las ocurrencias
	public void elimina(Operador o){
		// remove takes out one occurrence per call and returns false once none are left.
		while(lista.remove(o)){
			
		}
	}
	
	public void clear(){
		lista.clear();
	}
	
	public Operador buscaLibre(String colaDemandada){
		Operador op = buscaConFavorita(colaDemandada);
	
		if(op == null){
			op = buscaSinNingunaFavorita(colaDemandada);
		}
	
		if(op == null){
			op = buscaConCapacidad(colaDemandada);
		}
	
		if(op == null){
			// Substitutes are only considered when the queue's own record has necesitaSuplentes
			// set.
			RegistroColas reg = GestorColas.getGestor().tablaColas.buscarCola(colaDemandada);
			if(reg.necesitaSuplentes){
				op = buscaSuplente(colaDemandada);
			}
		}					
	
		return op;		
	}

	public Operador buscaConCapacidad(String colaDemandada){
		for(Operador op: lista){
			if(op.tieneCapacidad(colaDemandada)){
				return op;
			}
		}
		
		return null;
	}

	public Operador buscaSinNingunaFavorita(String colaDemandada){
		for(Operador op: lista){
			if(op.tieneCapacidad(colaDemandada)){
				if(!op.tieneAlgunaFavorita()){
					return op;
				}
			}
		}
			
		return null;
	}	

	public Operador buscaConFavorita(String colaDemandada){
		for(Operador op: lista){
			if(op.tieneFavorita(colaDemandada)){
				return op;
			}
		}		
		return null;
	}
	
	public Operador buscaSuplente(String colaDemandada){
		for(Operador op: lista){
			if(op.esSuplente(colaDemandada)){
				return op;
			}
		}
		return null;
	}

	public Iterator<Operador> iterador(){
		return lista.iterator();
	}

	public Operador buscaPorMesa(String mesa){
		for(Operador op: lista){
			// The first operator whose puesto equals the mesa exactly is returned, or null if none
			// does.
			if(op.getPuesto().equals(mesa)){
				return op;
			}
		}
		return null;
	}

	@Override
	public Iterator<Operador> iterator() {
		return lista.iterator();
	}

	
}
