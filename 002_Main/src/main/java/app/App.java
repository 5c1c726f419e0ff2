/*
 * The program as WebUpdate sees it. Its version is the application version dalnevex.Main.coreVersion
 * ("vMajor.Minor"). The update files live under the address given by the Java system property
 * app.update.url (e.g. -Dapp.update.url=http://127.0.0.1:8088/), default the support site; there
 * the version file is NexoMSG-version.txt.
 */
package app;

import Main.DeviceWebInterface;

import webupdate.AppUpdate;

public class App implements AppUpdate {

	public static final String UPDATE_URL = "http://www.support-portal.example/soporte/msg/update/";

	public String getWebUpgradeBase() {
		return System.getProperty("app.update.url", UPDATE_URL) + DeviceWebInterface.AppInfo.appName;
	}

	public int getIntVersion() {
		String[] v = dalnevex.Main.coreVersion.substring(1).split("\\.");
		return getIntVersion(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
	}

	public int getIntVersion(int major, int minor) {
		return major * 1000 + minor;
	}
}
