/*
 * Binding listener of ClientEditor: a failed sync shows its validation message (or the failure,
 * when it is not a validation one) in the given label, and a successful sync clears it.
 */
package dalnevex;

import javax.swing.JLabel;

import org.jdesktop.beansbinding.AbstractBindingListener;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.Binding.SyncFailure;
import org.jdesktop.beansbinding.Binding.SyncFailureType;

public class LoggingBindingListener extends AbstractBindingListener {

    private final JLabel outputLabel;

    public LoggingBindingListener(JLabel outputLabel) {
        this.outputLabel = outputLabel;
    }

    @Override
    public void syncFailed(Binding binding, SyncFailure fail) {
        String msg = fail.toString();
        if (fail.getType() == SyncFailureType.VALIDATION_FAILED) {
            msg = fail.getValidationResult().getDescription();
        }
        System.out.println("_syncFailed:|" + binding.getName() + "|" + msg + "|");
        outputLabel.setText(msg);
    }

    @Override
    public void synced(Binding binding) {
        outputLabel.setText("");
    }
}
