package selvavia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import Main.Device;

/**
 * Ventana del reproductor de un mensaje (u-law 8 kHz): aloja un AudioPlayer y muestra el nombre y
 * la fecha del mensaje. Se crea en el hilo de Swing (Device.setAudioPlayer usa invokeLater).
 */
public class AudioForm extends JFrame {
    static final long serialVersionUID = -65527L;

    AudioPlayer player;

    /**
     * name: archivo del mensaje; dta: fecha "ddMMyyyyHHmmss" en ASCII (puede ser null);
     * fns: descripción del mensaje.
     */
    public AudioForm(byte[] ulaw, String name, byte[] dta, String fns) {
        super("Reproductor de audio");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        player = new AudioPlayer();
        getContentPane().add(player);
        // Al cerrar la ventana se corta la reproducción.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                player.stopAudio();
            }
        });
        player.loadAudio(new AudioMessage(ulaw));
        String dts = (dta == null) ? "" : Device.getDTSfromDTA(dta);
        player.setDescription("<html><b>Mensaje: " + fns + "</b></html>",
                "Archivo: " + name + "    Fecha: " + dts);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Carga el audio y lo reproduce. pat y msg empiezan en 1; -1 indica un archivo que no
     * pertenece a ningún preatendedor.
     */
    public void listenActionPerformed(byte[] ulaw, int op, byte pat, byte msg) {
        System.out.println("#listen:|op:" + op + "|pat:" + pat + "|msg:" + msg + "|");
        if (pat >= 0 && msg >= 0)
            setTitle("Reproductor de audio - P" + pat + ", mensaje " + msg);
        player.loadAudio(new AudioMessage(ulaw));
        player.playAudio();
        // Tras una descarga la ventana principal vuelve al frente; el reproductor queda delante.
        java.awt.EventQueue.invokeLater(new Runnable() { public void run() { toFront(); } });
    }
}
