/*
 * Copy of the whole preattendant programming (mode, configs, message headers with their audio),
 * kept in a .pab file as a serialized object.
 */
package Services;

import Main.PATConfig;
import Main.PATMessage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PATBackup implements Serializable {

    static final long serialVersionUID = -65520L;

    public boolean PATmode;            // true: un solo preatendedor
    public PATConfig[] patConfigs;
    public PATMessage[] patMessages;   // patMessages[p*msgs_por_pat+m]

    public static void backupData(PATBackup backup, String fname) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fname));
        try {
            out.writeObject(backup);
        } finally {
            out.close();
        }
    }

    public static PATBackup restoreData(String fname) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(fname));
        try {
            return (PATBackup) in.readObject();
        } finally {
            in.close();
        }
    }
}
