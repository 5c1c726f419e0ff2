/*
 * Upload only prints the file name; download has an empty body.
 */
package PA;

public class Utils
{
    public static void SubirAudio(int pat, int msg, String fileName)
    {
        System.out.println("Cargar audio " + fileName);
    }
    public static void DescargarAudio()
    {
        
    }
}
