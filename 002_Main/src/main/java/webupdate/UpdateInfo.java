/*
 * Contents of the version file read by WebUpdate.getUpgVersion: version numbers, the version
 * line as text and the address of the update zip.
 */
package webupdate;

public class UpdateInfo {

	public int[] versionInt;	// {major, minor}
	public String versionStr;	// primera línea del archivo de versión
	public String fileAddr;		// dirección del zip de actualización

	public String toString() {
		return "v" + versionStr + " " + fileAddr;
	}
}
