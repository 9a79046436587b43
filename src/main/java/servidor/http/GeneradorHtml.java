package servidor.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * Generador de texto en formato html<br>
 * Es capaz de añadir etiquetas
 */
public class GeneradorHtml {

    StringBuffer sb=new StringBuffer();	//El html a generar
    Stack<String> pila=new Stack<String>();	//Pila para gestión de etiquetas
    String bodyScript=""; //Scripts a introducir en la llamada a body
	/**
	 * creado is true while the html is built from scratch. cargarHtml sets it to false so toString
	 * does not open html and body a second time.
	 */
	boolean creado=true;

	/** Se prepara para un nuevo html */
	public void inicia() {
		// Only the text is reset. The tag stack and bodyScript are kept.
		sb = new StringBuffer(100);
	}

    /** Inserta una línea de texto */
    public GeneradorHtml add(String s) {
        sb.append(s).append("<br>");
        return this;
    }

    /** Inserta un texto sin más */
    public GeneradorHtml insert(String s) {
		sb.append(s);
        return this;
    }

    /** abre una nueva etiqueta (se mete en la pila) */
    public GeneradorHtml abrirTag(String tag) {
        sb.append("<").append(tag).append(">");
        pila.push(tag);
        return this;
    }

    /**
     * abre una nueva etiqueta con un contenido
     * (se mete en la pila)
     */
    public GeneradorHtml abrirTag(String tag, String contenido) {
        sb.append("<").append(tag).append(" ").append(contenido).append(">");
        pila.push(tag);
        return this;
    }

    /** cierra la última etiqueta abierta (saca la etiqueta de la pila) */
    public GeneradorHtml cerrarTag() {
        // Each call must pair with an earlier abrirTag. With nothing open, pop throws
        // EmptyStackException.
        sb.append("</").append(pila.pop()).append(">");
        return this;
    }
    /**
     *
     * @param tag La etiqueta
     * @param contenido Lo que hay entre etiqueta inicio y final (no se almacena en la pila)
     * @return
     */
    public GeneradorHtml insertTag(String tag, String contenido) {
        // The tag is opened and closed here, so the stack is untouched.
        sb.append("<").append(tag).append(">").append(contenido).append("</").append(tag).append(">");
        return this;
    }

    /** Permite añadir etiqueta con texto y añadir contenido a la etiqueta (ej.: una clase CSS) */
    public GeneradorHtml insertTag(String tag, String contenidoTag,String contenido) {
        sb.append("<").append(tag).append(" ").append(contenidoTag).append(">").append(contenido).append("</").append(tag).append(">");
        return this;
    }

    /** Añade un <br> */
    public GeneradorHtml nl() {
        sb.append("<br>");
        return this;
    }

    /** Añade algún texto al body */
    public GeneradorHtml insertBodyScript(String script) {
        // The text ends up inside the opening body tag, so it must be attributes such as onload=.
        bodyScript+=script;
        return this;
    }

	/**
	 * Carga un html para usarlo de plantilla<br>
	 * Elimina /body /html para permitir que se concatenen más códigos html<br>
	 * No valida que el formato html sea el apropiado (no se generan etiquetas en el código)
	 * @param is El archivo a cargar su html
	 * @return
	 */
    public GeneradorHtml cargarHtml(InputStream is) {
		try {
			String tmp="";
			int leidos=0;
			byte buf[] = new byte[is.available()];
			// Chunks are appended until read returns 0 or -1.
			while((leidos=is.read(buf))>0) {
				tmp+=(new String(buf,0,leidos));
			}
			// A closing body/html at the very end, in either case, is removed so more content can
			// follow and toString closes the document once.
			tmp = tmp.replaceFirst("(</body>|</BODY>)[\\s]*(</html>|</HTML>)[\\s]*$","");		// si no esta no afecta
			sb.append(tmp);
			creado=false;
		} catch(IOException e) {}
        return this;
	}

	/** Devuelve todo el código html generado */
	@Override public String toString() {
        StringBuilder sb2 = new StringBuilder(sb.length()+100);

        // html & body
		if(creado) {
			sb2.append("<html>");
			sb2.append("<body ").append(bodyScript).append(">");
		}
        sb2.append(sb);	//todo el texto almacenado
		// Closing body and html are always added, even when the opening tags are not.
		sb2.append("</body>");
		sb2.append("</html>");
		return sb2.toString();
    }

}
