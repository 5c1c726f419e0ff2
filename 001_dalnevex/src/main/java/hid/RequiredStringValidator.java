/*
 * Rejects null or empty strings with "Dato no válido"; returning null means valid.
 */
package hid;

import org.jdesktop.beansbinding.Validator;

public class RequiredStringValidator extends Validator<String> {
    @Override public Result validate(String arg) {
        if (arg != null && arg.length() != 0) return null;
        return new Result(null, "Dato no válido");
    }
}
