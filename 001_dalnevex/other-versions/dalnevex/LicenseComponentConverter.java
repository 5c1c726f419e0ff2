/*
 * Converts between an integer component code and its name for a Beans Binding: 0 is NETPRO and 1
 * to 3 are DEVICE1 to DEVICE3. Codes outside 0 to 3 map forward to null, and unknown names map
 * back to 0.
 */
package dalnevex;

import org.jdesktop.beansbinding.Converter;

public class LicenseComponentConverter extends Converter<Integer, String> {

    @Override
    public String convertForward(Integer arg) {
        String value = null;
        // Switching on the Integer unboxes it, so a null argument throws NullPointerException.
        switch (arg) {
            case 0:
                value = "NETPRO";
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
        // Starting at 0 means that null or an unknown name such as DEVICE9 comes back as 0, the
        // same as NETPRO.
        int value = 0;
        if ("NETPRO".equals(arg)) {
            value = 0;
        } else if ("DEVICE1".equals(arg)) {
            value = 1;
        } else if ("DEVICE2".equals(arg)) {
            value = 2;
        } else if ("DEVICE3".equals(arg)) {
            value = 3;
        }
        return value;
    }
}
