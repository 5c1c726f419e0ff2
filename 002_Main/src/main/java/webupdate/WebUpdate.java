/*
 * Checks a web location for a newer application version, downloads it, unpacks it and restarts the
 * application. getUpgVersion reads a text file whose first line is the version and whose second
 * line is the file address. isNewerVersion compares that version with the running one through the
 * shared AppUpdate. downloadUpg saves the file, and decompressUpg unpacks a tar.gz into the
 * working directory. restartApplication starts the same JAR in a new JVM and ends the current one.
 */
package webupdate;

import com.ice.tar.TarArchive;
import com.ice.tar.TarProgressDisplay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.swing.JLabel;

public class WebUpdate {
	
	public static final String strVer="-version.txt";
	AppUpdate appUpdate;
	
	public WebUpdate(AppUpdate au){
		this.appUpdate=au;
	}
	
	public UpdateInfo getUpgVersion() throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			
			// The version file's address is the upgrade base followed by "-version.txt"; its whole
			// body is collected in bos.
			getURL.getURL(appUpdate.getWebUpgradeBase() + strVer, bos, null);
			
			//parse version (Major.Minor)-versionStr
			StringTokenizer tk=new StringTokenizer(bos.toString(),".\r\n\f");
			// '.' is a delimiter here, so a body of "2.15" followed by a line break and the
			// address gives major "2" and minor "15". The minor part must be digits only, or
			// Integer.valueOf throws NumberFormatException.
			String major=tk.nextToken();
			String minor=tk.nextToken();
			
			if(major==null) throw(new Exception("Error versión-1"));
			if(minor==null) throw(new Exception("Error versión-2"));
			
			UpdateInfo ui=new UpdateInfo();
			
			int[] ret=new int[2];
			ret[0]=Integer.valueOf(major);
			ret[1]=Integer.valueOf(minor);
			ui.versionInt=ret;
			// This second pass does not split on '.', so the whole first line ("2.15") becomes
			// versionStr and the second line becomes fileAddr.
			tk=new StringTokenizer(bos.toString(),"\n\r\f");
			ui.versionStr=tk.nextToken();

			//addr
			ui.fileAddr=tk.nextToken();
			
			return ui;
			
		} catch (Exception ex) {
			throw ex;
		}
		
	}
	
	public boolean isNewerVersion(UpdateInfo uinfo) {
		
		// Both values come from the same appUpdate method, so only a strictly greater remote
		// version counts as newer; an equal version returns false.
		if(appUpdate.getIntVersion()<appUpdate.getIntVersion(uinfo.versionInt[0],uinfo.versionInt[1]))
			return(true);
		else 
			return(false);
	}
	
	public void test() {

		try {
			
			UpdateInfo ui=getUpgVersion();
			System.out.println(ui.toString());
			downloadUpg(ui,"upg.tar.gz",null);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	public void downloadUpg(UpdateInfo ui,String destFile,final JLabel infoLabel) throws Exception {
        
		// destFile is resolved against the working directory and is created or truncated before
		// the download starts.
		FileOutputStream fos = new FileOutputStream(destFile);
 	    getURL.getURL(ui.fileAddr,fos,infoLabel);
        
	}
	
	public void decompressUpdate(String srcFile,final JLabel infoLabel) throws Exception {
		System.out.println("#decompUpdate:|"+srcFile+"|");
		// srcFile and infoLabel are used only for the trace line; the extraction itself is
		// WebUnzipManager.main, which always unpacks "update.zip" into ".".
		WebUnzipManager.main(null);
	}
	
	public void decompressUpg(String srcFile,final JLabel infoLabel) throws Exception {
		
		//archivos tar.gz
		FileInputStream fis = new FileInputStream(srcFile);
		GZIPInputStream input = new GZIPInputStream(fis);
    
		TarArchive tarch=new TarArchive(input);
		// Forwards each tar progress message to infoLabel when one was given; with no label, the
		// messages are dropped.
		class progressMon implements TarProgressDisplay {
			public void showTarProgressMessage(String s) {
				if(infoLabel!=null)
					infoLabel.setText(s);
			}
		};
		
        tarch.setTarProgressDisplay(new progressMon());
        try {
        // Entries are extracted under the canonical form of the current working directory.
        tarch.extractContents((new File((new File(".")).getCanonicalPath())));
        } finally {
        // Closes the archive, the gzip stream and the file in that order, ignoring any exception
        // from closing.
        try {
        	tarch.closeArchive();
        	input.close();
        	fis.close();
        }catch(Exception ign) {}
        }
        
	}
	
	public boolean restartApplication() {
		// get variables
		String javaBin = System.getProperty("java.home") + "/bin/java";
		File jarFile=null;

		//getJar path
		try {
			// The location of the code source that loaded AppUpdate's class; when running from a
			// classes directory it is not a .jar, and the restart is refused below.
			jarFile = new File(appUpdate.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
		}catch(Exception ex) {
			System.out.println("#Error(restart):|"+ex.getMessage()+"|");
			return(false);
		}

		//este es un jarfile ???
		if(!jarFile.getName().endsWith(".jar")) {
			System.out.println("#Error(restart):no es un archivo JAR");
			return(false);
		}

		System.out.println("JAR: " + jarFile.getPath());
		
		// build command: java -jar application.jar
		String[] toExec = new String[] { javaBin, "-jar", jarFile.getPath() };

		// execute
		try {
			Process p;
			
			p=Runtime.getRuntime().exec(toExec);
			
			// si el nuevo proceso ya terminó, el reinicio falló
			try {
				// exitValue throws IllegalThreadStateException while the child is still running,
				// and that is taken as a successful start. Only this one immediate check is made,
				// so a child that exits later still counts as started.
				System.out.println("Exit_value:|"+p.exitValue()+"|");
				return(false);
			}catch(Exception ex) {
				System.out.println("#Error(ex_process):|"+ex.getMessage()+"|");
			}
		} catch (Exception e1) {
			System.out.println("#Error(rt_process):|"+e1.getMessage()+"|");
			return(false);
		}
		
		//suicide
		System.exit(0);
		
		//no llega acá
		return(true);
	}

}
