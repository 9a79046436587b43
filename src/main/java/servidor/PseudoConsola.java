/*
 * Captures everything the process writes to System.out and System.err and shows it in a scrolling
 * Swing window with a command line. FilteredStream cuts the text into lines and passes each to
 * nuevaLinea. nuevaLinea adds the time, appends a Linea to the shared synchronized lista and calls
 * refrescaVisor, which moves the view to the newest lines. MiPanel paints lista from lineaDesde,
 * with a colour for each tipo. Typed commands go to main.procesaComando, and guardarPendiente
 * appends the lines not yet saved to a file.
 */
package servidor;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import servidor.utiles.Fecha;
import servidor.utiles.Global;

public class PseudoConsola extends javax.swing.JFrame {
    /**
     * psOut and psErr become System.out and System.err in the constructor; their lines get tipo 0
     * (black) and tipo 1 (red).
     */
    PrintStream psOut = new PrintStream(new FilteredStream(new ByteArrayOutputStream(),0));
    PrintStream psErr = new PrintStream(new FilteredStream(new ByteArrayOutputStream(),1));
    /**
     * Number of lines that fit in memo, recomputed on every resize; refrescaVisor uses it to keep
     * the newest lines in view.
     */
    int numeroLineas;
    /**
     * Written from whichever thread prints, so it is synchronized; walking it needs the list's
     * lock, which guardarPendiente takes and MiPanel does not.
     */
    public final java.util.List<Linea> lista = java.util.Collections.synchronizedList(new java.util.LinkedList<>());
    servidor.utiles.ListaComandos ordenesCursadas = new servidor.utiles.ListaComandos();
    ServidorMain main;
    int lineHeight = 1; //Alto de cada linea.
    /**
     * Index in lista of the first line painted; refrescaVisor and the scrollbar both set it.
     */
    int lineaDesde;     //Linea de inicio del memo
    /**
     * While false, nuevaLinea drops lines instead of storing them, so output in that span is lost,
     * not delayed.
     */
    private boolean activada = true;
    /**
     * How many lines of lista are already in the file; guardarPendiente resumes from this index,
     * which holds only while lines are just appended.
     */
    int ultimaLineaGuardada = 0;

    public class Linea {
        public String linea;
        public int tipo;    // 0 = Normal; 1 = Error 2 = Información


        Linea(String txt, int tipo) {
            linea = txt;
            this.tipo = tipo;
        }
    }

    /**
     * Turns raw writes into whole lines: text piles up in sb and each complete line goes to
     * nuevaLinea with this stream's tipo.
     */
    class FilteredStream extends FilterOutputStream {
        int tipo;
        StringBuffer sb = new StringBuffer(500);

        public FilteredStream(OutputStream aStream, int tipo) {
            super(aStream);
            this.tipo = tipo;
        }

        public void write(byte b[]) throws IOException {
            guardaTexto(new String(b));
        }

