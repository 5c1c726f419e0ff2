/*
 * Converts, for Beans Binding, between an integer component code and its display name, mapping 0
 * to 3 onto VoIP, DEVICE1, DEVICE2 and DEVICE3.
 */
package dalnevex;

import org.jdesktop.beansbinding.Converter;

public class LicenseComponentConverter extends Converter<Integer, String> {

    @Override
    public String convertForward(Integer arg) {
        // Codes outside 0 to 3 give null, and a null argument throws NullPointerException when it
        // is unboxed for the switch.
        String value = null;
        switch (arg) {
            case 0:
                value = "VoIP";
                break;
            case 1:
                value = "DEVICE1";
                break;
            case 2:
                value = "DEVICE2";
                break;
            case 3:
                value = "DEVICE3";
                break;
        }
        return value;
    }

    @Override
    public Integer convertReverse(String arg) {
        // Unknown or null names fall through to 0, the VoIP code, so this method never returns
        // null.
        int value = 0;
        if ("VoIP".equals(arg)) {
            value = 0;
        } else {
            if ("DEVICE1".equals(arg)) {
                value = 1;
            } else {
                if ("DEVICE2".equals(arg)) {
                    value = 2;
                } else {
                    if ("DEVICE3".equals(arg)) {
                        value = 3;
                    }
                }
            }
        }
        return value;
    }
}
