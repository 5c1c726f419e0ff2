/*
 * Callback reporting status, command, exception and error code after background work.
 */
package PA;

public interface MyProgressListener {

    public void progressReady(String msg, String command, Exception ex, int error_code);
}
