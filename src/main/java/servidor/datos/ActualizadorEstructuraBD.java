/*
 * Checks at startup that the tables the server needs exist, and creates or extends them through
 * the shared BaseDatos connection. A table counts as present when a SELECT TOP 1 on it succeeds.
 * comprobarTablas opens the database if needed and then runs the checks in sequence. A missing
 * CategoriasEsta table is not created here; the user is told and the application closes. The inner
 * Esquema class reads a table's column names so that missing columns can be added.
 */
package servidor.datos;

import DranoVia.IActualizadorBDAteneo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import javax.swing.JOptionPane;

import servidor.utiles.Global;

/**
 * Se utiliza para actualizar la estructura de las tablas imprescindibles para
 *   el funcionamiento del servidor.
 *
 */
public class ActualizadorEstructuraBD implements IActualizadorBDAteneo
{
	/**
	 * This is fetched once, when the object is built; existe uses its conexion, while Esquema
	 * calls BaseDatos.bd() again.
	 */
	BaseDatos bd=BaseDatos.bd();

	@Override
	public void comprobarTablas()
	{
		// This must come first because existe and Esquema use bd.conexion directly.
		bd.abrirSiCerrada();
		// Checks run in order, and only the first two catch their own exceptions; a failure in
		// any later one skips all the checks after it.
		try
		{
			comprobarTablaRangoHuecos();
			comprobarTablaconfSer();
			comprobarTablaCategoriasEsta();
			comprobarTablaServicios();
			comprobarTablaCandidatos();
			comprobarTablaAccionesHoy();
			comprobarTablaHistoricoCandidatos();
			comprobarTablaColas();
			comprobarTablaHuecos();
			comprobarTablaGeneradorCitas();
			comprobarTablaMensajesGestores();
			comprobarTablaProductos();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();

		}
	}
	
