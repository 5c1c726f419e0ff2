/*
 * Tree node carrying a PA number and a message slot beside its text, which setText replaces; both
 * numbers stay 0 until setMsg.
 */
package PA;

import javax.swing.tree.DefaultMutableTreeNode;

class MsgNode extends DefaultMutableTreeNode{
    static final long serialVersionUID = -65532L;

    private int num_pat;
    private int num_msg;
    
    public MsgNode(String s) {
        super(s);
    }

    void setMsg(int pat, int msg){
        num_pat = pat;
        num_msg = msg;
    }

    int getPAT(){
        return num_pat;
    }
    
    int getMsg(){
        return num_msg;
    }

    void setText(String s){
        this.setUserObject(s);
    }
    
}