        public void write(byte b[], int off, int len) throws IOException {
            String aString = new String(b, off, len);
            guardaTexto(aString);
        }
        /**
         * Example: writing "ab\ncd" emits the line "ab" and keeps "cd" in sb; a later "e\n" emits
         * "cde". With a \r\n separator the \r stays in the line until guardarPendiente trims it on
         * save.
         */
        void guardaTexto(String txt) {
            try {
                sb.append(txt);
                int p = 0;
                while ((p = sb.indexOf("\n")) >= 0) {
                    nuevaLinea(sb.substring(0, p), tipo);
                    sb.delete(0, p + 1);
                }
            }  catch (Exception exc) {
                // Reported through ServidorMain.log instead of being printed, since System.err is
                // this very stream once the constructor has run.
                ServidorMain.log.log(Level.SEVERE, "Excepcion al imprimir en la consola.\n+{0}", exc.toString());
                for (int i = 0; i < 3; i++) java.awt.Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    public PseudoConsola() {
        try {
            setIconImage(new javax.swing.ImageIcon(getClass().getResource("/recursos/ateneo32x32.gif")).getImage());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        initComponents();
        lineHeight = memo.getFontMetrics(memo.getFont()).getHeight();
        // From here on every print, from any thread, lands in lista instead of the previous
        // console.
        System.setOut(psOut);
        System.setErr(psErr);
        edComando.requestFocus();
        main = Global.main;
        // Needs Global.main to be set before construction, since main.nombreServidor is read here.
        setTitle(main.nombreServidor + leerVersion());
    }

    /**
     * Builds the title suffix from the last-modified time of the jar or folder this class was
     * loaded from, as a dash and dd/MM HH:mm; any failure gives an empty suffix.
     */
    final String leerVersion() {
        try {
            java.io.File jar = new java.io.File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            java.util.Date d = new java.util.Date(jar.lastModified());
            java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("dd/MM HH:mm");
            return "- "+timeFormat.format(d);
        } catch (Exception exc) {
            return "";
        }
    }

    public void activar() {
        activada = true;
    }
    public void desactivar() {
        activada = false;
    }

    /**
     * Each piece returned by Global.split on '#' becomes its own timestamped tipo 2 line, painted
     * blue.
     */
    public void textoExterno(String txt) {
        String[] lineas = Global.split(txt,'#');
        for (String linea : lineas) nuevaLinea(linea, 2);
    }

    void nuevaLinea(String txt, int tipo) {
        if (!activada) return;
        String ahora = Fecha.formatoHoraHMS(new java.util.Date());
        lista.add(new Linea(ahora+" "+txt, tipo));
        refrescaVisor();
    }

    void hazScroll(int v) {
        lineaDesde = v;
        memo.repaint();
    }
    void refrescaVisor() {
        int numeroElementos = lista.size();
        int indice = numeroElementos-numeroLineas;
        if (indice < 0) indice = 0;
        lineaDesde = indice;
        final int indiceFinal = indice;
        memo.paintImmediately(memo.getBounds());
        // The scrollbar takes value, visible amount, minimum and maximum. Swing components are
        // updated on the event thread, so other threads post the update with invokeLater, using
        // copies captured now.
        if (java.awt.EventQueue.isDispatchThread()) scroll.setValues(indice, numeroLineas, 0, numeroElementos);
        else {
            try {
                java.awt.EventQueue.invokeLater(() -> {
                    scroll.setValues(indiceFinal, numeroLineas, 0, numeroElementos);
                });
            } catch (Exception exc) {
                java.io.StringWriter sw = new java.io.StringWriter();
                exc.printStackTrace(new java.io.PrintWriter(sw));
                ServidorMain.log.log(Level.WARNING, "Error en consola: \n{0}", sw.toString());
            }
        }
    }

    void calculaNumeroLineas() {
        // Integer division drops a partly visible line: 300 pixels at 15 per line gives 20.
        numeroLineas = memo.getHeight() / lineHeight;
        scroll.setVisibleAmount(numeroLineas);
    }

    /**
     * Procesa un caracter teclado por el usuario
     * @param evt Tecla pulsada
     */
    void comandoTeclaPulsada(KeyEvent evt) {
        // Enter arrives as a typed newline; the text is trimmed and upper-cased, so " stop "
        // becomes "STOP".
        if (evt.getKeyChar() == '\n') {
            String s = "", comando = edComando.getText().trim().toUpperCase();
            // Only a command that main.procesaComando accepts is kept in history and cleared; a
            // rejected one stays for editing, and empty text is never sent.
            if (comando.length() > 0 && main.procesaComando(comando)) {
                ordenesCursadas.add(comando);
                edComando.setText(s);
            }
            evt.consume();
        }
    }
    
    /**
     * Procesa una tecla de navegación presionada por el usuario (arriba/abajo)
     * @param evt Tecla presionada
     */

    void comandoTeclaPresionada(KeyEvent evt) {
        // Up and down step through the history; a null answer means there is no further entry and
        // leaves the field as it is.
        String s = null;
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_UP:
                s = ordenesCursadas.anterior();
                if (s != null) edComando.setText(s);
                break;
            case KeyEvent.VK_DOWN:
                s = ordenesCursadas.posterior();
                if (s != null) edComando.setText(s);
                break;
        }

    }

    /**
     * Appends, not overwrites, the lines added since the last call; Metronomo calls it
     * periodically with logConsola.
     */
    public void guardarPendiente(String fichero) {
        try {
            java.io.PrintStream salida = new java.io.PrintStream(new java.io.FileOutputStream(fichero, true));
            // Holding the list's lock makes other threads wait to add lines until this walk ends.
            synchronized (lista) {
                java.util.ListIterator<Linea> it = lista.listIterator(ultimaLineaGuardada);
                while (it.hasNext()) {
                    Linea l = it.next();
                    salida.println(l.linea.trim());
                    ultimaLineaGuardada++;
                }
            }
            salida.close();
        } catch (java.io.FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    
    public void test() {
        System.out.println("Prueba de linea con gran longitud: ..............:1234567890abcdefghijklmn\u00f1opqrstuvwxyzABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        panelSalida = new javax.swing.JPanel();
        scroll = new javax.swing.JScrollBar();
        memo = new MiPanel();
        panelEntrada = new javax.swing.JPanel();
        rotulo = new javax.swing.JLabel();
        edComando = new javax.swing.JTextField();

        // Closing the window does nothing, so the console that now owns System.out cannot be
        // dismissed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("SERVIDOR Gestión Colas V. 0.3");
        panelSalida.setLayout(new java.awt.BorderLayout());

        scroll.addAdjustmentListener(new java.awt.event.AdjustmentListener()
        {
            public void adjustmentValueChanged(java.awt.event.AdjustmentEvent evt)
            {
                scrollAdjustmentValueChanged(evt);
            }
        });

        panelSalida.add(scroll, java.awt.BorderLayout.EAST);

        memo.setLayout(null);

        memo.setFont(new java.awt.Font("Courier New", 0, 12));
        memo.addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentResized(java.awt.event.ComponentEvent evt)
            {
                memoComponentResized(evt);
            }
        });

        panelSalida.add(memo, java.awt.BorderLayout.CENTER);

        getContentPane().add(panelSalida, java.awt.BorderLayout.CENTER);

        panelEntrada.setLayout(new java.awt.GridBagLayout());

        panelEntrada.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        panelEntrada.setMinimumSize(new java.awt.Dimension(404, 30));
        panelEntrada.setPreferredSize(new java.awt.Dimension(0, 30));
        rotulo.setText("Comando: ");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 10);
        panelEntrada.add(rotulo, gridBagConstraints1);

        edComando.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
                edComandoKeyPressed(evt);
            }
            
            public void keyTyped(java.awt.event.KeyEvent evt)
            {
                edComandoKeyTyped(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 10);
        panelEntrada.add(edComando, gridBagConstraints1);

        getContentPane().add(panelEntrada, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    private void edComandoKeyPressed(java.awt.event.KeyEvent evt)//GEN-FIRST:event_edComandoKeyPressed
    {//GEN-HEADEREND:event_edComandoKeyPressed
        comandoTeclaPresionada(evt);
    }//GEN-LAST:event_edComandoKeyPressed

    private void memoComponentResized(java.awt.event.ComponentEvent evt)//GEN-FIRST:event_memoComponentResized
    {//GEN-HEADEREND:event_memoComponentResized
        calculaNumeroLineas();
    }//GEN-LAST:event_memoComponentResized

    private void edComandoKeyTyped(java.awt.event.KeyEvent evt)//GEN-FIRST:event_edComandoKeyTyped
    {//GEN-HEADEREND:event_edComandoKeyTyped
        comandoTeclaPulsada(evt);
    }//GEN-LAST:event_edComandoKeyTyped

    private void scrollAdjustmentValueChanged(java.awt.event.AdjustmentEvent evt)//GEN-FIRST:event_scrollAdjustmentValueChanged
    {//GEN-HEADEREND:event_scrollAdjustmentValueChanged
        hazScroll(evt.getValue());
    }//GEN-LAST:event_scrollAdjustmentValueChanged

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField edComando;
    private javax.swing.JPanel memo;
    private javax.swing.JPanel panelEntrada;
    private javax.swing.JPanel panelSalida;
    private javax.swing.JLabel rotulo;
    private javax.swing.JScrollBar scroll;
    // End of variables declaration//GEN-END:variables

    class MiPanel extends javax.swing.JPanel {
        /**
         * Clears to white, then draws lista from lineaDesde downward, one baseline per lineHeight.
         * It walks lista without the lock, so a line added during painting raises
         * ConcurrentModificationException, which is swallowed like any other error; the partial
         * picture stands until the next repaint.
         */
        @Override
        protected void paintComponent(java.awt.Graphics g) {
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g;
            g2.setBackground(java.awt.Color.WHITE);
            g2.clearRect(0, 0, getWidth(), getHeight());
            try {
                java.util.ListIterator<Linea> it = lista.listIterator(lineaDesde);
                float ypos = lineHeight;
                while (it.hasNext()) {
                    Linea l = it.next();
                    // There is no default branch: a tipo outside 0 to 2 keeps the previous line's
                    // colour.
                    switch (l.tipo) {
                        case 0:
                            g2.setColor(java.awt.Color.BLACK);
                            break;
                        case 1:
                            g2.setColor(java.awt.Color.RED);
                            break;
                        case 2:
                            g2.setColor(java.awt.Color.BLUE);
                            break;
                    }
                    g2.drawString(l.linea, 0, ypos);
                    ypos += lineHeight;
                }
            } catch (java.util.ConcurrentModificationException e) {
            } catch (Exception e) {
            }
        }
    }
}
