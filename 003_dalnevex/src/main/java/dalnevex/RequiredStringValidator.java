/*
 * Rejects a null or empty string with an error result; any other string, including one that is
 * only spaces, passes.
 */
package dalnevex;

import org.jdesktop.beansbinding.Validator;

public class RequiredStringValidator extends Validator<String> {

    @Override
    public Result validate(String arg) {
        Result result = null;
        if (arg == null || arg.length() == 0) {
            result = new Result(null, "Dato no válido");
        }
        // A null result tells Beans Binding that the value is valid.
        return result;
    }

}
