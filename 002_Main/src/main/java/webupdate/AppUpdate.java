/*
 * What WebUpdate needs from the program it updates: the base address of its update files on the
 * server and its version as a comparable number.
 */
package webupdate;

public interface AppUpdate {

	// dirección base: el archivo de versión es getWebUpgradeBase()+WebUpdate.strVer
	public String getWebUpgradeBase();

	// versión del programa en uso
	public int getIntVersion();

	// versión major.minor como número comparable con getIntVersion()
	public int getIntVersion(int major, int minor);
}
