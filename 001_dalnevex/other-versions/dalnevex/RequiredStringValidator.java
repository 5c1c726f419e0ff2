/*
 * Beans Binding validator that rejects null or empty strings with a message and returns null,
 * meaning valid, for anything else, including text made only of spaces.
 */
package dalnevex;

import org.jdesktop.beansbinding.Validator;

public class RequiredStringValidator extends Validator<String> {

    @Override
    public Result validate(String arg) {
        if (arg == null || arg.length() == 0) {
            return new Result(this, null, "Dato no válido");
        }
        return null; // valid
    }
}
