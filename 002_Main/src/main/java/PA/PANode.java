/*
 * A tree node for one PAT: it keeps the PAT index beside its label, and setText replaces that
 * label.
 */
package PA;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 *
 * Modelo de árbol de PA
 *
 */
class PANode extends DefaultMutableTreeNode
{
    static final long serialVersionUID = -65533;

    private int num_pat;

    public PANode(String s)
    { super(s); }
    void setPAT(int n)
    { num_pat = n; }
    int getPAT()
    { return num_pat; }
    void setText(String s)
    { setUserObject(s); }
};
