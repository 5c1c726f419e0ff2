/*
 * Modal OK/Cancelar confirmation dialogs, differing only in the message icon.
 */
package selvavia;

import javax.swing.JOptionPane;

public class Util {
    // Mensaje en ventana con botones OK y Cancelar, devolviendo true si se
    // oprimio OK y false en caso contrario.
    public static boolean ConfirmQuestionDialog(String question, String title) {
        Object[] options = {"OK", "Cancelar"};
        int n = JOptionPane.showOptionDialog(null,
                question,
                title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);
        // showOptionDialog returns the index of the chosen button, so OK (index 0) matches
        // OK_OPTION, while Cancelar (1) or closing the window (CLOSED_OPTION) gives false.
        if (n == JOptionPane.OK_OPTION)
            return true;
        return false;
    }

    /**
     * Same as above with a warning icon; Cancelar is the default button.
     */
    public static boolean ConfirmWarningDialog(String question, String title) {
        Object[] options = {"OK", "Cancelar"};
        int n = JOptionPane.showOptionDialog(null,
                question,
                title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, options, options[1]);
        if (n == JOptionPane.OK_OPTION)
            return true;
        return false;
    }
}
