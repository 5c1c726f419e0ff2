package Main;

/**
 * Configurations the device can be reset to (Device.setDeviceDefault sends the index). The order
 * follows the mode numbering used by PAForm and PATSetMode: 0 Normal, 1 MultiEmpresa.
 */
public class DeviceDefault {

    static final String[] names = {"Normal", "MultiEmpresa"};

    public static String[] getNames() {
        return names;
    }
}
