/*
 * Keeps a command history with a cursor for stepping back and forth. add moves the cursor to the
 * end and appends there. anterior and posterior return null at either end of the list.
 */
package servidor.utiles;

import java.util.LinkedList;
import java.util.ListIterator;

public class ListaComandos
{
	LinkedList<String> lista = new LinkedList<>();
	ListIterator<String> iter = lista.listIterator();
	
	public void reset()
	{
		while (iter.hasNext()) iter.next();
	}
	
	public void add(String comando)
	{
		reset();
		iter.add(comando);
	}
	
	public String anterior()
	{
		if (iter.hasPrevious())
			return iter.previous();
		else
			return null;
	}

	public String posterior()
	{
		if (iter.hasNext())
			return iter.next();
		else
			return null;
	}
}
