-- The server's database: the tables that the code reads and does not create itself.
-- ActualizadorEstructuraBD adds the rest at start (Huecos, RangoHuecos, GeneradorCitas,
-- mensajesGestores, Productos, Colas.HuecosOpe). Several tables are read by column number:
-- keep the order of their columns.
CREATE SCHEMA IF NOT EXISTS dbo;
SET SCHEMA dbo;

CREATE TABLE Candidatos (
    Id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Nif nvarchar(20) NULL,
    Nombre nvarchar(100) NULL,
    HoraCita datetime NULL,
    Estado nvarchar(1) NULL,
    HoraCalculada datetime NULL,
    HoraAtendido datetime NULL,
    HoraPresente datetime NULL,
    HoraCalculada2 datetime NULL,
    Turno nvarchar(1) NULL,
    CitaMultiple int NULL,
    NumeroTicket nvarchar(20) NULL,
    Cola nvarchar(2) NULL,
    Operador nvarchar(15) NULL,
    HoraFinalizado datetime NULL,
    CodigoEstadistico nvarchar(20) NULL,
    CitaVinculada nvarchar(50) NULL,
    CodigoGestor nvarchar(15) NULL,
    NIU nvarchar(50) NULL,
    Mesa nvarchar(10) NULL,
    HoraPresente2 datetime NULL,
    NombreCola nvarchar(50) NULL,
    GHuecos bit DEFAULT 0 NOT NULL,
    DNIe bit DEFAULT 0 NOT NULL,
    Centro nvarchar(10) NULL,
    Origen nvarchar(50) NULL,
    CP nvarchar(10) NULL,
    Notas nvarchar(1000) NULL
);

CREATE TABLE HistoricoCandidatos (
    Id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Nif nvarchar(20) NULL,
    Nombre nvarchar(100) NULL,
    HoraCita datetime NULL,
    Estado nvarchar(1) NULL,
    HoraCalculada datetime NULL,
    HoraAtendido datetime NULL,
    HoraPresente datetime NULL,
    HoraCalculada2 datetime NULL,
    Turno nvarchar(1) NULL,
    CitaMultiple int NULL,
    NumeroTicket nvarchar(20) NULL,
    Cola nvarchar(2) NULL,
    Operador nvarchar(15) NULL,
    HoraFinalizado datetime NULL,
    CodigoEstadistico nvarchar(20) NULL,
    CitaVinculada nvarchar(50) NULL,
    CodigoGestor nvarchar(15) NULL,
    NIU nvarchar(50) NULL,
    Mesa nvarchar(10) NULL,
    HoraPresente2 datetime NULL,
    NombreCola nvarchar(50) NULL,
    GHuecos bit DEFAULT 0 NOT NULL,
    DNIe bit DEFAULT 0 NOT NULL,
    Centro nvarchar(10) NULL,
    Origen nvarchar(50) NULL,
    CP nvarchar(10) NULL,
    Notas nvarchar(1000) NULL
);

CREATE TABLE AccionesHoy (
    Id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Puesto nvarchar(10) NULL,
    Codigo nvarchar(15) NULL,
    Turno nvarchar(1) NULL,
    TiempoLibre int DEFAULT 0 NOT NULL,
    TiempoOcupado int DEFAULT 0 NOT NULL,
    TiempoDescanso int DEFAULT 0 NOT NULL,
    HoraUltimoMovimiento datetime NULL,
    FechaConexion datetime NULL,
    Centro nvarchar(10) NULL,
    Citas int DEFAULT 0 NOT NULL,
    CitaMultiple int DEFAULT 0 NOT NULL,
    Estado nvarchar(2) NULL,
    Cola nvarchar(2) NULL
);

CREATE TABLE HistoricoAcciones (
    Id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Puesto nvarchar(10) NULL,
    Codigo nvarchar(15) NULL,
    Turno nvarchar(1) NULL,
    TiempoLibre int NULL,
    TiempoOcupado int NULL,
    TiempoDescanso int NULL,
    HoraUltimoMovimiento datetime NULL,
    FechaConexion datetime NULL,
    Centro nvarchar(10) NULL,
    Citas int NULL,
    CitaMultiple int NULL,
    Estado nvarchar(2) NULL,
    Cola nvarchar(2) NULL
);

CREATE TABLE SalasEspera (
    IdSalaEspera int NOT NULL PRIMARY KEY,
    TextoSalaEspera nvarchar(100) NULL,
    TiempoEspera int NULL
);

CREATE TABLE Colas (
    Id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Cola nvarchar(2) NOT NULL,
    Descripcion nvarchar(50) NULL,
    Bonificacion int DEFAULT 0 NOT NULL,
    Numero int DEFAULT 0 NOT NULL,
    Activa bit DEFAULT 1 NOT NULL,
    CodigoEstadistico nvarchar(20) NULL,
    CitaPrevia bit DEFAULT 0 NOT NULL,
    Cerrada bit DEFAULT 0 NOT NULL,
    UmbralSuplencia int DEFAULT 0 NOT NULL,
    TiempoMedio int DEFAULT 0 NOT NULL,
    IdSalaEspera int NULL,
    NifObligatorio bit DEFAULT 0 NOT NULL,
    ColaEspecial bit DEFAULT 0 NOT NULL
);

CREATE TABLE Operadores (
    Id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Codigo nvarchar(15) NOT NULL,
    Nombre nvarchar(50) NULL,
    Capacidad nvarchar(200) NULL,
    Activo bit DEFAULT 1 NOT NULL,
    Favoritas nvarchar(200) NULL,
    Suplencias nvarchar(200) NULL,
    FavEstadisticas nvarchar(200) NULL,
    Centro nvarchar(10) NULL
);

CREATE TABLE CategoriasEsta (
    Id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Codigo nvarchar(20) NULL,
    Categoria nvarchar(100) NULL
);

CREATE TABLE SalasAtencion (
    IdSalaAtencion int NOT NULL PRIMARY KEY,
    TextoSalaAtencion nvarchar(100) NULL
);

CREATE TABLE puestos (
    puesto nvarchar(10) NOT NULL PRIMARY KEY,
    capacidades nvarchar(200) NULL,
    exclusivo bit DEFAULT 0 NOT NULL,
    IdSalaAtencion int DEFAULT -1 NOT NULL
);

CREATE TABLE Transmisiones (
    Id int IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Tarea nvarchar(50) NULL,
    parametros nvarchar(200) NULL,
    descripcion nvarchar(200) NULL,
    fecha datetime NULL,
    resultado nvarchar(50) NULL
);

CREATE TABLE confiSer (
    parametro nvarchar(50) NULL,
    valor nvarchar(200) NULL
);
-- The server's id: 0 is a server that does not transmit.
INSERT INTO confiSer (parametro, valor) VALUES ('servidor', '0');
