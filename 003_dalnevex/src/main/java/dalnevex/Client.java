/*
 * License client edited by ClientEditor through Beans Binding: the license code and the component
 * it is for, as a name (componentString, bound to the combo box) and as a code (componentCode,
 * derived from the name by LicenseComponentConverter). Every setter fires a property change so the
 * bindings follow. showLicInfo is the Aplicar action: it shows the license and sends it to the
 * device through Main.processData (operation 19).
 */
package dalnevex;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JOptionPane;

public class Client {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private String license = "";
    private String componentString = "";
    private int componentCode = 0;

    /**
     * Empty license (to be typed in the editor) for the only component the editor offers.
     */
    public static Client createTestClient() {
        Client client = new Client();
        client.setComponentString("Preatendedor");
        return client;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        String old = this.license;
        this.license = license;
        changeSupport.firePropertyChange("license", old, license);
    }

    public String getComponentString() {
        return componentString;
    }

    /**
     * Also sets componentCode from the name; unknown names give 0.
     */
    public void setComponentString(String componentString) {
        String old = this.componentString;
        this.componentString = componentString;
        changeSupport.firePropertyChange("componentString", old, componentString);
        setComponentCode(new LicenseComponentConverter().convertReverse(componentString));
    }

    public int getComponentCode() {
        return componentCode;
    }

    public void setComponentCode(int componentCode) {
        int old = this.componentCode;
        this.componentCode = componentCode;
        changeSupport.firePropertyChange("componentCode", old, componentCode);
    }

    public void showLicInfo() {
        System.out.println("_showLicInfo:|" + license + "|" + componentString + "|" + componentCode + "|");
        JOptionPane.showMessageDialog(null,
                "Licencia: " + license + "\nComponente: " + componentString + "\n\n" +
                "Se enviará la licencia al equipo.",
                "Nexo Administrador de Licencias", JOptionPane.INFORMATION_MESSAGE);
        Main.processData(license);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
}