	void comprobarTablaRangoHuecos()
	{
		try
		{
			if(!existe("RangoHuecos"))
			{
				// Origen is unique, so each origin code has at most one Destino row.
				String sq="CREATE TABLE RangoHuecos ("
				+ "[Id] int IDENTITY(1, 1) NOT NULL, "
				+ "[Origen] nvarchar(2) NOT NULL, "
				+ "[Destino] nvarchar(2) NOT NULL, "
				+ "UNIQUE ([Origen]))";
				bd.SQL(sq);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	void comprobarTablaconfSer()
	{
		try
		{
			if(!existe("confiSer"))
			{
				String sq="CREATE TABLE confiSer "+
				"([parametro] nvarchar(50) NULL,  "+
				" [valor] nvarchar(200) NULL "+
				")";
				bd.SQL(sq);
				
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	

	void comprobarTablaCategoriasEsta() throws Exception
	{
		if (!existe("CategoriasEsta"))
		{
			JOptionPane.showMessageDialog(null,
				"No se ha creado la tabla Categorias\n"+
				"Ejecute el módulo ConfiguraServidor");
			// showMessageDialog is modal, so the application closes only after the user dismisses
			// the dialog.
			Global.main.cerrarAplicacionSinEsperar();
		}
	}

	void comprobarTablaServicios() throws Exception
	{
	}

	void comprobarTablaCandidatos() throws Exception
	{
	}

	void comprobarTablaAccionesHoy() throws Exception
	{
	}

	void comprobarTablaHistoricoCandidatos() throws Exception
	{
	}

	void comprobarTablaColas() throws Exception
	{
		Esquema esq=new Esquema("colas");
		// numCol matches names case-insensitively and returns -1 when the column is absent. The
		// column is added NOT NULL with default 1, so existing rows receive 1.
		if (esq.numCol("HuecosOpe")==-1)
		{
			bd.SQL("ALTER TABLE [dbo].[Colas] ADD [HuecosOpe] bit DEFAULT 1 NOT NULL");
		}
	}

	void comprobarTablaHuecos() throws Exception
	{
		if(!existe("huecos"))
		{
			bd.SQL("CREATE TABLE Huecos("+
					" [Id] int IDENTITY NOT NULL,"+
					" [HoraCita] datetime NULL,"+
					" [Cola] nvarchar(2) NULL,"+
					" [Turno] nvarchar(1) NULL"+
					")");
			// The primary key is added by a separate statement. If it fails, the table stays
			// without a key, and existe will not recreate the table on a later run.
			bd.SQL("ALTER TABLE Huecos ADD CONSTRAINT [aaaaaHuecos_PK] PRIMARY KEY NONCLUSTERED ([Id]) ON [PRIMARY]");
		}
	}

	void comprobarTablaGeneradorCitas() throws Exception
	{
		if(!existe("GeneradorCitas"))
		{
			bd.SQL("CREATE TABLE [dbo].[GeneradorCitas] ("+
				"[Cola] nvarchar(2) NOT NULL,"+
				"[Turno] nvarchar(1) NULL,"+
				"[HoraInicio] datetime NOT NULL,"+
				"[HoraFin] datetime NOT NULL,"+
				"[Duracion] int NULL, "+
				"[Puestos] int NULL,"+
				"[UltimaEjecucion] datetime NULL)");
			bd.SQL("ALTER TABLE Generadorcitas ADD CONSTRAINT [GeneradorCitas_pk] PRIMARY KEY CLUSTERED ([Cola], [HoraInicio], [HoraFin]) ON [PRIMARY]");
		}
	}

	void comprobarTablaMensajesGestores() throws Exception
	{
		if(!existe("mensajesGestores"))
		{
			String st="CREATE TABLE [dbo].[mensajesGestores] ("+
				"[Id] int IDENTITY(1, 1) NOT NULL,"+
				"[hora] datetime NULL,"+
				"[codigo] int NULL,"+
				"[mensaje] nvarchar(300) NULL,"+
				"[gestor] nvarchar(15) NULL,"+
				"PRIMARY KEY CLUSTERED ([Id]))";
			bd.SQL(st);
		}
	}

	void comprobarTablaProductos() throws Exception
	{
		if(!existe("Productos"))
		{
			String sq="CREATE TABLE [Productos] ("+
				"[fecha] datetime NULL,"+
				"[operador] nvarchar(15) NULL,"+
				"[mesa] nvarchar(10) NULL,"+
				"[nif] nvarchar(9) NULL,"+
				"[nombreProcedimiento] nvarchar(50) NULL,"+
				"[datos] nvarchar(250) NULL)";
			bd.SQL(sq);
		}

	}

	public boolean existe(String tabla)
	{
		try(Statement stmt=bd.conexion.createStatement())
		{
			// Any exception from this query, not only a missing table, makes the method return
			// false.
			stmt.executeQuery("SELECT TOP 1 * FROM "+tabla);
			return true;
		}
		catch(Exception exc)
		{
			return false;
		}
	}

	class Esquema
	{
		public ResultSetMetaData md;
		public String nombres[];

		public Esquema(String tabla) throws Exception
		{
			try(Statement stmt=BaseDatos.bd().conexion.createStatement())
			{
				ResultSet rs=stmt.executeQuery("SELECT TOP 1 * FROM "+tabla);
				md=rs.getMetaData();
				// The array has one extra slot so that indices stay 1-based like JDBC, and slot 0
				// stays null. For example, 4 columns give length 5, with names in slots 1 to 4.
				nombres=new String[md.getColumnCount()+1];
				for(int i=1;i<nombres.length;i++)
				{
					nombres[i]=md.getColumnName(i).toLowerCase();
				}
			}
		}

		public int numCol(String nombre)
		{
			nombre=nombre.toLowerCase();
			for(int i=1;i<nombres.length;i++)
				if(nombres[i].equals(nombre)) return i;
			return -1;
		}

		public int numColumnas()
		{
			return nombres.length-1;
		}

		public int ancho(String columna) throws Exception
		{
			// An unknown column name makes numCol return -1, which is passed straight to
			// getPrecision.
			return md.getPrecision(numCol(columna));
		}
	}
}
